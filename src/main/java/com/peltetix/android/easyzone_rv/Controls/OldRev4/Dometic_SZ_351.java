/*
 * Shows one thermostat's zones and turns the user's button presses into change messages sent over
 * a WiFi publish or a Bluetooth link. statusRunnable sends a "Get Status" request every 4 s, and
 * the local broadcast receiver passes each JSON reply to handleRXdata. handleRXdata has
 * Data_Class.StoreResponse parse the reply into mData, then setViewStates renders the selected
 * zone into the views and into the hosted set-point fragment. Button handlers edit mData right
 * away and call sendCommand, which queues key/value fragments in mChanges and sends them as one
 * message after a 1 s pause. Each edit also opens a 3 s window in which status replies are
 * dropped, so the local edit is not overwritten. mStatusRequested is shared by the poll, the reply
 * handler and the change sender: replies that stay missing are counted, and the screen closes once
 * too many are missed in a row.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.peltetix.android.easyzone_rv.EasyTouch_RV.IoT_ServiceBinder;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mAWS_Service_Binder;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mBluetoothLeService;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mCelsius;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mConnectWifi;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mSelectedThing;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mSelectedTopic;

/**
 * Activity for the selected thermostat. It also receives the button callbacks of the two set-point
 * fragments it swaps into setpoint_frame_layout.
 */
public class Dometic_SZ_351 extends AppCompatActivity implements View.OnClickListener,
                                                                 ThermostatAwayMode_fragment.OnFragmentInteractionListener,
                                                                 Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {
    private final static String LOG_TAG = Dometic_SZ_351.class.getCanonicalName();
    private TextView mMode_tv;
    private TextView mFan_tv;
    private TextView mAwayHomeSchedMode_tv;
    private ImageView mModeButton_img;
    private ImageView mFanButton_img;
    private ImageView mSchedule_img;
    private TextView mInside;
    private TextView mOutside;
    private TextView mOutsideLabel;
    private TextView mFault_tv;

    Context mContext;

    private Button mZoneButton;
    private ImageView mPower_button_img;

    private ImageView mWIFI_BT_img;
    private EasyTouch_RV mEasyTouchApp;

    private Handler mStatusHandler;
    private Handler mIgnoreStatusHandler;
    private Handler mChangeHandler;
    private FragmentManager mFragmentManager;

    /**
     * Mode codes, compared against the low nibble of a zone's mode. Value 6 has no constant here,
     * but setViewStates renders it the same way as cool.
     */
    private static final byte mode_off = 0x00;
    private static final byte mode_cool = 0x01;
    private static final byte mode_furnace = 0x02;
    private static final byte mode_fanonly = 0x03;
    private static final byte mode_heatpump = 0x04;
    private static final byte mode_heatstrip = 0x05;
    private static final byte mode_furnCool = 0x07;
    private static final byte mode_hp_cool = 0x08;
    private static final byte mode_hs_cool = 0x09;

    /**
     * Fan code written when a zone is powered off and used in the placeholder data. setViewStates
     * labels it Auto, as it does any fan value other than 1 or 3.
     */
    private static final int fan_auto = 192;

    // When switching from off to on, these are the values we assign to the mode and fan
    private byte lastActiveMode = mode_cool;
    /**
     * Restored with lastActiveMode when the power button turns a zone back on. It is refreshed by
     * setViewStates whenever the rendered zone is not off.
     */
    private Integer lastFanMode = 0;
    /**
     * Position in mData.zones, not the zone number sent to the device. The zone number is read
     * from the Zone at this position.
     */
    int mSelectedZoneIndex = 0;
    /**
     * Stays true until StoreResponse finishes parsing a status. While true, onClick and
     * onThermostatUpDownChange return at once, so edits are never applied to the placeholder zone
     * from LoadDefault_mData.
     */
    private Boolean mIgnoreButtonPress = true;

    /**
     * Replaced by DisplayOpModeFragment each time the home or schedule view is built.
     * setViewStates pushes set-points into it even while the away fragment is shown.
     */
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private ThermostatAwayMode_fragment mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();

    /**
     * Last home/away and schedule flags that were rendered. onCreate sets both to false to match
     * the home fragment it builds, so setViewStates rebuilds only when a parsed status differs.
     */
    private Boolean mAwayMode = true;
    private Boolean mScheduleMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dometic__s_z_351);

        // Kept so statusRunnable can report missed status replies to the application object.
        mEasyTouchApp = (EasyTouch_RV)getApplicationContext();
        mContext = this;
        mIgnoreButtonPress = true;

        mChangeHandler = new Handler();

        TextView tv = (TextView)findViewById(R.id.u_title_tv);
        // The title comes from the thing selected before this screen opened, not from any status
        // reply.
        tv.setText(mSelectedThing.NameOrLocation);

        ImageButton ibtn = (ImageButton)findViewById(R.id.u_settings_img);
        ibtn.setOnClickListener(this);

        mWIFI_BT_img = (ImageView)findViewById(R.id.wifi_bt_img__351);
        if(mConnectWifi)
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        else
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);

        mInside = (TextView)findViewById(R.id.u_ambient_tv);
        mOutside = (TextView)findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = (TextView)findViewById(R.id.dometic_mz_outside_tv);

        mPower_button_img = (ImageView)findViewById(R.id.rvlincd_power_img);

        mModeButton_img = (ImageView)findViewById(R.id.rvlincd_mode_img);
        mFanButton_img = (ImageView)findViewById(R.id.rvlincd_fan_btn_img);
        mFan_tv = (TextView)findViewById(R.id.rvlinc_fan_tv);
        mMode_tv = (TextView)findViewById(R.id.rvlincd_mode_tv);
        mFault_tv = (TextView)findViewById(R.id.u_fault_tv);

        mZoneButton = (Button) findViewById(R.id.u_button_zone);
        // Hidden from the start, but setViewStates still writes the zone label into it and onClick
        // still handles it.
        mZoneButton.setVisibility(View.INVISIBLE);

        mSchedule_img = (ImageView)findViewById(R.id.light_btn);
        mAwayHomeSchedMode_tv = (TextView) findViewById(R.id.light_text);

        mZoneButton.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);
        LinearLayout schedLL = (LinearLayout)findViewById(R.id.rvlincd_schedule);
        schedLL.setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();
        mIgnoreStatusHandler = new Handler();

        // Matches the DisplayOpModeFragment(false, false) call below, so the first setViewStates
        // compares against what is actually shown.
        mAwayMode = false;
        mScheduleMode = false;

        // Must run before DisplayOpModeFragment: the fragment is built from this one-zone
        // placeholder, whose mode is off, so its set-point is created hidden.
        LoadDefault_mData();

        DisplayOpModeFragment(false, false);

        // Set up the broadcast receiver filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECEIVED_JSON_MESSAGE");
        intentFilter.addAction("APP_ENTERED_BACKGROUND");
        intentFilter.addAction("APP_BT_JUST_CONNECTED");
        intentFilter.addAction("BT_PASSWORD_RESPONSE");
        // Registered here and unregistered only in onDestroy, so replies keep being parsed while
        // the activity is paused, even though polling stops then.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String message = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                // Every received JSON string goes through handleRXdata, which selects the action
                // by the message's Type and RT fields.
                handleRXdata(message);
            }
            else if(Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Closes this screen as soon as the app is reported to be in the background.
                Dometic_SZ_351.this.finish();
            }
            else if(Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")) {
                // While resumed, a fresh Bluetooth link triggers an immediate poll and restarts the 4 s cycle.
                if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            }
            else if(Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {
                // The response is matched by substring: text containing "Matched" is only logged,
                // and text containing "Invalid" closes the screen with an invalid-password result.
                String message = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if(message != null) {
                    if( message.contains("Matched") ) {
                        Log.d(LOG_TAG, "Matched");
                    }
                    else if( message.contains("Invalid") ) {
                        invalidPasswordReturned();
                    }
                    else {
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back returns the same result code as the lost-connection and invalid-password exits, but
        // with no extras, so the caller can tell these exits apart.
        Intent returnIntent = new Intent();
        setResult(4555, returnIntent);
        finish();
    }

    @Override
    protected void onPause() {
        // Only polling stops here. A pending change send and the status-ignore timer still run on
        // their own handlers.
        super.onPause();

        if (null != mStatusHandler) {
            // remove Callback (Runnable)
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Handler is made on every resume. The previous one had its statusRunnable removed
        // in onPause, so only one poll loop runs at a time.
        mStatusHandler = new Handler();
        // Polls at once instead of waiting 4 s, so a status reply can arrive and enable the
        // buttons soon after the screen opens.
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // The field is set to null after unregistering, so a second pass through this code does
        // nothing.
        if( mLocalBroadcastReceiver != null ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        if (null != mStatusHandler)
            mStatusHandler.removeCallbacks(statusRunnable);

        if(null != mIgnoreStatusHandler)
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);

        if(null != mChangeHandler)
            mChangeHandler.removeCallbacks(change_runnable);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Every button, the settings icon included, does nothing until the first status has been
        // parsed.
        if(mIgnoreButtonPress)
            return;

        int id = v.getId();
        if (id == R.id.u_mode_ll) {
            mode_button_pressed();
        }
        else if (id == R.id.u_power_ll) {
            power_button_pressed();
        }
        else if (id == R.id.u_fan_ll) {
            fan_button_pressed();
        }
        else if (id == R.id.rvlincd_schedule) {
            setNextOpMode();
        }
        else if (id == R.id.u_button_zone) {
            // Changes still queued belong to the zone shown now, so they go out before switching.
            if(!mChanges.isEmpty()) {
                // change_runnable only reschedules itself while a status request is outstanding.
                // The flag is therefore cleared for this synchronous run to force the send with
                // the current zone number, then restored so the missed-reply count is not
                // disturbed.
                mChangeHandler.removeCallbacks(change_runnable);
                boolean statusRequested = mStatusRequested;
                mStatusRequested = false;
                change_runnable.run();
                mStatusRequested = statusRequested;
            }
            // Wraps around: with three zones, an index of 2 becomes 3, which resets to 0.
            mSelectedZoneIndex++;
            if(mSelectedZoneIndex >= mData.zones.size())
                mSelectedZoneIndex = 0;
            // setViewStates reads only the zone at the new index, so the labels, set-point and fan
            // switch over at once.
            setViewStates();
        }
        else if (id == R.id.u_settings_img) {
            // The values sent here come back in the settingsActivityLauncher callback, which
            // writes them into mData.
            Intent intent = new Intent(this, Control_Settings.class);
            intent.putExtra("NotifyLowLimit", mData.alertLL);
            intent.putExtra("NotifyHighLimit", mData.alertUL);
            intent.putExtra("NotifyEnabled",mData.alertEnabled);
            intent.putExtra("ClockFlags", mData.clockFlags);
            intent.putExtra("revision", mData.mFW_Revision);
            settingsActivityLauncher.launch(intent);
        }
    }

    /**
     * XOR flips only bit 0 of clockFlags, which StoreResponse reads as home/away. For example,
     * clockFlags 2 becomes 3, which shows the away fragment; 3 becomes 2, which shows the schedule
     * view because bit 1 is still set.
     */
    private void setNextOpMode() {
        mData.clockFlags ^= 0x01;

        if((mData.clockFlags & 0x1) > 0) {
            DisplayOpModeFragment(false, true);
        }
        else {
            if((mData.clockFlags & 0x2) > 0) {
                DisplayOpModeFragment(true, false);
            }
            else {
                DisplayOpModeFragment(false, false);
            }
        }

        // The whole flag value is sent, so bits 1 and 2 go back to the device unchanged.
        String cmdStr = "\"clockFlags\":" + mData.clockFlags;
        sendCommand("clockFlags", cmdStr);


        setViewStates();
    }

    /**
     * Swaps the fragment in setpoint_frame_layout and updates the icon and label of the
     * home/away/schedule button. When homeAway is true it takes precedence, and scheduleOn is
     * ignored.
     */
    private void DisplayOpModeFragment(Boolean scheduleOn, Boolean homeAway) {

        if(homeAway) {
            if(mData != null)
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.awayLL, mData.awayUL);
            else
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();

            mFragmentManager.beginTransaction()
                    .replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment)
                    .commitAllowingStateLoss();

            mSchedule_img.setImageResource(R.drawable.mode_away);
            mAwayHomeSchedMode_tv.setText(R.string.away_text);
        }
        else {
            // Only an index inside the zone list builds a fragment from data; otherwise a blank
            // fragment is used.
            if(mData != null && mSelectedZoneIndex < 0xff && mData.zones.size() > mSelectedZoneIndex ) {

                // Only the low nibble holds the mode code. The same mask is used in setViewStates
                // and in the button handlers.
                int mode = mData.zones.get(mSelectedZoneIndex).mode & 0x0f;
                int visibility = (mode == mode_fanonly || mode == mode_off )  ? View.INVISIBLE : View.VISIBLE;

                String temperatureString;
                // The schedule set-point is shown whenever a user schedule is active, whatever the
                // mode. setViewStates follows the same order of precedence.
                if(mData.userSchedule)
                    temperatureString = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp);
                else if(mode == mode_cool)
                    temperatureString = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
                else if(mode == mode_furnace || mode == mode_heatpump || mode == mode_heatstrip)
                    temperatureString = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
                else
                    temperatureString = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp);

                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(temperatureString, visibility );
            }
            else
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();

            // commitAllowingStateLoss lets the swap run from a status reply that arrives after the
            // state was saved, without throwing IllegalStateException.
            mFragmentManager.beginTransaction()
                    .replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment)
                    .commitAllowingStateLoss();

            if(scheduleOn) {
                mSchedule_img.setImageResource(R.drawable.schedule_home);
                mAwayHomeSchedMode_tv.setText(R.string.schedule_text);
            }
            else {
                mSchedule_img.setImageResource(R.drawable.mode_home);
                mAwayHomeSchedMode_tv.setText(R.string.home_text);
            }
        }
    }

    // Called from the Thermostat Away Temperature Up/Down Fragment
    @Override
    public void onAwayModeButtonPress(String button) {
        if(mData == null)
            return;

        // Each limit wraps instead of stopping, and the two limits keep a gap of at least 2. For
        // example, with awayLL 60 and awayUL 90, high_up gives 91, which becomes 62. From 62,
        // high_down gives 61, which is below 62, so it becomes 90.
        if (button.compareTo("high_up") == 0) {
            mData.awayUL ++;
            if(mData.awayUL > 90)
                mData.awayUL = (mData.awayLL + 2);
            String cmdStr = "\"awayUL\":" + mData.awayUL;
            sendCommand("awayUL", cmdStr);
        } else if (button.compareTo("high_down") == 0) {
            mData.awayUL --;
            if(mData.awayUL < (mData.awayLL + 2))
                mData.awayUL = 90;
            String cmdStr = "\"awayUL\":" + mData.awayUL;
            sendCommand("awayUL", cmdStr);
        } else if (button.compareTo("low_up") == 0) {
            // With awayUL 90 and awayLL 88, low_up gives 89, which is above 88, so it wraps to 40.
            // From 40, low_down gives 39, which wraps to awayUL minus 2, that is 88.
            mData.awayLL ++;
            if(mData.awayLL > (mData.awayUL - 2))
                mData.awayLL = 40;
            String cmdStr = "\"awayLL\":" + mData.awayLL;
            sendCommand("awayLL", cmdStr);
        } else if (button.compareTo("low_down") == 0) {
            mData.awayLL --;
            if(mData.awayLL < 40)
                mData.awayLL = mData.awayUL - 2;
            String cmdStr = "\"awayLL\":" + mData.awayLL;
            sendCommand("awayLL", cmdStr);
        }
        // Redraws at once from the edited mData; the change itself is sent after the debounce in
        // sendCommand.
        setViewStates();

    }

    /**
     * Runs one debounce period after the last sendCommand and sends every queued fragment in one
     * "Change" message for the selected zone's number.
     */
    private final Runnable change_runnable = () -> {
        // While a status request is outstanding, the send is put off by 250 ms and the ignore
        // window is restarted, so the change and a status reply do not cross.
        if(!this.mStatusRequested) {
            StringBuilder msg = new StringBuilder("{\"Type\": \"Change\",\"" +
                    "Changes\": {\"zone\":" + this.mData.zones.get(mSelectedZoneIndex).zone + ",");

            for (String item : this.mChanges) {
                msg.append(item).append(",");
            }
            // Removes the final comma. For example, the items "fan":1 and "cool_sp":72 for zone 0
            // give {"Type": "Change","Changes": {"zone":0,"fan":1,"cool_sp":72}}. With no items,
            // the comma after the zone is the one removed.
            msg = new StringBuilder(msg.substring(0, msg.length() - 1));
            msg.append("}}");

            // The queue is cleared before sending, so edits made after this point start a new
            // message.
            this.mChanges.clear();
            SendMessage(msg.toString());
        }
        else {
            resetChangeRunnable();
        }
    };

    /**
     * Called only from change_runnable. It keeps status replies blocked for the whole time the
     * change stays pending.
     */
    private void resetChangeRunnable() {
        StartIgnoreStatus();
        // restart the change timer count down
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * Chooses the link from the shared mConnectWifi flag on every call. WiFi publishes the text to
     * mSelectedTopic, and Bluetooth writes its bytes in the platform default charset.
     */
    private void SendMessage(String message)
    {
        if(mConnectWifi)
            IoT_ServiceBinder.publishStringClick(mSelectedTopic, message);
        else {
            if(mBluetoothLeService != null && message != null) {
                mBluetoothLeService.writeJSON_BT(message.getBytes());
            }
            else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }

    /**
     * Each call restarts the 3 s window, so a run of quick presses keeps status replies blocked
     * until 3 s after the last press.
     */
    private void StartIgnoreStatus() {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    /**
     * Shown at most once per activity instance, since statusRunnable sets mLocationPermissionAsked
     * before calling this.
     */
    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> requestPermissionNow(Manifest.permission.ACCESS_COARSE_LOCATION));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermissionNow(String permission) {
        String[] perm = {permission};
        // The request code 100 is passed to the platform with the request.
        ActivityCompat.requestPermissions(this, perm, 100);
    }

    /**
     * Renders the zone at mSelectedZoneIndex from mData. It is called after every parsed status
     * and after every local edit. It returns without drawing when the index is out of range or
     * there are no zones.
     */
    private void setViewStates() {
        if(mSelectedZoneIndex >= mData.zones.size() || mData.zones.size() == 0)
            return;

        // The fragment is rebuilt only when a flag changes, not on every 4 s status, so it is not
        // replaced over and over.
        if(mAwayMode != mData.home_away || mScheduleMode != mData.userSchedule ) {
            mAwayMode = mData.home_away;
            mScheduleMode = mData.userSchedule;
            DisplayOpModeFragment(mScheduleMode, mAwayMode);
        }

        // Shows the zone number plus one, appended to the zone_text string with no separator, so
        // zone 0 displays as zone_text followed by 1.
        String tx = String.format(Locale.US, "%s%d", getString(R.string.zone_text), mData.zones.get(mSelectedZoneIndex).zone + 1);
        mZoneButton.setText(tx);
        mInside.setText(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).ambient_temp));
        mOutside.setText(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).outside_temp));

        // StoreResponse maps readings below -40 to 0xff (255), which lands here and hides both the
        // outside value and its label.
        if(mData.zones.get(mSelectedZoneIndex).outside_temp > 150 ) {
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        }
        else {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
        }


        mFault_tv.setText(mData.zones.get(mSelectedZoneIndex).faultString);

        // visibility is View.INVISIBLE for off and fan only, which hides the values in the set-point
        // and away fragments.
        Integer visibility;
        int mode = mData.zones.get(mSelectedZoneIndex).mode & 0x0f;

        // Off hides the mode, fan and away/home controls. Fan only keeps the mode and fan controls
        // but hides away/home and the set-point values.
        if(mode == mode_off) {
            mPower_button_img.setImageResource(R.drawable.off_button);
            setAwayHomeButtonVisable(View.INVISIBLE);
            setModeButtonVisable(View.INVISIBLE);
            setFanButtonVisable(View.INVISIBLE);
            visibility = View.INVISIBLE;
        }
        else {
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisable(View.VISIBLE);
            if (mode == mode_fanonly) {
                setAwayHomeButtonVisable(View.INVISIBLE);
                setFanButtonVisable(View.VISIBLE);
                visibility = View.INVISIBLE;
            }
            else
            {
                setAwayHomeButtonVisable(View.VISIBLE);
                setFanButtonVisable(View.VISIBLE);
                visibility = View.VISIBLE;
            }
        }

        // Both away limits are pushed on every render, even while the home or schedule fragment is
        // shown, so the away view is current when the user switches to it.
        mThermostatAwayModeFragment.SetAwayUL(mData.awayUL,
                                                    visibility,
                                                    mData.zones.get(mSelectedZoneIndex).setPointColor);
        mThermostatAwayModeFragment.SetAwayLL( mData.awayLL,
                                                    visibility,
                                                    mData.zones.get(mSelectedZoneIndex).setPointColor);

        // Only 1 and 3 have their own labels. Every other value, 192 and 255 included, is shown as
        // Auto.
        switch( mData.zones.get(mSelectedZoneIndex).fan) {
            case 0x01:
                mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
                break;
            case 0x03:
                mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
                break;
            case fan_auto:
            default:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                mFan_tv.setText("Auto");
                break;
        }

        // Update the mode label, icon and set point for the current mode
        switch(mode) {
            case mode_cool:
            case mode_off:
            case 6:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool));
                mModeButton_img.setImageResource(R.drawable.cool_mode);
                if( mData.userSchedule )
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                                                                        visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                else
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),
                                                                        visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_fanonly:
                mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
                mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
                // Fan only has no set point; the fixed "72" is passed but visibility hides it.
                mThermostat_Up_Down_Fragment.setSetpoint( "72", visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_furnace:
            case mode_heatpump:
            case mode_heatstrip:
                if(mode == mode_furnace) {
                    mMode_tv.setText(getString(R.string.tfrag_furnace));
                    mModeButton_img.setImageResource(R.drawable.furnace_mode);
                }
                else if(mode == mode_heatpump) {
                    mMode_tv.setText(getString(R.string.tfrag_mode_heatp));
                    mModeButton_img.setImageResource(R.drawable.heatpump_mode);
                }
                else {
                    mMode_tv.setText(getString(R.string.tfrag_mode_heats));
                    mModeButton_img.setImageResource(R.drawable.heatstrip_coil_mode);
                }

                if( mData.userSchedule )
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                    visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                else
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_furnCool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool_furnace));
                mModeButton_img.setImageResource(R.drawable.mode_furnace_auto);
                if( mData.userSchedule )
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                else
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_hp_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool_heatpump));
                mModeButton_img.setImageResource(R.drawable.mode_heatpump_auto);
                if( mData.userSchedule )
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                else
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_hs_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool_heatstrip));
                mModeButton_img.setImageResource(R.drawable.mode_heatstrip_auto);
                if( mData.userSchedule )
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                else
                    mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp),
                            visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            // An unknown code changes only the label. The mode icon keeps whatever was drawn
            // before.
            default:
                mMode_tv.setText(getString(R.string.tfrag_unknown));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),
                        visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
        }

        // update the last mode and fan
        if((mData.zones.get(mSelectedZoneIndex).mode & 0x0f) != 0) {
            lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
            lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
        }

        // LastConnectWIFI starts as true, so on a Bluetooth link the icon is redrawn on the first
        // render and afterwards only when the link type changes.
        if(LastConnectWIFI != mConnectWifi) {
            LastConnectWIFI = mConnectWifi;
            if (mConnectWifi)
                mWIFI_BT_img.setImageResource(R.drawable.wifi);
            else
                mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
        }
    }

    /**
     * The helpers below set an icon and its text label to the same visibility, so the two never
     * disagree.
     */
    private void setModeButtonVisable(Integer flag) {
        mModeButton_img.setVisibility(flag);
        mMode_tv.setVisibility(flag);
    }

    private void setFanButtonVisable(Integer flag) {
        mFanButton_img.setVisibility(flag);
        mFan_tv.setVisibility(flag);
    }

    private void setAwayHomeButtonVisable(Integer flag) {
        mSchedule_img.setVisibility(flag);
        mAwayHomeSchedMode_tv.setVisibility(flag);
    }

    /**
     * Values are whole °F. Celsius is found in tenths, then truncated toward zero. For example, 75
     * gives 43*50/9 = 238.8, which truncates to 238 and shows as 23.8°C; 31 gives -5.5, which
     * truncates to -5 and shows as -0.5°C.
     */
    private String GetTemperatureString( Integer temperature ) {
        String value;
        if(mCelsius) {
            double x = (temperature - 32.0) * 50.0 / 9.0;
            x = (int)x / 10.0;
            value = x + "\u00B0C";
        }
        else
            value = temperature + "\u00B0F";

        return value;
    }

    /**
     * Moves to the next mode the zone's installed equipment allows. For example, with the furnace
     * and heat pump switches set, the order is cool, furnace, fan only, heat pump, furnace/cool,
     * heat pump/cool, then back to cool. A zone that is off stays off.
     */
    private void mode_button_pressed() {
        StartIgnoreStatus();

        byte newMode;

        // The switch reads only the low nibble, so any high bits are dropped when the new mode is
        // written back.
        byte m = (byte)(mData.zones.get(mSelectedZoneIndex).mode & 0x0f);

        switch(m) {
            case mode_cool:
                if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                    newMode = mode_furnace;
                else
                    newMode = mode_fanonly;
                break;
            case mode_off:
                newMode = mode_off;
                break;
            case mode_furnace:
                newMode = mode_fanonly;
                break;
            case mode_fanonly:
                if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                    newMode = mode_heatpump;
                else if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                    newMode = mode_heatstrip;
                else if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                    newMode = mode_furnCool;
                else
                    newMode = mode_cool;
                break;
            case mode_heatpump:
                if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                    newMode = mode_heatstrip;
                else if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                    newMode = mode_furnCool;
                else
                    newMode = mode_hp_cool;
                break;
            case mode_heatstrip:
                if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                    newMode = mode_furnCool;
                else if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                    newMode = mode_hp_cool;
                else
                    newMode = mode_hs_cool;
                break;
            case mode_furnCool:
                if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                    newMode = mode_hp_cool;
                else if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                    newMode = mode_hs_cool;
                else
                    newMode = mode_cool;
                break;
            case mode_hp_cool:
                if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                    newMode = mode_hs_cool;
                else
                    newMode = mode_cool;
                break;
            case mode_hs_cool:
                newMode = mode_cool;
                break;
            default:
                newMode = mode_cool;
                break;
        }

        mData.zones.get(mSelectedZoneIndex).mode = newMode;

        String modeStr = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;
        String pwrStr = "\"power\":\"On\"";
        // Queued under the key "mode". sendCommand matches by substring, so this also replaces a
        // queued power entry, because that entry contains "mode" too.
        sendCommand("mode", modeStr + ", " + pwrStr);
        setViewStates();

    }

    /**
     * Toggles the zone between off (mode 0, fan auto) and the last remembered mode and fan. The
     * mode sent is captured before the systemPower check. The power field is On when the system
     * was off or the zone is turned on, otherwise Off.
     */
    private void power_button_pressed() {
        StartIgnoreStatus();

        // Compares the whole mode value with 0, not the low nibble that setViewStates tests.
        if(mData.zones.get(mSelectedZoneIndex).mode == mode_off) {
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;
        }
        else {
            lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
            lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        }

        // Captured before the systemPower branch. For example, with the zone in cool and
        // systemPower true, the zone goes off, "mode":0 is captured, and the else branch sends
        // power Off.
        String modeStr = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;

        String onOffStr;
        if(!mData.systemPower || mData.zones.get(mSelectedZoneIndex).mode != mode_off) {
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;
            mPower_button_img.setImageResource(R.drawable.on_button);
            onOffStr = "\"power\":\"On\"";
            mData.systemPower = true;
        }
        else {
            mPower_button_img.setImageResource(R.drawable.off_button);
            onOffStr = "\"power\":\"Off\"";
            mData.systemPower = false;
        }

        // Queued under "power", which also matches a queued mode entry, since that entry contains
        // "power":"On", so only the latest of the two is sent.
        sendCommand("power", modeStr + ", " + onOffStr);
        setViewStates();
    }

    /**
     * Cycles 255, then 1, then 3, then back to 255. Any other value, fan_auto included, goes to
     * 255, which setViewStates labels Auto.
     */
    private void fan_button_pressed() {
        if(mData.zones.get(mSelectedZoneIndex).fan == 255)
            mData.zones.get(mSelectedZoneIndex).fan = 1;
        else if(mData.zones.get(mSelectedZoneIndex).fan == 1)
            mData.zones.get(mSelectedZoneIndex).fan = 3;
        else if(mData.zones.get(mSelectedZoneIndex).fan == 3)
            mData.zones.get(mSelectedZoneIndex).fan = 255;
        else
            mData.zones.get(mSelectedZoneIndex).fan = 255;

        // Drawing before queuing changes nothing, because sendCommand reads only the string built
        // below.
        setViewStates();

        String cmdStr = "\"fan\":" + mData.zones.get(mSelectedZoneIndex).fan;
        sendCommand("fan", cmdStr);
    }

    /**
     * Pending "key":value fragments for the next Change message. sendCommand keeps one entry per
     * search key, and change_runnable empties the list when it sends.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();

    /**
     * Any queued entry containing searchStr is replaced by newStr, which goes to the end of the
     * list. Looping over a clone lets entries be removed without a
     * ConcurrentModificationException. Each call restarts the 1 s timer, so several quick taps go
     * out as one message holding the last values.
     */
    private void sendCommand(String searchStr, String newStr ) {
        StartIgnoreStatus();
        boolean found = false;

        ArrayList<String> tmpChanges = (ArrayList<String>) mChanges.clone();

        for(String item : tmpChanges) {
            if(item.contains(searchStr)) {
                mChanges.remove(item);
                mChanges.add(newStr);
                found = true;
            }
        }

        if(!found)
            mChanges.add(newStr);

        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }

    // Called from the Thermostat Temperature Up/Down Fragment
    @Override
    public void onThermostatUpDownChange(Integer direction) {
        if(mIgnoreButtonPress)
            return;

        Integer newSetPoint;
        String tx;

        if( mData.userSchedule ) {
            newSetPoint = mData.zones.get(mSelectedZoneIndex).schedule_sp + direction;

            if(newSetPoint > 90)
                newSetPoint = 40;
            else if (newSetPoint < 40)
                newSetPoint = 90;

            mData.zones.get(mSelectedZoneIndex).schedule_sp = newSetPoint;

            tx = "\"sched_sp\":" + newSetPoint;
            sendCommand("sched_sp", tx);
        }
        else if( (mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == MODE.COMM_COOL.ordinal() ) {
            newSetPoint = mData.zones.get(mSelectedZoneIndex).cool_sp + direction;

            if(newSetPoint > 90)
                newSetPoint = 40;
            else if (newSetPoint < 40)
                newSetPoint = 90;

            mData.zones.get(mSelectedZoneIndex).cool_sp = newSetPoint;

            tx = "\"cool_sp\":" + newSetPoint;
            sendCommand("cool_sp", tx);
        }
        else if( (mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == MODE.COMM_FANONLY.ordinal() ) {
            // There is no heat or cool temperature up and down, discard the change
        }
        else if( (mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == MODE.COMM_FURNACE.ordinal() ||
                 (mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == MODE.COMM_HEATPUMP.ordinal() ||
                 (mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == MODE.COMM_HEATSTRIP.ordinal() ) {

            newSetPoint = mData.zones.get(mSelectedZoneIndex).heat_sp + direction;

            if(newSetPoint > 90)
                newSetPoint = 40;
            else if (newSetPoint < 40)
                newSetPoint = 90;

            mData.zones.get(mSelectedZoneIndex).heat_sp = newSetPoint;

            tx = "\"heat_sp\":" + newSetPoint;
            sendCommand("heat_sp", tx);
        }
        else {    // Auto is selected
            newSetPoint = mData.zones.get(mSelectedZoneIndex).auto_sp+ direction;

            if(newSetPoint > 90)
                newSetPoint = 40;
            else if (newSetPoint < 40)
                newSetPoint = 90;

            mData.zones.get(mSelectedZoneIndex).auto_sp = newSetPoint;

            tx = "\"auto_sp\":" + newSetPoint;
            sendCommand("auto_sp", tx);
        }
        setViewStates();
    }

    /**
     * The order matters: ordinals 0 to 5 line up with mode_off through mode_heatstrip and are
     * compared against the masked mode.
     */
    private enum MODE {
        COMM_OFF,
        COMM_COOL,
        COMM_FURNACE,
        COMM_FANONLY,
        COMM_HEATPUMP,
        COMM_HEATSTRIP
    }

    private Boolean LastConnectWIFI = true;


    /**
     * While true, status replies are dropped in handleRXdata and missed replies are not reported
     * to the application. It is cleared by statusIgnoreRunnable or by an "OK" response.
     */
    private Boolean mStatusIgnore = false;

    //Send a message to get the status from the Zeta devices
    private boolean mStatusRequested = false;
    private Integer mMissedStatusCount = 0;

    private int mSendTimeAndZone = 4; // Send time and zone four times then switch to normal status update
    /**
     * The email is added to the first request made over WiFi, then never again for this activity
     * instance.
     */
    private Boolean mSendEmail = true;
    private boolean mLocationPermissionAsked = false;
    /**
     * Makes sure the update dialog is built only once, even though every later newer-firmware
     * status triggers it again.
     */
    private boolean mResetMessageShown = false;

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    /**
     * Builds and sends one status request, counts unanswered requests, and reschedules itself
     * every 4 s. An example Bluetooth request is {"Type":"Get Status","Zone":0, "TZ":"EST+4",
     * "LAT":"…", "LON":"…", "DST":60, "TM":…}.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // Always asks for zone 0; the reply carries every zone in its status object.
            String request = "{\"Type\":\"Get Status\",\"Zone\":" + 0;

            if(!EasyTouch_RV.mConnectWifi) {
                if(mSendTimeAndZone > 0) {
                    java.util.TimeZone tz = java.util.TimeZone.getDefault();
                    java.util.Date now = new java.util.Date();
                    String displayName = "";

                    // Offsets are whole hours because of integer division. Example: a raw offset
                    // of -5 h with 1 h DST in effect gives |-5 + 1| = 4, sent as "EST+4"; the sign
                    // is inverted as POSIX expects, so UTC+2 is sent as "EST-2".
                    int dstOffset = java.util.TimeZone.getDefault().getDSTSavings() / (3600 * 1000);
                    int tzOffset = java.util.TimeZone.getDefault().getRawOffset() / (3600 * 1000);

                    if(tz.inDaylightTime(now)) {
                        // Sent only over Bluetooth and only while mSendTimeAndZone is positive,
                        // which is the first four polls.
                        displayName += ("EST" + (tzOffset + dstOffset > 0 ? "-" : "+") + Math.abs(tzOffset + dstOffset));
                    } else {
                        displayName += ("EST" + (tzOffset > 0 ? "-" : "+") + Math.abs(tzOffset));
                    }

                    String timezone = ", \"TZ\":\"" + displayName + "\"";

                    request += timezone;
                }

                if(!EasyTouch_RV.mConnectWifi) {
                    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    // Location is added only when coarse or fine permission is already held. When
                    // neither is held, the user is asked once and this poll goes out without
                    // location.
                    Boolean coarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    Boolean fine = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (!coarse && !fine) {
                        if (!mLocationPermissionAsked && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Ask the user to grant the location permission
                            mLocationPermissionAsked = true;
                            requestPermission();
                        }
                    }
                    else {
                        Location location = null;
                        if (lm != null) {
                            // Only the cached fix is used: the GPS provider's, or the network
                            // provider's when only coarse permission is held. With no cached fix,
                            // LAT, LON and DST are omitted.
                            location = lm.getLastKnownLocation(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                        }
                        if(location != null) {
                            double longitude = location.getLongitude();
                            double latitude = location.getLatitude();

                            //double to 0.00000 5 digit string
                            String lon = String.format(Locale.US, "%.5f", longitude);
                            String lat = String.format(Locale.US, "%.5f", latitude);

                            String latitude_str = ", \"LAT\":\"" + lat + "\"";
                            request += latitude_str;

                            String longitude_str = ", \"LON\":\"" + lon + "\"";
                            request += longitude_str;

                            Calendar calendar = Calendar.getInstance();
                            TimeZone timeZone = calendar.getTimeZone();
                            // The DST amount is sent in minutes whether or not DST is in effect
                            // now. For example, 3 600 000 ms becomes 60.
                            String dstOffset_str = ", \"DST\":" + timeZone.getDSTSavings()/60000;
                            request += dstOffset_str;
                        }
                    }
                }
            }

            // Counts down on every poll, whatever the link, so switching to Bluetooth later may
            // send no time zone.
            if(mSendTimeAndZone > 0)
                mSendTimeAndZone--;

            // When the WiFi is connected tx the email address one time
            if(mSendEmail && EasyTouch_RV.mConnectWifi) {
                // If no email was saved, an empty string is sent.
                SharedPreferences user_details = getApplicationContext().getSharedPreferences("user_details", MODE_PRIVATE);
                if (null != user_details) {
                    String user_email = ", \"EM\":\"" + user_details.getString("email", "") + "\"";
                    request += user_email;
                }
                mSendEmail = false;
            }

            // The current time in whole Unix seconds closes every request.
            String time = ", \"TM\":" + (System.currentTimeMillis()/1000);
            request += time;
            request += "}";

            // If the flag is still set, the previous request got no reply. The count resets to 0
            // as soon as a request goes out after one that was answered.
            if(mStatusRequested) {
                mMissedStatusCount++;
                if(!mStatusIgnore)
                    mEasyTouchApp.MissedResponse();
                Log.d(LOG_TAG, "Missed status cnt: %d " + mMissedStatusCount);
            }
            else {
                mMissedStatusCount = 0;
            }

            // The request is sent even when the check below is about to close the screen.
            SendMessage(request);

            // The screen closes on the fifth poll when none of the four before it was answered.
            // That is about 16 s of silence, and it returns the Lost_Connection extra.
            if(mStatusRequested && mMissedStatusCount > 3) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Lost_Connection", true);
                setResult(4555, returnIntent);
                finish();
            }
            mStatusRequested = true;
            // The link icon is hidden until a Status reply makes it visible again, so it blinks
            // once per answered poll.
            mWIFI_BT_img.setVisibility(View.INVISIBLE);

            if(!mConnectWifi)
                mStatusHandler.postDelayed(statusRunnable, 4000);
            else {
                mStatusHandler.postDelayed(statusRunnable, 4000);
            }
        }
    };

    /**
     * Parsed thermostat state shared by every handler. Apart from the fields written by the
     * settings callback and the button handlers, each field is overwritten by StoreResponse on
     * every status that is not dropped.
     */
    public class Data_Class implements Serializable {

        int ActiveZone;
        Integer awayLL;
        Integer awayUL;
        Integer clockFlags;
        Integer parameterFlags;
        Integer statusFlags;
        Boolean alertEnabled;
        Integer alertLL;
        Integer alertUL;
        boolean systemPower;
        boolean metric;
        boolean home_away;
        boolean userSchedule;
        boolean setTime;

        private String mFW_Revision;

        List<Zone> zones = new ArrayList<>();

        /**
         * One entry per JSON array in the reply's status object. Its fields hold the raw mode and
         * fan codes and whole-degree temperatures.
         */
        class Zone {
            int zone;
            Boolean stageSwitch;
            Boolean furnaceSwitch;
            Boolean dehumidifySwitch;
            Boolean extStageSwitch;
            Boolean heatPumpSwitch;
            Boolean heatStripSwitch;
            Boolean CompressorActive;
            Boolean HeatPumpActive;
            Boolean FurnaceActive;
            Boolean HeatStripActive;
            Boolean FanActive;
            int faultByte;
            int rh_sp;

            int mode;
            int fan;
            int heat_sp;
            int cool_sp;
            int auto_sp;
            int schedule_sp;
            int ambient_temp;
            int outside_temp;
            int index;

            int setPointColor;

            String faultString;
        }

        /**
         * Expects the revision as three dot-separated integers. For example, "1.0.6" and "1.1.0"
         * give true, while "1.0.5" and "0.9.9" give false.
         */
        private boolean isNewerThanRev5(String value) {
            String[] splitStr = value.split("\\.");

            // True when the revision is greater than 1.0.5
            return Integer.parseInt(splitStr[0]) > 1 ||
                    (Integer.parseInt(splitStr[0]) == 1 && Integer.parseInt(splitStr[1]) > 0) ||
                    (Integer.parseInt(splitStr[0]) == 1 && Integer.parseInt(splitStr[1]) == 0 && Integer.parseInt(splitStr[2]) > 5);

        }

        /**
         * Returns true only for firmware newer than 1.0.5, in which case nothing else is parsed
         * and the caller shows the update dialog. In every other case it parses and returns false,
         * JSONException included. Fields assigned before a failure keep their new values, and
         * zones may be left empty.
         */
        private boolean StoreResponse( JSONObject response) {
            try {
                mFW_Revision = response.getString("REV");

                // Revisions newer than 1.0.5 are not handled by this screen
                if(isNewerThanRev5(mFW_Revision)) {
                    // Store the new firmware revision on the thing
                    mSelectedThing.FW_Rev = mFW_Revision;
                    // The new revision is stored on the selected thing through the service binder
                    // before this screen asks the user to reopen it.
                    mAWS_Service_Binder.AddUpdateThing(mSelectedThing);
                    return true;
                }
                else if(!(mFW_Revision.equals(mSelectedThing.FW_Rev))) {
                    // Store the new firmware revision on the thing
                    mSelectedThing.FW_Rev = mFW_Revision;
                    mAWS_Service_Binder.AddUpdateThing(mSelectedThing);
                }

                ActiveZone = response.getInt("AZ");
                parameterFlags = response.getInt("parmFlags");

                // Optional keys fall back to 100 and 40. Required keys such as AZ, parmFlags,
                // clockFlags and the away limits throw if missing, and that ends parsing.
                if(response.has("alertUL"))
                    alertUL = response.getInt("alertUL");
                else
                    alertUL = 100;

                if(response.has("alertLL"))
                    alertLL = response.getInt("alertLL");
                else
                    alertLL = 40;

                if(response.has("statusFlags")) {
                    statusFlags = response.getInt("statusFlags");
                    // Bit 0 of statusFlags is the alert-enable flag. The settings callback sets or
                    // clears the same bit.
                    alertEnabled = (statusFlags & 0x01) > 0;
                }
                else {
                    statusFlags = 0;
                    alertEnabled = false;
                }

                // Bit 0 of parmFlags is metric and bit 3 is system power. For example, parmFlags 9
                // gives both flags true.
                metric = (parameterFlags & 0x01) >0;
                systemPower = (parameterFlags & ( 1 << 3 )) > 0;

                clockFlags = response.getInt("clockFlags");
                // Bit 0 of clockFlags is home/away, bit 1 is the user schedule and bit 2 is
                // set-time. setNextOpMode toggles bit 0 of the same value.
                home_away = ( clockFlags & 0x01 ) > 0;
                userSchedule = ( clockFlags & 0x02 ) > 0;
                setTime = ( clockFlags & 0x04 ) > 0;

                awayUL = response.getInt("awayUL");
                awayLL = response.getInt("awayLL");

                // Keys are zone numbers as strings. Values that are not arrays are skipped. Index
                // counts the zones in the order the iterator returns the keys.
                JSONObject _status = response.getJSONObject("status");
                zones.clear();

                Iterator<String> keys = _status.keys();
                int index = 0;
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object value = _status.get(key);

                    if(value instanceof JSONArray) {
                        JSONArray obj = _status.getJSONArray(key);

                        // The zone number is the key
                        Zone newZone = new Zone();
                        newZone.zone = Integer.parseInt(key);

                        // Element 0 holds the equipment switches: bit 0 stage, bit 1 furnace, bit
                        // 2 heat pump, bit 3 heat strip, bit 4 dehumidify and bit 6 extra stage.
                        // mode_button_pressed reads them to choose the next mode.
                        int swByte = obj.getInt(0);
                        newZone.stageSwitch = (swByte & 0x01) > 0;
                        newZone.furnaceSwitch = (swByte & 0x02 )>0;
                        newZone.heatPumpSwitch = (swByte & 0x04 )>0;
                        newZone.dehumidifySwitch = (swByte & 0x10) > 0;
                        newZone.heatStripSwitch = (swByte & 0x08) > 0;
                        newZone.extStageSwitch = (swByte & 0x40) > 0;

                        // Element 1 holds what is running: bits 0 to 3 are compressor, furnace,
                        // heat pump and heat strip, and bit 7 is the fan. These choose the
                        // set-point color below.
                        swByte = obj.getInt(1);
                        newZone.CompressorActive = (swByte & 0x01) > 0;
                        newZone.FurnaceActive = (swByte & 0x02 )>0;
                        newZone.HeatPumpActive = (swByte & 0x04 )>0;
                        newZone.HeatStripActive = (swByte & 0x08 )>0;
                        newZone.FanActive = (swByte & (1 << 7) )>0;

                        // Codes 1 to 5 map to fault text. Zero and any unknown code give an empty
                        // string, which clears the fault view.
                        newZone.faultByte = obj.getInt(2);

                        if(newZone.faultByte == 0x0)
                            newZone.faultString = "";
                        else if(newZone.faultByte == 0x1)
                            newZone.faultString = "COMMUNICATION LOSS";
                        else if(newZone.faultByte == 0x2)
                            newZone.faultString = "OPEN INDOOR SENSOR";
                        else if(newZone.faultByte == 0x3)
                            newZone.faultString = "SHORTED INDOOR SENSOR";
                        else if(newZone.faultByte == 0x4)
                            newZone.faultString = "OUTDOOR SENSOR";
                        else if(newZone.faultByte == 0x5)
                            newZone.faultString = "OPEN FREEZE SENSOR";
                        else
                            newZone.faultString = "";


                        newZone.ambient_temp = obj.getInt(3);
                        newZone.outside_temp = obj.getInt(4);

                        // Readings below -40 are replaced by 0xff so setViewStates, which hides
                        // values above 150, hides the outside reading.
                        if(newZone.outside_temp < -40)
                            newZone.outside_temp = 0xff;


                        newZone.rh_sp = obj.getInt(5);
                        newZone.auto_sp = obj.getInt(6);
                        newZone.cool_sp = obj.getInt(7);
                        newZone.heat_sp = obj.getInt(8);
                        newZone.mode = obj.getInt(9);

                        // When system power is off, every zone is shown as off, whatever mode the
                        // zone reports.
                        if(!systemPower)
                            newZone.mode = mode_off;

                        // Codes above 9 are replaced by cool before any view reads them.
                        if(newZone.mode > 9)
                            newZone.mode = mode_cool;

                        // Heating wins over cooling: any active heat source gives red, the
                        // compressor alone gives blue, and otherwise the color is white.
                        if( newZone.HeatStripActive || newZone.HeatPumpActive || newZone.FurnaceActive ) {
                            newZone.setPointColor = Color.RED;
                        }
                        else if( newZone.CompressorActive ) {
                            newZone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);
                        } else {
                            newZone.setPointColor = Color.WHITE;
                        }

                        newZone.fan = obj.getInt(10);
                        newZone.schedule_sp = obj.getInt(11);
                        newZone.index = index;
                        index++;

                        zones.add(newZone);
                    }
                }

                // Reached only after a full parse, so the buttons become active with real zone
                // data behind them.
                mIgnoreButtonPress = false;

            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }

            return false;
        }
    }

    /**
     * Shared by every handler and by the status parser. Its zones list is replaced by
     * LoadDefault_mData and cleared and refilled by StoreResponse.
     */
    private final Data_Class mData = new Data_Class();

    // Handles the result returned from the settings screen
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // There are no request codes
                    final Intent data = result.getData();
                    if(data != null) {
                        // Processing continues after finish(), so the returned extras are still
                        // written into mData.
                        if (data.hasExtra("ReturnToSelect") && data.getBooleanExtra("ReturnToSelect", false)) {
                            finish();
                        }

                        // Updates only the local copy; the next status that is not dropped
                        // overwrites these fields from the device. If the ClockFlags extra is
                        // absent, clockFlags becomes 0.
                        if(data.hasExtra("NotifyLowLimit")) {
                            int tmp = data.getIntExtra("ClockFlags", 0x0);
                            mData.clockFlags = tmp;

                            mData.alertLL = data.getIntExtra("NotifyLowLimit",40);
                            mData.alertUL = data.getIntExtra("NotifyHighLimit",100);
                            mData.alertEnabled = data.getBooleanExtra("NotifyEnabled", false);

                            // Keeps bit 0 of statusFlags in line with alertEnabled, as
                            // StoreResponse reads it.
                            if(mData.alertEnabled)
                                mData.statusFlags |= 1;
                            else
                                mData.statusFlags &= ~1;
                        }
                        else {
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }
                    }
                }
            }
    );

    /**
     * Returns the shared result code with an "Invalid Password" extra so the caller can tell this
     * exit apart from the others.
     */
    private void invalidPasswordReturned() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Invalid Password", true);
        setResult(4555, returnIntent);
        finish();
    }

    /**
     * Only a "Response" whose RT is "Status" or "OK" changes state. Other types and response kinds
     * are only logged. Malformed JSON is printed and otherwise ignored.
     */
    private void handleRXdata(String data) {
        try {
            JSONObject dataJSON = new JSONObject(data);
            String message = dataJSON.getString("Type");

            if(message.compareTo("Response") == 0) {

                String responseType = dataJSON.getString("RT");
                if(responseType.compareTo("Status") == 0) {
                    // The outstanding flag is cleared and the icon shown before the ignore check,
                    // so a reply that arrives during the ignore window still counts as answered.
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);

                    if(mStatusIgnore)
                        return;

                    // Newer firmware skips rendering. The dialog shows once, and its OK closes the
                    // screen.
                    if(mData.StoreResponse(dataJSON)) {
                        if(!mResetMessageShown) {
                            mResetMessageShown = true;
                            ShowResetMessage();
                        }
                        return;
                    }
                    setViewStates();

                } else if (responseType.compareTo("Schedule") == 0) {

                } else if (responseType.compareTo("OK") == 0) {

                    // Acknowledges a change: it ends the ignore window early, so the next status
                    // reply is rendered.
                    mStatusIgnore = false;
                    mStatusRequested = false;

                } else {
                    Log.i(LOG_TAG,"RT: " + responseType);
                }
            }
            else if(message.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG,"status");
            }
            else if(message.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG,"schedule");
            }
            else if(message.compareTo("Change") == 0) {
                Log.v(LOG_TAG,"change");
            }
            else if(message.compareTo("Pair") == 0) {
                Log.v(LOG_TAG,"pair");
            }
            else {
                Log.i(LOG_TAG,"Undefined Rx message: " + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills mData with one placeholder zone that is off at 70°F, so the first render has data to
     * show. The equipment and activity Booleans stay null, and the handlers that read them are not
     * reached because mIgnoreButtonPress stays true until a status replaces this zone.
     */
    private void LoadDefault_mData() {
        mData.ActiveZone = 0;
        mData.awayLL = 40;
        mData.awayUL= 100;
        mData.clockFlags = 0;
        mData.home_away = false;
        mData.metric = false;
        mData.parameterFlags = 0;
        mData.systemPower = true;

        Data_Class.Zone newZone = new Data_Class().new Zone();

        newZone.ambient_temp = 70;
        newZone.auto_sp = 70;
        newZone.CompressorActive = false;
        newZone.cool_sp = 70;
        newZone.fan = fan_auto;
        newZone.heat_sp = 70;
        newZone.index = 0;
        newZone.mode = mode_off;
        // An outside value of 0 is not above 150, so the outside reading shows until a real status
        // arrives.
        newZone.outside_temp = 0;
        newZone.zone = 0;
        // Gray marks the placeholder; parsed zones use only red, blue or white.
        newZone.setPointColor = Color.GRAY;
        newZone.schedule_sp = 70;

        List<Data_Class.Zone> tmpZones = new ArrayList<>();
        tmpZones.add(newZone);
        mData.zones = tmpZones;
    }

    /**
     * Reuses the password prompt layout to tell the user to reopen the thermostat. Pressing OK
     * closes the screen.
     */
    private void ShowResetMessage() {
        @SuppressLint("InflateParams") View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder resetMessage = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        resetMessage.setView(promptView);

        TextView textView1 = promptView.findViewById(R.id.prompt_title);
        TextView textView2 = promptView.findViewById(R.id.prompt_line1_tv);
        TextView textView3 = promptView.findViewById(R.id.prompt_line2);
        textView1.setText("Update Found");
        textView2.setText("This thermostat was updated so this screen must close.");
        textView3.setText("Please open the thermostat again. This message will only show up once.");

        resetMessage.setPositiveButton("OK", (dialog, which) -> {
            finish();
        });
        AlertDialog dialog = resetMessage.create();
        // The button text color is set in the show listener because the dialog's buttons exist
        // only once it has been shown.
        dialog.setOnShowListener(dialog1 -> {
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(Color.BLACK);
        });
        dialog.show();
    }
}
