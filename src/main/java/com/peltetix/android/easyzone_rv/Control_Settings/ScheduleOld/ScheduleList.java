/*
 * Shows each zone's four setback entries (time and temperature) in a list and lets the user edit
 * them. On start it sends a Get Schedule request every two seconds until a Response with RT
 * Schedule arrives through the local broadcast receiver. That reply stops the polling, is parsed
 * into ScheduleDataClass and becomes one header row plus four child rows per zone. Tapping a child
 * opens ScheduleChangeEdit. Its result either updates the stored setback and the row and then
 * sends a Change message holding every zone, or closes this screen back to its caller. Messages go
 * out over Wi-Fi or BLE depending on EasyTouch_RV's connection flag.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleList extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String LOG_TAG = ScheduleList.class.getName();

    ScheduleListAdapter mScheduleListAdapter;
    /**
     * Row models shared with the adapter: each zone contributes a header followed by exactly four
     * children, so list position i maps back to zone list index i / 5.
     */
    private ArrayList<ListItem> listItemArrayList;
    ListView mSchedListView;
    /**
     * Null until the first Schedule reply; the item click listener is only attached after this is
     * set, so clicks and accepted edits always find it filled.
     */
    private ScheduleDataClass mScheduleData;
    private Handler mStatusHandler;

    /**
     * ScheduleChangeEdit return
     */

    ActivityResultLauncher<Intent> scheduleChangeEditResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only an OK result carrying data acts. Missing extras fall back to defaults, and
                // a missing time becomes 128, whose bit 7 makes getTime show Disabled.
                if (result.getResultCode() == RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    if (data != null) {
                        Integer time = data.getIntExtra("time", 128);
                        Integer temperature = data.getIntExtra("temperature", 70);
                        Integer index = data.getIntExtra("index", 0);
                        Integer zone = data.getIntExtra("zone", 0);
                        Integer indexInList = data.getIntExtra("indexInList", 0);
                        Boolean ExitToSelect = data.getBooleanExtra("ExitToSelect", false);
                        // ExitToSelect takes precedence over the edit values: the screen closes
                        // without applying or sending any change.
                        if (ExitToSelect) {
                            ExitToSelect();
                        }
                        else {
                            onScheduleChangeAccept(zone, index, temperature, time, indexInList);
                        }

                    }
                }
            });



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        mSchedListView = findViewById(R.id.scheduleListView);

        // Create filter for the broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        // JSON replies and the background notice both arrive through this receiver, which
        // onDestroy unregisters.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

        mStatusHandler = new Handler();
        // Starts polling on the main looper; handleRXdata removes the callback once the schedule
        // arrives.
        mStatusHandler.post(getScheduleRunnable);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Each zone occupies five rows, a header then four setbacks. Example: i = 7 gives z = 1
        // and r = 7 % 5 - 1 = 1, the second setback of the second zone; headers at 0, 5, 10 give r
        // = -1 and are ignored.
        int z = i / 5;
        int r = i % 5 - 1;
        if (r > -1) {
            ScheduleSetBackClass ssc = mScheduleData.setBackZones.get(z).setBacks.get(r);
            int time = ssc.time;
            int temperature = ssc.temperature;

            Intent intent = new Intent(this, ScheduleChangeEdit.class);

            intent.putExtra("time", time);
            intent.putExtra("temperature", temperature);
            intent.putExtra("index", r);
            intent.putExtra("zone", z);
            // indexInList comes back in the result so onScheduleChangeAccept can update this exact
            // row without recomputing it.
            intent.putExtra("indexInList", i);

            scheduleChangeEditResultLauncher.launch(intent);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the two-second poll so no further Get Schedule messages are sent after the
        // activity is gone.
        mStatusHandler.removeCallbacks(getScheduleRunnable);
        if( mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    /**
     * Reports ReturnToSelect to the screen that started this one, then closes; used both when the
     * edit screen asks for it and when the app goes to the background.
     */
    private void ExitToSelect() {
        Intent intent = new Intent();
        intent.putExtra("ReturnToSelect", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /*
     *******************************************************************************************
     * local broadcast receiver
     *******************************************************************************************
     */


    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String mJSONmessage = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(mJSONmessage);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };


    /**
     * Acts only on a Response whose RT is Schedule; every other Type or RT is just logged. A
     * missing Type or RT field throws JSONException, which is printed and otherwise ignored.
     */
    private void handleRXdata(String mJSONmessage) {
        try {
            JSONObject setbackdata = new JSONObject(mJSONmessage);
            String mHeader = setbackdata.getString("Type");

            if (mHeader.compareTo("Response") == 0) {
                // Message is a Response
                String message = setbackdata.getString("RT");
                if (message.compareTo("Schedule") == 0) {
                    // Stopping the poll before parsing means one schedule reply ends the requests
                    // even if parsing then fails.
                    mStatusHandler.removeCallbacks(getScheduleRunnable);
                    parseMessage(mJSONmessage);
                } else if (message.compareTo("OK") == 0) {
                    // No action needed
                } else {
                    Log.i(LOG_TAG, "RT: " + message);
                }
            } else if (mHeader.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (mHeader.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (mHeader.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else if (mHeader.compareTo("Pair") == 0) {
                Log.v(LOG_TAG, "pair");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + mHeader);
            }
        } catch (JSONException e) {
            // handle exception
            e.printStackTrace();
        }
    }

    private void parseMessage(String JSONmessage) {
        try {
            JSONObject setbackdata = new JSONObject(JSONmessage);

            // isNull is true for a missing or null field, so both RT and setBacks must be present;
            // otherwise the message is dropped and the current list stays.
            if (!setbackdata.isNull("RT") && !setbackdata.isNull("setBacks")) {
                String rt = setbackdata.getString("RT");
                JSONObject setbacks = setbackdata.getJSONObject("setBacks");
                if (rt.compareTo("Schedule") == 0) {

                    // Each Schedule reply replaces the data, rows and adapter outright instead of
                    // merging into them.
                    mScheduleData = new ScheduleDataClass();
                    mScheduleData.StoreSchedule_Response(setbacks);

                    listItemArrayList = new ArrayList<>();

                    populateList();

                    mScheduleListAdapter = new ScheduleListAdapter(this, listItemArrayList);

                    mSchedListView.setAdapter(mScheduleListAdapter);
                    mSchedListView.setOnItemClickListener(this);


                }
            }
        } catch (JSONException e) {
            Log.i(LOG_TAG, "JSON error");
        }
    }

    /*
     *******************************************************************************************
     * Create and populate the list view headers and children
     *******************************************************************************************
     */
    private void populateList() {
        // Rows follow setBackZones order, which is the key order of the parsed setBacks object;
        // onItemClick's i / 5 indexes this same list.
        for (int i = 0; i < mScheduleData.setBackZones.size(); i++) {

            ScheduleListHeaderModel header = new ScheduleListHeaderModel();
            // Zone numbers are shown one-based: zone 0 becomes Zone 1.
            header.setheader("Zone " + String.valueOf(mScheduleData.setBackZones.get(i).zone + 1));
            listItemArrayList.add(header);

            // Four children per zone, matching the four pairs StoreSchedule_Response reads and the
            // five-row stride in onItemClick.
            for (int r = 0; r < 4; r++) {
                ScheduleSetBackClass ssc = mScheduleData.setBackZones.get(i).setBacks.get(r);

                ScheduleListChildModel child = new ScheduleListChildModel();

                child.setChild(getTime(ssc.time), getTemperature(ssc.temperature));

                listItemArrayList.add(child);
            }
        }
    }

    /*
     *******************************************************************************************
     * Convert setback temperature to Fahrenheit or Celsius
     *******************************************************************************************
     */
    private String getTemperature(int value) {
        if (EasyTouch_RV.mCelsius) {
            // Works in tenths: (F - 32) * 50 / 9 is ten times the Celsius value. Example: 70 gives
            // 38 * 50 / 9 = 211.1.
            double degC = (((double) value - 32.0) * 50.0 / 9.0);
            // The cast applies to degC before dividing, truncating toward zero and keeping one
            // decimal: 211.1 becomes 211, then 21.1.
            double dVal = (int) degC / 10.0;
            return dVal + "\u00B0C";                // Degrees Celsius
        } else {
            return value + "\u00B0F";               // Degrees Fahrenheit
        }
    }

    /*
     *******************************************************************************************
     * Convert setback time into the format: HH:MM AM/PM
     *******************************************************************************************
     */
    private String getTime(int value) {
        String[] minutes = {"00", "15", "30", "45"};

        // Bits 2 to 6 hold the hour, bits 0 and 1 a quarter-hour index into minutes, and bit 7 the
        // disabled flag. Example: 53 gives hour 13 and min 1, shown as 1:15 PM.
        int hour = (value >> 2) & 0x1F;
        int min = value & 0x03;
        if ((value & 0x80) > 0) {
            return "Disabled";
        } else {
            // Hour 0 shows as 12 AM, hour 12 as 12 PM, and hours above 12 are reduced by 12.
            if (hour == 0) {
                return "12:" + minutes[min] + " AM";
            } else if (hour == 12) {
                return hour + ":" + minutes[min] + " PM";
            } else if (hour > 12) {
                hour -= 12;
                return hour + ":" + minutes[min] + " PM";
            } else {
                return hour + ":" + minutes[min] + " AM";
            }
        }
    }

    /**
     * Parsed schedule as a list of zones, each with its zone number and setback entries in
     * received order.
     */
    private static class ScheduleDataClass {
        public static class setBackZone {
            public int zone;
            public List<ScheduleSetBackClass> setBacks = new ArrayList<>();
        }

        public List<setBackZone> setBackZones = new ArrayList<>();

        public void StoreSchedule_Response(JSONObject setbacks) {

            try {
                // Cleared first so a repeat call does not append the zones twice.
                setBackZones.clear();

                Iterator<String> iter = setbacks.keys();
                while (iter.hasNext()) {
                    String keyStr = iter.next();
                    Object keyvalue = setbacks.get(keyStr);

                    // Only array-valued keys become zones; other values are skipped. The key text
                    // is parsed as the decimal zone number.
                    if (keyvalue instanceof JSONArray) {
                        JSONArray array = setbacks.getJSONArray(keyStr);

                        setBackZone sb = new setBackZone();

                        sb.zone = Integer.parseInt(keyStr);

                        // i advances twice per pass, so the loop reads four (time, temperature)
                        // pairs from the first eight array values; a shorter array throws
                        // JSONException.
                        for (int i = 0; i < 8; ) {
                            ScheduleSetBackClass ssc = new ScheduleSetBackClass();
                            ssc.time = array.getInt(i++);
                            ssc.temperature = array.getInt(i++);

                            sb.setBacks.add(ssc);
                        }

                        setBackZones.add(sb);

                    }
                }
            } catch (JSONException e) {
                // On a JSON error, zones already added stay in the list and the remaining keys are
                // not read.
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }

        }
    }

    public interface ListItem {
        String getName();

        String getTime();

        String getTemperature();

        boolean isHeader();
    }


    public static class ScheduleSetBackClass {
        public int time;
        public int temperature;
    }

    /**
     * Receives the edited values from ScheduleChangeEdit, updates the stored setback in place,
     * refreshes the matching row, then sends the whole schedule.
     */
    public void onScheduleChangeAccept(Integer zone, Integer index, Integer temperature, Integer time, Integer indexInList) {

        List<ScheduleSetBackClass> scList = mScheduleData.setBackZones.get(zone).setBacks;

        // The setback object is changed in place, so the list already holds the new values before
        // set and the reassignment below.
        ScheduleSetBackClass ssc = scList.get(index);
        ssc.temperature = temperature;
        ssc.time = time;
        scList.set(index, ssc);
        mScheduleData.setBackZones.get(zone).setBacks = scList;

        // indexInList must point at a child row; the cast fails on a header.
        ScheduleListChildModel slcm = (ScheduleListChildModel) mScheduleListAdapter.getItem(indexInList);
        slcm.temperature = getTemperature(temperature);
        slcm.time = getTime(time);
        mScheduleListAdapter.setItem(indexInList, slcm);

        mScheduleListAdapter.notifyDataSetChanged();


        // Message shape: {Type: Change, setBacks: {zoneNumber: [time, temp, time, temp, ...]}},
        // keyed by the zone number as received and including every zone, not only the edited one.
        JSONObject msg = new JSONObject();
        try {
            msg.put("Type", "Change");
            JSONObject pairSetback = new JSONObject();
            for (int z = 0; z < mScheduleData.setBackZones.size(); z++) {
                JSONArray array = new JSONArray();

                List<ScheduleSetBackClass> sLL = mScheduleData.setBackZones.get(z).setBacks;

                for (int s = 0; s < 4; s++) {
                    ScheduleSetBackClass sb = sLL.get(s);
                    array.put(sb.time);
                    array.put(sb.temperature);
                }

                pairSetback.put(String.valueOf(mScheduleData.setBackZones.get(z).zone), array);

            }
            msg.put("setBacks", pairSetback);

        } catch (JSONException e) {
            // On a JSON error the partly built message is still sent.
            e.printStackTrace();
        }

        SendMessage(msg.toString());
    }

    /*
     ***********************************************************************************************
     * Transmit a Message
     ***********************************************************************************************
     */
    private void SendMessage(String msg) {
        // send message based on connection type
        if (EasyTouch_RV.mConnectWifi) { // WiFi selected
            /*
             * send message over Wi-Fi
             */
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, msg);
        } else { // BLE selected
            // Wi-Fi publishes to the selected topic; BLE needs a bound service and writes the
            // message's bytes, otherwise only an error is logged.
            if ((EasyTouch_RV.mBluetoothLeService != null) && (msg != null)) {
                /*
                 * Send message over BLE
                 */
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(msg.getBytes());
            } else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }

    /* Request the schedule every 2 seconds until it is received */
    private final Runnable getScheduleRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after each send; only removeCallbacks in handleRXdata or onDestroy
            // ends the loop.
            String msg = "{\"Type\":\"Get Schedule\"}";
            SendMessage(msg);

            // Set up next notification
            mStatusHandler.postDelayed(getScheduleRunnable /*Runnable*/, 2 * 1000 /*delay*/);
        }
    };
}
