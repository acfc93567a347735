/*
 * Shows and edits one weekday's climate schedule, exchanging JSON messages with a controller over
 * Wi-Fi or Bluetooth LE through shared state in EasyTouch_RV. A day button, or today's date at
 * start, sends a Get Schedule request and shows a Loading row. The reply arrives as a local
 * broadcast, is parsed into ScheduleDataClass, which keeps at most one day, and is rebuilt into
 * header and event rows for Schedule_Adapter6. Tapping an event opens Schedule_Event_Edit6; its
 * result replaces that event, and the whole day is sent back as a Change message. The copy dialog
 * sends the same shown events under another day number.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6;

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

/**
 * Acts both as the list's item-click listener and as the click listener for the seven day buttons
 * and the copy button.
 */
public class Schedule_Main6 extends AppCompatActivity implements AdapterView.OnItemClickListener, Button.OnClickListener  {
    static final String LOG_TAG = Schedule_Main6.class.getName();

    Context mContext;
    ListView mScheduleListView;
    /**
     * Indexed by the 0-based day number used in messages (0 = Sunday), which is
     * Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] mDayOfWeek = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    private Button mSunday;
    private Button mMonday;
    private Button mTuesday;
    private Button mWednesday;
    private Button mThursday;
    private Button mFriday;
    private Button mSaturday;


    /**
     * Rows for the list: one header per stored day, followed by that day's events. Each refresh
     * replaces it with a new list and a new adapter rather than changing it in place.
     */
    private ArrayList<ScheduleItem> AdapterArrayList;
    Schedule_Adapter6 mScheduleAdapter;
    /**
     * Holds at most one day, since StoreSchedule_Response clears it before adding; every read uses
     * index 0.
     */
    private ScheduleDataClass mScheduleData;

    /**
     * While false, each schedule reply is followed by a Get Modes request.
     */
    private boolean receivedModes = false;

    /**
     * Holds a Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday; subtract one to get
     * the message day number.
     */
    int mSelectedDay = 0;

    /**
     * Read from the launching intent and handed on to the adapter and to the event editor.
     */
    boolean mAquaMode = false;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> ScheduleEventEditLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data!= null) {
                            Bundle response = data.getBundleExtra("bundledData");
                            ScheduleChangeEvent scheduleEvent = new ScheduleChangeEvent();

                            // Position of the edited event in the shown day's list, as sent by
                            // onItemClick and echoed back by the editor.
                            int indexInSet = response.getInt("indexInSet");

                            scheduleEvent.selectedZones = response.getInt("selected_zones");
                            // temperatureU carries the cool setpoint and temperatureL the heat
                            // setpoint, matching the keys onItemClick sends.
                            scheduleEvent.coolSP = response.getInt("temperatureU");
                            scheduleEvent.heatSP = response.getInt("temperatureL");
                            scheduleEvent.mode = response.getInt("mode");
                            scheduleEvent.time = response.getInt("time");
                            scheduleEvent.fan = response.getInt("fanSpeed");

                            // Replaces the event in place, so the day keeps its event count and
                            // order; this requires a day to still be loaded at index 0.
                            mScheduleData.scheduleDays.get(0).dayEvents.set(indexInSet, scheduleEvent);

                            // Sends the whole edited day back under its own day number and redraws
                            // the list.
                            SaveScheduleChange(mScheduleData.scheduleDays.get(0).day);
                        }

                    }
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_main6);

        mContext  = this;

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

        Button copyButton = findViewById(R.id.copy_button);
        copyButton.setOnClickListener(this);

        // Both actions come through LocalBroadcastManager; the receiver is removed again in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("RECEIVED_JSON_MESSAGE");

        intentFilter.addAction("APP_ENTERED_BACKGROUND");

        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,intentFilter);


        Intent intent = getIntent();
        if (intent.hasExtra("bundledData")) {
            Bundle bundledData = intent.getBundleExtra("bundledData");
            mAquaMode = bundledData.getBoolean("aquaMode");

        }

        // Starts on today's weekday. For example, on a Wednesday Calendar gives 4, so the
        // Wednesday button is highlighted and the request asks for day 3.
        mSelectedDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        selectDay(mSelectedDay);
        getDaySchedule(mSelectedDay-1);
        // Clears any stored day and shows a single Loading header until the reply arrives through
        // the broadcast receiver.
        showListLoading();


    }

    /**
     * Resets the list to its waiting state: with no stored day, populateList yields only the
     * Loading header, and onItemClick ignores taps on it.
     */
    private void showListLoading() {
        mScheduleData.scheduleDays.clear();

        AdapterArrayList = new ArrayList<>();
        populateList();
        mScheduleAdapter = new Schedule_Adapter6(this,AdapterArrayList);
        mScheduleAdapter.setAquaMode(mAquaMode);
        mScheduleListView.setAdapter(mScheduleAdapter);
        mScheduleListView.setOnItemClickListener(this);

    }

    /**
     * Resets all seven day buttons to the normal background, then marks the one matching a
     * Calendar.DAY_OF_WEEK value; any other value leaves none marked.
     */
    private void selectDay(int day) {

        mSunday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mMonday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mTuesday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mWednesday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mThursday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mFriday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));
        mSaturday.setBackground(ContextCompat.getDrawable(this,R.drawable.button_day_normal));

        switch (day) {

            case Calendar.SUNDAY:
                mSunday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.MONDAY:
                mMonday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.TUESDAY:
                mTuesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.WEDNESDAY:
                mWednesday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.THURSDAY:
                mThursday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.FRIDAY:
                mFriday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;
            case Calendar.SATURDAY:
                mSaturday.setBackground(ContextCompat.getDrawable(this, R.drawable.button_day_select));
                break;

        }


        }

    /**
     * The list holds one header row followed by the day's events, so list position p maps to event
     * p - 1. For example, tapping the third row (position 2) edits dayEvents[1]; the header or the
     * Loading row gives -1 and is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int headerPosition, long l) {

        int position = headerPosition - 1;

                if (position > -1) {


                    ScheduleChangeEvent scheduleEvent = mScheduleData.scheduleDays.get(0).dayEvents.get(position);
                    Intent callEvent = new Intent(Schedule_Main6.this, Schedule_Event_Edit6.class);

                    Bundle bundle = new Bundle();

                    // The editor receives the event's fields plus its index and the selected day,
                    // and onActivityResult reads the same keys back from its result.
                    bundle.putInt("time",scheduleEvent.time);
                    bundle.putInt("temperatureL",scheduleEvent.heatSP);
                    bundle.putInt("temperatureU",scheduleEvent.coolSP);
                    bundle.putInt("mode",scheduleEvent.mode);
                    bundle.putInt("selected_zones",scheduleEvent.selectedZones);
                    bundle.putInt("indexInSet",position);
                    bundle.putInt("selectedDay",mSelectedDay);
                    bundle.putInt("fanSpeed",scheduleEvent.fan);
                    bundle.putBoolean("aquaMode",mAquaMode);
                    callEvent.putExtra("bundledData", bundle);

                    ScheduleEventEditLauncher.launch(callEvent);
               }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    /**
     * Passes controller messages on to handleRXdata and closes this screen when the app reports it
     * went to the background.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {

                String message = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(message);

            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };

    /**
     * Finishes with RESULT_OK and a ReturnToSelect extra of true for the caller.
     */
    private void ExitToSelect() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("ReturnToSelect",true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();

    }

    /**
     * Only a Response whose RT is Schedule changes state; other types and RT values are only
     * logged. getString throws when Type or RT is missing, which ends in the catch with nothing
     * changed.
     */
    private void handleRXdata(String message) {
        // Decode incoming message - should be JSON - and process accordingly.
        try {
            JSONObject jsonObj = new JSONObject(message);
            String jsonType = jsonObj.getString("Type");

            if (jsonType.compareTo("Response") == 0) {
                String jsonRT = jsonObj.getString("RT");
                if (jsonRT.compareTo("Schedule") == 0) {

                    parseSchedule(message);

                    if (!receivedModes) {
                        getValidModes();
                    }
                } else if (jsonRT.compareTo("OK") == 0) {
                    // acknowledgement, nothing to do
                } else {
                    Log.i(Schedule_Main6.LOG_TAG, "RT: " + jsonRT);
                }
            } else if (jsonType.compareTo("Get Status") == 0) {
                Log.v(Schedule_Main6.LOG_TAG, "status");
            } else if (jsonType.compareTo("Get Schedule") == 0) {
                Log.v(Schedule_Main6.LOG_TAG, "schedule");
            } else if (jsonType.compareTo("Change") == 0) {
                Log.v(Schedule_Main6.LOG_TAG, "change");
            } else if (jsonType.compareTo("Pair") == 0) {
                Log.v(Schedule_Main6.LOG_TAG, "pair");
            } else {
                Log.i(Schedule_Main6.LOG_TAG, "Undefined Rx message: " + jsonType);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the raw message again, stores the EVNT object under DAY and rebuilds the rows and the
     * adapter. A reply missing either key leaves the current list, such as the Loading row, on
     * screen.
     */
    private void parseSchedule(String message) {
        try {
            JSONObject jsonObj = new JSONObject(message);

            if ( (!jsonObj.isNull("EVNT")) && (!jsonObj.isNull("DAY")) ) {
                // DAY is used as an index into mDayOfWeek when rows are built, so it has to be 0
                // to 6.
                int day = jsonObj.getInt("DAY");
                JSONObject eventObj = jsonObj.getJSONObject("EVNT");

                if (day == 0)
                    mScheduleData.scheduleDays.clear();

                mScheduleData.StoreSchedule_Response(eventObj,day);
                AdapterArrayList = new ArrayList<>();
                populateList();

                mScheduleAdapter = new Schedule_Adapter6(this, AdapterArrayList);
                mScheduleAdapter.setAquaMode(mAquaMode);
                mScheduleListView.setAdapter(mScheduleAdapter);
                mScheduleListView.setOnItemClickListener(this);

            }

        } catch (JSONException e) {
            Log.i(Schedule_Main6.LOG_TAG, "JSON error");
        }

    }

    /**
     * Builds the request by string concatenation; for example, day 3 gives {"Type":"Get
     * Schedule","Day":3}.
     */
    private void getDaySchedule(int day) {
        String getSchedule = "{\"Type\":\"Get Schedule\",\"Day\":" + day + "}";
        SendMessage(getSchedule);
    }

    private void getValidModes() {
        String getModes = "{\"Type\":\"Get Modes\"}";
        SendMessage(getModes);
    }

    /**
     * Appends to AdapterArrayList, which the caller must first replace with a fresh list. With no
     * stored day it adds only a Loading header; otherwise it adds a day-name header and one child
     * row per event, in stored order.
     */
    private void populateList() {

        if (mScheduleData.scheduleDays.size() == 0) {
            Schedule_Header6 header = new Schedule_Header6();
            header.setHeader("Loading");
            AdapterArrayList.add(header);
        }
        else {
            for (int dayIndex = 0; dayIndex < mScheduleData.scheduleDays.size(); dayIndex++) {
                Schedule_Header6 header = new Schedule_Header6();
                header.setHeader(mDayOfWeek[mScheduleData.scheduleDays.get(dayIndex).day]);
                AdapterArrayList.add(header);

                int eventsPerDay = mScheduleData.scheduleDays.get(dayIndex).dayEvents.size();
                for (int eventIndex = 0; eventIndex < eventsPerDay; eventIndex++) {
                    ScheduleChangeEvent tempEvent = mScheduleData.scheduleDays.get(dayIndex).dayEvents.get(eventIndex);
                    int occupancyMode = tempEvent.mode;

                    Schedule_Child6 child = new Schedule_Child6();
                    child.setChild(getTime(tempEvent.time), getTemperature(tempEvent),occupancyMode);
                    AdapterArrayList.add(child);

                }
            }

    }
    }

    /**
     * Picks the setpoints to show from the mode: both as heat/cool when showTwoSetPoints is true,
     * otherwise heat for a heat mode and cool for any other. Values are stored in Fahrenheit and
     * converted only for display; for example, heat 68 and cool 76 give 68/76°F, or 20/24°C in
     * Celsius.
     */
    private String getTemperature(ScheduleChangeEvent tempEvent) {
        Mode_Class mode = new Mode_Class();

        String temperature;
        boolean heatCool = mode.showTwoSetPoints(tempEvent.mode);
        boolean heatMode = mode.isHeatMode(tempEvent.mode);


        if (EasyTouch_RV.mCelsius) {
            String degreeC;

            if (heatCool) {
                degreeC = F2C(tempEvent.heatSP);
                temperature = degreeC + "/" + F2C(tempEvent.coolSP);
            }
            else {
                if (heatMode) {
                    degreeC = F2C(tempEvent.heatSP);
                    temperature = degreeC;
                }
                else {
                    degreeC = F2C(tempEvent.coolSP);
                    temperature = degreeC;
                }
            }
            temperature += "\u00b0C";
        }
        else {

            if (heatCool) {
                temperature = tempEvent.heatSP + "/" + tempEvent.coolSP;
            }
            else {
                if (heatMode)
                    temperature = tempEvent.heatSP + "";
                else
                    temperature = tempEvent.coolSP + "";
            }
            temperature += "\u00b0F";
        }

        return temperature;
    }

    private String F2C(int degreeF) {
        int degreeC;

        // Integer arithmetic truncates toward zero. For example, 75 gives 43 * 5 / 9 = 23 rather
        // than 23.9, and 20 gives -60 / 9 = -6.
        degreeC = (degreeF - 32) * 5 / 9;

        return String.valueOf(degreeC);
    }

    /**
     * Decodes a packed value: bit 7 marks a disabled event, bits 2 to 6 hold the hour on a 24-hour
     * clock and bits 0 to 1 hold the quarter hour. For example, 54 gives hour 13 and quarter 2,
     * shown as 1:30 PM; any value with bit 7 set shows Disabled.
     */
    private String getTime(int time) {
        String[] tm = {"00", "15", "30", "45"};
        String timeString = "";

        int hr = (time >> 2) & 0x1F;        // leading hour bits (if AM)
        int mn = time & 0x03;               // trailing minute bits
        int fl = time & 0x80;               // enabled/disabled flag

        if (fl > 0) {
            timeString = "Disabled";
        } else if (hr == 0) {
            timeString = "12:" + tm[mn] + " AM";
        } else if (hr == 12) {
            timeString = hr + ":" + tm[mn] + " PM";
        }
        else if (hr > 12) {
            hr = hr - 12;
            timeString = hr + ":" + tm[mn] + " PM";
        }
        else {
            timeString = hr + ":" + tm[mn] + " AM";
        }

        return timeString;
    }


    /**
     * Parsed schedule state. Although it is a list, it holds at most one ScheduleDay, because each
     * store clears it first.
     */
    private static class ScheduleDataClass  {
        public List<ScheduleDay> scheduleDays = new ArrayList<>();


        /**
         * Each key of EVNT whose value is a JSON array becomes one event, in the order keys()
         * yields them; other values are skipped. Array entries are time, heat setpoint, cool
         * setpoint, a value with the mode in its low four bits and the zones above them, then fan.
         * For example, a fourth entry of 50 gives mode 2 and zones 3.
         */
        public void StoreSchedule_Response(JSONObject eventObj,int day) {
            try {
                scheduleDays.clear();
                Iterator<String> eventArrayKeys = eventObj.keys();
                ScheduleDay scheduleDay = new ScheduleDay();
                scheduleDay.day = day;

                while (eventArrayKeys.hasNext()) {
                    String currentKey = eventArrayKeys.next();
                    if (eventObj.get(currentKey) instanceof JSONArray) {
                        JSONArray eventArray = eventObj.getJSONArray(currentKey);

                        //schedule event occurs on day of the week
                        scheduleDay.day = day;

                        ScheduleChangeEvent localEvent = new ScheduleChangeEvent();
                        localEvent.time = eventArray.getInt(0);
                        localEvent.heatSP = eventArray.getInt(1);
                        localEvent.coolSP = eventArray.getInt(2);
                        localEvent.mode = eventArray.getInt(3) & 0x0F;
                        localEvent.selectedZones = eventArray.getInt(3) >> 4;
                        localEvent.fan = eventArray.getInt(4);

                        scheduleDay.dayEvents.add(localEvent);

                    }
                }


                // A day is added even if no array key was found. In that case it has no events,
                // so the list shows that day's header with nothing under it.
                scheduleDays.add(scheduleDay);


            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }


        }

        /**
         * day is the 0-based day number from the reply, where 0 = Sunday.
         */
        public static class ScheduleDay {

            public int day = 0;
            public List<ScheduleChangeEvent> dayEvents = new ArrayList<>();

        }

    }

    /**
     * Row type shared by the header and event rows added to AdapterArrayList.
     */
    public interface ScheduleItem {
        boolean isHeader();

        String getName();
        String getTime();
        String getTemperature();
            int getMode();
    }

    /**
     * One scheduled change holding the five values of a wire event; on the wire, mode and
     * selectedZones share one value.
     */
    public static class ScheduleChangeEvent {
        public int time;
        public int fan;
        public int mode;
        public int heatSP;
        public int coolSP;
        public int selectedZones;

    }

    /**
     * Redraws the list from the stored day and sends all its events as a Change for dayOfWeek (0 =
     * Sunday). The stored day is not renumbered, so a copy to another day leaves the shown day and
     * its header as they were.
     */
    public void SaveScheduleChange(int dayOfWeek) {
        // nothing loaded yet, nothing to save or copy
        if (mScheduleData.scheduleDays.isEmpty()) {
            return;
        }

        List<ScheduleChangeEvent> dayEvents = mScheduleData.scheduleDays.get(0).dayEvents;
        AdapterArrayList = new ArrayList<>();
        populateList();
        mScheduleAdapter = new Schedule_Adapter6(this,AdapterArrayList);
        mScheduleAdapter.setAquaMode(mAquaMode);
        mScheduleListView.setAdapter(mScheduleAdapter);
        mScheduleAdapter.notifyDataSetChanged();

        JSONObject scheduleData = new JSONObject();
        try {
            scheduleData.put("Type","Change");
            scheduleData.put("day",dayOfWeek);
            JSONArray eventArray = new JSONArray();
            // Events are flattened into one array of five ints each; for example, two events give
            // ten entries.
            for ( int count = 0; count < dayEvents.size() ; count++) {
                ScheduleChangeEvent scheduleEvent = dayEvents.get(count);

                eventArray.put(scheduleEvent.time);
                eventArray.put(scheduleEvent.heatSP);
                eventArray.put(scheduleEvent.coolSP);

                // Repacks the value that StoreSchedule_Response split: zones 3 and mode 2 give (3
                // << 4) | 2 = 50.
                eventArray.put((scheduleEvent.selectedZones << 4) | scheduleEvent.mode);

                eventArray.put(scheduleEvent.fan);

            }

            scheduleData.put("data",eventArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SendMessage(scheduleData.toString());

    }

    /**
     * Publishes to the selected topic over Wi-Fi when EasyTouch_RV.mConnectWifi is set, and
     * otherwise writes the message bytes over Bluetooth LE. With no Bluetooth service, the message
     * is only logged and dropped.
     */
    private void SendMessage(String message){
        if (EasyTouch_RV.mConnectWifi){
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        } else {
            if(EasyTouch_RV.mBluetoothLeService != null && message != null){

                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());

            }else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }

    /**
     * Each day button stores its Calendar constant, highlights that button, requests the day as
     * the constant minus one and shows Loading. The Sunday branch clears the list before sending
     * rather than after.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btnSun) {
            mSelectedDay = Calendar.SUNDAY;
            showListLoading();
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);

        } else if (id == R.id.btnMon) {
            mSelectedDay = Calendar.MONDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.btnTue) {
            mSelectedDay = Calendar.TUESDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.btnWed) {
            mSelectedDay = Calendar.WEDNESDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.btnThu) {
            mSelectedDay = Calendar.THURSDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.btnFri) {
            mSelectedDay = Calendar.FRIDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.btnSat) {
            mSelectedDay = Calendar.SATURDAY;
            selectDay(mSelectedDay);
            getDaySchedule(mSelectedDay-1);
            showListLoading();

        } else if (id == R.id.copy_button) {
            showCopyDayMenu();

        }
    }

    /**
     * Builds a non-cancelable dialog with seven day buttons and Cancel; each day button sends the
     * shown events as that day's schedule and closes the dialog.
     */
    private void showCopyDayMenu()
    {
        View daysView = LayoutInflater.from(mContext).inflate(R.layout.prompt_schedule_day_copy,null);

        AlertDialog.Builder daysDialogBuilder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        daysDialogBuilder.setView(daysView);
        daysDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",(DialogInterface dialog, int id) ->
                {
                    dialog.dismiss();
                });

        AlertDialog daysAlert = daysDialogBuilder.create();

        // The negative button exists only once the dialog is shown, so its text color is set from
        // the show listener.
        daysAlert.setOnShowListener(arg0 -> daysAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK));


        // Each day button copies the shown schedule to that day (0 = Sunday)
        Button sundayButton = daysView.findViewById(R.id.btnSun);
        sundayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(0);
            daysAlert.dismiss();
        });


        Button mondayButton = daysView.findViewById(R.id.btnMon);
        mondayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(1);
            daysAlert.dismiss();
        });


        Button tuesdayButton = daysView.findViewById(R.id.btnTue);
        tuesdayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(2);
            daysAlert.dismiss();
        });


        Button wednesdayButton = daysView.findViewById(R.id.btnWed);
        wednesdayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(3);
            daysAlert.dismiss();
        });


        Button thursdayButton = daysView.findViewById(R.id.btnThu);
        thursdayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(4);
            daysAlert.dismiss();
        });


        Button fridayButton = daysView.findViewById(R.id.btnFri);
        fridayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(5);
            daysAlert.dismiss();
        });


        Button saturdayButton = daysView.findViewById(R.id.btnSat);
        saturdayButton.setOnClickListener(view ->
        {
            SaveScheduleChange(6);
            daysAlert.dismiss();
        });

        daysAlert.show();
    }

}
