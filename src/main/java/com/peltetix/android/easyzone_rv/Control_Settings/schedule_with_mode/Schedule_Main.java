/*
 * Shows one day of a device schedule at a time as a list of events, lets the user edit an event or
 * copy the day onto another day, and sends each change back as a JSON message. Requests go out
 * through SendMessage over Wi-Fi or Bluetooth LE. Replies come back as local broadcasts, which
 * handleRXdata routes to parseSchedule or parseModes. A Schedule reply replaces the single stored
 * day in mScheduleData, then populateList rebuilds the rows and a new Schedule_Adapter is set on
 * the list; the first such reply also triggers one Get Modes request. Tapping an event opens
 * Schedule_Event_Edit, whose result overwrites that event and resends the whole day.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.Mode_Class;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule_Main extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
    static final String LOG_TAG = Schedule_Main.class.getName();
    Context mContext;

    /**
     * One flag per mode, filled by position from a Modes reply and passed unchanged to the event
     * editor; it stays all zero until a reply whose first entry is 1 arrives.
     */
    private final int mValidModes[] = {0, 0, 0, 0, 0, 0};
    /**
     * Zone value from the VZ field of a Modes reply, handed to the editor as validZones.
     */
    private int mValidZones;
    /**
     * Set by parseModes before it parses, so later Schedule replies do not request modes again
     * even if that reply was malformed.
     */
    private boolean receivedModes = false;

    /**
     * Holds at most one day at a time, because StoreSchedule_Response clears its list before
     * adding, so every reader uses index 0.
     */
    private ScheduleDataClass mScheduleData;
    /**
     * Indexed by the 0-based wire day with Sunday as 0, so a header for DAY 3 reads Wednesday.
     */
    private static final String[] mDayOfWeek = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    /**
     * Rows handed to the adapter: a header per stored day followed by one row per event, or a
     * single Loading header.
     */
    private ArrayList<ScheduleItem> AdapterArrayList;
    ListView mScheduleListView;
    Schedule_Adapter mScheduleAdapter;
    private Button mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday;;
    /**
     * Holds a Calendar constant from 1 (Sunday) to 7 (Saturday); each request subtracts one to get
     * the 0-based day the device uses, so Tuesday (3) asks for Day 2.
     */
    int mSelectedDay = 0;
    /**
     * Passed to the adapter, to Mode_Class when formatting setpoints, and to the editor; read from
     * the launching intent's bundledData extra.
     */
    Boolean mAquaMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_main);

        mContext = this;
        mScheduleData = new ScheduleDataClass();
        mScheduleListView = findViewById(R.id.scheduleListView);

        mSunday = findViewById(R.id.btnSun);
        mSunday.setOnClickListener(this);
        mMonday = findViewById(R.id.btnMon);
        mMonday.setOnClickListener(this);
        mTuesday = findViewById(R.id.btnTue);
        mTuesday.setOnClickListener(this);
        mWednesday = findViewById(R.id.btnWed);
        mWednesday.setOnClickListener(this);
        mThursday = findViewById(R.id.btnThu);
        mThursday.setOnClickListener(this);
        mFriday = findViewById(R.id.btnFri);
        mFriday.setOnClickListener(this);
        mSaturday = findViewById(R.id.btnSat);
        mSaturday.setOnClickListener(this);

        Button mCopy = findViewById(R.id.copy_button);
        mCopy.setOnClickListener(this);

        // Local broadcast monitor
        IntentFilter intentFilter = new IntentFilter();
        // Device replies arrive under this action, with the raw JSON text in an extra of the same
        // name.
        intentFilter.addAction("RECEIVED_JSON_MESSAGE");
        intentFilter.addAction("APP_ENTERED_BACKGROUND");
        // Registered for the activity's whole life and removed again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK yields 1 for Sunday through 7 for Saturday, the same constants selectDay
        // switches on.
        mSelectedDay = calendar.get(Calendar.DAY_OF_WEEK);

        selectDay(mSelectedDay);
        // The reply is handled later by mLocalBroadcastReceiver; nothing here waits for it.
        getDaySchedule(mSelectedDay - 1);

        Intent intent = getIntent();
        // aquaMode is read before showListLoading runs, so the first adapter already gets it.
        if (intent.hasExtra("bundledData")) {
            Bundle bundle = intent.getBundleExtra("bundledData");
            mAquaMode = bundle.getBoolean("aquaMode");
        }

        // everything waits for a schedule to arrive
        showListLoading();
    }

    /**
     * Empties the stored day so populateList emits only the Loading header, then installs a fresh
     * adapter and click listener. With only that header shown, a tap maps to index -1 and opens
     * nothing, so old events cannot be edited while a new day loads.
     */
    private void showListLoading() {
        mScheduleData.scheduleDays.clear();
        AdapterArrayList = new ArrayList<>();
        populateList();  // should result in a Loading header
        mScheduleAdapter = new Schedule_Adapter(this, AdapterArrayList);
        mScheduleAdapter.setAquaMode(mAquaMode);
        mScheduleListView.setAdapter(mScheduleAdapter);
        mScheduleListView.setOnItemClickListener(this);
    }
    /**
     * Resets all seven buttons to normal, then highlights the one matching a Calendar day
     * constant; any other value leaves none highlighted.
     */
    private void selectDay(int whichDay) {
        mSunday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mMonday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mTuesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mWednesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mThursday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mFriday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));
        mSaturday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_normal));

        switch (whichDay) {
            case Calendar.SUNDAY: mSunday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.MONDAY: mMonday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.TUESDAY: mTuesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.WEDNESDAY: mWednesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.THURSDAY: mThursday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.FRIDAY: mFriday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
            case Calendar.SATURDAY: mSaturday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select)); break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip over day-header
        int index = position - 1;

        // Row 0 is the day header, so row n maps to event n-1 of the single stored day.
        if (index > -1) {
            // get data for selected events
            ScheduleChangeEvent change = mScheduleData.scheduleDays.get(0).dayEvents.get(index);
            Intent intent = new Intent(this, Schedule_Event_Edit.class);
            Bundle bundle = new Bundle();
            // Setpoints travel under the editor's keys temperatureL (heat) and temperatureU
            // (cool); indexInSet comes back in the result so the callback knows which event to
            // replace.
            bundle.putInt("time", change.time);
            bundle.putInt("temperatureL", change.heatSP);
            bundle.putInt("temperatureU", change.coolSP);
            bundle.putInt("mode", change.mode);
            bundle.putInt("selected_zones", change.zones);
            bundle.putInt("validZones", mValidZones);
            bundle.putIntArray("validModes", mValidModes);
            bundle.putInt("indexInSet", index);
            bundle.putInt("selectedDay", mSelectedDay);
            bundle.putBoolean("aquaMode", mAquaMode);
            intent.putExtra("bundledData", bundle);

            ScheduleEventEditLauncher.launch(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after unregistering, so a second call skips the unregister.
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    /**
     * Runs when the app goes to the background: returns RESULT_OK with ReturnToSelect set to true
     * and closes this screen.
     */
    private void ExitToSelect() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ReturnToSelect", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    /**
     * Routes a reply first by Type and, for Response, by RT. Only Schedule and Modes replies
     * change state; the other known types are just logged, and a JSON error is printed and
     * otherwise ignored.
     */
    private void handleRXdata(String jsonStringRx) {
        String TYPE = "";

        try {
            JSONObject jsonRX = new JSONObject(jsonStringRx);
            TYPE = jsonRX.getString("Type");

            if (TYPE.compareTo("Response") == 0) {
                String RT = jsonRX.getString("RT");
                if (RT.compareTo("Schedule") == 0) {
                    parseSchedule(jsonStringRx);
                    // Modes are requested once, after the first schedule arrives, rather than in
                    // onCreate.
                    if (!receivedModes) {
                        getValidModes();
                    }
                } else if (RT.compareTo("OK") == 0) {
                } else if (RT.compareTo("Modes") == 0) {
                    parseModes(jsonStringRx);
                } else {
                    Log.i(LOG_TAG, "RT: " + RT);
                }
            } else if (TYPE.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (TYPE.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (TYPE.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else if (TYPE.compareTo("Pair") == 0) {
                Log.v(LOG_TAG, "pair");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + TYPE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Needs both EVNT and DAY; a reply missing either leaves the current rows, including a Loading
     * header, in place.
     */
    private void parseSchedule(String jsonResponse) {
        JSONObject object;
        JSONObject data;

        try {
            object = new JSONObject(jsonResponse);
            if (!object.isNull("EVNT") && !object.isNull("DAY")) {
                int whichDay = object.getInt("DAY");
                data = object.getJSONObject("EVNT");
                if (whichDay == 0) {
                    mScheduleData.scheduleDays.clear();
                }
                mScheduleData.StoreSchedule_Response(data, whichDay);
                // Rebuilds the rows and sets a new adapter rather than notifying the old one, so
                // the list always reflects the stored day.
                AdapterArrayList = new ArrayList<>();
                populateList();
                mScheduleAdapter = new Schedule_Adapter(this, AdapterArrayList);
                mScheduleAdapter.setAquaMode(mAquaMode);
                mScheduleListView.setAdapter(mScheduleAdapter);
                mScheduleListView.setOnItemClickListener(this);
            }
        } catch (JSONException e) {
            Log.i(LOG_TAG, "JSON error");
        }
    }
    private void parseModes(String jsonResponse) {
        JSONObject object;
        JSONArray data;

        receivedModes = true;
        try {
            object = new JSONObject(jsonResponse);
            if (!object.isNull("modes") && !object.isNull("VZ")) {
                data = object.getJSONArray("modes");
                mValidZones = object.getInt("VZ");
                // Copies the modes array only when its first entry is 1; otherwise the flags keep
                // their earlier values.
                if (data.getInt(0) == 1) {
                    for (int lp = 0; lp < data.length(); lp++) {
                        mValidModes[lp] = data.getInt(lp);
                    }
                }
            }
        } catch (JSONException e) {
            Log.i(LOG_TAG, "JSON error");
        }
    }

    private void getDaySchedule(int day) {
        // Day is 0-based here, Sunday being 0.
        String op = "{\"Type\":\"Get Schedule\",\"Day\":" + day + "}";
        SendMessage(op);
    }
    private void getValidModes() {
        String op = "{\"Type\":\"Get Modes\"}";
        SendMessage(op);
    }

    /**
     * One scheduled change. time is packed as getTime decodes it. Setpoints are treated as
     * Fahrenheit and converted only for Celsius display. mode and zones are unpacked from one wire
     * value.
     */
    public static class ScheduleChangeEvent {
        public int time;
        public int heatSP;
        public int coolSP;
        public int mode;
        public int zones;
        public int fan;
    }
    /**
     * Parsed events; only StoreSchedule_Response adds days, and it keeps at most one.
     */
    private static class ScheduleDataClass {
        public static class ScheduleDay {
            public int day;
            public List<ScheduleChangeEvent> dayEvents = new ArrayList<>();
        }

        public List<ScheduleDay> scheduleDays = new ArrayList<>();

        /**
         * Clears any stored day, then turns every array-valued key of the EVNT object into one
         * event, in the order keys() returns them; non-array values are skipped. Each array is
         * read as time, heat, cool, packed mode and zones, fan. If any read fails, the day is
         * never added, so the list stays empty and shows Loading.
         */
        public void StoreSchedule_Response (JSONObject response, int whichDay) {
            try {
                scheduleDays.clear();
                Iterator<?> keys = response.keys();
                ScheduleDay eventDay = new ScheduleDay();
                eventDay.day = whichDay;
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if ( response.get(key) instanceof JSONArray ) {
                        JSONArray jsonArray = response.getJSONArray(key);

                        eventDay.day = whichDay;
                        ScheduleChangeEvent scheduleChange = new ScheduleChangeEvent();
                        scheduleChange.time = jsonArray.getInt(0);
                        scheduleChange.heatSP = jsonArray.getInt(1);
                        scheduleChange.coolSP = jsonArray.getInt(2);
                        // A packed value of 53 (0x35) gives mode 5 and zones 3; SaveScheduleChange
                        // packs them back the same way.
                        scheduleChange.mode = jsonArray.getInt(3) & 15;  // lower nibble
                        scheduleChange.zones = jsonArray.getInt(3) >> 4;     // upper nibble
                        scheduleChange.fan = jsonArray.getInt(4);
                        eventDay.dayEvents.add(scheduleChange);
                    }
                }
                scheduleDays.add(eventDay);
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    /**
     * With no stored day it adds a Loading header. Otherwise it adds the day name from mDayOfWeek
     * (day must be 0 to 6), then one child row per event with its time text, setpoint text and
     * mode.
     */
    private void populateList() {
        Schedule_Header sHeader;
        Schedule_Child sChild;

        if (mScheduleData.scheduleDays.size() == 0) {
            sHeader = new Schedule_Header();
            sHeader.setHeader("Loading");
            AdapterArrayList.add(sHeader);
        } else {
            for (int i = 0; i < mScheduleData.scheduleDays.size(); i++) {
                sHeader = new Schedule_Header();
                sHeader.setHeader(mDayOfWeek[mScheduleData.scheduleDays.get(i).day]);
                AdapterArrayList.add(sHeader);

                int calendar_days = mScheduleData.scheduleDays.get(i).dayEvents.size();
                for (int j = 0; j < calendar_days; j++) {
                    ScheduleChangeEvent change = mScheduleData.scheduleDays.get(i).dayEvents.get(j);
                    sChild = new Schedule_Child();
                    sChild.setChild(getTime(change.time), getTemperature(change), change.mode);
                    AdapterArrayList.add(sChild);
                }
            }
        }
    }
    /**
     * Uses Mode_Class to choose what to show: both setpoints as heat/cool when the mode has two,
     * heat alone in a heat mode, otherwise cool. The unit follows the global mCelsius flag, so 68
     * and 76 in a two-setpoint mode show 68/76°F or 20.0/24.4°C.
     */
    private String getTemperature(ScheduleChangeEvent event) {
        Mode_Class mode = new Mode_Class();
        mode.setAquaMode(mAquaMode);

        boolean twoSetPoints = mode.showTwoSetPoints(event.mode);
        boolean heatMode = mode.isHeatMode(event.mode);

        String header;
        if (EasyTouch_RV.mCelsius) {
            if(twoSetPoints) {
                header = F2C(event.heatSP) + "/" + F2C(event.coolSP);
            } else if (heatMode){
                header = F2C(event.heatSP);
            } else {
                header = F2C(event.coolSP);
            }
            header += "°C";
        } else {
            if(twoSetPoints) {
                header = event.heatSP + "/" + event.coolSP;
            } else if (heatMode){
                header = String.valueOf(event.heatSP);
            } else {
                header = String.valueOf(event.coolSP);
            }
            header += "°F";
        }
        return header;
    }
    /**
     * Works in tenths, then truncates: 72°F gives 40*50/9 = 222.2, cast to 222, divided to 22.2.
     */
    private String F2C(int setpoint) {
        // yields one digit precision
        return String.valueOf((int) (((double) setpoint - 32) * 5 * 10 / 9) / 10.0);
    }
    /**
     * Bits 0-1 pick the quarter hour, bits 2-6 the hour, and bit 7 marks the event disabled. For
     * example 54 gives minute index 2 (30) and hour 13, shown as 1:30 PM; 1 gives 12:15 AM; 130
     * gives Disabled.
     */
    private String getTime(int eventTime) {
        String result = "";
        String minuteStr[] = {"00", "15", "30", "45"};
        int minute = 0;
        int hour = 0;

        minute = eventTime & 3;
        hour = eventTime >> 2;
        hour = hour & 31;

        if ((eventTime & 128) > 0) {
            return "Disabled";
        }

        // Hour 0 shows as 12 AM and hour 12 as 12 PM; hours above 12 have 12 subtracted.
        if (hour == 0) {
            result = "12:" + minuteStr[minute] + " AM";
        } else if (hour == 12) {
            result = hour + ":" + minuteStr[minute] + " PM";
        } else if (hour > 12) {
            hour = hour - 12;
            result = hour + ":" + minuteStr[minute] + " PM";
        } else {
            result = hour + ":" + minuteStr[minute] + " AM";
        }

        return result;
    }

    /**
     * Sends the events of the day on screen as the schedule for whichDay. Editing passes that same
     * day; the copy dialog passes another day. Does nothing while no day is loaded.
     */
    public void SaveScheduleChange(int whichDay) {
        if (mScheduleData.scheduleDays.isEmpty()) {
            return;
        }
        // The events sent are always those of the day on screen at index 0; whichDay only sets the
        // day field of the message.
        List<ScheduleChangeEvent> events = mScheduleData.scheduleDays.get(0).dayEvents;
        JSONObject object = new JSONObject();
        JSONArray dayEvents;

        // Refreshes the rows first, so an edit from the editor shows before any reply arrives.
        AdapterArrayList = new ArrayList<>();
        populateList();
        mScheduleAdapter = new Schedule_Adapter(this, AdapterArrayList);
        mScheduleAdapter.setAquaMode(mAquaMode);
        mScheduleListView.setAdapter(mScheduleAdapter);
        mScheduleAdapter.notifyDataSetChanged();

        // The message holds Type Change, the day, and data as one flat array of five numbers per
        // event, in the order StoreSchedule_Response reads them, so two events give ten numbers.
        try {
            object.put("Type", "Change");
            object.put("day", whichDay);
            dayEvents = new JSONArray();
            for (int j = 0; j < events.size(); j++) {
                ScheduleChangeEvent change = events.get(j);
                dayEvents.put(change.time);
                dayEvents.put(change.heatSP);
                dayEvents.put(change.coolSP);
                // Reverses the unpacking: mode 5 with zones 3 gives 5 | 48 = 53.
                dayEvents.put(change.mode | (change.zones << 4));
                dayEvents.put(change.fan);
            }
            object.put("data", dayEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SendMessage(object.toString());
    }

    /**
     * Wi-Fi wins when mConnectWifi is set, publishing to mSelectedTopic. Otherwise the JSON bytes
     * go to the Bluetooth LE service if one exists. With neither, the message is only logged and
     * dropped.
     */
    private void SendMessage(String op) {
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, op);
        } else if (EasyTouch_RV.mBluetoothLeService != null && op != null) {
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(op.getBytes());
        } else {
            // no connection or nothing to send
            Log.e(LOG_TAG, "null Tx message");
        }
    }

    @Override
    public void onClick(View v) {
        // Each day button stores its Calendar constant, highlights it, requests that constant
        // minus one and shows Loading until the reply arrives. Sunday clears the list before
        // sending the request; the other days clear it after.
        int id = v.getId();
        if (id == R.id.btnSun) {
            mSelectedDay = Calendar.SUNDAY;
            showListLoading();
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
        } else if (id == R.id.btnMon) {
            mSelectedDay = Calendar.MONDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.btnTue) {
            mSelectedDay = Calendar.TUESDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.btnWed) {
            mSelectedDay = Calendar.WEDNESDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.btnThu) {
            mSelectedDay = Calendar.THURSDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.btnFri) {
            mSelectedDay = Calendar.FRIDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.btnSat) {
            mSelectedDay = Calendar.SATURDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay - 1);
            showListLoading();
        } else if (id == R.id.copy_button) {
            showCopyDayMenu();
        }
    }
    /**
     * The dialog is not cancelable, so only Cancel or a day button closes it. Each day button
     * sends the day now on screen as the schedule for that 0-based day, Sunday 0 to Saturday 6,
     * through SaveScheduleChange, which does nothing while no day is loaded.
     */
    private void showCopyDayMenu() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View viewDialog = inflater.inflate(R.layout.prompt_schedule_day_copy, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        builder.setView(viewDialog);
        builder.setCancelable(false).setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());

        final AlertDialog dialog = builder.create();
        // Colour is set in the show listener because getButton returns the button only once the
        // dialog is shown.
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK));

        Button btnSun = viewDialog.findViewById(R.id.btnSun);
        btnSun.setOnClickListener(v -> {
            SaveScheduleChange(0);
            dialog.dismiss();
        });
        Button btnMon = viewDialog.findViewById(R.id.btnMon);
        btnMon.setOnClickListener(v -> {
            SaveScheduleChange(1);
            dialog.dismiss();
        });
        Button btnTue = viewDialog.findViewById(R.id.btnTue);
        btnTue.setOnClickListener(v -> {
            SaveScheduleChange(2);
            dialog.dismiss();
        });
        Button btnWed = viewDialog.findViewById(R.id.btnWed);
        btnWed.setOnClickListener(v -> {
            SaveScheduleChange(3);
            dialog.dismiss();
        });
        Button btnThu = viewDialog.findViewById(R.id.btnThu);
        btnThu.setOnClickListener(v -> {
            SaveScheduleChange(4);
            dialog.dismiss();
        });
        Button btnFri = viewDialog.findViewById(R.id.btnFri);
        btnFri.setOnClickListener(v -> {
            SaveScheduleChange(5);
            dialog.dismiss();
        });
        Button btnSat = viewDialog.findViewById(R.id.btnSat);
        btnSat.setOnClickListener(v -> {
            SaveScheduleChange(6);
            dialog.dismiss();
        });

        dialog.show();
    }

    // Register for results when returning from the schedule event edit activity
    ActivityResultLauncher<Intent> ScheduleEventEditLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result carrying data changes anything. The editor's values
                    // replace the event at indexInSet, and the whole day is then resent under its
                    // own day number.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent returnIntent = result.getData();
                        if (returnIntent != null) {
                            Bundle bundle = returnIntent.getBundleExtra("bundledData");

                            ScheduleChangeEvent event = new ScheduleChangeEvent();
                            int updateIndex = bundle.getInt("indexInSet");
                            event.zones = bundle.getInt("selected_zones");
                            event.coolSP = bundle.getInt("temperatureU");
                            event.heatSP = bundle.getInt("temperatureL");
                            event.mode = bundle.getInt("mode");
                            event.time = bundle.getInt("time");
                            // Fan is never sent to the editor, so the stored event's value is
                            // kept.
                            event.fan = mScheduleData.scheduleDays.get(0).dayEvents.get(updateIndex).fan;
                            // change schedule data...
                            mScheduleData.scheduleDays.get(0).dayEvents.set(updateIndex, event);
                            // show change & send command
                            SaveScheduleChange(mScheduleData.scheduleDays.get(0).day);
                        }
                    }
                }
            });

    // Local broadcast handling
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RECEIVED_JSON_MESSAGE hands the JSON text to handleRXdata; APP_ENTERED_BACKGROUND
            // closes the screen through ExitToSelect.
            String action = intent.getAction();
            if (Objects.equals(action, "RECEIVED_JSON_MESSAGE")) {
                String jsonStringRx = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(jsonStringRx);
            } else if (Objects.equals(action, "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };

    /**
     * Type of every list row; populateList adds both Schedule_Header and Schedule_Child objects to
     * the list as this type.
     */
    public interface ScheduleItem {
        int getMode();

        String getName();

        String getTemperature();

        String getTime();

        boolean isHeader();
    }
}
