/*
 * Drives a thermostat control screen for a multi-zone climate controller, exchanging JSON over
 * Wi-Fi publish or Bluetooth LE. statusRunnable sends a Get Status request every four seconds
 * while the screen is resumed. Replies arrive as local broadcasts: handleRXdata passes status to
 * Data_Class.StoreResponse, and setViewStates redraws the selected zone. Button and fragment
 * callbacks edit mData at once and queue JSON fields through sendCommand, and change_runnable
 * sends them as one Change message a second after the last edit. StartIgnoreStatus discards status
 * replies for three seconds after an edit, so older readings do not overwrite local edits.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.Control_Settings.Control_Settings;
import com.peltetix.android.easyzone_rv.Controls.ThermostatAwayMode_fragment;
import com.peltetix.android.easyzone_rv.Controls.Thermostat_Up_Down_Fragment;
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
 * Serves as the click listener for its own views and as the callback target of both setpoint
 * fragments, so every user edit arrives through onClick, onAwayModeButtonPress or
 * onThermostatUpDownChange.
 */
public class Dometic_CCC2_350 extends AppCompatActivity implements View.OnClickListener, ThermostatAwayMode_fragment.OnFragmentInteractionListener, Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = Dometic_CCC2_350.class.getName();

    /**
     * Zone operating modes, compared against the low four bits of a zone's mode value. The order
     * matters: mode_button_pressed steps through them in ascending order, skipping equipment the
     * zone's dip switches do not report.
     */
    private final static byte mode_off = 0;
    private final static byte mode_cool = 1;
    private final static byte mode_auto = 2;
    private final static byte mode_heatpump = 3;
    private final static byte mode_heatstrip = 4;
    private final static byte mode_furnace = 5;
    private final static byte mode_fanonly = 6;

    /**
     * Bit positions in a zone's dip_sw value, not modes. For example, dip_sw 0b0100 shifted right
     * by heatPump (2) and masked with 1 gives 1, meaning heat pump present.
     */
    private final static byte heatStrip = 1;
    private final static byte heatPump = 2;
    private final static byte furnace = 3;

    /**
     * Fan speed is held in bits 6 and 7 (mask 0xC0): 0 is low, 0x40 medium, 0x80 high, and 0xC0
     * (192) auto.
     */
    private final static int fan_auto = 192;

    private EasyTouch_RV mEasyTouchApp;
    private Context mContext;
    private TextView mInside, mOutside, mFan_tv, mMode_tv;
    private ImageView mPower_button_img, mModeButton_img, mFanButton_img, mWIFI_BT_img, mSchedule_img;
    private Boolean mIgnoreButtonPress;
    /**
     * Mode and fan saved when a zone is switched off, so power_button_pressed can restore them.
     * setViewStates also refreshes them whenever the zone is on.
     */
    private Integer lastFanMode = 0;
    private byte lastActiveMode = mode_cool;
    private Handler mChangeHandler, mStatusHandler, mIgnoreStatusHandler;
    private TextView mFault_tv;
    private Button mZoneButton;
    /**
     * Index into mData.zones for the zone being shown and edited. It wraps to 0 after the last
     * zone when the zone button is pressed.
     */
    int mSelectedZoneIndex = 0;
    /**
     * Both fragment instances are replaced by DisplayOpModeFragment. setViewStates pushes values
     * into whichever instances these fields currently hold.
     */
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private ThermostatAwayMode_fragment mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
    private FragmentManager mFragmentManager;
    /**
     * Away and schedule states the displayed fragment was built for. setViewStates compares them
     * with mData to decide whether the fragment must be rebuilt.
     */
    private Boolean mAwayMode = true, mScheduleMode = true;

    /**
     * Pending JSON field fragments such as "\"fan\":64", holding at most one per field name.
     * change_runnable joins them into one Change message and then clears the list.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData = new Data_Class();

    /**
     * True while status replies must be discarded after a local edit. It is reset by
     * statusIgnoreRunnable after three seconds, or at once by an OK reply.
     */
    private Boolean mStatusIgnore = false;
    /**
     * Counts down the polls that still carry the TZ field on Bluetooth. It is decremented once per
     * poll whichever link is used, so on Wi-Fi it simply runs out.
     */
    private int mSendTimeAndZone = 4;
    private Boolean mSendEmail = true;
    /**
     * True from the moment a Get Status request is sent until any status or OK reply arrives.
     * While it is set, change_runnable defers sending, and the next poll counts as a miss.
     */
    private Boolean mStatusRequested = false;
    private Integer mMissedStatusCount = 0;
    private TextView mAwayHomeSchedMode_tv;
    /**
     * Link type the connection icon last showed, so setViewStates only swaps the icon image when
     * the link changes.
     */
    private Boolean LastConnectWIFI = true;
    private TextView mOutsideLabel;
    /**
     * Limits the location rationale dialog to once per activity instance, even though
     * statusRunnable checks the permission on every Bluetooth poll.
     */
    private boolean mLocationRationaleShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dometic__c_c_c2_350);
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mContext = this;

        mChangeHandler = new Handler();
        // Every button and up/down press is ignored until StoreResponse parses the first status
        // reply and clears this flag. Without it, edits would act on the placeholder zone from
        // LoadDefault_mData.
        mIgnoreButtonPress = true;

        TextView thermoName = findViewById(R.id.u_title_tv);//setup action bar
        thermoName.setText(EasyTouch_RV.mSelectedThing.NameOrLocation);
        findViewById(R.id.u_settings_img).setOnClickListener(this);

        mWIFI_BT_img = findViewById(R.id.wifi_bt_img_350);
        if (EasyTouch_RV.mConnectWifi) mWIFI_BT_img.setImageResource(R.drawable.wifi);
        else mWIFI_BT_img.setImageResource(R.drawable.bluetooth);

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

        mSchedule_img = findViewById(R.id.light_btn);
        mAwayHomeSchedMode_tv = findViewById(R.id.light_text);

        mZoneButton.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);
        findViewById(R.id.rvlincd_schedule).setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();

        mIgnoreStatusHandler = new Handler();

        // Matches the home display built just below, so setViewStates rebuilds the fragment only
        // when a status reply reports away or schedule mode.
        mAwayMode = mScheduleMode = false;

        // Creates a single placeholder zone first, because DisplayOpModeFragment and setViewStates
        // read mData.zones before any reply has arrived.
        LoadDefault_mData();
        DisplayOpModeFragment(false, false);

        // The receiver stays registered from here until onDestroy, so replies keep being handled
        // while the activity is paused, even though polling stops.
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // 4555 is the result code for every exit of this screen. The caller tells them apart by
        // extras: none here, Lost_Connection after missed polls, or Invalid Password.
        setResult(4555, result);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling while the screen is not visible. onResume creates a fresh handler and
        // restarts it.
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatusHandler = new Handler();
        // Posts at once rather than after a delay, so a status request goes out as soon as the
        // screen becomes visible.
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is nulled after unregistering so a repeated onDestroy does not unregister
        // twice.
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        // All three handlers are cleared, so no poll, pending change or ignore-window reset runs
        // after the activity is gone.
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
        if (mIgnoreStatusHandler != null)
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        if (mChangeHandler != null)
            mChangeHandler.removeCallbacks(change_runnable);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the default state is saved. Zone data is rebuilt from the next status reply after
        // recreation.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // All clicks, including settings, do nothing until the first status reply has been parsed.
        if (!mIgnoreButtonPress) {
            int id = v.getId();
            if (v.getId() == R.id.u_mode_ll) {
                mode_button_pressed();
            } else if (v.getId() == R.id.u_power_ll) {
                power_button_pressed();
            } else if (v.getId() == R.id.u_fan_ll) {
                fan_button_pressed();
            } else if (v.getId() == R.id.rvlincd_schedule) {
                setNextOpMode();
            } else if (v.getId() == R.id.u_button_zone) {//at multiple nodes, step through the selection
                // Pending edits belong to the zone being left, because change_runnable reads the
                // zone number at send time. They are flushed now, and mStatusRequested is cleared
                // for the call so change_runnable sends instead of deferring by 250 ms. The flag
                // is then restored so poll tracking is unchanged.
                if (!mChanges.isEmpty()) {// send edits made on the zone being left
                    mChangeHandler.removeCallbacks(change_runnable);
                    Boolean statusRequested = mStatusRequested;
                    mStatusRequested = false;
                    change_runnable.run();
                    mStatusRequested = statusRequested;
                }
                mSelectedZoneIndex++;
                if (mSelectedZoneIndex >= mData.zones.size()) mSelectedZoneIndex = 0;
                // Queues a placeholder field so that, within a second, a Change message naming the
                // newly selected zone is sent.
                sendCommand("null", "\"null\":0");
                setViewStates();
            } else if (id == R.id.u_settings_img) {
                // Passes the current alert limits, clock flags and firmware revision to the
                // settings screen. The result handler in settingsActivityLauncher copies edited
                // values back into mData.
                Intent intent = new Intent(this, Control_Settings.class);
                intent.putExtra("NotifyLowLimit", mData.alertLL);
                intent.putExtra("NotifyHighLimit", mData.alertUL);
                intent.putExtra("NotifyEnabled", mData.alertEnabled);
                intent.putExtra("ClockFlags", mData.clockFlags);
                intent.putExtra("revision", mData.mFW_Revision);
                settingsActivityLauncher.launch(intent);
            }
        }
    }

    private void setNextOpMode() {
        // Flips only bit 0 (away) and keeps bit 1 (schedule). For example, clockFlags 2 (schedule,
        // home) becomes 3 and shows away; pressing again gives 2 and shows the schedule fragment.
        mData.clockFlags = mData.clockFlags ^ 1;//toggle the away bit
        if ((mData.clockFlags&1) > 0) DisplayOpModeFragment(false, true);//away
        else DisplayOpModeFragment((mData.clockFlags&2) > 0, false);

        // The new flags go to the thermostat through the same one-second batching as other edits.
        sendCommand("clockFlags", "\"clockFlags\":" + mData.clockFlags);
        setViewStates();
    }

    /**
     * The parameter names shadow the fields of the same name, and the parameter order is schedule,
     * then away. Each call replaces the fragment in setpoint_frame_layout with a new instance.
     * commitAllowingStateLoss lets this run from broadcast callbacks even after the activity state
     * has been saved.
     */
    private void DisplayOpModeFragment(Boolean mScheduleMode, Boolean mAwayMode) {
        if (mAwayMode) {
            if (mData != null) {
                // The away fragment starts from the current away limits. setViewStates later
                // updates them through SetAwayUL and SetAwayLL.
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.awayLL, mData.awayUL);
            } else {
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
            }
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment).commitAllowingStateLoss();

            mSchedule_img.setImageResource(R.drawable.mode_away);
            mAwayHomeSchedMode_tv.setText(R.string.away_text);
        } else {
            // Falls back to a default fragment when the selected index is not a valid zone.
            if (mData != null && (mSelectedZoneIndex < 255) && (mData.zones.size() > mSelectedZoneIndex)) {
                int zoneMode = (mData.zones.get(mSelectedZoneIndex).mode & 0xf);
                int buttonMode;
                // Up/down buttons are hidden when the zone is off or fan-only, because no setpoint
                // applies in those modes.
                if ((zoneMode == mode_off) || (zoneMode == mode_fanonly)) buttonMode = View.INVISIBLE;
                else buttonMode = View.VISIBLE;

                //display one setpoint
                String initialSetPoint;
                // Schedule mode takes precedence over the zone mode. Otherwise the mode picks the
                // cool, auto or heat setpoint, and every remaining mode, including off and
                // fan-only, falls to the heat setpoint.
                if (mData.userSchedule) {
                    initialSetPoint = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp);
                } else if (zoneMode == mode_cool) {
                    initialSetPoint = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
                } else if (zoneMode == mode_auto) {
                    initialSetPoint = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp);
                } else {
                    initialSetPoint = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
                }
                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(initialSetPoint, buttonMode);
            } else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
            }

            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment).commitAllowingStateLoss();
            // The schedule flag only changes the icon and label; the same up/down fragment is used
            // for home and schedule.
            if (mScheduleMode) {
                mSchedule_img.setImageResource(R.drawable.schedule_home);
                mAwayHomeSchedMode_tv.setText(R.string.schedule_text);
            } else {
                mSchedule_img.setImageResource(R.drawable.mode_home);
                mAwayHomeSchedMode_tv.setText(R.string.home_text);
            }
        }
    }

    @Override
    public void onAwayModeButtonPress(String incr_decr) {
        if (mData != null) {
            if (incr_decr.compareTo("high_up") == 0) {
                mData.awayUL++;
                if (mData.awayUL > 90) mData.awayUL = mData.awayLL + 2;
                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if (incr_decr.compareTo("high_down") == 0) {
                mData.awayUL--;
                if (mData.awayUL < (mData.awayLL + 2)) mData.awayUL = 90;
                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if (incr_decr.compareTo("low_up") == 0) {
                mData.awayLL++;
                if (mData.awayLL > (mData.awayUL - 2)) mData.awayLL = 45;
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            } else if (incr_decr.compareTo("low_down") == 0) {
                mData.awayLL--;
                if (mData.awayLL < 45) mData.awayLL = mData.awayUL - 2;
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            }

            setViewStates();
        }
    }

    /**
     * Wi-Fi messages are published to the selected topic. Bluetooth messages are written as the
     * string's bytes in the platform default charset. A null message or a missing Bluetooth
     * service is only logged.
     */
    private void SendMessage(String msg) {
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, msg);
        } else {
            if ((EasyTouch_RV.mBluetoothLeService != null) && (msg != null)) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(msg.getBytes());
            } else Log.e(LOG_TAG, "null Tx message");
        }
    }

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    /**
     * Each call cancels the pending reset and starts a new three-second window, so a run of edits
     * keeps status replies ignored until three seconds after the last one.
     */
    private void StartIgnoreStatus() {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    /**
     * Shows the rationale first; the system permission request only follows when OK is tapped. The
     * next Bluetooth poll after a grant picks up the location.
     */
    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionNow(Manifest.permission.ACCESS_COARSE_LOCATION));

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestPermissionNow(String permission_id) {
        // Request code 100 identifies this request.
        ActivityCompat.requestPermissions(
                this,
                new String[]{permission_id},
                100);
    }

    /**
     * Does nothing unless the selected index points at an existing zone. Each call redraws from
     * mData, so callers first change mData and then call this.
     */
    private void setViewStates() {
        if ((mSelectedZoneIndex < mData.zones.size()) && (mData.zones.size() != 0)) {
            Data_Class.Zone mZone = mData.zones.get(mSelectedZoneIndex);

            int zoneMode;
            // The fragment is rebuilt only when the away or schedule state reported in mData
            // differs from the one it was built for. Otherwise only its values are updated below.
            if ((mAwayMode != mData.home_away) || (mScheduleMode != mData.userSchedule)) {
                mAwayMode = mData.home_away;
                mScheduleMode = mData.userSchedule;
                DisplayOpModeFragment(mScheduleMode, mAwayMode);
            }

            // Zone numbers from the device start at 0 and are shown starting at 1.
            mZoneButton.setText(String.format(Locale.US, "%s %d", getString(R.string.zone_text), mZone.zone + 1));
            mInside.setText(GetTemperatureString(mZone.ambient_temp));
            // Values above 150 mean no reading. The placeholder zone uses 255, and StoreResponse
            // maps readings below -40 to 255, so the outside field and its label are hidden.
            if (mZone.outside_temp > 150){
                mOutside.setVisibility(View.INVISIBLE);
                mOutsideLabel.setVisibility(View.INVISIBLE);
            }else{
                mOutside.setVisibility(View.VISIBLE);
                mOutsideLabel.setVisibility(View.VISIBLE);
                mOutside.setText(GetTemperatureString(mZone.outside_temp));
            }
            // Only one fault is shown, in this priority order. A missing air sensor is not
            // reported for the zone at index 0.
            if (mZone.AltAirFault && (mSelectedZoneIndex != 0)) mFault_tv.setText(R.string.missing_air_sensor_text);
            else if (mZone.FreezeFault) mFault_tv.setText(R.string.bad_freeze_sensor_text);
            else if (mZone.IntFault) mFault_tv.setText(R.string.shorted_indoor_sensor_text);
            else if (mZone.noAC_faultFlag) mFault_tv.setText(R.string.no_ac_power_text);
            else if (mZone.OatFault) mFault_tv.setText(R.string.bad_outside_sensor_text);
            else mFault_tv.setText("");

            // Stays invisible unless the zone is on in a mode with a setpoint. The value is handed
            // to both fragments to show or hide their up/down buttons.
            int buttonMode = View.INVISIBLE;
            // Only the low four bits select the mode. Higher bits are ignored here and in the mode
            // switch below.
            zoneMode = (byte) (mData.zones.get(mSelectedZoneIndex).mode & 0xf);
            if (zoneMode == mode_off) {
                mPower_button_img.setImageResource(R.drawable.off_button);
                setModeButtonVisable(View.INVISIBLE);
                setFanButtonVisable(View.INVISIBLE);
                setAwayHomeButtonVisable(View.INVISIBLE);
            } else {//On
                mPower_button_img.setImageResource(R.drawable.on_button);
                setModeButtonVisable(View.VISIBLE);
                if (zoneMode == mode_fanonly) {
                    setFanButtonVisable(View.VISIBLE);
                    setAwayHomeButtonVisable(View.INVISIBLE);
                } else {
                    buttonMode = View.VISIBLE;
                    setFanButtonVisable(View.VISIBLE);
                    setAwayHomeButtonVisable(View.VISIBLE);
                }
            }
            // Away limits are pushed even when the home fragment is displayed, so the away
            // fragment holds current values.
            mThermostatAwayModeFragment.SetAwayUL(mData.awayUL, buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);//fragment runs up/down buttons
            mThermostatAwayModeFragment.SetAwayLL(mData.awayLL, buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);

            int fanMode;
            fanMode = mData.zones.get(mSelectedZoneIndex).fan;
            if (fanMode != 0) {
                // With auto fan, the label reads off when the zone is off or fan-only and Auto
                // otherwise. A fan value not handled here shows the auto icon and leaves the
                // previous label text.
                if (fanMode == 128) {
                    mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                    mFan_tv.setText(mContext.getString(R.string.tfrag_fan_high));
                } else if (fanMode == 192) {
                    mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                    if (((mZone.mode & 0xF) == 0) || ((mZone.mode & 0xF) == 0x6)) {
                        mFan_tv.setText(mContext.getString(R.string.tfrag_fan_off));
                    } else {
                        mFan_tv.setText("Auto");
                    }
                } else if (fanMode == 64) {
                    mFanButton_img.setImageResource(R.drawable.fanspeed_med);
                    mFan_tv.setText(mContext.getString(R.string.tfrag_fan_med));
                } else mFanButton_img.setImageResource(R.drawable.fanspeed_auto);

            } else {
                mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                mFan_tv.setText(mContext.getString(R.string.tfrag_fan_low));
            }

            switch (zoneMode) {
                case mode_auto://auto
                    mMode_tv.setText(mContext.getString(R.string.tfrag_mode_auto));
                    mModeButton_img.setImageResource(R.drawable.auto_mode);
                    // In each heating or cooling mode the schedule setpoint is shown when a user
                    // schedule is active; otherwise the setpoint for that mode is shown.
                    if (mData.userSchedule) {
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
                case mode_cool://cool
                    mMode_tv.setText(mContext.getString(R.string.tfrag_mode_cool));
                    mModeButton_img.setImageResource(R.drawable.cool_mode);
                    if (mData.userSchedule) {
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
                case mode_heatpump://heat pump
                    mMode_tv.setText(mContext.getString(R.string.tfrag_mode_heatp));
                    if (mData.userSchedule) {
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    mModeButton_img.setImageResource(R.drawable.heatpump_mode);
                    break;
                case mode_heatstrip://heat strips
                    mMode_tv.setText(mContext.getString(R.string.tfrag_mode_heats));
                    mModeButton_img.setImageResource(R.drawable.heatstrip_coil_mode);
                    if (mData.userSchedule) {
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
                case mode_furnace://furnace
                    if (mData.AquaEnabled) {
                        mMode_tv.setText(mContext.getString(R.string.tfrag_aqua));
                        mModeButton_img.setImageResource(R.drawable.aqua_mode);
                    } else {
                        mMode_tv.setText(mContext.getString(R.string.tfrag_furnace));
                        mModeButton_img.setImageResource(R.drawable.furnace_mode);
                    }
                    if (mData.userSchedule) {
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else
                        mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
                case mode_fanonly://Fan Only
                    mMode_tv.setText(mContext.getString(R.string.tfrag_mode_fan_only));
                    mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
                    // Fan-only shows the auto setpoint with the buttons hidden, because buttonMode
                    // stays invisible in this mode.
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
                case mode_off://All OFF
                    mMode_tv.setText(mContext.getString(R.string.tfrag_zone_off));
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    mModeButton_img.setImageResource(R.drawable.off_button_zone);
                    break;
                default:
                    mMode_tv.setText(mContext.getString(R.string.tfrag_unknown));
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), buttonMode, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;
            }

            // Records the mode and fan only when one of the low three mode bits is set, so an off
            // zone never overwrites the values power_button_pressed restores.
            if ((mData.zones.get(mSelectedZoneIndex).mode & 7) != 0) {
                lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
                lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            }

            // Swaps the icon when the link changes between Wi-Fi and Bluetooth while this screen
            // is open.
            if (LastConnectWIFI != EasyTouch_RV.mConnectWifi){
                LastConnectWIFI = EasyTouch_RV.mConnectWifi;
                if (EasyTouch_RV.mConnectWifi) mWIFI_BT_img.setImageResource(R.drawable.wifi);
                else mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Each of these helpers shows or hides an icon together with its label, so the pair always has
     * the same visibility.
     */
    private void setModeButtonVisable(Integer mode) {
        mModeButton_img.setVisibility(mode);
        mMode_tv.setVisibility(mode);
    }

    private void setFanButtonVisable(Integer mode) {
        mFanButton_img.setVisibility(mode);
        mFan_tv.setVisibility(mode);
    }

    private void setAwayHomeButtonVisable(Integer mode) {
        mSchedule_img.setVisibility(mode);
        mAwayHomeSchedMode_tv.setVisibility(mode);
    }

    /**
     * Input is in whole degrees Fahrenheit. For Celsius the value is converted and cut to tenths
     * toward zero: 71 gives 21.666..., which becomes 216 tenths and is shown as 21.6°C; 20 gives
     * -6.666..., shown as -6.6°C. Fahrenheit is printed unchanged.
     */
    private String GetTemperatureString(Integer t_value) {
        String return_value;
        if (EasyTouch_RV.mCelsius) {
            double cels;
            int tenth_cels;

            cels = (5.0 * (t_value - 32.0)) / 9.0;
            tenth_cels = (int) (cels * 10.0);
            return_value = String.valueOf((double) tenth_cels / 10.0) + "\u00B0C";
        } else {
            return_value = String.valueOf(t_value) + "\u00B0F";
        }
        return return_value;
    }

    /**
     * Advances the selected zone to the next mode its dip switches allow and queues the change.
     * The status ignore window starts first, so a reply already on its way cannot undo the step.
     */
    private void mode_button_pressed() {
        StartIgnoreStatus();
        byte current_mode = (byte) (mData.zones.get(mSelectedZoneIndex).mode & 0xf);

        switch (current_mode) {
            // An off zone stays off here; only systemPower is set. In practice the mode button is
            // hidden while the zone is off.
            case mode_off:// OFF
                if (!mData.systemPower)
                    mData.systemPower = true;
                break;
            case mode_cool://cool
                // Any active mode with the fan at low is moved to auto fan before advancing.
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
                //get next mode
                if ((mData.zones.get(mSelectedZoneIndex).dip_sw & 0xe) == 0) {//Fan Only
                    current_mode = mode_fanonly;
                    mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
                } else current_mode++;

                break;
            case mode_auto://auto
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;

                // The heat sources are tried in the order heat pump, heat strip, furnace, and
                // fan-only is the fallback. The next two cases continue the same order from their
                // own position.
                if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatPump) & 0x1) == 1) {// Heat Pump Installed
                    current_mode = mode_heatpump;
                } else if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatStrip) & 0x1) == 1) {// Heat Strip Installed
                    current_mode = mode_heatstrip;
                } else if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace) & 0x1) == 1) {// Furnace Installed
                    current_mode = mode_furnace;
                } else {//Fan Only
                    current_mode = mode_fanonly;
                }


                break;
            case mode_heatpump://heat pump
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;

                if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatStrip) & 0x1) == 1) {// Heat Strip Installed
                    current_mode = mode_heatstrip;
                } else if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace) & 0x1) == 1) {// Furnace Installed
                    current_mode = mode_furnace;
                } else {//Fan Only
                    current_mode = mode_fanonly;
                }

                break;
            case mode_heatstrip://heat strips
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;

                if (((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace) & 0x1) == 1) {// Furnace Installed
                    current_mode = mode_furnace;
                } else {//Fan Only
                    current_mode = mode_fanonly;
                }

                break;
            case mode_furnace: //furnace
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;

                current_mode = mode_fanonly;
                break;
            case mode_fanonly: //Fan Only
                if (mData.zones.get(mSelectedZoneIndex).fan == 0)
                    mData.zones.get(mSelectedZoneIndex).fan = fan_auto;

                // This case has no break, so after forcing auto fan it falls into default and the
                // cycle returns to cool. Any unknown mode value also restarts at cool.
                mData.zones.get(mSelectedZoneIndex).fan = fan_auto;//set Fan to Auto
            default:
                current_mode = mode_cool;//restart the Mode list if past Fan Only mode
                break;
        }

        mData.zones.get(mSelectedZoneIndex).mode = current_mode;

        String Command = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;

        // The power field is always sent as On. A zone is switched off through mode 0, not through
        // this field.
        sendCommand("mode", Command+ ", \"power\":\"On\"");
        setViewStates();
    }

    /**
     * Toggles the selected zone between off and its last active mode and fan. Switching off saves
     * both and sets the fan to auto; switching on restores them. The comparison uses the whole
     * mode value, unlike the masked checks elsewhere.
     */
    private void power_button_pressed() {
        StartIgnoreStatus();
        if (mData.zones.get(mSelectedZoneIndex).mode == mode_off) {
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;
        } else {
            lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
            lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        }
        String Command = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;
        mData.systemPower = true;

        sendCommand("mode", Command+ ", \"power\":\"On\"");
        setViewStates();
    }

    /**
     * Cycles the fan auto, low, medium, high, and back to auto. A value outside these four is left
     * unchanged but is still sent.
     */
    private void fan_button_pressed() {
        StartIgnoreStatus();
        if (mData.zones.get(mSelectedZoneIndex).fan < 0) Log.e(LOG_TAG, "<0");
        if (mData.zones.get(mSelectedZoneIndex).fan == fan_auto) {
            mData.zones.get(mSelectedZoneIndex).fan = 0x00;   //goto Low
        } else if (mData.zones.get(mSelectedZoneIndex).fan == 0x00) {
            mData.zones.get(mSelectedZoneIndex).fan = 0x40;   //goto Med
        } else if (mData.zones.get(mSelectedZoneIndex).fan == 0x40) {
            mData.zones.get(mSelectedZoneIndex).fan = 0x80;   //goto High
        } else if (mData.zones.get(mSelectedZoneIndex).fan == 0x80) {
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;   //goto Auto
        }

        setViewStates();
        sendCommand("fan", "\"fan\":" + mData.zones.get(mSelectedZoneIndex).fan);
    }

    /**
     * Replaces any pending fragment whose text contains name, otherwise appends. Every call
     * restarts the one-second timer, so quick repeated presses become one message with only the
     * latest value. For example, three fan presses within a second starting from auto send only
     * "\"fan\":128".
     */
    private void sendCommand(String name, String command) {
        // replace a pending change of the same kind, otherwise queue the new one
        boolean found = false;
        // Iterates over a copy because entries are removed from mChanges inside the loop.
        for (String pending : (ArrayList<String>) mChanges.clone()) {
            if (pending.contains(name)) {
                mChanges.remove(pending);
                mChanges.add(command);
                found = true;
            }
        }
        if (!found) {
            mChanges.add(command);
        }
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }

    @Override
    public void onThermostatUpDownChange(Integer change) {
        if (!mIgnoreButtonPress) {
            StartIgnoreStatus();
            int newSetPoint = 45;
            if (mData.userSchedule) {
                int requested = mData.zones.get(mSelectedZoneIndex).schedule_sp + change;
                if (requested > 90) {
                    newSetPoint = 90;
                } else if (requested >= 45) {
                    newSetPoint = requested;
                }
                mData.zones.get(mSelectedZoneIndex).schedule_sp = newSetPoint;
                sendCommand("sched_sp", "\"sched_sp\":" + newSetPoint);
            } else if ((mData.zones.get(mSelectedZoneIndex).mode & 0xf) == mode_cool) {
                int requested = mData.zones.get(mSelectedZoneIndex).cool_sp + change;
                if (requested > 90) {
                    newSetPoint = 90;
                } else if (requested >= 45) {
                    newSetPoint = requested;
                }
                mData.zones.get(mSelectedZoneIndex).cool_sp = newSetPoint;
                sendCommand("cool_sp", "\"cool_sp\":" + newSetPoint);
            } else if ((mData.zones.get(mSelectedZoneIndex).mode & 0xf) == mode_auto) {
                int requested = mData.zones.get(mSelectedZoneIndex).auto_sp + change;
                if (requested > 90) {
                    newSetPoint = 90;
                } else if (requested >= 45) {
                    newSetPoint = requested;
                }
                mData.zones.get(mSelectedZoneIndex).auto_sp = newSetPoint;
                sendCommand("auto_sp", "\"auto_sp\":" + newSetPoint);
            } else if ((mData.zones.get(mSelectedZoneIndex).mode & 0xf) == mode_heatpump
                    || (mData.zones.get(mSelectedZoneIndex).mode & 0xf) == mode_heatstrip
                    || (mData.zones.get(mSelectedZoneIndex).mode & 0xf) == mode_furnace) {
                int requested = mData.zones.get(mSelectedZoneIndex).heat_sp + change;
                if (requested > 90) {
                    newSetPoint = 90;
                } else if (requested >= 45) {
                    newSetPoint = requested;
                }
                mData.zones.get(mSelectedZoneIndex).heat_sp = newSetPoint;
                sendCommand("heat_sp", "\"heat_sp\":" + newSetPoint);
            }
            setViewStates();
        }
    }

    /**
     * Retries a deferred send after 250 ms and renews the ignore window, so the status reply being
     * awaited is discarded when it arrives.
     */
    private void resetChangeRunnable() {
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * Sends nothing while a status request is outstanding; it retries every 250 ms until the reply
     * clears mStatusRequested. The zone number is read at send time from the selected zone.
     */
    private final Runnable change_runnable = () -> {
        // After one second send changes to CCC2
        if (!mStatusRequested) {
            StringBuilder last_message = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
            for (String temp : mChanges) {
                last_message.append(temp).append(",");
            }
            // Drops the final comma. With an empty list this removes the comma after the zone
            // number, giving {"Type": "Change","Changes": {"zone":2}}.
            last_message = new StringBuilder(last_message.substring(0, last_message.length() - 1));
            last_message.append("}}");
            mChanges.clear();
            SendMessage(last_message.toString());
        }else resetChangeRunnable();
    };

    /**
     * Builds and sends one Get Status request, then reschedules itself every four seconds. On
     * Bluetooth the request may also carry time zone and location; on Wi-Fi, the e-mail address on
     * the first poll only. Every request carries the phone's clock.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            String status_message = "";

            // TZ is sent only on Bluetooth and only while the countdown from four is positive,
            // which covers the first four polls of this activity instance.
            if (!EasyTouch_RV.mConnectWifi && (mSendTimeAndZone > 0)) {
                String tznameString;
                TimeZone mTimeZone = TimeZone.getDefault();
                Date now = new Date();
                int offset = 0;
                int DaylightHours = TimeZone.getDefault().getDSTSavings() / 3600000;
                int OffSetHours = TimeZone.getDefault().getRawOffset() / 3600000;
                if (mTimeZone.inDaylightTime(now)) offset = DaylightHours;
                // The name is fixed and the offset is sent in POSIX form, with the sign inverted. A
                // raw offset of -5 h with one hour of daylight saving in effect gives -5 + 1 = -4,
                // sent as "EST+4"; UTC+2 is sent as "EST-2". Offsets that are not whole hours are
                // truncated by the integer division.
                tznameString = "EST" + (OffSetHours + offset > 0 ? "-" : "+") + Math.abs(OffSetHours + offset);
                String tz_string = ", \"TZ\":\"" + tznameString + "\"";
                status_message = "{\"Type\":\"Get Status\",\"Zone\":0" + tz_string;
            } else {
                status_message = "{\"Type\":\"Get Status\",\"Zone\":0";
            }

            if (!EasyTouch_RV.mConnectWifi) {//Bluetooth used, need to gather latitude and DST data here
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean coarseLocationAccepted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean preciseLocationAccepted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Location fields are added only when coarse or fine permission is held; with
                // neither, the rationale dialog is shown once instead.
                if ((coarseLocationAccepted == false) && (preciseLocationAccepted == false)) {
                    if (!mLocationRationaleShown && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        mLocationRationaleShown = true;
                        requestPermission();
                    }
                }else if (locationManager != null) { // a location permission was granted above
                    // Uses the last known GPS fix, or the network fix when only coarse permission
                    // is held. When none is cached, LAT, LON and DST are left out of this poll.
                    @SuppressLint("MissingPermission") Location loc = locationManager.getLastKnownLocation(preciseLocationAccepted ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                    if (loc != null) {
                        double longitude = loc.getLongitude();
                        double latitude = loc.getLatitude();
                        String longi = String.format(Locale.US, "%.5f", longitude);
                        String field = ", \"LAT\":\"" + String.format(Locale.US, "%.5f", latitude) + "\"";
                        status_message += field;
                        field = ", \"LON\":\"" + longi + "\"";
                        status_message += field;
                        // DST is the time zone's daylight saving amount in minutes, such as 60 for
                        // one hour. It is sent whether or not daylight time is currently in
                        // effect.
                        field = ", \"DST\":" + (Calendar.getInstance().getTimeZone().getDSTSavings() / 60000);
                        status_message += field;
                    }
                }
            }
            if (mSendTimeAndZone > 0) mSendTimeAndZone--;

            // The stored e-mail is sent once per activity instance and only over Wi-Fi. An absent
            // preference is sent as an empty string.
            if (mSendEmail && EasyTouch_RV.mConnectWifi) {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("user_details", MODE_PRIVATE);
                if (settings != null) {
                    String NotifyEmailString = ", \"EM\":\"" + settings.getString("email", "") + "\"";
                    status_message += NotifyEmailString;
                }
                mSendEmail = false;
            }

            // set system time
            String TimeString = ", \"TM\":" + (System.currentTimeMillis() / 1000);
            status_message += TimeString;
            status_message += "}";

            // If the previous request got no reply, this is a miss. The app is told about it
            // unless the reply may have been discarded during an ignore window. A reply resets the
            // count to zero.
            if (mStatusRequested){
                mMissedStatusCount++;
                if (!mStatusIgnore) mEasyTouchApp.MissedResponse();
                Log.d(LOG_TAG, "Missed status cnt: %d " + mMissedStatusCount);
            }else mMissedStatusCount = 0;

            SendMessage(status_message);
            // The request is still sent, and then the screen closes with Lost_Connection. This
            // happens on the fifth poll after four unanswered ones, when the count reaches 4.
            if (mStatusRequested && (mMissedStatusCount > 3)){
                Intent result = new Intent();
                result.putExtra("Lost_Connection", true);
                setResult(4555, result);
                finish();
            }

            // Marks a request as outstanding and hides the link icon; handleRXdata shows the icon
            // again when a status reply arrives.
            mStatusRequested = true;
            mWIFI_BT_img.setVisibility(View.INVISIBLE);
            mStatusHandler.postDelayed(this, 4000);//4 seconds
        }
    };

    /**
     * Holds the latest parsed controller state and its zones. It is refilled by StoreResponse and
     * edited directly by the button handlers before changes are sent.
     */
    public class Data_Class implements Serializable {
        boolean metric;
        boolean systemPower;
        int ActiveZone;
        /**
         * Bits used from parmFlags: bit 0 metric, bit 3 system power, bit 6 Aqua heating.
         */
        Integer parameterFlags;
        Integer awayUL, awayLL;
        Integer clockFlags; //bit1=schedule bit 0= home
        boolean home_away;//1 = away
        boolean userSchedule;
        boolean AquaEnabled = false;
        boolean setTime;
        /**
         * Bit 0 mirrors alertEnabled. The settings result sets or clears it.
         */
        Integer statusFlags;
        Boolean alertEnabled;
        Integer alertLL, alertUL;
        private String mFW_Revision;
        List<Zone> zones = new ArrayList<>();

        /**
         * Compares a dotted major.minor.patch string against 1.0.5. For example, "1.0.6", "1.1.0"
         * and "2.0.0" are newer, and "1.0.5" is not.
         */
        private boolean isNewerThanRev5(String rev){
            String[] tokens = rev.split("\\.");
            return ((Integer.parseInt(tokens[0]) > 1) || (Integer.parseInt(tokens[0]) == 1) && (Integer.parseInt(tokens[1]) > 0) || (Integer.parseInt(tokens[0]) == 1) && (Integer.parseInt(tokens[1]) == 0) && (Integer.parseInt(tokens[2]) > 5));
        }

        /**
         * Returns true only when the reported firmware is newer than 1.0.5. In that case the thing
         * record is updated and nothing else is parsed, so the caller stops polling and shows the
         * reset prompt. Otherwise it fills every field and rebuilds zones, and returns false, also
         * after a JSON error.
         */
        private Boolean StoreResponse(JSONObject replyjson) {
            try {
                mFW_Revision = replyjson.getString("REV");
                if (isNewerThanRev5(mFW_Revision)){
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    return true;
                }

                // The thing record is written only when the stored revision differs, so repeated
                // polls do not resend it.
                if(!mFW_Revision.equals(EasyTouch_RV.mSelectedThing.FW_Rev)){
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                }

                ActiveZone = replyjson.getInt("AZ");

                parameterFlags = replyjson.getInt("parmFlags");
                // Missing alert limits default to 100 and 40, and a missing statusFlags means
                // alerts are disabled.
                if (replyjson.has("alertUL")) alertUL = replyjson.getInt("alertUL");
                else alertUL = 100;
                if (replyjson.has("alertLL")) alertLL = replyjson.getInt("alertLL");
                else alertLL = 40;
                if (replyjson.has("statusFlags")) {
                    statusFlags = replyjson.getInt("statusFlags");
                    alertEnabled = (statusFlags & 1) > 0;
                } else {
                    statusFlags = 0;
                    alertEnabled = false;
                }
                AquaEnabled = ((parameterFlags & 0x40)>1);
                metric = ((parameterFlags & 0x01) > 0);
                systemPower = ((parameterFlags & 0x8) > 0);

                clockFlags = replyjson.getInt("clockFlags"); //bit1 = schedule, bit 0= home
                home_away = ((clockFlags & 1) > 0);
                userSchedule = ((clockFlags & 2) > 0);
                setTime = ((clockFlags & 4) > 0);
                awayUL = replyjson.getInt("awayUL");
                awayLL = replyjson.getInt("awayLL");

                JSONObject jObj;
                jObj = replyjson.getJSONObject("status");
                // Zones are rebuilt from scratch on each reply, so a zone absent from this reply
                // disappears. The selected index may then point past the end, which setViewStates
                // guards against.
                zones.clear();// clear old Zone data
                Iterator<String> iter = jObj.keys();
                JSONArray zoneData;
                String zoneStr;//zone string

                int zone_number = 0;

                while (iter.hasNext()) {
                    zoneStr = iter.next();
                    // Only array values are treated as zones, and each key is parsed as the zone
                    // number. Array positions: 0 dip switches, 1 state flags, 2 fault flags, 3
                    // ambient, 4 outside, 5 humidity setpoint, 6 auto, 7 cool and 8 heat
                    // setpoints, 9 mode, 10 fan, 11 schedule setpoint.
                    if ((jObj.get(zoneStr) instanceof JSONArray)) {
                        zoneData = jObj.getJSONArray(zoneStr);
                        Zone zone = new Zone();
                        zone.zone = Integer.parseInt(zoneStr);
                        zone.dip_sw = zoneData.getInt(0);
                        zone.delayActiveFlag = ((zoneData.getInt(1) & 0x01) > 0);
                        zone.noAC_faultFlag = ((zoneData.getInt(1) & 0x02) > 0);
                        zone.furnaceFlag = ((zoneData.getInt(1) & 0x04) > 0);
                        zone.compressorFlag = ((zoneData.getInt(1) & 0x10) > 0);
                        zone.AltAirFault = ((zoneData.getInt(2) & 0x01) > 0);
                        zone.IntFault = ((zoneData.getInt(2) & 0x02) > 0);
                        zone.OatFault = ((zoneData.getInt(2) & 0x04) > 0);
                        zone.FreezeFault = ((zoneData.getInt(2) & 0x08) > 0);
                        zone.Cyc_flag = ((zoneData.getInt(2) & 0x10) > 0);
                        zone.ExtStageFlag = ((zoneData.getInt(2) & 0x40) > 1);

                        zone.ambient_temp = zoneData.getInt(3);
                        zone.outside_temp = zoneData.getInt(4);
                        // Readings below -40 are replaced by 255, which setViewStates treats as no
                        // outside reading and hides.
                        if (zone.outside_temp < -40) zone.outside_temp = 0xff;
                        zone.rh_sp = zoneData.getInt(5);
                        zone.auto_sp = zoneData.getInt(6);
                        zone.cool_sp = zoneData.getInt(7);
                        zone.heat_sp = zoneData.getInt(8);
                        zone.schedule_sp = zoneData.getInt(11);
                        zone.mode = zoneData.getInt(9);

                        zone.fan = zoneData.getInt(10) & 0xc0; //remove all fan status bits but speed
                        // Decides whether the setpoint should show as heating. The three heat
                        // modes always count. Mode values above fan-only count when the relevant
                        // setpoint is above the ambient temperature: the auto setpoint at home,
                        // awayLL when away, or the schedule setpoint when a schedule is active.
                        int heatMode = ((zone.mode == mode_furnace) || (zone.mode == mode_heatstrip) || (zone.mode == mode_heatpump)) ? 1 : 0;

                        if ((zone.mode > mode_fanonly) && (zone.auto_sp > zone.ambient_temp) && (!userSchedule) && (!home_away))
                            heatMode=1;
                        if ((zone.mode > mode_fanonly) && (awayLL > zone.ambient_temp) && (!userSchedule) && (home_away))
                            heatMode=1;
                        if ((zone.mode > mode_fanonly) && (zone.schedule_sp > zone.ambient_temp) && (userSchedule))
                            heatMode=1;

                        // The setpoint colour is red when the furnace runs or the compressor runs
                        // while heating, the medium blue colour when the compressor runs
                        // otherwise, and white when idle.
                        if (zone.furnaceFlag || (zone.compressorFlag && (heatMode != 0)) ){
                            zone.setPointColor = Color.RED;
                        }else if ( zone.compressorFlag) {
                            zone.setPointColor = ContextCompat.getColor( mContext, R.color.color_med_blue );
                        }else {
                            zone.setPointColor = Color.WHITE;
                        }

                        if (zone.fan < 0) Log.e(LOG_TAG, "data class fan<0");
                        // index counts only accepted zones, in key iteration order. It is separate
                        // from zone, the number parsed from the key.
                        zone.index = zone_number++;
                        zones.add(zone);
                    }
                }
                // The first successful parse enables the buttons. A reply that ends in a JSON
                // error or a newer-firmware return leaves them as they were.
                mIgnoreButtonPress = false;
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }

        /**
         * One parsed zone entry. Temperatures and setpoints are whole degrees Fahrenheit, and mode
         * and fan keep the raw values the device reports, apart from the fan mask applied in
         * StoreResponse.
         */
        class Zone {
            boolean Cyc_flag, delayActiveFlag, noAC_faultFlag, furnaceFlag, compressorFlag, AltAirFault, OatFault, IntFault, FreezeFault, ExtStageFlag;
            int outside_temp, ambient_temp;
            int zone, cool_sp, mode, fan, auto_sp, dip_sw;
            int heat_sp, index, rh_sp, schedule_sp, setPointColor;
        }
    }

    /**
     * Fills mData with one off zone at 70 °F, with auto fan and a gray setpoint, so the screen can
     * draw before the first reply. Outside temperature 255 hides the outside reading.
     */
    private void LoadDefault_mData() {
        mData.ActiveZone = 0;
        mData.awayLL = 40;
        mData.awayUL = 100;
        mData.clockFlags = 0;
        mData.home_away = false;
        mData.metric = false;
        mData.parameterFlags = 0;
        mData.systemPower = true;

        Data_Class.Zone zone = mData.new Zone();
        zone.ambient_temp = 70;
        zone.auto_sp = 70;
        zone.cool_sp = 70;
        zone.fan = fan_auto;
        zone.heat_sp = 70;
        zone.index = 0;
        zone.mode = mode_off;
        zone.outside_temp = 255;
        zone.zone = 0;
        zone.setPointColor = Color.GRAY;
        zone.schedule_sp = 70;
        List<Data_Class.Zone> ListZones = new ArrayList<>();
        ListZones.add(zone);
        mData.zones = ListZones;
    }

    /**
     * Shown when StoreResponse reports newer firmware. The caller has already stopped polling, and
     * OK closes the screen.
     */
    private void ShowResetMessage() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        dialog.setView(v);
        TextView prompt_tv = v.findViewById(R.id.prompt_title);
        TextView prompt_line1_tv = v.findViewById(R.id.prompt_line1_tv);
        TextView prompt_line2_tv = v.findViewById(R.id.prompt_line2);
        prompt_tv.setText("Update Found");
        prompt_line1_tv.setText("This thermostat was updated so this screen must close.");
        prompt_line2_tv.setText("Please open the thermostat again. This message will only show up once.");
        dialog.setPositiveButton("OK",
                (dialog1, which) -> finish());

        AlertDialog alert = dialog.create();
        // The positive button exists only once the dialog is shown, so its text colour is set in
        // the show listener.
        alert.setOnShowListener(dialog1 -> alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK));
        alert.show();
    }

    /**
     * Closes with an Invalid Password extra so the caller can react to a rejected Bluetooth
     * password.
     */
    private void invalidPasswordReturned() {
        Intent result = new Intent();
        result.putExtra("Invalid Password", true);
        setResult(4555, result);
        finish();
    }

    /**
     * Only Response messages change state. A Status reply clears the outstanding-request flag and
     * shows the link icon even while ignoring, but is stored only outside the ignore window. An OK
     * reply clears both the request flag and the ignore window. The other types are logged only,
     * and malformed JSON is printed and dropped.
     */
    private void handleRXdata(String rxBuff) {
        try {
            JSONObject replyjson = new JSONObject(rxBuff);
            String ReplyType = replyjson.getString("Type");
            if (ReplyType.compareTo("Response") == 0) {
                String replyType = replyjson.getString("RT");
                if (replyType.compareTo("Status") == 0) {
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);
                    if (!mStatusIgnore){  //responses will come in with NVM change, ignore these responses.
                        // Newer firmware stops polling and shows the reset prompt; any other
                        // stored reply redraws the screen.
                        if (mData.StoreResponse(replyjson)) {
                            if (mStatusHandler != null) mStatusHandler.removeCallbacks(statusRunnable);
                            ShowResetMessage();//stop running
                        } else setViewStates();
                    }
                } else if (replyType.compareTo("OK") == 0) {
                    mStatusRequested = false;
                    mStatusIgnore = false;
                } else if (replyType.compareTo("Schedule") == 0) {
                    Log.v(LOG_TAG, "schedule return");
                } else {
                    Log.i(LOG_TAG, "RT: " + replyType);
                }
            } else if (ReplyType.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (ReplyType.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (ReplyType.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else if (ReplyType.compareTo("Pair") == 0) {
                Log.v(LOG_TAG, "pair");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + ReplyType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Received messages are parsed on every delivery; the app going to the background
            // closes this screen.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String rxBuff = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(rxBuff);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                finish();
            } else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")) {
                // Restarts polling at once after a Bluetooth connection while the screen is
                // resumed, instead of waiting up to four seconds.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // The resumed check means onResume has already created mStatusHandler, so it
                    // is not null here.
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {
                String rxBuff = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if (rxBuff != null) {
                    // Only a response containing Invalid acts, by closing the screen; Matched and
                    // anything else are logged.
                    if (rxBuff.contains("Matched")) {
                        Log.d(LOG_TAG, "Matched");
                    }
                    //handle an invalid password
                    else if (rxBuff.contains("Invalid")) {
                        invalidPasswordReturned();
                    } else{
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };


    /**
     * Registered as a field initializer so it exists before the activity starts, as the activity
     * result API requires.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            if (intent != null) {
                                if(intent.hasExtra("ReturnToSelect")) {
                                    // ReturnToSelect true closes this screen as well. The
                                    // thermostat fields below are still copied first.
                                    if (intent.getBooleanExtra("ReturnToSelect", false)) finish();
                                }
                                // Copies the edited clock flags and alert settings back into
                                // mData. Bit 0 of statusFlags follows alertEnabled: OR with 1 sets
                                // it, and AND with 0xfffffffe clears only that bit.
                                if (intent.hasExtra("NotifyLowLimit")) {
                                    mData.clockFlags = intent.getIntExtra("ClockFlags",0);
                                    mData.alertLL = intent.getIntExtra("NotifyLowLimit", 40);
                                    mData.alertUL = intent.getIntExtra("NotifyHighLimit", 100);
                                    mData.alertEnabled = intent.getBooleanExtra("NotifyEnabled", false);
                                    if (mData.alertEnabled) {
                                        mData.statusFlags |= 1;
                                    } else {
                                        mData.statusFlags &= 0xfffffffe;
                                    }

                                } else {
                                    Log.i(LOG_TAG, "fix no thermostat data");
                                }
                            }
                        }
                    });
}
