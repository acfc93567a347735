/*
 * Runs a control screen for one thermostat, exchanging JSON with it by publishing over Wi-Fi or
 * writing over Bluetooth LE, as EasyTouch_RV.mConnectWifi selects. On resume a self-rescheduling
 * poll first asks once a second for each zone's configuration until mConfig holds four; these are
 * also restored from and saved to SharedPreferences named by the serial number. It then asks for
 * status every four seconds and ends the screen once more than three requests in a row go
 * unanswered. Replies arrive as local broadcasts and pass through handleRXdata into mConfig or
 * mData, after which setViewStates redraws the selected zone. Button presses change mData at once,
 * mute incoming status for three seconds so an older reply cannot undo them, and queue JSON
 * fragments that a one-second debounce sends as one Change message for the selected zone.
 */
package com.peltetix.android.easyzone_rv.Controls;

import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mAWS_Service_Binder;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mCelsius;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mSelectedThing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.Control_Settings.Control_Settings;
import com.peltetix.android.easyzone_rv.Control_Settings.SelectModeAdapter;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_347_GE;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_350_DometicCCC_2;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_351_DometicSZ;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_352_359;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_354_Coleman;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_355_Coleman;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_356_Coleman;
import com.peltetix.android.easyzone_rv.Controls.DeviceSpecific.Info_358_Atwood;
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
 * Activity that is also the click listener for every view wired in onCreate. Handlers, broadcasts
 * and activity results all arrive on the main thread, so the fields below are shared without
 * locking. mConfig is looked up by zone number, while mSelectedZoneIndex is a position in
 * mData.zones; lookups go from one to the other through Zone.zone.
 */
public class U_Thermostat extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = U_Thermostat.class.getCanonicalName();

    /**
     * Bit flags used both in the per-mode fan configuration bytes (the FA table) and in zone
     * fan-speed values. The low four bits hold a speed number; in the configuration that number is
     * the top speed. For example, 0xC3 allows full auto and manual auto with three speeds, and a
     * fan value of 0x42 means manual auto at speed 2.
     */
    private static final int eFanConfigAllowFullAuto		= 0x80;
    private static final int eFanConfigAllowManualAuto		= 0x40;
    private static final int eFanConfigAllowOff             = 0x20;
    private static final int eFanConfigFixedSpeed			= 0x10;

    /**
     * Mode codes as the device reports them. Each code is also an index into the 16-entry mode and
     * fan tables, and the bit position in a zone's available-modes mask; 13 to 15 are shown as
     * undefined.
     */
    private static final byte eModeOff = 0;
    private static final byte eModeFanOnly = 1;
    private static final byte eModeCool = 2;
    private static final byte eModeHeat = 3;
    private static final byte eModeFurnace = 4;
    private static final byte eModeHeatPump = 5;
    private static final byte eModeDry = 6;
    private static final byte eModeHeatStrip = 7;
    private static final byte eModeAuto = 8;
    private static final byte eModeAutoHS = 9;
    private static final byte eModeAutoHP = 10;
    private static final byte eModeAutoFurnace = 11;
    private static final byte eModeElectricHeat = 12;
    private static final byte eModeUndefined13 = 13;
    private static final byte eModeUndefined14 = 14;
    private static final byte eModeUndefined15 = 15;

    /**
     * Zone configurations. sendConfigRequest always asks for the zone equal to the current size,
     * so position i holds zone i as long as each reply carries the zone that was asked for.
     * Entries with a zone number already present are dropped.
     */
    private final ArrayList<U_ThermostatConfiguration> mConfig = new ArrayList<>();
    /**
     * Runs statusRunnable. It is created in onResume and set to null in onPause, so polling only
     * happens while the screen is in front.
     */
    private Handler mStatusHandler;
    /**
     * Holds the debounced change_runnable; created once in onCreate and never replaced.
     */
    private Handler mChangeHandler;
    /**
     * Times the end of the status-ignore window that StartIgnoreStatus opens.
     */
    private Handler mIgnoreStatusHandler;

    RecyclerView mModeRecycler;

    private TextView mInside;
    private TextView mInsideLabel;
    private TextView mOutside;
    private TextView mOutsideLabel;
    private TextView mMode_tv;
    private TextView mFault_tv;
    private TextView mFan_tv;
    private ImageView mModeButton_img;
    private ImageView mFanButton_img;
    private ImageView mWIFI_BT_img;
    private ImageView mPower_button_img;
    private TextView mZoneLabel;
    private TextView mZoneTV;
    /**
     * Position in mData.zones, not a zone number; the zone button advances it and wraps it back to
     * 0.
     */
    int mSelectedZoneIndex = 0;
    private Button mCoolSP_btn;
    private Button mHeatSP_btn;
    private LinearLayout mZoneLL;
    /**
     * True until StoreResponse starts reading zone status, so taps on the placeholder zone are
     * dropped.
     */
    private Boolean mIgnoreButtonPress = true;
    private EasyTouch_RV mEasyTouchApp;
    /**
     * Queued fragments such as "mode":2, flushed by handleChange inside a single Change message.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData = new Data_Class();
    /**
     * While true, Status replies are not stored and unanswered requests are not reported to the
     * application.
     */
    private Boolean mStatusIgnore = false;
    /**
     * Counts down on every status request; only while it is above zero, and only over Bluetooth,
     * is the TZ field added. This means at most the first three requests carry it.
     */
    private int mSendTimeAndZone = 3;
    /**
     * Lets the stored e-mail go out with a single Wi-Fi status request per screen instance.
     */
    private Boolean mSendEmail = true;
    /**
     * Set when a request goes out and cleared by a Status, OK or Config reply. If it is still set
     * when the next status request is sent, that request counts as a miss.
     */
    private Boolean mStatusRequested = false;
    /**
     * Consecutive unanswered status requests; reset to 0 whenever the previous one was answered.
     */
    private Integer mMissedStatusCount = 0;
    Context mContext;
    LocationManager mlocationmanager;
    /**
     * Transport the Wi-Fi/Bluetooth icon last reflected; setViewStates swaps the icon only when
     * this differs from the current transport.
     */
    private Boolean LastConnectWIFI = true;
    /**
     * Set once the location rationale dialog has been shown, so it appears at most once per screen
     * instance.
     */
    private Boolean mPermissionRequested = false;
    /**
     * Keeps the firmware-reset dialog to a single showing, because StoreResponse asks for it on
     * every status from older firmware.
     */
    private Boolean mResetMessageShown = false;
    /**
     * True while a Change flush is scheduled; the zone button uses it to send pending edits before
     * switching zones.
     */
    private Boolean changeHandlerActive = false;
    /**
     * Set by the first status carrying "hA" and never cleared; it is passed on to the settings
     * screen.
     */
    private Boolean supportHomeAway = false;

    /**
     * Binds the views and hides the fan and mode controls until a status arrives. It then seeds a
     * placeholder zone, subscribes to the app's local broadcasts and restores any saved zone
     * configuration; polling itself starts in onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_thermostat);
        // The application object is only used here to report missed responses.
        mEasyTouchApp = (EasyTouch_RV) this.getApplicationContext();
        mContext = U_Thermostat.this;
        mChangeHandler = new Handler();
        mIgnoreButtonPress = true;
        TextView topTV = (TextView) findViewById(R.id.u_title_tv);
        topTV.setText(mSelectedThing.NameOrLocation);
        ((ImageButton) findViewById(R.id.u_settings_img)).setOnClickListener(this);
        mInside = findViewById(R.id.u_ambient_tv);
        mInsideLabel = findViewById(R.id.u_ambient_inside_label);
        mOutside = findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = findViewById(R.id.dometic_mz_outside_tv);
        mPower_button_img = findViewById(R.id.rvlincd_power_img);
        mFanButton_img = findViewById(R.id.rvlincd_fan_btn_img);
        mFan_tv = findViewById(R.id.rvlinc_fan_tv);
        mFanButton_img.setVisibility(View.INVISIBLE);
        mFan_tv.setVisibility(View.INVISIBLE);
        mModeButton_img = findViewById(R.id.rvlincd_mode_img);
        mMode_tv = findViewById(R.id.rvlincd_mode_tv);
        mModeButton_img.setVisibility(View.INVISIBLE);
        mMode_tv.setVisibility(View.INVISIBLE);
        mFault_tv = findViewById(R.id.u_fault_tv);
        mZoneLL = findViewById(R.id.u_zone_ll);
        mZoneTV = findViewById(R.id.u_zone_tv);
        mZoneLabel = findViewById(R.id.u_zone_label);
        findViewById(R.id.u_info_ll).setOnClickListener(this);
        mCoolSP_btn = findViewById(R.id.u_button_cool_sp);
        mCoolSP_btn.setOnClickListener(this);
        mHeatSP_btn = findViewById(R.id.u_button_heat_sp);
        mHeatSP_btn.setOnClickListener(this);
        mZoneLL.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);
        mWIFI_BT_img = findViewById(R.id.u_wifi_bt_img);
        if (EasyTouch_RV.mConnectWifi) {
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        } else {
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
        }
        mIgnoreStatusHandler = new Handler();
        // Must run before anything reads mData.zones: onClick and setViewStates index it with
        // mSelectedZoneIndex, which starts at 0.
        LoadDefault_mData();
        IntentFilter mLocalBroadcastFilter = new IntentFilter();
        mLocalBroadcastFilter.addAction("RECEIVED_JSON_MESSAGE");
        mLocalBroadcastFilter.addAction("APP_ENTERED_BACKGROUND");
        mLocalBroadcastFilter.addAction("APP_BT_JUST_CONNECTED");
        mLocalBroadcastFilter.addAction("BT_PASSWORD_RESPONSE");
        // Replies reach this screen only through these broadcasts. The receiver is removed in
        // onDestroy, not onPause, so replies are still handled while the screen is paused.
        LocalBroadcastManager.getInstance(U_Thermostat.this).registerReceiver(mLocalBroadcastReceiver, mLocalBroadcastFilter);
        // When all four zones are restored here, statusRunnable skips configuration requests and
        // goes straight to status.
        LoadConfigurationFromPreferences();
    }

    /**
     * Reads the "configuration" string from the preference file named by the serial number. Its
     * layout is {"zone0":{...},...,"zone3":{...}}, as written by saveConfigurationSettings, and
     * each zone object goes through getConfigurationZoneFromJSON.
     */
    private void LoadConfigurationFromPreferences(){
        mConfig.clear();
        String _serial = mSelectedThing.Serial_number;
        SharedPreferences _sharedPref = getApplicationContext().getSharedPreferences(_serial, Context.MODE_PRIVATE);
        if(_sharedPref == null){
            return;
        }
        String _jsonString = _sharedPref.getString("configuration", "");
        // Nothing saved yet; mConfig stays empty and the poll will request every zone from the
        // device.
        if(Objects.equals(_jsonString, "")){ return; }

        // Each zone is parsed in its own try, so a missing "zoneN" key or a bad zone object loses
        // only that zone. Fewer than four restored zones keeps statusRunnable sending
        // configuration requests.
        for(int i = 0; i < 4; i++) {
            try {
                JSONObject _object = new JSONObject(_jsonString);
                String _zoneString = _object.getString("zone" + i);
                getConfigurationZoneFromJSON(_zoneString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses one zone configuration and appends it to mConfig. The JSON has "Zone"; "MAV", the
     * available-modes bitmask; "SPL" as [minCool, maxCool, minHeat, maxHeat]; and "MA" and "FA",
     * the 16-entry mode and fan tables indexed by mode code. A JSONException drops the whole zone.
     */
    private void getConfigurationZoneFromJSON(String response){
        try {
            JSONObject module = new JSONObject(response);
            U_ThermostatConfiguration _config = new U_ThermostatConfiguration();
            _config.setZone(module.getInt("Zone"));
            // A configuration without "MAV" takes the fallback in the else branch instead of
            // reading SPL, MA or FA.
            if (module.has("MAV")){
                _config.setAvailableModes(module.getInt("MAV"));
                JSONArray _array = module.getJSONArray("SPL");
                int []_SPL = new int[_array.length()];
                for (int i = 0; i < _array.length(); i ++ ){
                    _SPL[i] = _array.getInt(i);
                }
                // SPL positions 0 to 3 are fixed: cool minimum, cool maximum, heat minimum, heat
                // maximum.
                _config.setMinCoolSP(_SPL[0]);
                _config.setMaxCoolSP(_SPL[1]);
                _config.setMinHeatSP(_SPL[2]);
                _config.setMaxHeatSP(_SPL[3]);
                JSONArray _MA = module.getJSONArray("MA");
                JSONArray _FA = module.getJSONArray("FA");
                // Exactly 16 entries are read from each table; a shorter MA or FA array throws
                // JSONException and the zone is not added.
                int []_MArray = new int[16];
                int []_FArray = new int[16];
                for (int i = 0; i < 16; i++) {
                    _MArray[i] = _MA.getInt(i);
                    _FArray[i] = _FA.getInt(i);
                }
                _config.setModeArray(_MArray);
                _config.setFanArray(_FArray);
            } else{
                // Without MAV the zone offers no modes, has all-zero tables and every setpoint
                // limit is 72. Four such zones trigger the invalid-configuration dialog in
                // handleRXdata.
                int []_MArray = new int[16];
                int []_FArray = new int[16];
                _config.setAvailableModes(0);
                _config.setModeArray(_MArray);
                _config.setFanArray(_FArray);
                _config.setMinCoolSP(72);
                _config.setMaxCoolSP(72);
                _config.setMinHeatSP(72);
                _config.setMaxHeatSP(72);
            }
            // A repeated zone number keeps the first entry, so a duplicate Config reply cannot
            // push the list past four or shift later zones.
            boolean _skip = false;
            for(int i = 0; i < mConfig.size(); i++){
                if(_config._zone == mConfig.get(i)._zone){
                    _skip = true;
                }
            }
            if(!_skip){
                mConfig.add(_config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists all four zones in the layout LoadConfigurationFromPreferences reads.
     * BuildConfigurationJSON(i) uses mConfig.get(i), so this needs four entries with position
     * equal to zone number; handleRXdata calls it only when the size is 4.
     */
    private void saveConfigurationSettings() {
        int _zoneCount = 4;
        StringBuilder _jsonString = new StringBuilder("{");
        for(int i = 0; i < _zoneCount; i++){
            String _zoneLine = BuildConfigurationJSON(i);
            _jsonString.append("\"zone").append(i).append("\":").append(_zoneLine);
            // A comma follows zones 0 to 2 and the closing brace follows zone 3.
            if(i < 3){
                _jsonString.append(",");
            } else {
                _jsonString.append("}");
            }
        }
        // apply() writes in the background and reports no success or failure.
        SharedPreferences _sharedPref = getSharedPreferences(mSelectedThing.Serial_number, Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _sharedPref.edit();
        _editor.putString("configuration", _jsonString.toString());
        _editor.apply();
    }

    /**
     * Serialises one zone, for example {"Zone" : 0,"MAV" : 14,"MA" : [16 values],"FA" : [16
     * values],"SPL" : [60,90,50,80]}. "Zone" is the position argument, which equals the stored
     * zone number when mConfig is in zone order.
     */
    private String BuildConfigurationJSON(int zone){
        // build json from zone data
        StringBuilder _jsonString = new StringBuilder("{\"Zone\" : " + zone + ",\"MAV\" : " + mConfig.get(zone)._availableModes + ",");
        int _elements = 16;
        int []_MArray = mConfig.get(zone).getModeArray();
        int []_FArray = mConfig.get(zone).getFanArray();
        StringBuilder _value1 = new StringBuilder("[");
        StringBuilder _value2 = new StringBuilder("[");
        for(int i = 0; i < _elements; i++) {
            _value1.append(_MArray[i]);
            if(i < 15) {
                _value1.append(",");
            }

            _value2.append(_FArray[i]);
            if(i < 15) {
                _value2.append(",");
            }
        }
        _value1.append("]");
        _value2.append("]");
        // The key names and SPL order match what getConfigurationZoneFromJSON reads back.
        _jsonString.append("\"MA\" : ").append(_value1).append(",\"FA\" : ").append(_value2).append(",");

        int []_SPL = new int[4];
        _SPL[0] = mConfig.get(zone).getMinCoolSP();
        _SPL[1] = mConfig.get(zone).getMaxCoolSP();
        _SPL[2] = mConfig.get(zone).getMinHeatSP();
        _SPL[3] = mConfig.get(zone).getMaxHeatSP();
        StringBuilder _SP = new StringBuilder("[");
        for(int i = 0; i < _SPL.length; i++) {
            _SP.append(_SPL[i]);
            if(i < 3) {
                _SP.append(",");
            }
        }
        _SP.append("]");
        _jsonString.append("\"SPL\" : ").append(_SP).append("}");
        return _jsonString.toString();
    }

    /**
     * Result code 4555 is also used for lost connection and invalid password; the caller tells
     * them apart by the extras, which are empty here.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(4555, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Stops polling. Setting the handler to null also keeps APP_BT_JUST_CONNECTED from restarting
     * the poll while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
            mStatusHandler = null;
        }
    }

    /**
     * Clearing mStatusRequested first keeps the immediate request from counting as a miss left
     * over from before the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mStatusRequested = false;
        mStatusHandler = new Handler();
        mStatusHandler.post(statusRunnable);
    }

    /**
     * Removes the receiver and every pending runnable, so no callback touches this activity after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(U_Thermostat.this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
        if(mIgnoreStatusHandler != null){
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }
        if (mChangeHandler != null) {
            mChangeHandler.removeCallbacks(change_runnable);
        }
    }

    /**
     * Nothing extra is saved; after re-creation the screen rebuilds from the stored configuration
     * and the next status reply.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the four local broadcast actions registered in onCreate: received device JSON, app
     * sent to background, Bluetooth reconnect, and the Bluetooth password check result.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String json = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(json);
            } else if(Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")){
                finish();
            } else if(Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")){
                // Removing before posting keeps a single polling chain. Each run reschedules
                // itself, so two chains would double the request rate and the miss counting.
                if (mStatusHandler != null) {
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {
                // A reply containing "Invalid" ends the screen with an "Invalid Password" result;
                // "Matched" is only logged.
                String value = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if(value != null){
                    if(value.contains("Matched")){
                        Log.d(LOG_TAG, "Matched");
                    } else if(value.contains("Invalid")){
                        invalidPasswordReturned();
                    } else{
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    /**
     * Routes each clickable view by id. Mode, power and fan change mData and queue a command. The
     * setpoint and settings buttons open activities whose results return through the two launchers
     * below, and the info row opens a device-specific page.
     */
    @Override
    public void onClick(View v) {
        // Clicks before the first status, or while the selected zone's configuration is fetched
        // again, are dropped; mode and fan also need system power on.
        if (mIgnoreButtonPress || mConfig.size() <= mData.zones.get(mSelectedZoneIndex).zone) {
            return;
        }
        int id = v.getId();

        if (id == R.id.u_mode_ll) {
            // With system power off the mode and fan controls are hidden and their taps do
            // nothing.
            if (mData.systemPower) {
                mode_button_pressed();
            }
            return;
        }
        if (id == R.id.u_power_ll) {
            power_button_pressed();
            return;
        }
        if (id == R.id.u_fan_ll) {
            if (mData.systemPower) {
                fan_button_pressed();
            }
            return;
        }
        // handleChange stamps its message with the currently selected zone, so pending edits are
        // flushed before the index moves. Otherwise they would be sent for the next zone.
        if (id == R.id.u_zone_ll) {
            if (changeHandlerActive) {
                mChangeHandler.removeCallbacks(statusRunnable);
                handleChange();
            }
            // Cycles through list positions; with three zones, position 2 wraps back to 0.
            mSelectedZoneIndex++;
            if (mSelectedZoneIndex >= mData.zones.size()) {
                mSelectedZoneIndex = 0;
            }
            // Queues a placeholder fragment so a Change message naming the newly selected zone
            // goes out after the debounce. Its key only matches other placeholders, so repeated
            // zone taps replace rather than stack.
            sendCommand("null", "\"null\":0");
            setViewStates();
            return;
        }
        // Settings receives the current alert limits, notification and schedule flags, firmware
        // revision and display options; the results come back in settingsActivityLauncher.
        if (id == R.id.u_settings_img) {
            Intent openSettings = new Intent(this, Control_Settings.class);
            openSettings.putExtra("NotifyLowLimit", mData.alertLL);
            openSettings.putExtra("NotifyHighLimit", mData.alertUL);
            openSettings.putExtra("NotifyEnabled", mData.pushNotifyEnabled);
            // Bit 0x2 of ClockFlags carries the schedule-enabled flag each way;
            // settingsActivityLauncher tests the same bit.
            openSettings.putExtra("ClockFlags", mData.scheduleEnabled ? 0x2 : 0);
            openSettings.putExtra("revision", mData.mFW_Revision);
            openSettings.putExtra("aquaMode", mData.useAquaIcon);
            openSettings.putExtra("supportHomeAway", supportHomeAway);
            openSettings.putExtra("homeAwaySelect", mData.useAwaySettings);
            settingsActivityLauncher.launch(openSettings);
            return;
        }
        // The cool and heat buttons open the same activity with every setpoint and the selected
        // zone's limits; only "changeCool" differs.
        if (id == R.id.u_button_cool_sp) {
            Intent openChangeTemperature = new Intent(U_Thermostat.this, U_Change_Temperature.class);
            openChangeTemperature.putExtra("mode", mData.zones.get(mSelectedZoneIndex).mode);
            openChangeTemperature.putExtra("changeCool", true);
            openChangeTemperature.putExtra("coolSP", mData.zones.get(mSelectedZoneIndex).coolSP);
            openChangeTemperature.putExtra("heatSP", mData.zones.get(mSelectedZoneIndex).heatSP);
            openChangeTemperature.putExtra("ACSP", mData.zones.get(mSelectedZoneIndex).autoCoolSP);
            openChangeTemperature.putExtra("AHSP", mData.zones.get(mSelectedZoneIndex).autoHeatSP);
            openChangeTemperature.putExtra("drySP", mData.zones.get(mSelectedZoneIndex).drySP);
            // Limits come from the selected zone's configuration, looked up by zone number rather
            // than list position.
            openChangeTemperature.putExtra("minCoolSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMinCoolSP());
            openChangeTemperature.putExtra("maxCoolSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMaxCoolSP());
            openChangeTemperature.putExtra("minHeatSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMinHeatSP());
            openChangeTemperature.putExtra("maxHeatSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMaxHeatSP());
            changeTemperatureActivityLauncher.launch(openChangeTemperature);
            return;
        }
        if (id == R.id.u_button_heat_sp) {
            Intent openChangeTemperature = new Intent(U_Thermostat.this, U_Change_Temperature.class);
            openChangeTemperature.putExtra("mode", mData.zones.get(mSelectedZoneIndex).mode);
            openChangeTemperature.putExtra("changeCool", false);
            openChangeTemperature.putExtra("coolSP", mData.zones.get(mSelectedZoneIndex).coolSP);
            openChangeTemperature.putExtra("heatSP", mData.zones.get(mSelectedZoneIndex).heatSP);
            openChangeTemperature.putExtra("ACSP", mData.zones.get(mSelectedZoneIndex).autoCoolSP);
            openChangeTemperature.putExtra("AHSP", mData.zones.get(mSelectedZoneIndex).autoHeatSP);
            openChangeTemperature.putExtra("drySP", mData.zones.get(mSelectedZoneIndex).drySP);
            openChangeTemperature.putExtra("minCoolSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMinCoolSP());
            openChangeTemperature.putExtra("maxCoolSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMaxCoolSP());
            openChangeTemperature.putExtra("minHeatSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMinHeatSP());
            openChangeTemperature.putExtra("maxHeatSP", mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getMaxHeatSP());
            changeTemperatureActivityLauncher.launch(openChangeTemperature);
            return;
        }
        // The page is chosen by the serial number's leading digits, and some pages also get the
        // zone number. A serial matching none of these prefixes opens nothing.
        if (id == R.id.u_info_ll) {
            if (mSelectedThing.Serial_number.startsWith("350")) {
                Intent openInfo = new Intent(this, Info_350_DometicCCC_2.class);
                openInfo.putExtra("zone", mData.zones.get(mSelectedZoneIndex).zone);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("351")) {
                Intent openInfo = new Intent(this, Info_351_DometicSZ.class);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("352")) {
                Intent openInfo = new Intent(this, Info_352_359.class);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("354")) {
                Intent openInfo = new Intent(this, Info_354_Coleman.class);
                openInfo.putExtra("zone", mData.zones.get(mSelectedZoneIndex).zone);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("355")) {
                Intent openInfo = new Intent(this, Info_355_Coleman.class);
                openInfo.putExtra("zone", mData.zones.get(mSelectedZoneIndex).zone);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("356")) {
                Intent openInfo = new Intent(this, Info_356_Coleman.class);
                openInfo.putExtra("zone", mData.zones.get(mSelectedZoneIndex).zone);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("358")) {
                Intent openInfo = new Intent(this, Info_358_Atwood.class);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("359")) {
                Intent openInfo = new Intent(this, Info_352_359.class);
                startActivity(openInfo);
            } else if (mSelectedThing.Serial_number.startsWith("347")) {
                Intent openInfo = new Intent(this, Info_347_GE.class);
                openInfo.putExtra("zone", mData.zones.get(mSelectedZoneIndex).zone);
                startActivity(openInfo);
            }
        }
    }

    /**
     * On RESULT_OK with setpoint extras, all five setpoints of the selected zone are overwritten
     * and sent together. The fallback values 76, 72, 76, 72 and 74 apply to any missing extra.
     */
    ActivityResultLauncher<Intent> changeTemperatureActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    if (data != null) {
                        // A child screen asking to return to the device list closes this one as
                        // well.
                        if (data.hasExtra("ReturnToSelect") && data.getBooleanExtra("ReturnToSelect", false)) {
                            finish();
                        }
                        if (data.hasExtra("coolSP")) {
                            mData.zones.get(mSelectedZoneIndex).coolSP = data.getIntExtra("coolSP", 76);
                            mData.zones.get(mSelectedZoneIndex).heatSP = data.getIntExtra("heatSP", 72);
                            mData.zones.get(mSelectedZoneIndex).autoCoolSP = data.getIntExtra("ACSP", 76);
                            mData.zones.get(mSelectedZoneIndex).autoHeatSP = data.getIntExtra("AHSP", 72);
                            mData.zones.get(mSelectedZoneIndex).drySP = data.getIntExtra("drySP", 74);
                            // Mutes status for three seconds so a reply produced before the device
                            // applies the change cannot restore the old setpoints on screen.
                            StartIgnoreStatus();
                            // Builds one fragment list, for example
                            // "cool_sp":76,"heat_sp":72,"dry_sp":74,"autoHeat_sp":70,"autoCool_sp":76.
                            String value = "\"cool_sp\":" + mData.zones.get(mSelectedZoneIndex).coolSP + ",";
                            value += "\"heat_sp\":" + mData.zones.get(mSelectedZoneIndex).heatSP + ",";
                            value += "\"dry_sp\":" + mData.zones.get(mSelectedZoneIndex).drySP + ",";
                            value += "\"autoHeat_sp\":" + mData.zones.get(mSelectedZoneIndex).autoHeatSP + ",";
                            value += "\"autoCool_sp\":" + mData.zones.get(mSelectedZoneIndex).autoCoolSP;
                            sendCommand("setPoints", value);
                            setViewStates();
                        } else {
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }
                    }
                }
            });

    /**
     * Takes back the alert limits, notification flag and schedule flag from the settings screen,
     * and can drop the zone configurations.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Intent data = result.getData();
                    if (data != null) {
                        if (data.hasExtra("ReturnToSelect") && data.getBooleanExtra("ReturnToSelect", false)) {
                            finish();
                        }
                        if (data.hasExtra("NotifyLowLimit")) {
                            // A set 0x2 bit turns the schedule flag on; a clear bit leaves it as
                            // it was until the next status PRM sets it.
                            int _clock_flags = data.getIntExtra("ClockFlags", 0);
                            if ((_clock_flags & 0x2) > 0) {
                                mData.scheduleEnabled = true;
                            }
                            mData.alertLL = data.getIntExtra("NotifyLowLimit", 40);
                            mData.alertUL = data.getIntExtra("NotifyHighLimit", 100);
                            mData.pushNotifyEnabled = data.getBooleanExtra("NotifyEnabled", false);
                            // Emptying mConfig makes statusRunnable fetch configurations again
                            // from zone 0, and onClick drops taps until enough zones are back. The
                            // stored preferences are overwritten once all four arrive.
                            if(data.hasExtra("clearConfiguration")){
                                if(data.getBooleanExtra("clearConfiguration", false)){
                                   mConfig.clear();
                                   return;
                                }
                            }
                        } else {
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }
                    }
                }
            });

    /**
     * While a status request is outstanding, the flush is postponed by 250 ms rather than sent,
     * and status stays muted meanwhile.
     */
    private final Runnable change_runnable = () -> {
        if( ! mStatusRequested) {
            handleChange();
        } else {
            resetChangeRunnable();
        }
    };

    /**
     * Sends every queued fragment in one message. For example, zone 0 with ["power":1, "mode":2]
     * gives {"Type": "Change","Changes": {"zone":0,"power":1,"mode":2}}. The zone is read at send
     * time from the current selection.
     */
    private void handleChange(){
        changeHandlerActive = false;
        StringBuilder _command = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
        for (String value: mChanges) {
            _command.append(value).append(",");
        }
        // Drops the final comma before closing. One always exists because the zone entry ends with
        // a comma, even when mChanges is empty.
        _command = new StringBuilder(_command.substring(0, _command.length() - 1)).append("}}");
        mChanges.clear();
        SendMessage(_command.toString());
    }

    /**
     * Ends the three-second window opened by StartIgnoreStatus.
     */
    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    /**
     * Each run schedules the next one itself: configuration requests every second until four zones
     * are held, then status requests every four seconds.
     */
    private final Runnable statusRunnable = () -> {
        if(mConfig.size() < 4){
            sendConfigRequest();
        }else {
            sendStatusRequest();
        }
    };

    /**
     * Restarting the mute window on each postponement keeps status out until the change has gone
     * through.
     */
    private void resetChangeRunnable(){
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
        changeHandlerActive = true;
    }

    /**
     * Over Wi-Fi the message is published to the selected topic. Over Bluetooth its bytes in the
     * platform default charset are written to the LE service, if one exists.
     */
    private void SendMessage(String message){
        if(EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        } else {
            if(EasyTouch_RV.mBluetoothLeService != null && message != null) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            } else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
        // Every outgoing message is logged at error level, whichever path was taken.
        Log.e(LOG_TAG, "msg sent: " + message);
    }

    /**
     * Requests the next missing zone: with zones 0 and 1 already held, it sends {"Type":"Get
     * Config","Zone":2}.
     */
    private void sendConfigRequest(){
        String msg_data = "{\"Type\":\"Get Config\",\"Zone\":" + mConfig.size() + "}";
        SendMessage(msg_data);
        // mMissedStatusCount changes only in sendStatusRequest, so this test uses whatever count
        // the status phase left.
        if(mStatusRequested && mMissedStatusCount > 3) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Lost_Connection", true);
            setResult(4555,returnIntent);
            finish();
        }
        // The fetch message stays in the fault line, and the connection icon stays hidden, until a
        // Status reply redraws them.
        mFault_tv.setText(R.string.getConfigMessage);
        mStatusRequested = true;
        mWIFI_BT_img.setVisibility(View.INVISIBLE);
        // The next attempt is scheduled one second later whether or not this one is answered.
        mStatusHandler.postDelayed(statusRunnable, 1000);
    }

    /**
     * Builds {"Type":"Get Status","Zone":0 ...}. Over Bluetooth it may add TZ and the LAT, LON and
     * DST fields; over Wi-Fi it adds EM once. TM is always added. It then counts misses, sends,
     * and schedules the next poll in four seconds.
     */
    private void sendStatusRequest(){
        Log.d(LOG_TAG, "requesting Status");
        String msg_data = "{\"Type\":\"Get Status\",\"Zone\":" + 0;
        if(!EasyTouch_RV.mConnectWifi) {
            if(mSendTimeAndZone > 0) {
                TimeZone tz = TimeZone.getDefault();
                Date now = new Date();
                // offsetFromUtc holds the default zone's daylight-saving amount in whole hours,
                // and raw holds its standard offset in whole hours.
                int offsetFromUtc = TimeZone.getDefault().getDSTSavings() / (60 * 60 * 1000);
                int raw = (TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
                // Whole hours only, "+" west of UTC and "-" east. UTC-5 gives "EST+5", or "EST+4"
                // while one hour of daylight saving is in effect. UTC+2 gives "EST-2", and UTC+5:30
                // gives "EST-5".
                int hours = tz.inDaylightTime(now) ? raw + offsetFromUtc : raw;
                String _timezone = "EST" + (hours > 0 ? "-" : "+") + Math.abs(hours);
                String value = ", \"TZ\":" + "\"" + _timezone + "\"";
                msg_data = msg_data + value;
            }
            // Position fields are only sent over Bluetooth, and only when coarse or fine location
            // is granted and a last known fix exists.
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean coarse_permissionCheck = ContextCompat.checkSelfPermission(
                    mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean fine_permissionCheck = ContextCompat.checkSelfPermission(
                    mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Without either location permission no position is sent and the permission rationale
            // dialog is shown instead, once for this screen.
            if( (! coarse_permissionCheck) && (! fine_permissionCheck)) {
                if (!mPermissionRequested && ContextCompat.checkSelfPermission(
                        mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    mPermissionRequested = true;
                    requestPermission();
                }
            } else if (manager != null) {
                // Without any cached fix, none of LAT, LON and DST is added.
                Location loc = getlastknownlocation();
                if (loc != null) {
                    double longitude = loc.getLongitude();
                    double latitude = loc.getLatitude();
                    // Locale.US keeps a dot as the decimal separator whatever the phone's
                    // language; coordinates carry five decimals.
                    String _longString = String.format(Locale.US, "%.5f", longitude);
                    String value = ", \"LAT\":" + "\"" + String.format(Locale.US, "%.5f", latitude) + "\"";
                    msg_data = msg_data + value;
                    value = ", \"LON\":" + "\"" + _longString + "\"";
                    msg_data = msg_data + value;
                    // DST is the zone's daylight-saving amount in minutes, for example 60, whether
                    // or not saving is in effect right now.
                    value = ", \"DST\":" + (Calendar.getInstance().getTimeZone().getDSTSavings() / (60 * 1000));
                    msg_data = msg_data + value;
                }
            }
        }
        // Counts down regardless of transport, so over Wi-Fi the TZ allowance is used up without
        // being sent.
        if(mSendTimeAndZone > 0){
            mSendTimeAndZone--;
        }
        // Adds the address stored under "email" in "user_details" to a single Wi-Fi request; an
        // empty string is sent if none is stored.
        if(mSendEmail && EasyTouch_RV.mConnectWifi) {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("user_details", Context.MODE_PRIVATE);
            if( sharedPref != null){
                String value = ", \"EM\":" + "\"" + sharedPref.getString("email", "") + "\"";
                msg_data = msg_data + value;
            }
            mSendEmail = false;
        }
        // TM is the phone clock in whole seconds since the Unix epoch.
        String value = ", \"TM\":" + (System.currentTimeMillis() / 1000);
        msg_data = msg_data + value;
        msg_data = msg_data + "}";
        // The previous request is still unanswered, so this one counts as a miss. The application
        // is told unless a user change is muting status.
        if(mStatusRequested){
            mMissedStatusCount++;
            if(!mStatusIgnore) {
                mEasyTouchApp.MissedResponse();
            }
        } else{
            // An answered previous request restarts the miss count.
            mMissedStatusCount = 0;
        }
        SendMessage(msg_data);
        // The request is sent first, then the screen ends with a Lost_Connection result. This
        // happens on the fifth request when the four before it all went unanswered, about 16
        // seconds at this interval.
        if(mStatusRequested && mMissedStatusCount > 3) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Lost_Connection", true);
            setResult(4555,returnIntent);
            finish();
        }
        mStatusRequested = true;
        mWIFI_BT_img.setVisibility(View.INVISIBLE);
        // Four seconds between status requests; a reply does not shorten the wait.
        mStatusHandler.postDelayed(statusRunnable, 4000);
    }

    /**
     * Checks every enabled provider's cached fix and keeps the one with the smallest accuracy
     * radius; returns null when none has a fix.
     */
    private Location getlastknownlocation() {
        mlocationmanager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mlocationmanager.getProviders(true);
        Location best_known_location = null;
        for(String provider : providers){
            Location temp_location = mlocationmanager.getLastKnownLocation(provider);
            if(temp_location != null && (best_known_location == null || temp_location.getAccuracy() < best_known_location.getAccuracy())){
                best_known_location = temp_location;
            }
        }
        return best_known_location;
    }

    /**
     * Each call restarts the three-second window. Taps at 0 s and 2 s keep status muted until 5 s.
     */
    private void StartIgnoreStatus(){
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }


    /**
     * Explains why location is wanted before the system prompt; OK is the only button.
     */
    private void requestPermission(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Location permission");
        builder.setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.");
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionNow());
        builder.create().show();
    }

    /**
     * Only coarse location is asked for. A grant takes effect through the permission check on the
     * next status request.
     */
    private void requestPermissionNow(){
        ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                100
        );
    }

    /**
     * Redraws every control from the selected zone in mData, then refreshes the transport icon.
     */
    @SuppressLint("SetTextI18n")
    private void setViewStates() {
        // When a status lists fewer zones than the selected position, nothing is redrawn.
        if (mSelectedZoneIndex >= mData.zones.size() || mData.zones.isEmpty()) {
            return;
        }
        Data_Class.Zone _Zone = mData.zones.get(mSelectedZoneIndex);
        // Zone numbers are shown one-based, so zone 0 appears as 1.
        mZoneTV.setText(String.format(Locale.US, "%d", _Zone.zone + 1));
        mZoneTV.setTextColor(mData.zones.get(mSelectedZoneIndex).zoneColor);
        mZoneLabel.setTextColor(mData.ZoneLabelColor);
        mInside.setText(GetTemperatureString(_Zone.ambient));
        mInsideLabel.setTextColor(_Zone.setPointColor);
        mInside.setTextColor(_Zone.setPointColor);
        mFault_tv.setText(_Zone.faultString);
        setViewStateVisibility(_Zone);
        setFanState();
        setModeState();
        setSetPointState();
        // keep icon up-to-date for wifi-bt
        if(LastConnectWIFI != EasyTouch_RV.mConnectWifi) {
            LastConnectWIFI = EasyTouch_RV.mConnectWifi;
            if (EasyTouch_RV.mConnectWifi) {
                mWIFI_BT_img.setImageResource(R.drawable.wifi);
            } else {
                mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Power decides the power icon and whether mode is shown; fan is shown only with power on and
     * a zone mode other than off. Also hides the outside reading and the zone selector when they
     * do not apply.
     */
    private void setViewStateVisibility(Data_Class.Zone zone) {
        if (!mData.systemPower) {
            mPower_button_img.setImageResource(R.drawable.off_button);
            setModeButtonVisible(View.INVISIBLE);
            setFanButtonVisible(View.INVISIBLE);
        } else {
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisible(View.VISIBLE);
            if(zone.mode == eModeOff){
                setFanButtonVisible(View.INVISIBLE);
            } else {
                setFanButtonVisible(View.VISIBLE);
            }
        }
        // Readings outside -60 to 160 are hidden; 255 is the value StoreResponse and the
        // placeholder zone use for "no reading".
        if (zone.outsideAirTemp > 160 || zone.outsideAirTemp < -60) {
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        } else {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
            mOutside.setText(GetTemperatureString(zone.outsideAirTemp));
        }
        // The zone selector only appears when the device reports more than one zone.
        if (mData.zones.size() == 1) {
            mZoneLL.setVisibility(View.INVISIBLE);
        } else {
            mZoneLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the setpoint buttons the current mode uses. Dry shows the dry setpoint on the cool
     * button, the auto modes show both auto setpoints, and the heating modes show the heat
     * setpoint. Modes 13 to 15 match no branch and leave both buttons as they were.
     */
    private void setSetPointState() {
        int _mode = mData.zones.get(mSelectedZoneIndex).mode;
        if (!mData.systemPower || _mode == eModeOff) {
            mCoolSP_btn.setVisibility(View.INVISIBLE);
            mHeatSP_btn.setVisibility(View.INVISIBLE);
        } else if (_mode == eModeDry) {
            mCoolSP_btn.setVisibility(View.VISIBLE);
            mHeatSP_btn.setVisibility(View.INVISIBLE);
            String value = "Cool to\n" + GetTemperatureString(mData.zones.get(mSelectedZoneIndex).drySP);
            mCoolSP_btn.setText(value);
        } else if (_mode == eModeCool) {
            mCoolSP_btn.setVisibility(View.VISIBLE);
            mHeatSP_btn.setVisibility(View.INVISIBLE);
            String value = "Cool to\n" + GetTemperatureString(mData.zones.get(mSelectedZoneIndex).coolSP);
            mCoolSP_btn.setText(value);
        } else if (_mode == eModeFanOnly) {
            mCoolSP_btn.setVisibility(View.INVISIBLE);
            mHeatSP_btn.setVisibility(View.INVISIBLE);
        } else if (_mode == eModeAuto || _mode == eModeAutoFurnace || _mode == eModeAutoHS || _mode == eModeAutoHP) {
            mCoolSP_btn.setVisibility(View.VISIBLE);
            mHeatSP_btn.setVisibility(View.VISIBLE);
            String value = "Cool to\n" + GetTemperatureString(mData.zones.get(mSelectedZoneIndex).autoCoolSP);
            mCoolSP_btn.setText(value);
            value = "Heat to\n" + GetTemperatureString(mData.zones.get(mSelectedZoneIndex).autoHeatSP);
            mHeatSP_btn.setText(value);
        } else if (_mode == eModeElectricHeat || _mode == eModeFurnace || _mode == eModeHeat || _mode == eModeHeatPump || _mode == eModeHeatStrip) {
            mCoolSP_btn.setVisibility(View.INVISIBLE);
            mHeatSP_btn.setVisibility(View.VISIBLE);
            String value = "Heat to\n" + GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heatSP);
            mHeatSP_btn.setText(value);
        }
    }

    /**
     * Picks the stored fan value for the zone's mode and draws it: a fixed icon for full auto or
     * off, otherwise the manual or manual-auto icon with an arc showing the speed.
     */
    private void setFanState() {
        int _mode = mData.zones.get(mSelectedZoneIndex).mode;
        int _fanSpeed = 1;
        if (_mode == eModeCool) {
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
        } else if (_mode == eModeFanOnly) {
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).fanOnlySpeed;
        } else if (_mode == eModeElectricHeat || _mode == eModeHeatPump || _mode == eModeHeatStrip || _mode == eModeHeat) {
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).electricFanSpeed;
        } else if (_mode == eModeFurnace){
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).gasFanSpeed;
        } else if (_mode == eModeAuto || _mode == eModeAutoFurnace || _mode == eModeAutoHP || _mode == eModeAutoHS) {
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).autoFanSpeed;
        } else if (_mode != eModeDry) {
            _fanSpeed = mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
        }
        // The full-auto bit is tested first, so it wins over any speed bits.
        if ((_fanSpeed & eFanConfigAllowFullAuto) > 0) {
            mFan_tv.setText(getString(R.string.tfrag_fan_full_auto));
            mFanButton_img.setImageResource(R.drawable.fan_auto);
        } else if (_fanSpeed == 0) {
            mFan_tv.setText(getString(R.string.det_fan_off));
            mFanButton_img.setImageResource(R.drawable.fan_off_clear_bkgnd);
        } else {
            Bitmap _bitmap;
            // The manual-auto bit selects the auto icon, while the arc below still shows the speed
            // in the low four bits.
            if ((_fanSpeed & eFanConfigAllowManualAuto) > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 550;
                _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_auto_50, options);
                mFan_tv.setText(getString(R.string.tfrag_fan_auto));
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 550;
                _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fanonly_mode_white_50, options);
                mFan_tv.setText(getString(R.string.tfrag_fan_manual));
            }
            // The sweep is speed over top speed times 270 degrees. Speed 2 with a configured top
            // of 3 gives 180 degrees, and full speed draws the whole 270.
            float ratio = ((float) (_fanSpeed & 0x0F) / (mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getFanArray()[_mode] & 0x0F)) * 270.0f;
            // A 70-by-70 canvas with the arc inset 5 pixels and the icon drawn at (10,10), so the
            // arc rings the icon.
            Bitmap canvasBitmap = Bitmap.createBitmap(70,70, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Paint greenPaint = new Paint();
            greenPaint.setColor(Color.rgb(100, 150,255));
            greenPaint.setStyle(Paint.Style.STROKE);
            greenPaint.setStrokeWidth(4);
            Paint bitmapPaint = new Paint();
            bitmapPaint.setColor(Color.WHITE);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            bitmapPaint.setStrokeWidth(4);
            RectF oval = new RectF(5,5,65,65);
            canvas.drawBitmap(_bitmap, 10, 10, bitmapPaint);
            // Android measures arc angles clockwise from three o'clock. Starting at 135 degrees
            // puts the gap at the bottom: a full sweep runs from lower left round to lower right.
            canvas.drawArc(oval, 135.0f, ratio,false, greenPaint);
            mFanButton_img.setImageBitmap(canvasBitmap);
            // Only canvasBitmap is kept by the view, so the decoded source icon is released here.
            _bitmap.recycle();
        }
    }

    /**
     * Sets the mode label and icon. Power off overrides the zone mode, and the aqua option
     * replaces the heat, furnace and auto-furnace labels and icons.
     */
    private void setModeState() {
        int _mode = mData.zones.get(mSelectedZoneIndex).mode;
        if (!mData.systemPower) {
            mMode_tv.setText(getString(R.string.tfrag_power_off));
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (_mode == eModeOff) {
            mMode_tv.setText(getString(R.string.tfrag_zone_off));
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (_mode == eModeFanOnly) {
            mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
            mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
        } else if (_mode == eModeCool) {
            mMode_tv.setText(getString(R.string.tfrag_mode_cool));
            mModeButton_img.setImageResource(R.drawable.cool_mode);
        } else if (_mode == eModeHeat) {
            if(mData.useAquaIcon){
                mMode_tv.setText(getString(R.string.tfrag_aqua));
                mModeButton_img.setImageResource(R.drawable.aqua_mode);
            } else {
                mMode_tv.setText(getString(R.string.tfrag_mode_heat));
                mModeButton_img.setImageResource(R.drawable.heat_sun_icon);
            }
        } else if (_mode == eModeFurnace) {
            if(mData.useAquaIcon){
                mMode_tv.setText(getString(R.string.tfrag_aqua));
                mModeButton_img.setImageResource(R.drawable.aqua_mode);
            } else {
                mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                mModeButton_img.setImageResource(R.drawable.furnace_mode);
            }
        } else if (_mode == eModeHeatPump) {
            mMode_tv.setText(getString(R.string.tfrag_mode_heatp));
            mModeButton_img.setImageResource(R.drawable.heatpump_mode);
        } else if (_mode == eModeDry) {
            mMode_tv.setText(getString(R.string.tfrag_mode_dry));
            mModeButton_img.setImageResource(R.drawable.dry_mode_drop);
        } else if (_mode == eModeHeatStrip) {
            mMode_tv.setText(getString(R.string.tfrag_mode_heats));
            mModeButton_img.setImageResource(R.drawable.heatstrip_coil_mode);
        } else if (_mode == eModeAuto) {
            mMode_tv.setText(getString(R.string.tfrag_mode_auto));
            mModeButton_img.setImageResource(R.drawable.auto_mode);
        } else if (_mode == eModeAutoHS) {
            mMode_tv.setText(getString(R.string.tfrag_mode_auto_hs));
            mModeButton_img.setImageResource(R.drawable.mode_heatstrip_auto);
        } else if (_mode == eModeAutoHP) {
            mMode_tv.setText(getString(R.string.tfrag_mode_auto_hp));
            mModeButton_img.setImageResource(R.drawable.mode_heatpump_auto);
        } else if (_mode == eModeAutoFurnace) {
            if(mData.useAquaIcon){
                mMode_tv.setText(getString(R.string.tfrag_auto_aqua));
                mModeButton_img.setImageResource(R.drawable.mode_aqua_auto_trans);
            } else {
                mMode_tv.setText(getString(R.string.tfrag_mode_auto_gas));
                mModeButton_img.setImageResource(R.drawable.mode_furnace_auto);
            }
        } else if (_mode == eModeElectricHeat) {
            mMode_tv.setText(getString(R.string.tfrag_mode_electric));
            mModeButton_img.setImageResource(R.drawable.heatstrip_coil_mode);
        } else if (_mode == eModeUndefined13) {
            mMode_tv.setText(getString(R.string.tfrag_mode_undefined));
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (_mode == eModeUndefined14) {
            mMode_tv.setText(getString(R.string.tfrag_mode_undefined));
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (_mode == eModeUndefined15) {
            mMode_tv.setText(getString(R.string.tfrag_mode_undefined));
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        }
    }

    /**
     * Mode icon and label always change visibility together.
     */
    private void setModeButtonVisible(Integer visible) {
        mModeButton_img.setVisibility(visible);
        mMode_tv.setVisibility(visible);
    }

    private void setFanButtonVisible(Integer visible) {
        mFanButton_img.setVisibility(visible);
        mFan_tv.setVisibility(visible);
    }

    /**
     * Converts with integer arithmetic that truncates toward zero. For example, 75°F gives 215/9 =
     * 23°C, and 20°F gives -60/9 = -6°C.
     */
    private String GetTemperatureString(Integer tempF) {
        if (mCelsius) {
            int tempC = (tempF - 32) * 5 / 9;
            return tempC + "\u00B0C";
        }
        return tempF + "\u00B0F";
    }

    /**
     * Only opens the mode picker; the change itself happens in changeMode.
     */
    private void mode_button_pressed() {
        ShowModeSelection();
    }

    /**
     * Updates the zone locally and mutes status before queueing, so the screen shows the new mode
     * at once.
     */
    private void changeMode(Integer newMode) {
        StartIgnoreStatus();
        mData.zones.get(mSelectedZoneIndex).mode = newMode;
        sendCommand("mode", "\"mode\":" + newMode);
        setViewStates();
    }

    /**
     * Offers mode i when bit i of the zone's MAV mask is set. A mask of 0x000E gives fan only,
     * cool and heat, shown in a three-column grid.
     */
    private void ShowModeSelection(){
        View mPromptMessageBox = LayoutInflater.from(mContext).inflate(R.layout.dialog_show_modes, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(mPromptMessageBox);
        ArrayList<Integer> mModes = new ArrayList<>();
        for( int i = 0; i < 16; i++) {
            int _zone = mData.zones.get(mSelectedZoneIndex).zone;
            if ((mConfig.get(_zone).getAvailableModes() & (1 << i)) > 0) {
                mModes.add(i);
            }
        }
        mModeRecycler = mPromptMessageBox.findViewById(R.id.modes_recycle_view);
        mModeRecycler.setLayoutManager(new GridLayoutManager(U_Thermostat.this, 3));
        boolean multiZone = mData.zones.size() > 1;
        SelectModeAdapter adapter = new SelectModeAdapter(U_Thermostat.this, mModes, mData.useAquaIcon, multiZone);
        mModeRecycler.setAdapter(adapter);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Grid position maps to the mModes entry, which is the mode code sent to the device; the
        // dialog closes after a pick.
        adapter.setClickListener((view, position) -> {
            changeMode(mModes.get(position));
            alertDialog.cancel();
        });
    }

    /**
     * Toggles the system power flag locally and queues "power" as 1 or 0; the whole system is
     * affected, not just the selected zone.
     */
    private void power_button_pressed() {
        StartIgnoreStatus();
        int _power = 0;
        if (!mData.systemPower) {
            mData.systemPower = true;
            _power = 1;
        } else {
            mData.systemPower = false;
        }
        sendCommand("power", "\"power\":" + _power);
        setViewStates();
    }

    /**
     * Steps the fan value for the current mode to the next allowed setting, then stores, queues
     * and redraws it. With configuration 0x23 (off allowed, three speeds) the cycle is 1, 2, 3, 0,
     * 1. With 0xC3 it is 0x80, 0x41, 0x42, 0x43, 1, 2, 3, 0x80.
     */
    private void fan_button_pressed() {
        int _value = getFanSpeed();
        int _mode = mData.zones.get(mSelectedZoneIndex).mode;
        int _modeConfig = mConfig.get(mData.zones.get(mSelectedZoneIndex).zone).getFanArray()[_mode];
        int _fanSpeed = 1;
       // A fixed-speed configuration always yields the same value. For example, 0x92 gives 0x80,
       // 0x52 gives 0x42 and 0x12 gives 2.
       if ((_modeConfig & eFanConfigFixedSpeed) > 0) {   		// just one speed which is all
           if ((_modeConfig & eFanConfigAllowFullAuto) > 0) {		// Full Auto
               _fanSpeed = eFanConfigAllowFullAuto;
           } else if ((_modeConfig & eFanConfigAllowManualAuto) > 0) { 	// Manual speed plus Auto
               // & binds tighter than |, so this is the configured speed with the manual-auto bit
               // added.
               _fanSpeed = _modeConfig & 0xF | (eFanConfigAllowManualAuto & 0xFF);
           } else {								// Manual speed only
               _fanSpeed = (byte) (_modeConfig & 0x0F);
           }
        }
        else {
            if ((_value & eFanConfigAllowFullAuto) > 0){		// fan is in full auto mode
                // An exact match means full auto is the only allowed setting.
                if (_modeConfig == eFanConfigAllowFullAuto) {                // full auto is the only choice so do nothing
                    _fanSpeed = eFanConfigAllowFullAuto;
                } else if ((_modeConfig & eFanConfigAllowManualAuto) > 0) {
                    _fanSpeed = eFanConfigAllowManualAuto | 1;
                } else if ((_modeConfig & eFanConfigAllowOff) > 0) {
                    _fanSpeed = 0;}
                else{
                    _fanSpeed = 1;
                }
            }
            else if ((_value & eFanConfigAllowManualAuto) > 0) {		// fan is in manual auto mode
                // At or past the top speed, manual auto leaves auto and restarts at off or speed
                // 1.
                if(( _value & 0x0F) >= (_modeConfig & 0x0F))
                {	// go to next speed
                    if ((_modeConfig & eFanConfigAllowOff) > 0) {
                        _fanSpeed = 0;
                    }
                    else {
                        _fanSpeed = 1;
                    }
                }
                else{
                    // next speed
                    _fanSpeed = _value + 1;
                }
            }
            else{
                // For a plain manual speed, reaching the top moves on to full auto, then manual
                // auto, then off, whichever the configuration allows first.
                if (_value == 0) {                		// fan is off
                    _fanSpeed = 1; // turn it on at the first speed
                } else if ((_value & 0x0F) >= (_modeConfig & 0x0F)) {
                    if ((_modeConfig & eFanConfigAllowFullAuto) > 0) {
                        _fanSpeed = eFanConfigAllowFullAuto;
                    }
                    else if ((_modeConfig & eFanConfigAllowManualAuto) > 0) { 	// Manual speed plus Auto
                        _fanSpeed = eFanConfigAllowManualAuto | 1;
                    } else if ((_modeConfig & eFanConfigAllowOff) > 0) {
                        _fanSpeed = 0;
                    }
                    else{
                        _fanSpeed = 1;
                    }
                }
                else{
                    _fanSpeed = _value + 1;
                }
            }
        }
        // 0xCF clears the allow-off and fixed-speed bits, so only the two auto bits and the speed
        // go out.
        _fanSpeed = _fanSpeed & 0xCF;
        // In dry, off and the undefined modes nothing is stored or sent, but the view is still
        // redrawn.
        if (_mode == eModeFanOnly) {
            StartIgnoreStatus();
            mData.zones.get(mSelectedZoneIndex).fanOnlySpeed = _fanSpeed;
            sendCommand("fan", "\"fanOnly\":" + _fanSpeed);
        } else if (_mode == eModeCool) {
            StartIgnoreStatus();
            mData.zones.get(mSelectedZoneIndex).coolFanSpeed = _fanSpeed;
            sendCommand("fan", "\"coolFan\":" + _fanSpeed);
        } else if (_mode == eModeElectricHeat || _mode == eModeHeat || _mode == eModeHeatPump || _mode == eModeHeatStrip) {
            StartIgnoreStatus();
            mData.zones.get(mSelectedZoneIndex).electricFanSpeed = _fanSpeed;
            sendCommand("fan", "\"eleFan\":" + _fanSpeed);
        } else if (_mode == eModeFurnace) {
            StartIgnoreStatus();
            mData.zones.get(mSelectedZoneIndex).gasFanSpeed = _fanSpeed;
            // sendCommand upper-cases keys, so "Fan" and "fan" are treated alike.
            sendCommand("Fan", "\"gasFan\":" + _fanSpeed);
        } else if (_mode == eModeAuto || _mode == eModeAutoFurnace || _mode == eModeAutoHP || _mode == eModeAutoHS) {
            StartIgnoreStatus();
            mData.zones.get(mSelectedZoneIndex).autoFanSpeed = _fanSpeed;
            sendCommand("fan", "\"autoFan\":" + _fanSpeed);
        }
        setViewStates();
    }

    /**
     * Returns the stored fan value for the zone's mode. Dry, off and the undefined modes give 0
     * here, whereas setFanState shows 1 or the cooling value for them.
     */
    private int getFanSpeed() {
        int _mode = mData.zones.get(mSelectedZoneIndex).mode;
        if (_mode == eModeCool) {
            return mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
        } else if (_mode == eModeFanOnly) {
            return mData.zones.get(mSelectedZoneIndex).fanOnlySpeed;
        } else if (_mode == eModeElectricHeat || _mode == eModeHeatPump || _mode == eModeHeatStrip || _mode == eModeHeat) {
            return mData.zones.get(mSelectedZoneIndex).electricFanSpeed;
        } else if (_mode == eModeFurnace) return mData.zones.get(mSelectedZoneIndex).gasFanSpeed;
        else if (_mode == eModeAuto || _mode == eModeAutoFurnace || _mode == eModeAutoHS || _mode == eModeAutoHP) {
            return mData.zones.get(mSelectedZoneIndex).autoFanSpeed;
        }
        return 0;
    }

    /**
     * Queues a fragment and restarts the one-second flush timer, so a burst of taps goes out
     * together one second after the last. A queued fragment whose text contains the key, ignoring
     * case, is replaced.
     */
    private void sendCommand(String key, String value){

        // Loops over a copy because mChanges itself is modified inside the loop.
        ArrayList<String> mChangesTemp = (ArrayList<String>) mChanges.clone();
        boolean isChange = false;
        key = key.toUpperCase();
        for(String _change : mChangesTemp){
            // The key is found anywhere in the fragment. "fan" matches "coolFan":2, so a later
            // "coolFan":3 replaces it instead of queueing both.
            if(_change.toUpperCase().contains(key)){
                mChanges.remove(_change);
                mChanges.add(value);
                isChange = true;
            }
        }
        if(!isChange){
            mChanges.add(value);
        }
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
        changeHandlerActive = true;
    }

    /**
     * Ends the screen with an "Invalid Password" result under the shared code 4555.
     */
    private void invalidPasswordReturned(){
        Intent _data = new Intent();
        _data.putExtra("Invalid Password", true);
        setResult(4555, _data);
        finish();
    }

    /**
     * Sorts a device message by Type and, for "Response", by RT. Status feeds StoreResponse and
     * the redraw, OK only clears the waiting flags, and Config adds a zone configuration and saves
     * once four are held. Malformed JSON is only logged.
     */
    private void handleRXdata(String response) {
        try{
            JSONObject module = new JSONObject(response);
            String type = module.getString("Type");
            if (type.compareTo("Response") == 0) {
                String RT = module.getString("RT");
                if (RT.compareTo("Status") == 0) {
                    // Any Status reply counts as an answer, even one that is then ignored, so no
                    // miss is counted for it.
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);
                    // Status is only applied after all four zone configurations exist, since
                    // drawing the fan needs the configuration tables.
                    if(!mStatusIgnore && mConfig.size() == 4) {
                        // True only for firmware at or below 1.0.5; the screen then shows the
                        // reset dialog and is not redrawn.
                        if (mData.StoreResponse(module)) {
                            ShowResetMessage();
                            return;
                        }
                        setViewStates();
                    }
                }
                else if(RT.compareTo("OK") == 0){
                    mStatusIgnore = false;
                    mStatusRequested = false;
                }
                else if(RT.compareTo("Config") == 0){
                    mStatusIgnore = false;
                    mStatusRequested = false;
                    String json = module.getString("CFG");
                    getConfigurationZoneFromJSON(json);
                    // The check and save happen only when the fourth zone arrives. A later
                    // duplicate reply keeps the size at 4 and saves again.
                    if(mConfig.size() == 4) {
                        // Every zone offering no modes, which includes every zone sent without
                        // MAV, means the device has no usable configuration.
                        if (mConfig.get(0).getAvailableModes() == 0
                                && mConfig.get(1).getAvailableModes() == 0
                                    && mConfig.get(2).getAvailableModes() == 0
                                        && mConfig.get(3).getAvailableModes() == 0) {
                            ShowInvalidConfigMessage();
                        } else {
                            saveConfigurationSettings();
                        }
                    }
                } else{
                    Log.i(LOG_TAG, "RT: " + RT);
                }
            } else if (type.compareTo("ExtraData") == 0) {
                Log.v(LOG_TAG, "ExtraData requested ");
            } else if (type.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status requested");
            } else if (type.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule requested");
            } else if (type.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change requested");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancellable, so OK, which closes the screen, is the only way out.
     */
    private void ShowInvalidConfigMessage(){
        View _promptMessageBox = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_configuration_message, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(_promptMessageBox);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", (dialog, id) -> finish());
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The positive button only exists once the dialog is shown, so its colour is set in the
        // show listener.
        alertDialog.setOnShowListener(arg0 -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK));
        alertDialog.show();
    }

    /**
     * Zone has no constructor, so every field is set by hand. System power is still false, which
     * keeps the fan, mode and setpoint controls hidden if a redraw happens before the first
     * status.
     */
    private void LoadDefault_mData(){  // placeholder zone until the first status response arrives
        mData.DisplayedZone = 0;
        Data_Class.Zone _object = mData.new Zone();
        _object.zone = 0;
        _object.index = 0;
        _object.ambient = 70;
        _object.autoHeatSP = 70;
        _object.autoCoolSP = 76;
        _object.coolSP = 70;
        _object.heatSP = 70;
        _object.drySP = 70;
        _object.rhSP = 70;
        _object.fanOnlySpeed = 1;
        _object.coolFanSpeed = 1;
        _object.electricFanSpeed = 1;
        _object.autoFanSpeed = 1;
        _object.mode = eModeFanOnly;
        _object.gasFanSpeed = 1;
        _object.faultString = "";
        _object.fault = 0;
        // 255 lies outside -60 to 160, so the outside reading stays hidden.
        _object.outsideAirTemp = 255;
        _object.setPointColor = Color.GRAY;
        _object.zoneColor = Color.GRAY;
        _object.cycleActive = false;
        _object.isCooling = false;
        _object.isHeating = false;
        _object.electricHeatLockoutActive = false;
        _object.electricHeatOverrideActive = false;
        _object.isAutoHeat = false;
        List<Data_Class.Zone> _zones = new ArrayList<>();
        _zones.add(_object);
        mData.zones = _zones;
    }

    /**
     * OK closes the screen; the flag keeps repeated Status replies from opening more dialogs.
     */
    private void ShowResetMessage(){
        if (mResetMessageShown) {
            return;
        }
        mResetMessageShown = true;
        View _promptMessageBox = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(_promptMessageBox);
        final TextView _title = _promptMessageBox.findViewById(R.id.prompt_title);
        final TextView _line1 = _promptMessageBox.findViewById(R.id.prompt_line1_tv);
        final TextView _line2 = _promptMessageBox.findViewById(R.id.prompt_line2);
        _title.setText("Update Found");
        _line1.setText("This thermostat was updated so this screen must close.");
        _line2.setText("Please open the thermostat again. This message will only show once.");
        alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> finish());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(arg0 -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK));
        alertDialog.show();
    }

    /**
     * Status model for the whole device plus one Zone per reported zone; inner, non-static, so
     * zones are created with mData.new Zone() and it can reach the activity's fields.
     */
    public class Data_Class implements Serializable {
        int ZoneLabelColor;
        String mFW_Revision;
        int DisplayedZone;
        int faceplateTemperature;
        int weatherTemperature;
        boolean wifiConnected;
        boolean awsConnected;
        boolean pushNotifyEnabled;
        boolean systemPower;
        boolean scheduleEnabled;
        boolean useAquaIcon;
        boolean useAwaySettings;
        Integer alertUL;
        Integer alertLL;
        List<Zone> zones = new ArrayList<>();

        /**
         * One zone's setpoints, per-mode fan values, mode, readings and flags as decoded by
         * StoreResponse; index is the zone's position in the reply.
         */
        class Zone {
            int zone;
            int index;
            int ambient;
            int autoHeatSP;
            int autoCoolSP;
            int coolSP;
            int heatSP;
            int drySP;
            int rhSP;
            int fanOnlySpeed;
            int coolFanSpeed;
            int electricFanSpeed;
            int autoFanSpeed;
            int mode;
            int gasFanSpeed;
            String faultString;
            int fault;
            int zoneColor;
            int setPointColor;
            int outsideAirTemp;
            Boolean cycleActive;
            Boolean isCooling;
            Boolean isHeating;
            Boolean electricHeatOverrideActive;
            Boolean electricHeatLockoutActive;
            Boolean isAutoHeat;
        }

        /**
         * Compares numerically part by part. "1.0.5" gives false, "1.0.12" gives true, and "2.0"
         * gives true without reading a third part.
         */
        private boolean isNewerThanRev5(String value){
            // true when the revision "major.minor.patch" is newer than 1.0.5
            String[] parts = value.split("\\.");
            return Integer.parseInt(parts[0]) > 1 || (Integer.parseInt(parts[0]) == 1 && Integer.parseInt(parts[1]) > 0) ||
                    (Integer.parseInt(parts[0]) == 1 && Integer.parseInt(parts[1]) == 0 && Integer.parseInt(parts[2]) > 5);
        }

        /**
         * Fills this model from a Status reply. Returns true only when the firmware is at or below
         * 1.0.5; a successful parse and a JSON failure both return false.
         */
        private boolean StoreResponse(JSONObject module) {
            try {
                    mFW_Revision = module.getString("REV");
                    // For old firmware the revision is recorded and the method returns before any
                    // zone is read, so mData keeps its earlier state.
                    if(!isNewerThanRev5(mFW_Revision)) {
                        // store the reported revision and ask the caller to show the reset message
                        mSelectedThing.FW_Rev = mFW_Revision;
                        mAWS_Service_Binder.AddUpdateThing(mSelectedThing);
                        return true;
                    }
                    // The stored device record is only updated when the revision actually changed.
                    if (!mFW_Revision.equals(mSelectedThing.FW_Rev)) {
                        mSelectedThing.FW_Rev = mFW_Revision;
                        mAWS_Service_Binder.AddUpdateThing(mSelectedThing);
                    }
                    // PRM is [displayed zone, flag bits, weather temperature, faceplate
                    // temperature]. The flag bits are Wi-Fi 0x01, cloud 0x02, push 0x04, power
                    // 0x08, schedule 0x10, aqua icon 0x20 and away settings 0x40. Without PRM
                    // these fields keep their last values.
                    if (module.has("PRM")) {
                        JSONArray params = module.getJSONArray("PRM");
                        DisplayedZone = params.getInt(0);
                        wifiConnected = (params.getInt(1) & 1) > 0;
                        awsConnected = (params.getInt(1) & 2) > 0;
                        pushNotifyEnabled = (params.getInt(1) & 4) > 0;
                        systemPower = (params.getInt(1) & 8) > 0;
                        scheduleEnabled = (params.getInt(1) & 0x10) > 0;
                        useAquaIcon = (params.getInt(1) & 0x20) > 0;
                        useAwaySettings = (params.getInt(1) & 0x40) > 0;
                        weatherTemperature = params.getInt(2);
                        faceplateTemperature = params.getInt(3);
                    }
                    // The key's presence is all that matters; its value is not read.
                    if(module.has("hA")){
                        supportHomeAway = true;
                    }
                    // Missing alert limits fall back to 100 and 40 on every reply.
                    if(module.has("alertUL")) {
                        this.alertUL = module.getInt("alertUL");
                    } else {
                        this.alertUL = 100;
                    }
                    if(module.has("alertLL")) {
                        this.alertLL = module.getInt("alertLL");
                    } else {
                        this.alertLL = 40;
                    }
                    // Z_sts maps zone numbers, written as strings, to 16-value arrays. The list is
                    // cleared first, so a JSONException part way leaves only the zones read before
                    // it.
                    JSONObject startObject = module.getJSONObject("Z_sts");
                    zones.clear();
                    Iterator<String> keys = startObject.keys();
                    boolean anyBadZone = false;
                    int index = 0;
                    // Taps are accepted from the first reply that gets this far.
                    mIgnoreButtonPress = false;
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        // Non-array values under Z_sts are skipped and take no index.
                        if(startObject.get(key) instanceof JSONArray ) {
                            JSONArray sts_array = startObject.getJSONArray(key);
                            U_Thermostat.Data_Class.Zone _object = mData.new Zone();
                            // Array order is auto heat, auto cool, cool, heat, dry and humidity
                            // setpoints; then fan-only, cool, electric and auto fan values; then
                            // mode, gas fan value, ambient, outside air, fault code and system
                            // flags.
                            _object.zone = Integer.parseInt(key);
                            _object.autoHeatSP = sts_array.getInt(0);
                            _object.autoCoolSP = sts_array.getInt(1);
                            _object.coolSP = sts_array.getInt(2);
                            _object.heatSP = sts_array.getInt(3);
                            _object.drySP = sts_array.getInt(4);
                            _object.rhSP = sts_array.getInt(5);
                            _object.fanOnlySpeed = sts_array.getInt(6);
                            _object.coolFanSpeed = sts_array.getInt(7);
                            _object.electricFanSpeed = sts_array.getInt(8);
                            _object.autoFanSpeed = sts_array.getInt(9);
                            _object.mode = sts_array.getInt(10);
                            _object.gasFanSpeed = sts_array.getInt(11);
                            _object.ambient = sts_array.getInt(12);
                            _object.outsideAirTemp = sts_array.getInt(13);
                            // A weather value strictly between -60 and 160 replaces the zone's own
                            // outside reading. Otherwise an out-of-range reading becomes 255, so
                            // weather 68 shows 68, and weather 255 with a sensor at 75 shows 75.
                            // weatherTemperature starts at 0 until a PRM arrives.
                            if(weatherTemperature > -60 && weatherTemperature < 160) {
                                _object.outsideAirTemp = weatherTemperature;
                            } else if(_object.outsideAirTemp < -60 || _object.outsideAirTemp > 160) {
                                _object.outsideAirTemp = 255;
                            }

                            _object.fault = sts_array.getInt(14);
                            // System flag bits: cycle active 0x01, cooling 0x02, heating 0x04,
                            // electric heat override 0x08, electric heat lockout 0x10, auto heat
                            // 0x20.
                            int sysFlags = sts_array.getInt(15);
                            _object.cycleActive = 		(sysFlags & 0x01) > 0;
                            _object.isCooling = 		(sysFlags & 0x02) > 0;
                            _object.isHeating = 		(sysFlags & 0x04) > 0;
                            _object.electricHeatOverrideActive = 	(sysFlags & 0x08) > 0;
                            _object.electricHeatLockoutActive = 	(sysFlags & 0x10) > 0;
                            _object.isAutoHeat = 		(sysFlags & 0x20) > 0;
                            // Codes 1 to 13 have their own text; 14 and anything else read as
                            // UNDEFINED FAULT.
                            if (_object.fault == 0) {
                                _object.faultString = "";
                            } else if (_object.fault == 1) {
                                _object.faultString = "NO COMMUNICATION";
                            } else if (_object.fault == 2) {
                                _object.faultString = "BAD REMOTE SENSOR";
                            } else if (_object.fault == 3) {
                                _object.faultString = "BAD OUTSIDE SENSOR";
                            } else if (_object.fault == 4) {
                                _object.faultString = "BAD FREEZE SENSOR";
                            } else if (_object.fault == 5) {
                                _object.faultString = "FREEZE DETECTED";
                            } else if (_object.fault == 6) {
                                _object.faultString = "BAD HUMIDITY SENSOR";
                            } else if (_object.fault == 7) {
                                _object.faultString = "NO AC POWER";
                            } else if (_object.fault == 8) {
                                _object.faultString = "INVALID CONFIG";
                            } else if (_object.fault == 9) {
                                _object.faultString = "LOW DC VOLTAGE";
                            } else if (_object.fault == 10) {
                                _object.faultString = "BAD INDOOR SENSOR";
                            } else if (_object.fault == 11) {
                                _object.faultString = "INSIDE COIL SENSOR";
                            } else if (_object.fault == 12) {
                                _object.faultString = "OUTSIDE COIL SENSOR";
                            } else if (_object.fault == 13) {
                                _object.faultString = "LOW REFRIGERANT";
                            } else if (_object.fault == 14) {
                                _object.faultString = "UNDEFINED FAULT";
                            } else {
                                _object.faultString = "UNDEFINED FAULT";
                            }
                            // Any fault turns this zone's number red and also marks the shared
                            // zone label red.
                            _object.zoneColor = Color.GREEN;
                            if (_object.fault > 0) {
                                _object.zoneColor = Color.RED;
                                anyBadZone = true;
                            }
                            // Cooling takes priority over heating when both bits are set; the
                            // colour tints the inside reading and its label.
                            if (_object.isCooling) {
                                _object.setPointColor = ContextCompat.getColor(U_Thermostat.this.mContext, R.color.color_med_blue);
                            } else if (_object.isHeating) {
                                _object.setPointColor = Color.RED;
                            } else {
                                _object.setPointColor = Color.WHITE;
                            }
                            // index follows the order keys() returns and counts only zones
                            // actually added.
                            _object.index = index;
                            index++;
                            zones.add(_object);
                        }
                    }
                    // ZoneLabelColor is recomputed on every reply, so it returns to grey once no
                    // zone reports a fault.
                    if(anyBadZone){
                        ZoneLabelColor = Color.RED;
                    }
                    else{
                        ZoneLabelColor = Color.argb(255, 150, 150, 150);
                    }
                    Log.d(LOG_TAG, "store response OK!");
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
                Log.d(LOG_TAG, "store response FAULT!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                return false;
            }
            // false is also the normal result; the return value only signals old firmware.
            return false;
        }
    }

}
