/*
 * Shows one thermostat's zones and lets the user change the mode, fan and set points over Wi‑Fi or
 * Bluetooth. After onResume, statusRunnable sends a "Get Status" JSON message every 4000 ms.
 * Replies arrive through mLocalBroadcastReceiver into handleRXdata, which parses them into mData
 * and redraws through setViewStates. Button presses change mData at once, queue JSON fragments in
 * mChanges through sendCommand, and start a 3 s window in which incoming status is dropped, so a
 * stale reply cannot undo the edit. change_runnable sends the queued fragments as one "Change"
 * message, but only once no status request is outstanding.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.Control_Settings.Control_Settings;
import com.peltetix.android.easyzone_rv.Controls.Thermostat_Up_Down_Fragment;
import com.peltetix.android.easyzone_rv.Controls.two_set_points_fragment;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the callback target of both set point
 * fragments. setViewStates puts exactly one of those fragments into setpoint_frame_layout, chosen
 * by the selected zone's mode.
 */
public class Coleman_Two_Stage_356 extends AppCompatActivity implements View.OnClickListener, two_set_points_fragment.OnFragmentInteractionListener, Thermostat_Up_Down_Fragment.OnFragmentInteractionListener{
    private static final String LOG_TAG = Coleman_Two_Stage_356.class.getCanonicalName();
    /**
     * Set to this in onCreate. Data_Class uses it to look up colors, and the poll and dialog code
     * use it for permission checks and building dialogs.
     */
    Context mContext;

    private ImageView mPower_button_img, mModeButton_img, mWIFI_BT_img, mFanButton_img;
    private TextView mInside, mOutside, mMode_tv, mFan_tv, mOutsideLabel, mFault_tv;
    private Button mZoneButton;

    EasyTouch_RV mEasyTouchApp;


    /**
     * Mode codes, as read from index 6 of a zone's status array and as sent in "mode" changes. Off
     * and fan only hide the set point, and the two auto modes use the two set point fragment.
     */
    private static final byte mode_off = 0;
    private static final byte mode_fan_only = 1;
    private static final byte mode_cool = 2;
    private static final byte mode_gas = 3;
    private static final byte mode_heat_pump = 4;
    private static final byte mode_auto_cool_hp = 5;
    private static final byte mode_auto_cool_gas = 6;

    /**
     * Fan codes, as read from index 7 of a zone's status array and as sent in "fan" changes.
     * StoreResponse and the power button force fan_off whenever a zone is off.
     */
    private static final byte fan_low = 1;
    private static final byte fan_high = 2;
    private static final byte fan_auto = 3;
    private static final byte fan_off = 4;

    /**
     * Starts true. Only a completed StoreResponse parse clears it, so clicks and set point changes
     * are dropped until the first real status has been stored.
     */
    private Boolean mIgnoreButtonPress = true;

    private FragmentManager mFragmentManager;

    /**
     * These initial instances are replaced by DisplayOpModeFragment. setModeState writes into
     * whichever instance the fields hold at that moment.
     */
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private two_set_points_fragment mTwoSetPointsFragment = new two_set_points_fragment();
    /**
     * Debounce timer for change_runnable, restarted by every sendCommand call.
     */
    private Handler mChangeHandler;

    /**
     * Created in onResume and drives the repeating status poll. It is null until the first
     * onResume.
     */
    private Handler mStatusHandler;

    /**
     * Ends the status-ignore window that StartIgnoreStatus opens.
     */
    private Handler mIgnoreStatusHandler;

    /**
     * Pending "key":value fragments without braces, normally one per key, which change_runnable
     * joins into a single Change message and then clears.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData =  new Data_Class();

    /**
     * True for 3 s after a local edit. While it is set, status replies are not stored and missed
     * replies are not reported to the application. statusIgnoreRunnable or an "OK" response clears
     * it.
     */
    private Boolean mStatusIgnore = false;
    /**
     * Counts down once per poll, whatever the transport. The "TZ" field is therefore added only to
     * those of the first three polls that go over Bluetooth.
     */
    private int mSendTimeAndZone = 0x03;
    /**
     * Set after each poll is sent and cleared by a Status or OK response. While it is set,
     * change_runnable defers sending and each new poll counts as a miss.
     */
    private Boolean mStatusRequested = false;
    private Integer mMissedStatusCount = 0;

    /**
     * Transport that the connection icon last showed. setViewStates swaps the icon only when
     * EasyTouch_RV.mConnectWifi differs from it.
     */
    private Boolean LastConnectWIFI = true;

    /**
     * Position in mData.zones, not the zone number. Changes are sent with the selected zone's
     * "zone" value.
     */
    int mSelectedZoneIndex = 0;

    private boolean mLocationPermissionAsked = false;

    private boolean mResetMessageShown = false;

    /**
     * Starts at mode_off, which matches the placeholder zone. The first setViewStates call from
     * onCreate therefore draws views without swapping the fragment again.
     */
    private int mDisplayedMode = mode_off;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coleman__two__stage_356);

        mContext = this;
        mChangeHandler = new Handler();

        mIgnoreButtonPress = true;

        TextView title = findViewById(R.id.u_title_tv);
        // The title is taken from the thing the app has selected; mSelectedThing must be set
        // before this activity starts.
        title.setText(EasyTouch_RV.mSelectedThing.NameOrLocation);

        mEasyTouchApp = (EasyTouch_RV)getApplicationContext();

        ImageButton ib = findViewById(R.id.u_settings_img);
        ib.setOnClickListener(this);

        mInside = findViewById(R.id.u_ambient_tv);
        mOutside = findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = findViewById(R.id.dometic_mz_outside_tv);

        mPower_button_img = findViewById(R.id.rvlincd_power_img);

        mModeButton_img = findViewById(R.id.rvlincd_mode_img);

        mFanButton_img = findViewById(R.id.rvlincd_fan_btn_img);

        mFan_tv = findViewById(R.id.rvlinc_fan_tv);
        mMode_tv = findViewById(R.id.rvlincd_mode_tv);
        mFault_tv = findViewById(R.id.u_fault_tv);

        mZoneButton = findViewById(R.id.u_button_zone);

        ImageView lightImageView = findViewById(R.id.light_btn);
        TextView lightButtonLabel = findViewById(R.id.light_text);
        // The light control is not used on this screen, so both its image and label are hidden.
        lightImageView.setVisibility(View.INVISIBLE);
        lightButtonLabel.setVisibility(View.INVISIBLE);

        mZoneButton.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);

        mWIFI_BT_img = findViewById(R.id.u_wifi_bt_img);
        if(EasyTouch_RV.mConnectWifi)mWIFI_BT_img.setImageResource(R.drawable.wifi);
        else mWIFI_BT_img.setImageResource(R.drawable.bluetooth);

        LinearLayout mlinearLayout = findViewById(R.id.rvlincd_schedule);
        mlinearLayout.setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();

        mIgnoreStatusHandler = new Handler();

        // Must run before DisplayOpModeFragment, which reads mData.zones at the selected index.
        LoadDefault_mData();

        // These four actions are handled in mLocalBroadcastReceiver. The receiver is registered
        // here and removed only in onDestroy, so replies keep arriving while the screen is paused.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("RECEIVED_JSON_MESSAGE");
        localIntentFilter.addAction("APP_ENTERED_BACKGROUND");
        localIntentFilter.addAction("APP_BT_JUST_CONNECTED");
        localIntentFilter.addAction("BT_PASSWORD_RESPONSE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, localIntentFilter);

        // With the placeholder zone in mode_off, this shows the single set point fragment with its
        // set point hidden and "Loading..." as the fault text.
        DisplayOpModeFragment(false);
    }

    /**
     * twoSetPoints true shows the auto heat and cool fragment, and false shows the single set point
     * fragment. The views are refreshed only when real zone data was available.
     */
    private void DisplayOpModeFragment(Boolean twoSetPoints){

        Boolean load_tstat_view = true;

        if(twoSetPoints) {
            if(mData != null) mTwoSetPointsFragment = two_set_points_fragment.newInstance(mData.zones.get(0).auto_heat_sp, mData.zones.get(0).auto_cool_sp);
            else {
                mTwoSetPointsFragment = new two_set_points_fragment();
                load_tstat_view = false;
            }

            // commitAllowingStateLoss lets the swap go through even after the state is saved, for
            // example when a status reply arrives while the screen is paused.
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.replace(R.id.setpoint_frame_layout, mTwoSetPointsFragment);
            transaction.commitAllowingStateLoss();
        } else {
            // The fragment is built from the selected zone only when the index is within the zone
            // list. Otherwise an empty fragment is used and the views are not refreshed.
            if(mData != null && mSelectedZoneIndex < 0xff && mData.zones.size() > mSelectedZoneIndex) {
                int visibility = View.VISIBLE;
                String tempSp = getActiveSetPoint(mData.zones.get(mSelectedZoneIndex).mode);
                if (mData.zones.get(mSelectedZoneIndex).mode == mode_off || mData.zones.get(mSelectedZoneIndex).mode == mode_auto_cool_gas){
                    visibility = View.INVISIBLE;
                }
                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(tempSp,visibility);
            }
            else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
                load_tstat_view = false;
            }
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment);
            transaction.commitAllowingStateLoss();
        }
        // Running the pending transaction now means the new fragment exists before setViewStates
        // pushes set point values into it.
        getSupportFragmentManager().executePendingTransactions();
        if(load_tstat_view)setViewStates();
    }



    /**
     * Returns the selected zone's cool set point for mode_cool and its heat set point for every
     * other mode, including off and fan only, formatted by GetTemperatureString.
     */
    String getActiveSetPoint(int mode) {

        String temp = "";

        if (mode == mode_cool) {
            temp = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
        } else {
            temp = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
        }
        return temp;
    }

    /**
     * Limits and minimum gap for the auto heat/cool pair that onAwayModeButtonPress adjusts.
     */
    static final  private int COOL_MAX = 90;
    static final  private int HEAT_MIN = 40;
    static final  private int OFFSET = 2;
    /**
     * Adjusts the auto heat and cool set points of the selected zone, always keeping cool at least OFFSET
     * above heat, and wraps at the limits. Starting from 78/70: "high_up" gives 79/70. At 90/70 it
     * wraps to 72/70.
     */
    @Override
    public void onAwayModeButtonPress(String keyVal){

        if(mData != null){
            int awayUL =  mData.zones.get(mSelectedZoneIndex).auto_cool_sp;
            int awayLL =  mData.zones.get(mSelectedZoneIndex).auto_heat_sp;

            if(keyVal.compareTo("high_up") == 0) {
                if(++awayUL > COOL_MAX){
                    awayUL = awayLL + OFFSET;
                }
            } else if(keyVal.compareTo("high_down") == 0) {
                // When lowering cool would bring it within OFFSET of heat, heat is pushed down by
                // one instead. If heat is already at HEAT_MIN, cool wraps to COOL_MAX. From 72/70
                // the result is 71/69, and from 42/40 it is 90/40.
                if(--awayUL < (awayLL + OFFSET)){
                    if(awayLL < HEAT_MIN + 1){
                        awayUL = COOL_MAX;
                    }
                    else {
                        awayLL--;
                    }
                }
            } else if(keyVal.compareTo("low_up") == 0) {
                // When raising heat would bring it within OFFSET of cool, cool moves up by one. If
                // cool is already at COOL_MAX, heat wraps to HEAT_MIN. From 78/76 the result is
                // 79/77, and from 90/88 it is 90/40.
                if(++awayLL + OFFSET > awayUL){
                    if(awayUL > COOL_MAX - 1){
                        awayLL = HEAT_MIN;
                    }
                    else {
                        awayUL++;
                    }
                }
            } else if(keyVal.compareTo("low_down") == 0) {
                // Below HEAT_MIN, heat wraps up to OFFSET under cool, so 78/40 gives 78/76.
                if(--awayLL < HEAT_MIN){
                    awayLL = awayUL - OFFSET;
                }
            }

            // Both values go into one fragment filed under the key "autoCool_sp". Key matching in
            // sendCommand is case-sensitive, so a later "cool_sp" or "heat_sp" change does not
            // replace this entry.
            String command = "\"autoCool_sp\":" + awayUL + ",";
            command += "\"autoHeat_sp\":" + awayLL;
            sendCommand("autoCool_sp", command);
            mData.zones.get(mSelectedZoneIndex).auto_cool_sp = awayUL;
            mData.zones.get(mSelectedZoneIndex).auto_heat_sp = awayLL;

            setViewStates();
        }
    }

    //-------------------------------------------------------------------------------------------
    //messages

    private void resetChangeRunnable()
    {
        //a status request is still pending, retry shortly
        Log.e(LOG_TAG, "reset change runnable");
        // The ignore window is restarted so that the reply to the outstanding poll does not
        // overwrite the values still queued. The runnable is retried every 250 ms until
        // mStatusRequested clears.
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * The transport is picked from EasyTouch_RV.mConnectWifi. Wi‑Fi publishes the text to the
     * selected topic, and Bluetooth writes the message's bytes to the LE service. Without a
     * service or a message, only an error is logged.
     */
    private void SendMessage(String msg)
    {
        if(EasyTouch_RV.mConnectWifi)EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, msg);   /// --- AWS remote
        else if(EasyTouch_RV.mBluetoothLeService != null && msg != null)EasyTouch_RV.mBluetoothLeService.writeJSON_BT(msg.getBytes());  //-- BT remote
        else Log.e(LOG_TAG, "null Tx message");

    }

    /**
     * For zone 1 with mChanges ["\"mode\":2","\"fan\":1"], this sends {"Type": "Change","Changes":
     * {"zone":1,"mode":2,"fan":1}}. The zone is read when the runnable fires, which is why the
     * zone button flushes the queue before switching zones.
     */
    private final Runnable change_runnable = () -> {

    if(!mStatusRequested) {
        Log.e(LOG_TAG, "change runnable send ");

        //add all changes into buffer
        StringBuilder buffer = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {" + "\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
        for (String item : mChanges) {
            buffer.append(item).append(",");
        }

        // Drops the trailing comma after the last item. With an empty queue it drops the comma
        // after the zone instead, which still leaves valid JSON.
        buffer = new StringBuilder(buffer.substring(0, buffer.length() - 1)).append("}}");

        //send && clear
        mChanges.clear();
        // The queue is cleared before sending, so edits made after this point start a new message.
        SendMessage(buffer.toString());
    } else resetChangeRunnable();
};

    private void StartIgnoreStatus() {
        Log.e(LOG_TAG, "ignore status start");

        // Removing the pending end first means each press extends the window to 3 s after the
        // latest press, rather than after the first one.
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);

        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    private final Runnable statusIgnoreRunnable = () -> {

        mStatusIgnore = false;
        Log.e(LOG_TAG, "ignore status end ");
    };

    private final Runnable statusRunnable = new  Runnable(){
        @Override
        public void run() {
            //Prepare status message to send
            String cmd = "{\"Type\":\"Get Status\",\"Zone\":0";

            if(!EasyTouch_RV.mConnectWifi && mSendTimeAndZone > 0) {
                TimeZone zone = TimeZone.getDefault();
                Date currentDate = new Date();

                // Integer division by 3600000 ms gives whole hours and truncates any fraction, so
                // a raw offset of 5.5 h becomes 5.
                int dst_hours = TimeZone.getDefault().getDSTSavings() / 3600000;
                int time_zone_hours = TimeZone.getDefault().getRawOffset() / 3600000;
                // The offset is whole hours, signed "+" west of UTC and "-" east. At a raw offset
                // of -5 h during daylight time, -5 + 1 = -4 gives "EST+4"; outside daylight time
                // it gives "EST+5".
                int offset_hours = zone.inDaylightTime(currentDate) ? time_zone_hours + dst_hours : time_zone_hours;
                String TZ_String = "EST" + (offset_hours > 0 ? "-" : "+") + Math.abs(offset_hours);
                cmd += ", \"TZ\":\"" + TZ_String + "\"";
            }

            if(!EasyTouch_RV.mConnectWifi) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                boolean coarseLoc = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean fineLoc = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Either location permission is enough to add the last known fix, taken from GPS
                // with fine location and from the network otherwise. While neither is granted, the
                // permission dialog is shown once for this screen.
                if(coarseLoc || fineLoc) {

                    if (locationManager != null) {
                        Location location = locationManager.getLastKnownLocation(fineLoc ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();
                            // Locale.US keeps the decimal separator a point whatever the device
                            // locale, with five decimal places.
                            String lon_string = String.format(Locale.US, "%.5f", longitude);

                            cmd += ", \"LAT\":\"" + String.format(Locale.US, "%.5f", latitude) + "\"";
                            cmd += ", \"LON\":\"" + lon_string + "\"";
                            Calendar mCalendar = Calendar.getInstance();
                            TimeZone mTimeZone = mCalendar.getTimeZone();
                            int dstSavings = mTimeZone.getDSTSavings();
                            // The zone's daylight saving amount is sent in minutes, for example
                            // 3600000 ms gives 60. It is sent whether or not daylight time is in
                            // effect now.
                            cmd += ", \"DST\":" + (dstSavings / 60000);
                        }
                    }
                } else {
                    if (!mLocationPermissionAsked && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mLocationPermissionAsked = true;
                        requestPermission();
                    }
                }
            }

            if(mSendTimeAndZone > 0) mSendTimeAndZone--;

            if(EasyTouch_RV.mConnectWifi) {
                // Over Wi‑Fi, the stored user email is added under "EM". An empty string is sent
                // when none is saved.
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("user_details", MODE_PRIVATE);

                if (sharedPref != null) {
                    cmd += ", \"EM\":\"" +  sharedPref.getString("email", "") + "\"";
                }
            }

            // "TM" holds the current time in whole seconds since the epoch.
            cmd += ", \"TM\":" + System.currentTimeMillis()/1000;

            cmd += "}";

            // A request still outstanding from the previous poll counts as a miss. The application
            // is told about it unless the ignore window is open. A reply that came in resets the
            // count.
            if(mStatusRequested){
                mMissedStatusCount++;
                if(!mStatusIgnore){
                    mEasyTouchApp.MissedResponse();
                }
            } else {
                mMissedStatusCount = 0;
            }

            SendMessage(cmd);

            // The count passes 3 on the fifth poll after the first unanswered one, about 16 s
            // later at 4000 ms per poll. That poll is still sent, then the screen closes with the
            // Lost_Connection extra.
            if(mStatusRequested){
                if(mMissedStatusCount > 3)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("Lost_Connection", true);
                    setResult(RESULT_CODE_NO_DEVICE, resultIntent);
                    finish();
                }
            }

            mStatusRequested = true;
            // The connection icon stays hidden until a Status response shows it again.
            mWIFI_BT_img.setVisibility(View.INVISIBLE);

            // The runnable reschedules itself; onPause, onDestroy and the Bluetooth reconnect
            // handler remove it.
            mStatusHandler.postDelayed(this, 4000); /* repeat delay period msec */
        }
    };

//-------------------------------------------------------------------------------------------
    //data parsing

    final private int RESULT_CODE_NO_DEVICE = 4555;
    /**
     * Only "Response" messages change state; other types are only logged. A payload without
     * "Type", or one that is not valid JSON, ends in the JSONException handler, and nothing is
     * changed.
     */
    private void handleRXdata(String rxJson) {

        try {
            JSONObject jsonResponse = new JSONObject(rxJson);

            String msg_type = jsonResponse.getString("Type"); //Message  Change     Response

            if (msg_type.compareTo("Response") == 0) {
                String RT = jsonResponse.getString("RT");

                if(RT.compareTo("Status") == 0){
                    // Even during the ignore window, a Status reply clears the outstanding flag
                    // and shows the icon, so polling and queued changes keep going.
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);

                    if(!mStatusIgnore){

                        // A true result means the firmware is newer than StoreResponse's version
                        // check, and the screen has to close. Otherwise the zone count may have
                        // shrunk, so the selected index is reset to 0 before redrawing.
                        if(mData.StoreResponse(jsonResponse)) ShowResetMessage();
                        else {
                            if(mSelectedZoneIndex >= mData.zones.size()) mSelectedZoneIndex = 0;
                            setViewStates();
                        }


                    }
                } else if(RT.compareTo("Schedule") == 0){
                    Log.i(LOG_TAG,"RTs: " + RT);

                } else if(RT.compareTo("OK") == 0){
                    // OK ends the ignore window early and unblocks change_runnable, so the next
                    // status reply is stored.
                    mStatusIgnore = false;
                    mStatusRequested = false;
                }
                else {
                    Log.i(LOG_TAG, "RT: " + RT);
                }
            }
            else if (msg_type.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG,"status");

            }
            else if (msg_type.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG,"schedule");

            }
            else if (msg_type.compareTo("Change") == 0) {
                Log.v(LOG_TAG,"change");

            }
            else {
                Log.i(LOG_TAG, "Undefined Rx message: " + msg_type);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //placeholder data shown until the first status arrives
    private void LoadDefault_mData(){

        // A single zone keeps index 0 valid for every zone lookup. outside_temp is set above the
        // 150 cut-off so the outside reading stays hidden, and mode_off matches mDisplayedMode.
        mData.ActiveZone = 0;
        mData.awayLL = 40;
        mData.awayUL = 100;
        mData.clockFlags = 0;
        mData.AwayModeActive = false;
        mData.outside_temp = 0xff;
        mData.parameterFlags = 0;

        Data_Class.Zone zone = mData.new Zone();
        zone.faceplateTemp = 70;
        zone.auto_cool_sp = 78;
        zone.auto_heat_sp = 70;
        zone.cool_sp = 70;
        zone.fan = fan_auto;
        zone.heat_sp = 70;
        zone.index = 0;
        zone.mode = mode_off;
        zone.zone = 0;
        zone.faultText = "Loading...";
        zone.setPointColor = 0xFF888888;

        List<Data_Class.Zone> zoneList = new ArrayList<>();
        zoneList.add(zone);
        mData.zones = zoneList;
    }

    private void setViewStates(){

        if(mSelectedZoneIndex < mData.zones.size() && mData.zones.size() != 0){
            Data_Class.Zone current_zone = mData.zones.get(mSelectedZoneIndex);

            // mDisplayedMode is updated before the fragment is swapped. DisplayOpModeFragment calls back
            // into this method, and the match then stops it from swapping again.
            if(mDisplayedMode != current_zone.mode){
                mDisplayedMode = current_zone.mode;

                Boolean twoSetPoints = false;
                // Only the two auto modes use the heat/cool pair fragment; every other mode uses
                // the single set point fragment.
                if(current_zone.mode == mode_auto_cool_gas || current_zone.mode == mode_auto_cool_hp){
                    twoSetPoints = true;
                }
                DisplayOpModeFragment(twoSetPoints);
            }

            mInside.setText(GetTemperatureString(current_zone.faceplateTemp));
            mFault_tv.setText(mData.zones.get(mSelectedZoneIndex).faultText);
            // The visibility returned for the set point, hidden for off and fan only, is passed on
            // to the fragment through setModeState.
            Integer visibility = setViewStateVisibility(current_zone.mode);
            setFanState(current_zone);
            setModeState(current_zone.mode, visibility);

            // For any mode whose low three bits are not zero, such as modes 1 to 6, the current
            // mode and fan are saved for power_button_pressed to restore. Off leaves the saved
            // values as they are.
            if((mData.zones.get(mSelectedZoneIndex).mode & 7) != 0){
                mData.zones.get(mSelectedZoneIndex).lastMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
                mData.zones.get(mSelectedZoneIndex).lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            }

            if(LastConnectWIFI!= EasyTouch_RV.mConnectWifi){
                LastConnectWIFI = EasyTouch_RV.mConnectWifi;
                if(EasyTouch_RV.mConnectWifi)mWIFI_BT_img.setImageResource(R.drawable.wifi);
                else mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Sets the power image and the mode and fan controls for the mode, and updates the outside
     * reading and zone button. It returns the visibility to use for the set point.
     */
    private Integer setViewStateVisibility(int mode){

        Integer visibility = View.VISIBLE;
        if (mode == mode_off){
            mPower_button_img.setImageResource(R.drawable.off_button);
            setModeButtonVisable(View.INVISIBLE);
            setFanButtonVisable(View.INVISIBLE);
            visibility = View.INVISIBLE;
        }
        else if (mode == mode_fan_only){
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisable(View.VISIBLE);
            setFanButtonVisable(View.VISIBLE);
            visibility = View.INVISIBLE;
        } else{
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisable(View.VISIBLE);
            setFanButtonVisable(View.VISIBLE);
        }

        // StoreResponse stores 0xff when the outside reading is missing or below -40, and any
        // value above 150 hides the outside reading and its label.
        if (mData.outside_temp > 150){
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        }
        else {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
            mOutside.setText(GetTemperatureString(mData.outside_temp));
        }

        // setViewStates only calls this with at least one zone, so the zone button shows only when
        // there is more than one zone to cycle through.
        if(mData.zones.size() == 1) mZoneButton.setVisibility(View.INVISIBLE);
        else mZoneButton.setVisibility(View.VISIBLE);
        return visibility;
    }

    /**
     * For unknown fan codes the image becomes auto but the label is left as it was. fan_off leaves
     * both the image and the label unchanged.
     */
    private void setFanState(Data_Class.Zone current_zone){
        switch (mData.zones.get(mSelectedZoneIndex).fan) {
            default:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                break;
            case fan_low:
                mFanButton_img.setImageResource(R.drawable.fan_low_2_bar);
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
                break;
            case fan_high:
                mFanButton_img.setImageResource(R.drawable.fan_high_2_bar);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
                break;
            case fan_auto:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                // With auto fan, the off label is shown when the low four bits of the mode are off
                // or fan only.
                if((current_zone.mode & 15) == mode_off || (current_zone.mode & 15) == mode_fan_only){
                    mFan_tv.setText(getString(R.string.tfrag_fan_off));
                }
                else mFan_tv.setText("Auto");
                break;
            case fan_off:
                break;
        }
    }

    /**
     * Sets the mode label and icon and pushes the zone's set point into the fragment that belongs
     * to the mode. Off, fan only, cool and unknown modes use cool_sp, gas and heat pump use
     * heat_sp, and the auto modes send both auto values to the pair fragment. Unknown modes keep
     * the previous icon.
     */
    private void setModeState(int mode, Integer visibility){

        switch (mode) {
            default:
                mMode_tv.setText(getString(R.string.tfrag_unknown));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_off:
                mMode_tv.setText(getString(R.string.tfrag_zone_off));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                mModeButton_img.setImageResource(R.drawable.off_button_zone);
                break;
            case mode_fan_only:
                mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
                mModeButton_img.setImageResource(R.drawable.fanonly_mode_white);
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool));
                mModeButton_img.setImageResource(R.drawable.cool_mode);
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_gas:
                // AquaEnabled swaps the gas label and icon for the aqua ones.
                if(mData.AquaEnabled) {
                    mMode_tv.setText(getString(R.string.tfrag_aqua));
                    mModeButton_img.setImageResource(R.drawable.aqua_mode);
                } else{
                    mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                    mModeButton_img.setImageResource(R.drawable.furnace_mode);
                }
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_heat_pump:
                mMode_tv.setText(getString(R.string.tfrag_mode_heatp));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), visibility,  mData.zones.get(mSelectedZoneIndex).setPointColor);
                mModeButton_img.setImageResource(R.drawable.heatpump_mode);
                break;
            case mode_auto_cool_hp:
                mMode_tv.setText(getString(R.string.tfrag_mode_auto_hp));
                mModeButton_img.setImageResource(R.drawable.mode_heatpump_auto);
                mTwoSetPointsFragment.SetAwayLL(mData.zones.get(mSelectedZoneIndex).auto_heat_sp, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                mTwoSetPointsFragment.SetAwayUL(mData.zones.get(mSelectedZoneIndex).auto_cool_sp, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_auto_cool_gas:
                mMode_tv.setText(getString(R.string.tfrag_mode_auto_gas));
                mModeButton_img.setImageResource(R.drawable.mode_furnace_auto);
                mTwoSetPointsFragment.SetAwayLL(mData.zones.get(mSelectedZoneIndex).auto_heat_sp, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                mTwoSetPointsFragment.SetAwayUL(mData.zones.get(mSelectedZoneIndex).auto_cool_sp, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
        }

    }

    /**
     * An inner class, so parsing reads mContext and clears the activity's mIgnoreButtonPress. Each
     * stored status rebuilds the zone list from scratch.
     */
    public class Data_Class implements Serializable {

        boolean AquaEnabled = false;
        List<Zone> zones = new ArrayList<>();
        Integer parameterFlags;
        Integer clockFlags;
        boolean ScheduleActive;
        boolean AwayModeActive;
        boolean setTime;
        int outside_temp;
        Integer alertUL;
        Integer alertLL;
        Integer awayUL;
        Integer awayLL;
        Integer statusFlags;
        Boolean alertEnabled;
        String mFW_Revision;
        int ActiveZone;
        /**
         * Bit positions in a zone's outputState, used to choose the set point color.
         */
        private static final byte comp1_output = 0x00;
        private static final byte heatpump_output = 0x02;
        private static final byte gasLowOutput = 0x03;

        /**
         * One entry from the status object. zone is the numeric key it was sent under, and index
         * is its position in the zones list.
         */
        class Zone {
            int zone;
            int faceplateTemp;
            int cool_sp;
            int heat_sp;
            int auto_cool_sp;
            int auto_heat_sp;
            int fan;
            int mode;
            int lastMode;
            int systemConfig;
            int outputState;
            int faults;
            String faultText;
            int zoneColor;
            int setPointColor;
            int index;
            int lastFanMode;
        }


        /**
         * True for any version above 1.0.5. "1.0.6" and "1.1" are true, "1.0.5" is false, and
         * "2.0" is true without reading further parts. When the version starts with 1.0, a third
         * part must exist. A missing part or a part that is not a number throws an exception that
         * is not a JSONException.
         */
        private boolean isNewerThanRev5(String numbers){
            String[] numbersSplit = numbers.split("\\.");

            if(Integer.parseInt(numbersSplit[0]) > 1 || (Integer.parseInt(numbersSplit[0]) == 1 && Integer.parseInt(numbersSplit[1]) > 0) || (Integer.parseInt(numbersSplit[0]) == 1 && Integer.parseInt(numbersSplit[1]) == 0 && Integer.parseInt(numbersSplit[2]) > 5)) return true;
            else return false;
        }

        /**
         * Returns true only when the firmware is newer than 1.0.5; then only the revision is saved
         * and nothing else is parsed. All other paths return false, including a JSONException,
         * which can leave fields and zones half updated.
         */
        private boolean StoreResponse(JSONObject jO){

            try {

                mFW_Revision = jO.getString("REV");
                if(isNewerThanRev5(mFW_Revision)){
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    return true;
                }

                // The stored thing record is rewritten only when the reported revision differs
                // from the saved one.
                if(!mFW_Revision.equals(EasyTouch_RV.mSelectedThing.FW_Rev)){
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                }

                // "AZ", "parmFlags", "clockFlags" and "status" are required. getInt or
                // getJSONObject throws when one is missing, which stops the parse at that point.
                ActiveZone = jO.getInt("AZ");
                parameterFlags = jO.getInt("parmFlags");

                //Load alert values if available
                if(jO.has("alertUL"))
                {
                    alertUL = jO.getInt("alertUL");
                }else{
                    alertUL = 100;
                }

                if(jO.has("alertLL"))
                {
                    alertLL = jO.getInt("alertLL");
                }else{
                    alertLL = 40;
                }

                if(jO.has("statusFlags"))
                {
                    statusFlags = jO.getInt("statusFlags");
                    // Bit 0 of statusFlags is the alert enable flag. The settings result handler
                    // writes it back in the same place.
                    alertEnabled = (statusFlags & 0x0001) > 0;
                }else{
                    statusFlags = 0;
                    alertEnabled = false;
                }

                if(jO.has("outside")) {
                    outside_temp = jO.getInt("outside");
                    // Readings below -40 are treated as having no outside reading.
                    if(outside_temp < -40) {
                        outside_temp =  0xff;
                    }
                } else {
                    outside_temp = 0xff;
                }

                clockFlags = jO.getInt("clockFlags");
                // Bits 0, 1 and 2 of clockFlags give away mode, schedule and time-set.
                AwayModeActive = (clockFlags & 0x0001) > 0;
                ScheduleActive = (clockFlags & 0x0002) > 0;
                setTime = (clockFlags & 0x0004) > 0;

                // The away limits change only when "awayUL" is present, and "awayLL" is read only
                // in that case.
                if(jO.has("awayUL"))
                {
                    awayUL = jO.getInt("awayUL");
                    awayLL = jO.getInt("awayLL");
                }

                JSONObject newObject = jO.getJSONObject("status");
                // The old zones are dropped before parsing, so a parse error inside the loop
                // leaves only the zones read so far.
                zones.clear();

                Iterator<String> iterator = newObject.keys();
                int currentZone = 0;
                while(iterator.hasNext()) {
                    String currentKey = iterator.next();
                    Object existance_test = newObject.get(currentKey);
                    // Only array-valued keys are zones, and other keys in "status" are skipped.
                    // Each such key must be an integer, or parseInt throws.
                    if(existance_test instanceof JSONArray) {
                        JSONArray m_jArry = newObject.getJSONArray(currentKey);
                        Zone zone = new Zone();

                        zone.zone = Integer.parseInt(currentKey);

                        // Each zone array holds at least 11 integers in this fixed order:
                        // configuration, faceplate temperature, auto cool, auto heat, cool, heat,
                        // mode, fan, last mode, output state and faults.
                        zone.systemConfig = m_jArry.getInt(0);
                        zone.faceplateTemp = m_jArry.getInt(1);
                        zone.auto_cool_sp = m_jArry.getInt(2);
                        zone.auto_heat_sp = m_jArry.getInt(3);
                        zone.cool_sp = m_jArry.getInt(4);
                        zone.heat_sp = m_jArry.getInt(5);
                        zone.mode = m_jArry.getInt(6);
                        zone.fan = m_jArry.getInt(7);
                        zone.lastMode = m_jArry.getInt(8);
                        zone.outputState = m_jArry.getInt(9);
                        zone.faults = m_jArry.getInt(10);

                        if(zone.faults == 1) zone.faultText = "Inside Sensor Short";
                        else if(zone.faults == 2) zone.faultText = "Inside Sensor Open";
                        else if(zone.faults == 3) zone.faultText = "Freeze Switch Open";
                        else if(zone.faults == 4) zone.faultText = "Aux Heat Active";
                        else zone.faultText = "";

                        // An off last-mode would make the power button restore off, so fan only is
                        // used as the default instead.
                        if (zone.lastMode == mode_off) {
                            //set default mode
                            zone.lastMode = mode_fan_only;
                        }
                        zone.zoneColor = 0xFF00FF00;
                        // An off zone is shown with fan_off whatever fan value was reported.
                        if (zone.mode == mode_off) {
                            zone.fan = fan_off;
                            zone.zoneColor = 0xFFFF0000;
                        }

                        //output state bits select the set point color
                        if ((zone.outputState & (1 << comp1_output)) > 0){
                            zone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);
                        }
                        else if (((zone.outputState & (1 << heatpump_output))> 0) || ((zone.outputState & (1 << gasLowOutput)) > 0)) {
                            zone.setPointColor = 0xFFFF0000;
                        }
                        else {
                            zone.setPointColor = 0xFFFFFFFF;
                        }

                        zone.index = currentZone;
                        ++currentZone;

                        zones.add(zone);
                    }
                }

                // The first status that parses in full enables the buttons and set point controls.
                mIgnoreButtonPress = false;

            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }
    }

    //button functions
    @Override
    public void onClick(View view)
    {
        if( mIgnoreButtonPress){
            return;
        }

        final int id = view.getId();

        if(id == R.id.u_mode_ll){
            mode_button_pressed();
        }
        else if(id == R.id.u_power_ll) {
            power_button_pressed();
        }
        else if(id == R.id.u_fan_ll) {
            fan_button_pressed();
        }
        else if(id == R.id.u_button_zone) {
            // Changes still queued belong to the zone shown now, so they go out before switching.
            if(!mChanges.isEmpty()){
                // The pending timer is cancelled and the runnable runs at once with the
                // outstanding flag forced off, so it sends instead of deferring. The real flag is
                // restored afterwards.
                mChangeHandler.removeCallbacks(change_runnable);
                Boolean statusRequested = mStatusRequested;
                mStatusRequested = false;
                change_runnable.run();
                mStatusRequested = statusRequested;
            }
            ++mSelectedZoneIndex;
            if(mSelectedZoneIndex >= mData.zones.size()) mSelectedZoneIndex = 0;

            // Queues a placeholder entry under the key "null", so a Change message naming the
            // newly selected zone goes out after the debounce.
            sendCommand("null", "\"null\":0");
            setViewStates();
        } else if(id == R.id.u_settings_img) {
            // The current alert limits, the alert flag, the clock flags and the firmware revision
            // go to the settings screen. Its result is handled by settingsActivityLauncher.
            Intent i = new Intent(this, Control_Settings.class);

            i.putExtra(param_name_NL , mData.alertLL);
            i.putExtra(param_name_NH , mData.alertUL);
            i.putExtra(param_name_NE , mData.alertEnabled);
            i.putExtra(param_name_ClockFlags, mData.clockFlags);
            i.putExtra(param_name_REV, mData.mFW_Revision);
            settingsActivityLauncher.launch(i);
        }
    }

    /**
     * Extra keys shared by the settings launch and its result, so both sides must use the same
     * strings.
     */
    final private String param_name_NH = "NotifyHighLimit";
    final private String param_name_NL = "NotifyLowLimit";
    final private String param_name_NE = "NotifyEnabled";
    private final String param_name_ClockFlags = "ClockFlags";
    final private String param_name_REV = "revision";

    //Activity Launchers ad Results for Control Settings
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent returnFromSettings = result.getData();
                    if(returnFromSettings != null){

                        // A ReturnToSelect extra set to true closes this screen, and then the
                        // alert values are still copied.
                        if(returnFromSettings.hasExtra("ReturnToSelect")){
                            boolean returntoselect = returnFromSettings.getBooleanExtra("ReturnToSelect", false);
                            if(returntoselect) finish();
                        }

                        // Alert values are copied only when the notify-low extra is present, with
                        // 40, 100 and false as defaults for missing extras.
                        if (returnFromSettings.hasExtra(param_name_NL)) {
                            mData.clockFlags = returnFromSettings.getIntExtra(param_name_ClockFlags,0);
                            mData.alertLL = returnFromSettings.getIntExtra(param_name_NL, 40);
                            mData.alertUL = returnFromSettings.getIntExtra(param_name_NH, 100);
                            mData.alertEnabled = returnFromSettings.getBooleanExtra(param_name_NE, false);

                            // Keeps bit 0 of statusFlags in line with alertEnabled, as
                            // StoreResponse reads it.
                            if (mData.alertEnabled) mData.statusFlags |= 0x01;
                            else mData.statusFlags &= ~0x01;
                        } else{
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }

                    }
                }

            });

    /**
     * Cycles fan only → cool → gas → heat pump → auto heat pump → auto gas → fan only. Off and
     * unknown codes go to fan only. The cast to byte lets the switch use the byte constants as
     * case labels.
     */
    private void mode_button_pressed(){

        StartIgnoreStatus();

        switch ((byte)mData.zones.get(mSelectedZoneIndex).mode){
            case mode_fan_only:
                mData.zones.get(mSelectedZoneIndex).mode = mode_cool;
                break;
            case mode_cool:
                mData.zones.get(mSelectedZoneIndex).mode = mode_gas;
                break;
            case mode_gas:
                mData.zones.get(mSelectedZoneIndex).mode = mode_heat_pump;
                break;
            case mode_heat_pump:
                mData.zones.get(mSelectedZoneIndex).mode = mode_auto_cool_hp;
                break;
            case mode_auto_cool_hp:
                mData.zones.get(mSelectedZoneIndex).mode = mode_auto_cool_gas;
                break;
            default:
            case mode_auto_cool_gas:
                mData.zones.get(mSelectedZoneIndex).mode = mode_fan_only;
                break;
        }

        sendCommand("mode","\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);
        setViewStates();
    }


    /**
     * Toggles off and on. Turning a cool zone with low fan off saves 2 and 1, then sets mode 0 and
     * fan 4. Turning it on again restores 2 and 1. Only the mode is sent, not the fan.
     */
    private void power_button_pressed(){

        StartIgnoreStatus();

        if (mData.zones.get(mSelectedZoneIndex).mode == mode_off) {
            if (mData.zones.get(mSelectedZoneIndex).lastMode == mode_off) {
                //set default mode
                mData.zones.get(mSelectedZoneIndex).lastMode = mode_fan_only;
            }
            mData.zones.get(mSelectedZoneIndex).mode = mData.zones.get(mSelectedZoneIndex).lastMode;
            mData.zones.get(mSelectedZoneIndex).fan = mData.zones.get(mSelectedZoneIndex).lastFanMode;
        }
        else{
            mData.zones.get(mSelectedZoneIndex).lastMode = mData.zones.get(mSelectedZoneIndex).mode;
            mData.zones.get(mSelectedZoneIndex).lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            mData.zones.get(mSelectedZoneIndex).fan = fan_off;
        }

        sendCommand("mode","\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);
        setViewStates();
    }

    /**
     * Does nothing for an off zone, and there the ignore window is not opened. Otherwise the fan
     * cycles off → low → high → auto → low. Unknown codes stay as they are but are still sent.
     */
    private void fan_button_pressed(){

        byte old_mode = (byte)mData.zones.get(mSelectedZoneIndex).mode;
        byte fan_mode = (byte)mData.zones.get(mSelectedZoneIndex).fan;

        if(old_mode == mode_off) return;

        StartIgnoreStatus();

        switch (fan_mode){
            case fan_off:
                fan_mode = fan_low;
                break;
            case fan_low:
                fan_mode = fan_high;
                break;
            case fan_high:
                fan_mode = fan_auto;
                break;
            case fan_auto:
                fan_mode = fan_low;
                break;
        }

        mData.zones.get(mSelectedZoneIndex).fan = fan_mode;

        setViewStates();
        sendCommand("fan","\"fan\":" + fan_mode);
    }

    //-------------------------------------------------------------------------------------------
    //thermostat functions

    static final private int COOL_MIN = 41;
    static final private int HEAT_MAX = 99;

    /**
     * Coalesces edits. The loop walks a copy so mChanges can change during the walk. Any queued
     * entry whose text contains key is swapped for command, so two fan presses within a second
     * turn "\"fan\":3" into "\"fan\":1" and send once. Each call restarts the 1 s debounce.
     */
    private void sendCommand(String key, String command){
        Boolean found = false;

        ArrayList<String> mChanges_temps = (ArrayList<String>) mChanges.clone();

        for (String item : mChanges_temps) {
            if (item.contains(key)) {
                mChanges.remove(item);
                mChanges.add(command);
                found = true;
            }
        }

        if (!found)	mChanges.add(command);

        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }


    /**
     * set_point_temp is a step added to cool_sp in cool mode or to heat_sp in gas or heat pump
     * mode. 99 + 1 wraps to 41 and 41 - 1 wraps to 99. In other modes nothing is sent, but the
     * views are redrawn.
     */
    @Override
    public void onThermostatUpDownChange(Integer set_point_temp)
    {
        if(mIgnoreButtonPress) return;
        StartIgnoreStatus();

        int command_temp;
        if(mData.zones.get(mSelectedZoneIndex).mode  == mode_cool){
            command_temp = mData.zones.get(mSelectedZoneIndex).cool_sp;

            command_temp += set_point_temp;
            if(command_temp > HEAT_MAX) command_temp = COOL_MIN;
            else if(command_temp < COOL_MIN) command_temp = HEAT_MAX;
            mData.zones.get(mSelectedZoneIndex).cool_sp = command_temp;

            sendCommand ("cool_sp","\"cool_sp\":" + command_temp);
        }
        else if(mData.zones.get(mSelectedZoneIndex).mode  == mode_gas || mData.zones.get(mSelectedZoneIndex).mode  == mode_heat_pump){
            command_temp = mData.zones.get(mSelectedZoneIndex).heat_sp;
            command_temp += set_point_temp;

            if(command_temp > HEAT_MAX) command_temp = COOL_MIN;
            else if(command_temp < COOL_MIN) command_temp = HEAT_MAX;
            mData.zones.get(mSelectedZoneIndex).heat_sp = command_temp;
            sendCommand ("heat_sp","\"heat_sp\":" + command_temp);
        }
        setViewStates();
    }

    //-------------------------------------------------------------------------------------------
    //misc

    private String GetTemperatureString(Integer temperature){

        double fTemp;

        if(EasyTouch_RV.mCelsius){
            //tenths of a degree, truncated
            fTemp = (temperature - 32.0) * 50.0 / 9.0;
            fTemp = (int)(fTemp);
            fTemp /= 10.0;



            return fTemp + "\u00B0" + "C";
        } else {
            return temperature+"\u00B0"+"F";
        }
    }

    /**
     * The label is enabled only while it is visible.
     */
    private void setModeButtonVisable(Integer state){
        mModeButton_img.setVisibility(state);
        mMode_tv.setVisibility(state);

        mMode_tv.setEnabled(state == View.VISIBLE);
    }

    private void setFanButtonVisable(Integer state){
        mFanButton_img.setVisibility(state);
        mFan_tv.setVisibility(state);

        mFan_tv.setEnabled(state == View.VISIBLE);
    }


    @Override
    protected void onPause(){
        super.onPause();
        // Polling stops while the screen is not in the foreground. onResume posts it again on a
        // new handler right away.
        if(mStatusHandler != null)mStatusHandler.removeCallbacks(statusRunnable);
    }

    @Override
    public void onResume(){
        super.onResume();

        mStatusHandler = new Handler();

        mStatusHandler.post(statusRunnable);

    }

    @Override
    public void onBackPressed() {

        Intent resultIntent = new Intent();
        // Back returns the same result code as a lost connection, without any extras.
        setResult(RESULT_CODE_NO_DEVICE, resultIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is removed and all three timers are cancelled, so no runnable or broadcast
        // touches this destroyed activity.
        if(mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        if(mStatusHandler != null)mStatusHandler.removeCallbacks(statusRunnable);

    if(mIgnoreStatusHandler != null) mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);

    if(mChangeHandler != null) mChangeHandler.removeCallbacks(change_runnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because the state is rebuilt from the placeholder data and the
        // next status reply.
        super.onSaveInstanceState(outState);
    }


    //----------------------- local broadcast receiver ------------------------------
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {

                // The message text is carried in an extra named like the action, and handleRXdata
                // deals with a malformed payload.
                final String rxJson = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(rxJson);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Going to the background closes this screen instead of leaving it polling.
                finish();
            } else if(Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")){
                // Removing first keeps a second poll loop from starting next to the running one.
                // While not resumed, onResume starts the loop instead.
                if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if(Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")){

                // "Matched" is checked before "Invalid", so a reply containing both counts as
                // matched. Only "Invalid" closes the screen.
                String bt_password_msg = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if(bt_password_msg != null){
                    if(bt_password_msg.contains("Matched")){
                        //Continue with normal functions here.
                        Log.d(LOG_TAG, "Matched");
                    }
                    else if(bt_password_msg.contains("Invalid")){
                        invalidPasswordReturned();

                    } else {
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    //Return Home ----------------
    private void invalidPasswordReturned(){
        // The Invalid Password extra tells the caller why the screen closed, using the same result
        // code as a lost connection.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Invalid Password", true);
        setResult(RESULT_CODE_NO_DEVICE, resultIntent);
        finish();
    }


    /**
     * Explains the request first. Only the OK button goes on to the system request.
     * mLocationPermissionAsked is already set, so closing the dialog any other way means no
     * further prompt from this screen.
     */
    private void requestPermission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    requestPermissionNow();
                });
        Dialog mDialog = builder.create();
        mDialog.show();
    }

    private void requestPermissionNow(){

        // Only coarse location is requested. When it is granted, later Bluetooth polls add the
        // network provider's last known location.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions( this, permissions, 100);
    }


    //Reset message
    private void ShowResetMessage(){

        // Shown at most once per activity instance, although every Status reply from newer
        // firmware calls this method.
        if(mResetMessageShown) return;
        mResetMessageShown = true;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.prompt_bad_password,null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext,R.style.LostConnectionTheme);
        alertDialogBuilder.setView(view);

        TextView pairingMessage = view.findViewById(R.id.prompt_title);
        TextView title = view.findViewById(R.id.prompt_line1_tv);
        TextView comment = view.findViewById(R.id.prompt_line2);

        pairingMessage.setText("Update Found");
        title.setText("This thermostat was updated so this screen must close.");
        comment.setText("Please open the thermostat again. This message will only show up once.");
        //adding buttons to dialog
        alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> finish());

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The button's text color is set in the show listener, after the dialog has created its
        // buttons.
        alertDialog.setOnShowListener( arg0 -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK));
        alertDialog.show();
    }
}
