/*
 * Drives the control screen for one multi-zone thermostat. It polls the device for status every 4
 * seconds over Wi-Fi or Bluetooth, parses each JSON status reply into the inner data class, and
 * redraws the power, mode, fan, temperature and set-point views for the selected zone. A button
 * press edits the local zone copy at once and queues a key/value change; the changes are batched
 * into one "Change" message sent 1 second after the last edit. Each edit also opens a 3 second
 * window in which status replies are not stored, so a reply already in flight cannot undo the edit
 * on screen. Buttons stay inert until the first status reply is parsed, and more than three
 * unanswered polls in a row close the screen with a lost-connection result.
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
 * Handles clicks on its own views and the callbacks from the home and away set-point fragments.
 * Each exit that sets a result uses code 4555, and the extras in the result tell the caller why
 * the screen closed: none on back press, "Lost_Connection" after missed polls, or "Invalid
 * Password".
 */
public class Coleman_9000ZC_355 extends AppCompatActivity implements View.OnClickListener, ThermostatAwayMode_fragment.OnFragmentInteractionListener,
        Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = Coleman_9000ZC_355.class.getCanonicalName();
    Context mContext;

    /**
     * Application object that holds the transport choice (mConnectWifi), the selected device and
     * its topic, the service binders and the Celsius preference; every send and every temperature
     * string reads it.
     */
    private EasyTouch_RV             mEasyTouchApp;
    /**
     * Created anew in each onResume; it carries the self-rescheduling status poll chain.
     */
    private Handler                 mStatusHandler;
    private Button                  mZoneButton;
    private ImageView               mPower_button_img;
    private ImageView               mModeButton_img;
    private ImageView               mFanButton_img;
    private ImageView               mWIFI_BT_img;
    private TextView                mFan_tv;
    private TextView                mInside;
    private TextView                mOutside;
    private TextView                mOutsideLabel;
    private TextView                mMode_tv;
    private TextView                mFault_tv;
    private ImageView               mSchedule_img;
    private TextView                mAwayHomeSchedMode_tv;
    private FragmentManager         mFragmentManager;


    /**
     * Mode codes exchanged with the device in the "mode" field and stored in Zone.mode.
     */
    private final static byte mode_off          = 0;
    private final static byte mode_fan_only     = 1;
    private final static byte mode_cool         = 2;
    private final static byte mode_gas          = 3;
    private final static byte mode_electric     = 4;
    private final static byte mode_auto         = 5;

    /**
     * Last non-off mode and fan seen for the selected zone, recorded by setViewStates; the power
     * button restores them when it turns a zone back on.
     */
    private Integer lastFanMode = 0;
    private byte lastActiveMode = mode_fan_only;

    /**
     * Fan codes used in cool and fan-only modes, and in every case where the Compat333 table below
     * does not apply.
     */
    private final static byte fan_off       = 0;
    private final static byte fan_low       = 1;
    private final static byte fan_high      = 2;
    private final static byte fan_auto      = 3;

    /**
     * Second fan table, used only when Compat333 is set and the zone is in gas or electric mode.
     * fan2_high shares the number 0 with fan_off, so the mode decides which table a stored fan
     * value belongs to.
     */
    private final static byte fan2_high         = 0;
    private final static byte fan2_low          = 1;
    private final static byte fan2_auto_l       = 2;
    private final static byte fan2_auto_h       = 3;
    private final static byte fan2_no_fan       = 4;

    /**
     * Position in mData.zones, not the device zone number (that is Zone.zone). The zone button
     * advances it and wraps it to 0.
     */
    int mSelectedZoneIndex = 0;

    /**
     * True until StoreResponse first parses a status without a JSON error; while it is set,
     * onClick and onThermostatUpDownChange do nothing.
     */
    private Boolean                             mIgnoreButtonPress = true;

    /**
     * Both fragments are replaced through newInstance in DisplayOpModeFragment; setViewStates
     * pushes values into whichever instances are current, including the one not on screen.
     */
    private Thermostat_Up_Down_Fragment         mThermostat_Up_Down_Fragment        = new Thermostat_Up_Down_Fragment();
    private ThermostatAwayMode_fragment         mThermostatAwayModeFragment          = new ThermostatAwayMode_fragment();

    /**
     * Debounce handler for change_runnable, used by sendCommand and resetChangeRunnable.
     */
    private Handler                             mChangeHandler;

    /**
     * Away and schedule flags as last drawn. setViewStates compares them with mData and swaps the
     * set-point fragment only when one of them differs.
     */
    private Boolean                             mAwayMode                           = true;
    private Boolean                             mScheduleMode                       = true;

    /**
     * Ends the status-ignore window by running statusIgnoreRunnable.
     */
    private Handler                             mIgnoreStatusHandler;

    /**
     * Pending change fragments such as "mode":2, with at most one entry per key; sendCommand fills
     * the list and change_runnable empties it.
     */
    private final ArrayList<String> mChanges                         = new ArrayList<>();

    private final Data_Class mData = new Data_Class();
    /**
     * While true, Status replies update the link state but are not stored into mData, and missed
     * replies are not reported to the application.
     */
    private Boolean mStatusIgnore = false;

    /**
     * Counts down once per poll, so only the first 3 polls carry the "TZ" field, and only over
     * Bluetooth.
     */
    private int mSendTimeAndZone = 3;
    /**
     * The stored email goes out once, on the first poll sent over Wi-Fi.
     */
    private Boolean mSendEmail = true;

    /**
     * Set after each poll is sent and cleared by a Status or OK reply. When it is still true at
     * the next poll, the previous poll went unanswered; while it is true, change_runnable defers
     * sending.
     */
    private Boolean mStatusRequested = false;
    private Integer mMissedStatusCount = 0;

    /**
     * Transport icon state last drawn, so setViewStates resets the image only when mConnectWifi
     * changes.
     */
    private Boolean LastConnectWIFI = true;
    /**
     * Set once the location rationale dialog has been shown, so the dialog appears at most once
     * for this screen.
     */
    private Boolean mPermissionRequested = false;
    private Boolean mResetMessageShown = false;

    /**
     * Zone.systemConfig values (status array element 1) that choose the path of the mode button
     * cycle.
     */
    private final static byte config_cool_gas        = 1;
    private final static byte config_cool_electric   = 2;
    private final static byte config_cool_gas_electric = 3;
    private final static byte config_gas_only        = 4;
    private final static byte config_cool_only       = 0;

    /**
     * Order matters in this method. The application object is read before the title, the fragment
     * manager is set before DisplayOpModeFragment, and LoadDefault_mData runs first so that zone 0
     * exists for the first draw.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coleman_9000_z_c_355);

        mEasyTouchApp = (EasyTouch_RV)this.getApplicationContext();
        mContext = this;
        mChangeHandler = new Handler();

        mIgnoreButtonPress = true;
        TextView mTitle = findViewById(R.id.u_title_tv);
        // Requires the application's mSelectedThing to be set before this screen starts.
        mTitle.setText(mEasyTouchApp.mSelectedThing.NameOrLocation);

        ImageButton mSettings_btn = findViewById(R.id.u_settings_img);
        mSettings_btn.setOnClickListener(this);

        mInside = findViewById(R.id.u_ambient_tv);
        mOutside = findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = findViewById(R.id.dometic_mz_outside_tv);
        mPower_button_img    = findViewById(R.id.rvlincd_power_img);
        mModeButton_img      = findViewById(R.id.rvlincd_mode_img);
        mFanButton_img       = findViewById(R.id.rvlincd_fan_btn_img);
        mFan_tv              = findViewById(R.id.rvlinc_fan_tv);
        mMode_tv             = findViewById(R.id.rvlincd_mode_tv);
        mFault_tv            = findViewById(R.id.u_fault_tv);
        mZoneButton          = findViewById(R.id.u_button_zone);
        mSchedule_img        = findViewById(R.id.light_btn);
        mAwayHomeSchedMode_tv= findViewById(R.id.light_text);
        mZoneButton.setOnClickListener(this);

        View view = findViewById(R.id.u_power_ll);
        view.setOnClickListener(this);
        view = findViewById(R.id.u_mode_ll);
        view.setOnClickListener(this);
        view = findViewById(R.id.u_fan_ll);
        view.setOnClickListener(this);

        mWIFI_BT_img = findViewById(R.id.u_wifi_bt_img);
        if (mEasyTouchApp.mConnectWifi)
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        else
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);

        LinearLayout scheduleLayout = findViewById(R.id.rvlincd_schedule);
        scheduleLayout.setOnClickListener(this);

        mFragmentManager     = getSupportFragmentManager();

        mIgnoreStatusHandler = new Handler();
        mAwayMode = false;
        mScheduleMode = false;

        // Seeds a single default zone that is off, so the views and the set-point fragment have
        // data before any status arrives.
        LoadDefault_mData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");
        // Registered here and removed only in onDestroy, so replies are still handled while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

        // Initial home fragment. With the default zone off, its set point starts hidden.
        DisplayOpModeFragment(false, false);
    }

    @Override
    public void onBackPressed(){
        // Result 4555 with no extras marks a plain back press.
        Intent Answer = new Intent();
        setResult(4555, Answer);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the poll chain; onResume starts a new one.
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Posts the first poll at once; each run then reschedules itself 4 seconds later.
        mStatusHandler = new Handler();
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is set to null after it is unregistered, so a second pass through this
        // method does not unregister it again.
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        // Drops every pending callback, so no poll, ignore timeout or batched change runs after
        // destroy.
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
        if (mIgnoreStatusHandler != null)
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        if (mChangeHandler != null)
            mChangeHandler.removeCallbacks(change_runnable);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Every press is ignored until the first status has been parsed.
        if (!mIgnoreButtonPress) {
            int viewID = v.getId();
            if (viewID == R.id.u_mode_ll)
                mode_button_pressed();
            else if (viewID == R.id.u_power_ll)
                power_button_pressed();
            else if (viewID == R.id.u_fan_ll)
                fan_button_pressed();
            else if (viewID == R.id.rvlincd_schedule)
                setNextOpMode();
            else if (viewID == R.id.u_button_zone) {
                // Changes still queued belong to the zone shown now, so they go out before
                // switching.
                if (!mChanges.isEmpty()) {
                    // The handler copy is cancelled and the runnable is run directly.
                    // mStatusRequested is cleared for that one call so the send happens now rather
                    // than being deferred 250 ms (by then the zone index would already point to
                    // the next zone), and it is restored afterwards so the poll bookkeeping is
                    // unchanged.
                    mChangeHandler.removeCallbacks(change_runnable);
                    Boolean statusRequested = mStatusRequested;
                    mStatusRequested = false;
                    change_runnable.run();
                    mStatusRequested = statusRequested;
                }
                // Cycles through the zone list positions: with 3 zones the index goes 0, 1, 2, 0.
                mSelectedZoneIndex++;
                if (mSelectedZoneIndex >= mData.zones.size())
                    mSelectedZoneIndex = 0;
                // Queues a placeholder entry so that a Change message naming the newly selected
                // zone goes out 1 second later; change_runnable reads the zone from the current
                // index when it sends.
                sendCommand("null", "\"null\":0");
                setViewStates();
            } else if (viewID == R.id.u_settings_img) {
                // Hands the current alert limits, clock flags and firmware revision to the
                // settings screen; its reply is handled by settingsActivityLauncher.
                Intent settings_Activity = new Intent(this, Control_Settings.class);
                settings_Activity.putExtra("NotifyLowLimit", mData.alertLL);
                settings_Activity.putExtra("NotifyHighLimit", mData.alertUL);
                settings_Activity.putExtra("NotifyEnabled", mData.alertEnabled);
                settings_Activity.putExtra("ClockFlags", mData.clockFlags);
                settings_Activity.putExtra("revision", mData.mFW_Revision);
                settingsActivityLauncher.launch(settings_Activity);
            }
        }
    }

    /**
     * Updates the away / home mode & method to set the setpoints to away or home
     */
    private void setNextOpMode() {
        // Flips bit 0 (away) and keeps bit 1 (schedule). For example, clockFlags 2 becomes 3 and
        // shows the away fragment; 3 becomes 2 and shows the schedule fragment.
        mData.clockFlags ^= 1;
        if ((mData.clockFlags & 1)>0)
            DisplayOpModeFragment(false, true);
        else
            DisplayOpModeFragment((mData.clockFlags & 2)>0, false);

        // The whole new clockFlags value is queued, so the device receives both bits together.
        sendCommand("clockFlags", "\"clockFlags\":" + mData.clockFlags);
        setViewStates();
    }

    /**
     * Swaps the set-point frame between the away limits fragment and the single set-point
     * fragment, and sets the away, schedule or home icon and label. Away takes precedence over
     * Schedule.
     */
    private void DisplayOpModeFragment(Boolean Schedule, Boolean Away) {
        if (Away) {
            if (mData != null)
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.awayLL, mData.awayUL);
            else
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();

            // commitAllowingStateLoss lets the swap go through even when it is reached after the
            // activity state has been saved, for example from a status reply.
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment).commitAllowingStateLoss();
            mSchedule_img.setImageResource(R.drawable.mode_away);
            mAwayHomeSchedMode_tv.setText(R.string.away_text);
        } else {
            int visibility = View.VISIBLE;
            // Uses the zone's data only when the index is in range; otherwise it falls back to an
            // empty fragment.
            if (mData != null && mSelectedZoneIndex < 255 && mData.zones.size() > mSelectedZoneIndex) {
                int mode = mData.zones.get(mSelectedZoneIndex).mode;
                // Off and mode 6 hide the set point.
                if (mode == mode_off || mode == 6)
                    visibility = View.INVISIBLE;

                // The text shown comes from getActiveSetPoint, which uses the schedule set point
                // whenever the schedule is active.
                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(getActiveSetPoint(mode), visibility);
            } else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
            }

            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment).commitAllowingStateLoss();

            if (Schedule) {
                mSchedule_img.setImageResource(R.drawable.schedule_home);
                mAwayHomeSchedMode_tv.setText(R.string.schedule_text);
            }
            else {
                mSchedule_img.setImageResource(R.drawable.mode_home);
                mAwayHomeSchedMode_tv.setText(R.string.home_text);
            }
        }
    }

    /**
     * Returns the setpoint text shown for the given mode
     */
    String getActiveSetPoint(int mode) {
        // Schedule active overrides the mode. Otherwise cool uses cool_sp, auto uses auto_sp, and
        // every other mode (off, fan-only, gas, electric) uses heat_sp. mSelectedZoneIndex must be
        // a valid position in the zone list.
        if (mData.ScheduleActive)
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp);
        else if (mode == mode_cool)
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
        else if (mode == mode_auto)
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp);
        else
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
    }

    @Override
    public void onAwayModeButtonPress(String buttonPressed) {
        // The limits wrap instead of clamping: awayUL ranges from awayLL+2 to 90, and awayLL from
        // 45 to awayUL-2. For example, with LL 60 and UL 90, high_up gives 91, which wraps to 62;
        // high_down from 62 gives 61, which is below 62 and wraps to 90.
        if (mData != null) {
            if(buttonPressed.compareTo("high_up") == 0) {
                mData.awayUL++;
                if (mData.awayUL > 90)                 //limit is 90 degrees
                    mData.awayUL = mData.awayLL + 2;        //limit is low limit plus 2 degrees

                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if(buttonPressed.compareTo("high_down") == 0) {
                mData.awayUL--;
                if (mData.awayUL < mData.awayLL + 2)
                    mData.awayUL = 90;

                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if(buttonPressed.compareTo("low_up") == 0) {
                mData.awayLL++;
                // For example, with UL 75 and LL 73, low_up gives 74, which is above 73 and wraps
                // to 45.
                if (mData.awayLL > (mData.awayUL - 2))
                    mData.awayLL = 45;

                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            } else if(buttonPressed.compareTo("low_down") == 0) {
                mData.awayLL--;
                if (mData.awayLL < 45)
                    mData.awayLL = mData.awayUL - 2;

                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            }

            // The away fragment picks up the new limits through setViewStateVisibility.
            setViewStates();
        }
    }

    /**
     * Flushes the batched changes as one message. For example, zone 1 with pending "mode":2 and
     * "fan":1 produces {"Type": "Change","Changes": {"zone":1,"mode":2,"fan":1}}.
     */
    private final Runnable change_runnable = () -> {
        // When a poll is still unanswered, sending is pushed back 250 ms at a time until a reply
        // clears mStatusRequested.
        if (!mStatusRequested) {
            StringBuilder mLogMsg = new StringBuilder();
            mLogMsg.append("{\"Type\": \"Change\",");
            mLogMsg.append("\"Changes\": {");
            // The zone is read at send time, which is why the zone button flushes pending changes
            // before it moves the index.
            mLogMsg.append("\"zone\":").append(mData.zones.get(mSelectedZoneIndex).zone).append(",");

            Iterator<String> it = mChanges.iterator();
            while (it.hasNext()) {
                mLogMsg.append(it.next());
                mLogMsg.append(",");
            }

            // Trims the trailing comma. With no pending changes it trims the comma after the zone
            // value, which still leaves valid JSON.
            mLogMsg = new StringBuilder(mLogMsg.substring(0, mLogMsg.length() - 1));
            mLogMsg.append("}}");

            // The list is cleared before sending, so edits made after this point start a new
            // batch.
            mChanges.clear();
            SendMessage(mLogMsg.toString());
        } else
            resetChangeRunnable();
    };

    /**
     * Each retry also renews the 3 second ignore window, so a reply that arrives while the change
     * is still waiting is not stored.
     */
    private void resetChangeRunnable() {
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * Wi-Fi publishes to the selected device topic. Bluetooth writes the string's bytes in the
     * platform default charset. With no Bluetooth service or a null message, the message is logged
     * as an error and dropped.
     */
    private void SendMessage(String aMessage) {
        if (mEasyTouchApp.mConnectWifi)
            mEasyTouchApp.IoT_ServiceBinder.publishStringClick(mEasyTouchApp.mSelectedTopic, aMessage);
        else {
            if (mEasyTouchApp.mBluetoothLeService != null && aMessage != null)
                mEasyTouchApp.mBluetoothLeService.writeJSON_BT(aMessage.getBytes());
            else
                Log.e(LOG_TAG, "null Tx message");
        }
    }


    /**
     * Builds and sends one "Get Status" request, updates the missed-reply count and schedules the
     * next poll. Fields are appended in a fixed order: Zone, then TZ, LAT/LON/DST, EM and TM, each
     * included only under its own conditions.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            String mLogMsg = "{\"Type\":\"Get Status\",\"Zone\":0";

            if (!mEasyTouchApp.mConnectWifi && mSendTimeAndZone > 0) {
                TimeZone tz = TimeZone.getDefault();
                Date now = new Date();

                // Integer division keeps only whole hours, so a UTC+5:30 offset of 19,800,000 ms
                // becomes 5.
                int offsetInMillis = TimeZone.getDefault().getRawOffset();
                int dst = TimeZone.getDefault().getDSTSavings() / (3600 * 1000);
                offsetInMillis = offsetInMillis / (3600 * 1000);

                // Sent as "EST", a sign ("+" west of UTC, "-" east) and the absolute hour count.
                // For UTC-5 during daylight time: -5 + 1 = -4, sent as "EST+4".
                int hours = tz.inDaylightTime(now) ? dst + offsetInMillis : offsetInMillis;
                StringBuilder offset = new StringBuilder("EST" + (hours > 0 ? "-" : "+") + Math.abs(hours));
                mLogMsg = mLogMsg + ", \"TZ\":\"" + offset + "\"";
            }

            // Location goes over Bluetooth only, from the last known fix (GPS with fine location,
            // the network otherwise); with no fix yet the fields are left out.
            if (!mEasyTouchApp.mConnectWifi) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean access_coarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean access_fine = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (access_coarse || access_fine) {
                    if (locationManager != null) {
                        // Reads the last cached fix only; no new location request is made.
                        @SuppressLint("MissingPermission") Location lastKnownLocation = locationManager.getLastKnownLocation(access_fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                        if (lastKnownLocation != null) {
                            String lon = String.format(Locale.US, "%.5f", lastKnownLocation.getLongitude());
                            String lat = String.format(Locale.US, "%.5f", lastKnownLocation.getLatitude());
                            mLogMsg = mLogMsg + ", \"LAT\":\"" + lat + "\"";
                            mLogMsg = mLogMsg + ", \"LON\":\"" + lon + "\"";
                            // DST is the zone's daylight saving amount in minutes, for example
                            // 3,600,000 / 60000 = 60. It is sent whether or not daylight time is
                            // in effect now.
                            mLogMsg = mLogMsg + ", \"DST\":" + Calendar.getInstance().getTimeZone().getDSTSavings() / 60000;
                        }
                    }
                } else {
                    // Each poll re-checks permission, so a grant takes effect on the next poll. The
                    // dialog is shown once for this screen.
                    if (!mPermissionRequested && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionRequested = true;
                        requestPermission();
                    }
                }
            }

            // Decrements on Wi-Fi polls too, so the TZ budget is used up by the first 3 polls
            // whichever transport they use.
            if (mSendTimeAndZone > 0)
                mSendTimeAndZone--;

            // Reads "email" from the "user_details" preferences, or an empty string when none is
            // stored.
            if (mSendEmail && mEasyTouchApp.mConnectWifi) {
                SharedPreferences userDetails = getApplicationContext().getSharedPreferences("user_details", MODE_PRIVATE);
                if (userDetails != null)
                    mLogMsg = mLogMsg + ", \"EM\":\"" + userDetails.getString("email", "") + "\"";

                mSendEmail = false;
            }

            // TM is the phone time in whole seconds since the Unix epoch.
            mLogMsg = mLogMsg + ", \"TM\":" + System.currentTimeMillis() / 1000;
            mLogMsg = mLogMsg + "}";

            // A flag still set here means the previous poll got no Status or OK reply. The
            // application is told about the miss unless the ignore window is open.
            if (mStatusRequested) {
                mMissedStatusCount++;
                if (!mStatusIgnore)
                    mEasyTouchApp.MissedResponse();
            } else
                mMissedStatusCount = 0;

            SendMessage(mLogMsg);


            // The counter reaches 4 on the fifth poll with no reply in between, about 16 seconds
            // after the first unanswered poll; that poll is still sent before the screen closes.
            if (mStatusRequested && mMissedStatusCount > 3) {
                Intent Answer = new Intent();
                Answer.putExtra("Lost_Connection", true);
                setResult(4555, Answer);
                finish();
            }
            mStatusRequested = true;
            // The transport icon stays hidden until a Status reply makes it visible again, so it
            // blinks with each successful round trip.
            mWIFI_BT_img.setVisibility(View.INVISIBLE);
            mStatusHandler.postDelayed(statusRunnable, 4000);
        }
    };

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    /**
     * Removing the pending timeout first means the window always ends 3 seconds after the latest
     * call.
     */
    private void StartIgnoreStatus() {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }


    /**
     * The dialog has only an OK button. Dismissing it another way leaves mPermissionRequested set,
     * so it is not offered again on this screen.
     */
    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission");
        builder.setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (di, i) -> requestPermissionNow(Manifest.permission.ACCESS_COARSE_LOCATION));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermissionNow(String Permission) {
        ActivityCompat.requestPermissions(this, new String[] { Permission }, 100);
    }

    /**
     * Redraws everything for the selected zone; it does nothing when the index is out of range or
     * the list is empty.
     */
    private void setViewStates() {
        if (mSelectedZoneIndex < mData.zones.size() && mData.zones.size() != 0) {
            final Data_Class.Zone mZoneData = mData.zones.get(mSelectedZoneIndex);

            // The fragment is replaced only when the away or schedule state changes, so routine
            // polls keep the current fragment instance and just update it.
            if (mAwayMode != mData.AwayModeActive || mScheduleMode != mData.ScheduleActive) {
                mAwayMode = mData.AwayModeActive;
                mScheduleMode = mData.ScheduleActive;
                DisplayOpModeFragment(mScheduleMode, mAwayMode);
            }

            // The zone number shown is one-based: device zone 0 appears as zone 1.
            mZoneButton.setText(String.format(Locale.US, "%s %d", getString(R.string.zone_text), mZoneData.zone + 1));
            mInside.setText(GetTemperatureString(mZoneData.zoneTemp));
            mFault_tv.setText("");

            int mode = mData.zones.get(mSelectedZoneIndex).mode;
            // Visibility is decided first because setModeState passes it on to the set-point
            // fragment.
            Integer setPointVisibility = setViewStateVisibility(mode, mZoneData);

            setFanState(mZoneData);
            setModeState(mode, setPointVisibility);

            // Only the low three bits are tested, so mode 0 (off) is never recorded. For example,
            // mode 2 records lastActiveMode 2 along with the current fan value.
            if ((mData.zones.get(mSelectedZoneIndex).mode & 0x7) != 0) {
                lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
                lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            }

            if (LastConnectWIFI != mEasyTouchApp.mConnectWifi) {
                LastConnectWIFI = mEasyTouchApp.mConnectWifi;
                if (mEasyTouchApp.mConnectWifi)
                    mWIFI_BT_img.setImageResource(R.drawable.wifi);
                else
                    mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Shows or hides the power, mode, fan and away/home controls for the mode and returns the
     * set-point visibility. Off hides everything; fan-only shows the fan but hides the set point;
     * the fan control is also shown for cool, and for any other active mode when Compat333 is set.
     */
    private Integer setViewStateVisibility(int mode, Data_Class.Zone zone) {
        Integer setPointVisibility;
        if (mode == mode_off) {
            mPower_button_img.setImageResource(R.drawable.off_button);
            setPointVisibility = View.INVISIBLE;

            setModeButtonVisable(View.INVISIBLE);
            setFanButtonVisable(View.INVISIBLE);

            setAwayHomeButtonVisable(View.INVISIBLE);
        } else {
            mPower_button_img.setImageResource(R.drawable.on_button);
            setPointVisibility = View.VISIBLE;
            setModeButtonVisable(View.VISIBLE);
            setAwayHomeButtonVisable(View.VISIBLE);

            if (mode == mode_fan_only) {
                setPointVisibility = View.INVISIBLE;
                setFanButtonVisable(View.VISIBLE);
            } else if (mode == mode_cool)
                setFanButtonVisable(View.VISIBLE);
            else if (mData.Compat333)
                setFanButtonVisable(View.VISIBLE);
            else
                setFanButtonVisable(View.INVISIBLE);
        }

        // StoreResponse stores 255 when the outside temperature is missing or below -40, so any
        // value above 150 hides the outdoor reading and its label.
        if (mData.outside_temp > 150 ) {
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        } else {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
            mOutside.setText(GetTemperatureString(mData.outside_temp));
        }

        // The away fragment gets the limits and zone color even while it is not displayed.
        mThermostatAwayModeFragment.SetAwayUL(mData.awayUL, setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        mThermostatAwayModeFragment.SetAwayLL(mData.awayLL, setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);

        // A single-zone system hides the zone button.
        if (mData.zones.size() == 1)
            mZoneButton.setVisibility(View.INVISIBLE);
        else
            mZoneButton.setVisibility(View.VISIBLE);

        return setPointVisibility;
    }

    /**
     * Compat333 with gas or electric reads the fan through the fan2 table and falls back to off
     * for any other value. In every other case a fan_off value changes neither view, and a value
     * outside the table shows the auto icon and leaves the text as it was.
     */
    private void setFanState(Data_Class.Zone zone) {
        Integer fan = mData.zones.get(mSelectedZoneIndex).fan;
        if (mData.Compat333 && (zone.mode == mode_electric || zone.mode == mode_gas)) {
            if (fan == fan2_high) {
                mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
            } else if (fan == fan2_low) {
                mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
            } else if (fan == fan2_auto_l) {
                mFanButton_img.setImageResource(R.drawable.fanonly_mode_gray);
                mFan_tv.setText(R.string.fan_auto_low);
            } else if (fan == fan2_auto_h) {
                mFanButton_img.setImageResource(R.drawable.fanonly_mode_gray);
                mFan_tv.setText(R.string.fan_auto_high);
            } else { //off
                mFanButton_img.setImageResource(R.drawable.fan_off_clear_bkgnd);
                mFan_tv.setText(getString(R.string.tfrag_fan_off));
            }
        } else if (fan != fan_off) {
            if (fan == fan_low) {
                mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
            } else if (fan == fan_high) {
                mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
            } else if (fan == fan_auto) {
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                // Low nibble 0 (off) or 6 shows the auto icon labelled as off.
                if ((zone.mode & 0xf) == 0 || (zone.mode & 0xf) == 6)
                    mFan_tv.setText(getString(R.string.tfrag_fan_off));
                else
                    mFan_tv.setText("Auto");
            } else
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
        }
    }

    /**
     * Sets the mode label and icon and the set point for the mode. When the schedule is active,
     * schedule_sp replaces the mode's own value for cool, gas, electric and auto. Off and unknown
     * modes show cool_sp, and fan-only shows auto_sp.
     */
    private void setModeState(int mode, Integer setPointVisibility) {
        if (mode == mode_off) {
            mMode_tv.setText(getString(R.string.tfrag_zone_off));
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (mode == mode_fan_only) {
            mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
            mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_cool) {
            mMode_tv.setText(getString(R.string.tfrag_mode_cool));
            mModeButton_img.setImageResource(R.drawable.cool_mode);
            if (mData.ScheduleActive)
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            else
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_gas) {
            // AquaEnabled changes only the label and icon of gas mode; the set point logic is the
            // same.
            if (mData.AquaEnabled) {
                mMode_tv.setText(getString(R.string.tfrag_aqua));
                mModeButton_img.setImageResource(R.drawable.aqua_mode);
            } else {
                mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                mModeButton_img.setImageResource(R.drawable.furnace_mode);
            }
            if (mData.ScheduleActive)
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            else
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_electric) {
            mMode_tv.setText(getString(R.string.tfrag_mode_electric));
            if (mData.ScheduleActive)
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            else
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            mModeButton_img.setImageResource(R.drawable.mode_electric_heat);
        } else if (mode == mode_auto) {
            mMode_tv.setText(getString(R.string.tfrag_mode_auto));
            mModeButton_img.setImageResource(R.drawable.auto_mode);
            if (mData.ScheduleActive)
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
            else
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else {
            mMode_tv.setText(getString(R.string.tfrag_unknown));
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), setPointVisibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        }
    }

    private void setModeButtonVisable(Integer Visibility) {
        mModeButton_img.setVisibility(Visibility);
        mMode_tv.setVisibility(Visibility);
    }

    private void setFanButtonVisable(Integer Visibility) {
        mFanButton_img.setVisibility(Visibility);
        mFan_tv.setVisibility(Visibility);
    }

    private void setAwayHomeButtonVisable(Integer Visibility) {
        mSchedule_img.setVisibility(Visibility);
        mAwayHomeSchedMode_tv.setVisibility(Visibility);
    }


    /**
     * Celsius is truncated toward zero to one decimal. For example, 71°F gives 39 * 50 / 9 =
     * 216.67, which becomes 216 and then 21.6°C.
     */
    private String GetTemperatureString(Integer inF) {
        if (mEasyTouchApp.mCelsius) {
            double tempCelsius = (int)((inF - 32.0) * 50.0 / 9.0) / 10.0;
            return tempCelsius + "\u00B0" + "C";
        } else
            return inF + "\u00B0" + "F";
    }


    /**
     * The cycle follows the zone's systemConfig. Cool-only: off, fan, cool, fan. Cool+gas: off,
     * fan, cool, gas, auto, fan. Cool+electric: off, fan, cool, electric, auto, fan.
     * Cool+gas+electric: off, fan, cool, gas, electric, auto, fan. Gas-only: off, then gas, which
     * stays gas. An unlisted mode becomes off.
     */
    private void mode_button_pressed() {
        // The ignore window opens first so a status reply already in flight cannot revert the new
        // mode on screen.
        StartIgnoreStatus();
        byte mode = (byte) mData.zones.get(mSelectedZoneIndex).mode;

        byte new_mode = mode_off;
        int config = mData.zones.get(mSelectedZoneIndex).systemConfig;
        switch(mode) {
            case mode_off:
                if (config == config_gas_only)
                    new_mode = mode_gas;
                else
                    new_mode = mode_fan_only;
                break;
            case mode_fan_only:
                new_mode = mode_cool;
                break;
            case mode_cool:
                if (config == config_cool_gas || config == config_cool_gas_electric)
                    new_mode = mode_gas;
                else if (config == config_cool_electric)
                    new_mode = mode_electric;
                else if (config == config_cool_only) {
                    new_mode = mode_fan_only;
                } else
                    new_mode = mode_cool;
                break;
            case mode_gas:
                if (config == config_cool_electric || config == config_cool_gas_electric) {
                    // The no-fan code (4) is valid only in gas, so it is replaced before the
                    // switch to electric.
                    if (mData.zones.get(mSelectedZoneIndex).fan == fan2_no_fan)
                        mData.zones.get(mSelectedZoneIndex).fan = fan_low;
                    new_mode = mode_electric;
                } else if (config == config_gas_only)
                    new_mode = mode_gas;
                else {
                    // Entering auto from gas or electric sets fan to low locally; only the mode is
                    // queued.
                    mData.zones.get(mSelectedZoneIndex).fan = fan_low;
                    new_mode = mode_auto;
                }

                break;
            case mode_electric:
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
                new_mode = mode_auto;
                break;
            case mode_auto:
                new_mode = mode_fan_only;
                break;
        }

        // Fan-only does not offer auto fan, so auto falls back to low.
        if (new_mode == mode_fan_only && mData.zones.get(mSelectedZoneIndex).fan == fan_auto)
            mData.zones.get(mSelectedZoneIndex).fan = fan_low;

        mData.zones.get(mSelectedZoneIndex).mode = new_mode;

        sendCommand("mode", "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);
        setViewStates();
    }


    /**
     * Turning on restores lastActiveMode and lastFanMode, which are shared by all zones and were
     * recorded by setViewStates from status. Turning off saves the zone's mode and fan into its
     * lastMode and lastFanMode. In both cases only the mode is queued; the fan value set here is
     * local and the next stored status replaces it.
     */
    private void power_button_pressed() {
        StartIgnoreStatus();
        if (mData.zones.get(mSelectedZoneIndex).mode == mode_off) {//turn ZONE on
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;
        } else { //turn ZONE off
            mData.zones.get(mSelectedZoneIndex).lastMode = mData.zones.get(mSelectedZoneIndex).mode;
            mData.zones.get(mSelectedZoneIndex).lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            mData.zones.get(mSelectedZoneIndex).fan = fan_off;
        }

        sendCommand("mode", "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);
        setViewStates();
    }

    /**
     * Cool cycles fan off, low, high, auto, low. Fan-only cycles off, low, high, low. Compat333
     * gas or electric cycles through the fan2 table: high, low, auto-low, auto-high, then no-fan
     * in gas or high in electric, with no-fan going back to high. Presses in any other mode do
     * nothing and do not open the ignore window.
     */
    private void fan_button_pressed() {
        byte mode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
        byte fan = (byte) mData.zones.get(mSelectedZoneIndex).fan;
        if (mode == mode_cool || mode == mode_fan_only) {
            StartIgnoreStatus();
            if (fan == fan_off)//fan off
                fan = fan_low;
            else if (fan == fan_low)//fan low
                fan = fan_high;
            else if (fan == fan_high && mode == mode_cool)//fan high
                fan = fan_auto;
            else if (fan == fan_high || fan == fan_auto)
                fan = fan_low;
            mData.zones.get(mSelectedZoneIndex).fan = fan;
            setViewStates();
            sendCommand("fan", "\"fan\":" + fan);
        } else if (mData.Compat333 && (mode == mode_electric || mode == mode_gas)) {
            StartIgnoreStatus();

            // The default 0 is fan2_high, which covers the wrap from auto-high in electric and
            // from no-fan.
            int new_fan = 0;
            if (fan == fan2_high)
                new_fan = fan2_low;
            else if (fan == fan2_low)
                new_fan = fan2_auto_l;
            else if (fan == fan2_auto_l)
                new_fan = fan2_auto_h;
            else if (fan == fan2_auto_h && mode == mode_gas)
                new_fan = fan2_no_fan;
            mData.zones.get(mSelectedZoneIndex).fan = new_fan;
            setViewStates();
            sendCommand("fan", "\"fan\":" + new_fan);
        }
    }


    /**
     * Replaces any entry whose text contains the key, so the list holds one value per key: pending
     * "mode":2 followed by sendCommand("mode", "\"mode\":3") leaves just "mode":3. The loop runs
     * over a clone because removing from mChanges while iterating it directly would throw
     * ConcurrentModificationException.
     */
    private void sendCommand(String msg, String content) {
        boolean Added = false;
        for (String change : (ArrayList<String>) mChanges.clone()) {
            if (change.contains(msg)) {
                mChanges.remove(change);
                mChanges.add(content);
                Added = true;
            }
        }
        if (!Added)
            mChanges.add(content);

        // Each call restarts the 1 second timer, so rapid presses produce a single message 1
        // second after the last one.
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }

    @Override
    public void onThermostatUpDownChange(Integer newValue) {
        if (!mIgnoreButtonPress) {
            StartIgnoreStatus();
            if (mData.ScheduleActive) {
                int set_point = mData.zones.get(mSelectedZoneIndex).schedule_sp + newValue;
                if (set_point > 99)
                    set_point = 41;
                else if (set_point < 41)
                    set_point = 99;

                mData.zones.get(mSelectedZoneIndex).schedule_sp = set_point;
                sendCommand("sched_sp", "\"sched_sp\":" + set_point);
            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
                int set_point = mData.zones.get(mSelectedZoneIndex).cool_sp + newValue;
                if (set_point > 99)
                    set_point = 41;
                else if (set_point < 41)
                    set_point = 99;

                mData.zones.get(mSelectedZoneIndex).cool_sp = set_point;
                sendCommand("cool_sp", "\"cool_sp\":" + set_point);
            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_auto) {
                int set_point = mData.zones.get(mSelectedZoneIndex).auto_sp + newValue;
                if (set_point > 99)
                    set_point = 41;
                else if (set_point < 41)
                    set_point = 99;

                mData.zones.get(mSelectedZoneIndex).auto_sp = set_point;
                sendCommand("auto_sp", "\"auto_sp\":" + set_point);
            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_electric || mData.zones.get(mSelectedZoneIndex).mode == mode_gas) {
                int set_point = mData.zones.get(mSelectedZoneIndex).heat_sp + newValue;
                if (set_point > 99)
                    set_point = 41;
                else if (set_point < 41)
                    set_point = 99;

                mData.zones.get(mSelectedZoneIndex).heat_sp = set_point;
                sendCommand("heat_sp", "\"heat_sp\":" + set_point);
            }

            setViewStates();
        }
    }


    /**
     * Closes the screen with result 4555 and the "Invalid Password" extra.
     */
    private void invalidPasswordReturned() {
        //finish thermostat
        Intent Answer = new Intent();
        Answer.putExtra("Invalid Password", true);
        setResult(4555, Answer);
        finish();
    }


    /**
     * Parses one reply. A Status reply always clears the pending poll and shows the transport
     * icon, but its data is stored only outside the ignore window. An OK reply closes the ignore
     * window early. Other message types are only logged, and a JSON parse error drops the whole
     * message.
     */
    private void handleRXdata(String aMessage) {
        try {
            JSONObject Rx_data;
            Rx_data = new JSONObject(aMessage);

            String type = Rx_data.getString("Type");
            if(type.compareTo("Response") == 0) {
                String rt = Rx_data.getString("RT");
                if (rt.compareTo("Status") == 0) {
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);

                    if(!mStatusIgnore) {
                        // A true result means newer firmware was found; the views are not redrawn
                        // and the update notice is shown once.
                        if (mData.StoreResponse(Rx_data)) {
                            if (!mResetMessageShown) {
                                mResetMessageShown = true;
                                ShowResetMessage();
                            }
                        } else
                            setViewStates();
                    }
                } else if(rt.compareTo("OK") == 0) {
                    // The device has accepted the change, so status from now on can be stored
                    // right away.
                    mStatusIgnore = false;
                    mStatusRequested = false;
                } else
                    Log.i(LOG_TAG, "RT: " + rt);
            } else if(type.compareTo("Get Status") == 0)
                Log.v(LOG_TAG, "status");
            else if(type.compareTo("Get Schedule") == 0)
                Log.v(LOG_TAG, "schedule");
            else if(type.compareTo("Change") == 0)
                Log.v(LOG_TAG, "change");
            else if(type.compareTo("Pair") == 0)
                Log.v(LOG_TAG, "pair");
            else
                Log.i(LOG_TAG, "Undefined Rx message: " + type);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults for the time before the first status: one zone, device zone 0, off, all set points
     * 70. Outside temperature 255 keeps the outdoor reading hidden.
     */
    private void LoadDefault_mData() {
        mData.ActiveZone = 0;
        mData.awayLL = 40;
        mData.awayUL = 100;
        mData.clockFlags = 0;
        mData.AwayModeActive = false;
        mData.outside_temp = 255;
        mData.parameterFlags = 0;

        // Zone is an inner class, so it needs an enclosing Data_Class instance; a new one is used
        // here, and the zone is added to mData's list.
        Data_Class.Zone zoneData = new Data_Class().new Zone();
        zoneData.faceplateTemp = 70;
        zoneData.auto_sp = 70;
        zoneData.cool_sp = 70;
        zoneData.fan = fan_auto;
        zoneData.heat_sp = 70;
        zoneData.index = 0;
        zoneData.mode = mode_off;
        zoneData.zone = 0;
        zoneData.setPointColor = 0xff888888;
        zoneData.schedule_sp = 70;

        List<Data_Class.Zone> zones = new ArrayList<>();
        zones.add(zoneData);
        mData.zones = zones;
    }

    /**
     * Data class for the 9000zc_rev4
     */
    public class Data_Class implements Serializable {
        Integer     outside_temp;
        int  ActiveZone;
        Integer     coolFlags;
        Integer     heatFlags;
        Integer     parameterFlags;
        /**
         * Cleared and rebuilt from the "status" object on each stored reply; list order sets
         * Zone.index.
         */
        List<Zone> zones = new ArrayList<>();
        boolean AwayModeActive;
        boolean ScheduleActive;
        boolean setTime;
        Integer     awayLL;
        Integer     awayUL;
        /**
         * Bit 0 is away and bit 1 is schedule (AwayModeActive and ScheduleActive); bit 2 gives
         * setTime.
         */
        Integer     clockFlags;
        /**
         * Bit 0 mirrors alertEnabled, both from the device and from the settings screen.
         */
        Integer     statusFlags;
        Boolean     alertEnabled;
        Integer     alertLL;
        Integer     alertUL;
        /**
         * Bit 0 of parmFlags; it switches gas and electric to the fan2 table and keeps the fan
         * button visible in every active mode.
         */
        Boolean Compat333;
        String mFW_Revision;
        boolean AquaEnabled = false;

        /**
         * One zone, filled from an 11 element status array in the order zoneTemp, systemConfig,
         * faceplateTemp, auto_sp, cool_sp, heat_sp, mode, fan, lastMode, lastFanMode, schedule_sp.
         */
        class Zone {
            int systemConfig;
            int setPointColor;
            int zone;
            int zoneTemp;
            int auto_sp;
            int heat_sp;
            int cool_sp;
            int schedule_sp;
            int fan;
            int faceplateTemp;
            int mode;
            int lastMode;
            int lastFanMode;
            int zonecolor;
            int index;
        }

        /**
         * Compares a dotted revision numerically against 1.0.5 and returns true only for later
         * revisions. For example, "2.0.0", "1.1.0" and "1.0.6" give true; "1.0.5" and "0.9.9" give
         * false.
         */
        private boolean isNewerThanRev5(String Revision_String) {
            Boolean Answer = false;
            String[] mFW_versions = Revision_String.split("\\.");

            if (Integer.parseInt(mFW_versions[0]) > 1)
                Answer = true;
            else if (Integer.parseInt(mFW_versions[0]) == 1 && Integer.parseInt(mFW_versions[1]) > 0)
                Answer = true;
            else if (Integer.parseInt(mFW_versions[0]) == 1 && Integer.parseInt(mFW_versions[1]) == 0 && Integer.parseInt(mFW_versions[2]) > 5)
                Answer = true;

            return Answer;
        }



        /**
         * For firmware newer than 1.0.5, saves the revision to the device record and returns true
         * at once, leaving every other field and mIgnoreButtonPress unchanged. Otherwise it
         * updates the record only when the revision changed, parses the rest, enables the buttons
         * and returns false. It also returns false after a JSON error, keeping whatever was stored
         * before the error.
         */
        private Boolean StoreResponse(JSONObject AZ_response) {
            try {
                mFW_Revision =  AZ_response.getString("REV");
                if (isNewerThanRev5(mFW_Revision)) {
                    mEasyTouchApp.mSelectedThing.FW_Rev = mFW_Revision;
                    mEasyTouchApp.mAWS_Service_Binder.AddUpdateThing(mEasyTouchApp.mSelectedThing);
                    return true;
                } else if (!mFW_Revision.equals(mEasyTouchApp.mSelectedThing.FW_Rev)) {
                    mEasyTouchApp.mSelectedThing.FW_Rev = mFW_Revision;
                    mEasyTouchApp.mAWS_Service_Binder.AddUpdateThing(mEasyTouchApp.mSelectedThing);
                }

                ActiveZone = AZ_response.getInt("AZ");

                parameterFlags = AZ_response.getInt("parmFlags");
                Compat333 = (parameterFlags & 1) > 0;

                // Missing alert limits default to 100 and 40.
                if (AZ_response.has("alertUL"))
                    alertUL = AZ_response.getInt("alertUL");
                else
                    alertUL = 100;

                if (AZ_response.has("alertLL"))
                    alertLL = AZ_response.getInt("alertLL");
                else
                    alertLL = 40;

                if (AZ_response.has("statusFlags")) {
                    statusFlags = AZ_response.getInt("statusFlags");
                    alertEnabled = (statusFlags & 1) > 0;
                } else {
                    statusFlags = 0;
                    alertEnabled = false;
                }

                // clockFlags, awayUL and awayLL are required; a missing one raises a JSONException
                // that skips the rest of the reply, the zone rebuild included.
                clockFlags = AZ_response.getInt("clockFlags");
                AwayModeActive = (clockFlags & 1) > 0;
                ScheduleActive = (clockFlags & 2) > 0;
                setTime = (clockFlags & 4) > 0;

                awayUL = AZ_response.getInt("awayUL");
                awayLL = AZ_response.getInt("awayLL");

                // CF and HF keep their previous values when a reply leaves them out.
                if (AZ_response.has("CF"))
                    coolFlags = AZ_response.getInt("CF");

                if (AZ_response.has("HF"))
                    heatFlags = AZ_response.getInt("HF");

                if (AZ_response.has("OAT"))
                    outside_temp = AZ_response.getInt("OAT");
                else
                    outside_temp = 255;

                // Readings below -40 count as missing: -41 becomes 255 and the outdoor view is
                // hidden.
                if (outside_temp < -40)
                    outside_temp = 255;

                JSONObject zone_status = AZ_response.getJSONObject("status");
                // The list is emptied before the loop, so a JSON error partway through leaves only
                // the zones parsed so far.
                mData.zones.clear();
                Iterator<String> keys = zone_status.keys();


                int index = 0;
                // Zones are added in the iteration order of the "status" keys, and index records
                // that order.
                while (keys.hasNext()) {
                    String key = keys.next();

                    // Entries that are not arrays are skipped and do not use up an index.
                    if (zone_status.get(key) instanceof JSONArray) {
                        JSONArray status = zone_status.getJSONArray(key);
                        Zone zone = new Zone();
                        zone.zone = Integer.parseInt(key);
                        zone.zoneTemp = status.getInt(0);
                        zone.systemConfig = status.getInt(1);
                        zone.faceplateTemp = status.getInt(2);
                        zone.auto_sp = status.getInt(3);
                        zone.cool_sp = status.getInt(4);
                        zone.heat_sp = status.getInt(5);
                        zone.mode = status.getInt(6);
                        zone.fan = status.getInt(7);
                        zone.lastMode = status.getInt(8);
                        zone.lastFanMode = status.getInt(9);
                        zone.schedule_sp = status.getInt(10);


                        // An off lastMode is replaced with the first active mode in the mode
                        // cycle: gas for gas-only systems, fan-only otherwise.
                        if (zone.lastMode == mode_off && zone.systemConfig == config_gas_only)
                            zone.lastMode = mode_gas;
                        else if (zone.lastMode == mode_off)
                            zone.lastMode = mode_fan_only;


                        zone.zonecolor = 0xFF00FF00;

                        // An off zone always shows its fan as off, whatever the device reported.
                        if (zone.mode == mode_off) {
                            zone.fan = fan_off;
                            zone.zonecolor = 0xFFFF0000;
                        }

                        // Bit N of CF marks zone N as cooling and bit N+4 of HF marks it as
                        // heating; cooling wins when both are set. For zone 1 that is CF & 0x02
                        // and HF & 0x20. A flag field not yet received counts as clear.
                        if (coolFlags != null && ((coolFlags >> zone.zone) & 1) != 0)
                            zone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);//Med Blue
                        else if (heatFlags != null && ((heatFlags >> (zone.zone + 4)) & 1) != 0)
                            zone.setPointColor = 0xffff0000;//RED
                        else
                            zone.setPointColor = 0xffffffff;//white

                        zone.index = index;
                        index++;

                        mData.zones.add(zone);
                    }
                }

                // The first successful parse enables the buttons and set-point changes.
                mIgnoreButtonPress = false;
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }
    }


    /**
     * Shows the firmware update notice; OK closes the screen without setting a result, so the
     * caller gets RESULT_CANCELED.
     */
    private void ShowResetMessage() {
        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);

        alertDialogBuilder.setView(promptView);

        TextView mLine1 = promptView.findViewById(R.id.prompt_title);
        TextView mLine2 = promptView.findViewById(R.id.prompt_line1_tv);
        TextView mLine3 = promptView.findViewById(R.id.prompt_line2);

        mLine1.setText("Update Found");
        mLine2.setText("This thermostat was updated so this screen must close.");
        mLine3.setText("Please open the thermostat again. This message will only show up once.");

        alertDialogBuilder.setPositiveButton("OK", (dialog, i) -> finish());

        final AlertDialog dialog = alertDialogBuilder.create();

        // Make sure that the dialog button is visible
        dialog.setOnShowListener(dialog1 -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK));

        dialog.show();
    }

    /**
     * Handles local broadcasts from the connection services
     *
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from either transport arrive here as a string extra.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String message = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(message);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND"))
                finish();
            else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")) {
                // Removing first keeps a single poll chain and restarts the 4 s cadence from the
                // new connection.
                // While not resumed, onResume starts the chain instead.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // mStatusHandler exists whenever the activity is resumed, because onResume
                    // creates it.
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {
                String reply = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if (reply != null) {
                    // A match is only logged; an invalid password closes the screen with its own
                    // result.
                    if (reply.contains("Matched")) {
                        Log.d(LOG_TAG, "Matched");
                    } else if (reply.contains("Invalid"))
                        invalidPasswordReturned();
                    else
                        Log.i(LOG_TAG, "Unknown password response");
                }
            }
        }
    };

    /**
     * used for control setting result
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
            (result) -> {
                // Registered at field initialization, which meets the rule that the launcher be
                // registered before the activity starts. On RESULT_OK the returned values are
                // copied into mData.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // finish() does not return, so the rest of the returned data is still
                        // copied.
                        if (data.hasExtra("ReturnToSelect") && data.getBooleanExtra("ReturnToSelect", false))
                            finish();

                        if (data.hasExtra("NotifyLowLimit")) {
                            // These values go into mData only; the next stored status reply
                            // replaces them.
                            mData.clockFlags = data.getIntExtra("ClockFlags", 0);
                            mData.alertLL = data.getIntExtra("NotifyLowLimit", 40);
                            mData.alertUL = data.getIntExtra("NotifyHighLimit", 100);
                            mData.alertEnabled = data.getBooleanExtra("NotifyEnabled", false);

                            // Keeps bit 0 of statusFlags in step with the alert switch.
                            if (mData.alertEnabled)
                                mData.statusFlags |= 1;
                            else
                                mData.statusFlags &= ~1;
                        } else
                            Log.i(LOG_TAG, "fix no thermostat data");


                    }
                }
            });
}
