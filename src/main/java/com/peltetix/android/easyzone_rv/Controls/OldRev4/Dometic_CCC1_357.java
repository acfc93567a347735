/*
 * Shows and controls one zoned thermostat, talking JSON to it over Wi-Fi publish or a Bluetooth
 * write, whichever the app's current transport is. While the screen is resumed, a handler sends a
 * status request every 4 s. Replies arrive through a local broadcast, are parsed into mData, and
 * setViewStates redraws the selected zone from them. A user action first edits mData, then queues
 * a key:value fragment through sendCommand; change_runnable sends all queued fragments as one
 * "Change" message about 1 s after the last action. Each edit opens a 3 s window in which incoming
 * status replies are not applied, so the local edit stays on screen. All controls stay inert until
 * the first full status has been parsed.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

import android.Manifest;
import android.app.Activity;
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
 * One instance holds all screen state. It is the click listener for its own views and receives the
 * callbacks of both setpoint fragments. Every runnable is posted to a handler created on the main
 * thread, so fields are only touched from that thread.
 */
public class Dometic_CCC1_357 extends AppCompatActivity
        implements View.OnClickListener,
        ThermostatAwayMode_fragment.OnFragmentInteractionListener,
        Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {

    private final static String LOG_TAG = Dometic_CCC1_357.class.getCanonicalName();
    /**
     * Mode codes as carried in the low nibble of a zone's mode value; display code treats the
     * value 6 like off as well.
     */
    private static final byte mode_off = 0;
    private static final byte mode_furnace = 1;
    private static final byte mode_heatstrip = 2;
    private static final byte mode_fanonly = 3;
    private static final byte mode_cool = 4;
    private static final byte mode_heatpump = 5;
    /**
     * Fan codes as stored in Zone.fan; fan_button_pressed cycles through them.
     */
    private static final int fan_low = 0;
    private static final int fan_med = 1;
    private static final int fan_high = 2;
    private static final int fan_auto = 3;
    /**
     * Bit positions in a zone's dip_sw, used as (dip_sw >> bit) & 1 to decide which heating modes
     * the mode button may offer.
     */
    private static final byte heatPump = 2;
    private static final byte furnace = 5;
    private static final byte heatStrip = 4;
    private TextView mFan_tv;
    private TextView mMode_tv;
    private TextView mOutside;
    private TextView mFault_tv;
    private TextView mInside;
    /**
     * The mode and fan that power_button_pressed restores when an off zone is switched back on;
     * cool is used until a running mode has been seen.
     */
    private Integer lastFanMode = 0;
    private byte lastActiveMode = mode_cool;
    private EasyTouch_RV mEasyTouchApp;
    private TextView mOutsideLabel, mAwayHomeSchedMode_tv;
    private Handler mChangeHandler, mStatusHandler;
    /**
     * Position in mData.zones, not the zone number itself; it wraps to 0 past the last entry.
     */
    int mSelectedZoneIndex = 0;
    private Button mZoneButton;
    /**
     * Stays true until StoreResponse finishes its first full parse; onClick and
     * onThermostatUpDownChange do nothing while it is set.
     */
    private Boolean mIgnoreButtonPress = true;
    private ImageView mFanButton_img, mPower_button_img, mModeButton_img, mSchedule_img, mGenstart_img;
    private ImageView mWIFI_BT_img;
    private TextView mStaging_tv;

    /**
     * Placeholders until DisplayOpModeFragment swaps in a configured instance; setViewStates calls
     * setters on both, whichever one is on screen.
     */
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private ThermostatAwayMode_fragment mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();

    Context mContext;
    /**
     * The away and schedule state last drawn; setViewStates rebuilds the setpoint fragment only
     * when mData reports different values.
     */
    private Boolean mAwayMode = true;
    private Boolean mScheduleMode = true;
    private FragmentManager mFragmentManager;
    /**
     * Queued JSON fragments such as "\"fan\":3" that go out in the next Change message;
     * sendCommand keeps at most one per key, and change_runnable empties the list.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData = new Data_Class();
    private Handler mIgnoreStatusHandler;
    /**
     * True during the 3 s window after a local edit; status replies are dropped while it is set,
     * and an "OK" reply ends it early.
     */
    private Boolean mStatusIgnore = false;
    /**
     * Number of polls that still carry the TZ field over Bluetooth; it counts down on every poll
     * on either transport, so only the first three polls of the screen can carry it.
     */
    private int mSendTimeAndZone = 3;
    private Boolean mSendEmail = true;
    /**
     * Set when a status request is sent and cleared by a Status or OK reply; it drives the
     * missed-reply count and makes change_runnable wait.
     */
    private Boolean mStatusRequested = false;
    private Integer mMissedStatusCount = 0;
    /**
     * Transport whose icon is currently drawn, so the icon is only reset when the transport
     * changes.
     */
    private Boolean LastConnectWIFI = true;
    private Boolean mPermissionExplained = false;
    private Boolean mResetMessageShown = false;

    /**
     * Registered in a field initializer because an activity-result launcher must be registered
     * before the activity starts. The settings screen hands back the alert limits and clock flags,
     * which are copied into mData so that they show on the next visit without waiting for a
     * status.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            if (data != null) {
                                // A true ReturnToSelect closes this screen as well. The data below
                                // is still copied, but the activity is already finishing.
                                if (data.hasExtra("ReturnToSelect")) {
                                    if (data.getBooleanExtra("ReturnToSelect", false)) {
                                        finish();
                                    }
                                }
                                // ClockFlags is only read when the settings result carries the
                                // alert limits; 40 and 100 are the same defaults StoreResponse
                                // uses.
                                if (data.hasExtra("NotifyLowLimit")) {
                                    mData.clockFlags = data.getIntExtra("ClockFlags", 0);

                                    mData.alertLL = data.getIntExtra("NotifyLowLimit", 40);
                                    mData.alertUL = data.getIntExtra("NotifyHighLimit", 100);
                                    mData.alertEnabled = data.getBooleanExtra("NotifyEnabled", false);
                                    // Bit 0 of statusFlags mirrors alertEnabled. For example, 6
                                    // with alerts enabled becomes 7, and 7 with alerts disabled
                                    // becomes 6.
                                    if (mData.alertEnabled) {
                                        mData.statusFlags = mData.statusFlags | 1;
                                    } else {
                                        mData.statusFlags = mData.statusFlags & ~1;
                                    }
                                } else {
                                    Log.i(LOG_TAG, "fix no thermostat data");
                                }
                            }
                        }
                    });

    /**
     * Builds {"Type": "Change","Changes": {"zone":N, ...}} for the selected zone's number, not its
     * list index. Each fragment is followed by a comma and the last comma is cut off. For example,
     * zone 1 with queued "\"fan\":3" and "\"cool_sp\":72" gives
     * ...{"zone":1,"fan":3,"cool_sp":72}}. With an empty queue, only the comma after the zone
     * number is removed, so the message carries the zone alone.
     */
    private final Runnable change_runnable = () -> {
        if (!mStatusRequested) {    // make sure the RunnableStatus is not running
            StringBuilder msg = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
            for (String tx : mChanges) {
                msg.append(tx).append(",");
            }
            // substring drops exactly one trailing character, which is always the comma appended
            // after the zone or after the last fragment.
            StringBuilder jsonString = new StringBuilder(msg.substring(0, msg.length() - 1));
            jsonString.append("}}");
            mChanges.clear();

            SendMessage(jsonString.toString());
        } else {
            // While a status request is still outstanding the change waits; every 250 ms retry
            // also reopens the ignore window, so the late status reply cannot overwrite the
            // pending edit.
            resetChangeRunnable();  // try again in 250mS
        }
    };

    /**
     * One poll: it builds a "Get Status" request and sends it, counts how many requests in a row
     * went unanswered, closes the screen after too many, then reschedules itself. Zone is always 0
     * here; only replies are parsed per zone.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            String runnable_msg = "{\"Type\":\"Get Status\",\"Zone\":0";

            if (!EasyTouch_RV.mConnectWifi) {
                if (mSendTimeAndZone > 0) {
                    // over Bluetooth, send the local UTC offset in hours for the first few requests
                    TimeZone tz = TimeZone.getDefault();
                    Date now = new Date();
                    String mUTC_Offset;

                    int currentOffset_Hrs;
                    int dstOffset_Hrs;
                    // Integer division truncates to whole hours. A raw offset of 19800000 ms
                    // (UTC+5:30) gives 5, and a 30-minute DST saving gives 0.
                    dstOffset_Hrs = TimeZone.getDefault().getDSTSavings() / (1000 * 60 * 60);
                    currentOffset_Hrs = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);

                    if (tz.inDaylightTime(now)) {
                        currentOffset_Hrs = currentOffset_Hrs + dstOffset_Hrs;
                    }
                    // The offset is in whole hours including daylight saving. A zone at UTC-5 in
                    // daylight time gives -5 + 1 = -4 and is sent as "EST+4"; the sign is inverted
                    // as POSIX expects, so UTC+2 is sent as "EST-2".
                    mUTC_Offset = "EST" + (currentOffset_Hrs > 0 ? "-" : "+") + Math.abs(currentOffset_Hrs);
                    runnable_msg += ", \"TZ\":\"" + mUTC_Offset + "\"";
                }
            }

            // Location fields are added only on the Bluetooth path; over Wi-Fi the request carries
            // the email instead.
            if (!EasyTouch_RV.mConnectWifi) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean coarseLocationPermissionGranted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean fineLocationPermissionGranted = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Location is only sent over Bluetooth and only with coarse or fine permission.
                // Without either, the explanation dialog is shown once per screen and the request
                // goes out without location.
                if ((!coarseLocationPermissionGranted) && (!fineLocationPermissionGranted)) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermission();
                    }
                } else if (locationManager != null) {
                    // Only the last cached fix is used: from the GPS provider, or from the network
                    // provider when only coarse permission is held. When there is none, LAT, LON
                    // and DST are left out.
                    Location location = locationManager.getLastKnownLocation(fineLocationPermissionGranted ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        double longitude = location.getLongitude();
                        double latitude = location.getLatitude();
                        // Locale.US forces a dot decimal separator, so the value stays valid in
                        // the JSON string whatever the device locale is. It is rounded to five
                        // decimals, for example 45.123456 becomes "45.12346".
                        runnable_msg += ", \"LAT\":\"" + String.format(Locale.US, "%.5f", latitude) + "\"";
                        runnable_msg += ", \"LON\":\"" + String.format(Locale.US, "%.5f", longitude) + "\"";
                        // DST is the zone's daylight-saving amount in minutes, for example 3600000
                        // ms gives 60. It is sent whether or not daylight time is in effect now.
                        runnable_msg += ", \"DST\":" + Calendar.getInstance().getTimeZone().getDSTSavings() / (60 * 1000);
                    }
                }
            }

            // Decremented on Wi-Fi polls as well; it stops at zero and never goes negative.
            if (mSendTimeAndZone > 0) {
                mSendTimeAndZone--;
            }

            // Only the first Wi-Fi poll of the screen carries the stored email, because mSendEmail
            // is cleared after it.
            if (mSendEmail && EasyTouch_RV.mConnectWifi) {
                // Do we have an email address to send?
                SharedPreferences sharedPreferences =
                        getApplicationContext().getSharedPreferences(
                                "user_details",
                                Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String email = sharedPreferences.getString("email", "");
                    runnable_msg += ", \"EM\":\"" + email + "\"";
                }
                mSendEmail = false;
            }

            // TM is the phone's current time in whole seconds since the Unix epoch.
            runnable_msg += ", \"TM\":" + System.currentTimeMillis() / 1000L;
            runnable_msg += "}";

            // If the previous request was never answered when the timer fires, this counts a miss.
            // For example, with no replies after a request at 0 s, the polls at 4, 8 and 12 s give
            // counts 1, 2 and 3, and the third miss closes the screen.
            if (mStatusRequested) {
                mMissedStatusCount++;   // there would already be a request submitted out so we increment
                if (!mStatusIgnore) { // if app is processing a new pot change or other the status it is ignored
                    // The app is only told about a missed reply outside the ignore window.
                    mEasyTouchApp.MissedResponse();
                }
                Log.d(LOG_TAG, "Missed status cnt: %d " + mMissedStatusCount);
            } else {
                mMissedStatusCount = 0;
            }
            // The request is sent even on the pass that then closes the screen.
            SendMessage(runnable_msg);
            // Closing returns result 4555 with Lost_Connection; the poll posted just below is
            // dropped when onPause removes the callbacks.
            if ((mStatusRequested) && (mMissedStatusCount > 2)) {
                // has the request already been submitted on the last 3 passes?
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Lost_Connection", true);
                setResult(4555, returnIntent);
                finish();    // close this activity out and go back to the main screen
            }
            mStatusRequested = true;
            // The link icon stays hidden until a Status reply arrives and handleRXdata shows it
            // again, so it flickers off for each request and stays off when replies stop.
            mWIFI_BT_img.setVisibility(View.INVISIBLE);
            // Both transports use the same 4 s period.
            if (!EasyTouch_RV.mConnectWifi) {
                mStatusHandler.postDelayed(this, 4 * 1000); // 4 seconds ==  4 * 1000
            } else {
                mStatusHandler.postDelayed(this, 4 * 1000); // 4 seconds
            }
        }
    };

    /**
     * Ends the 3 s window opened by StartIgnoreStatus.
     */
    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // APP_ENTERED_BACKGROUND closes this screen. APP_BT_JUST_CONNECTED drops the scheduled
            // request and, while the screen is resumed, polls at once, restarting the 4 s rhythm.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                // The JSON text is handed straight to handleRXdata, which drops it if it cannot be
                // parsed.
                String jsonMessage = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(jsonMessage);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                finish();
            } else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")) {
                // request a fresh status right away
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {
                String passwordResponse = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if (passwordResponse != null) {
                    // "Matched" is tested before "Invalid", so a response containing both counts
                    // as matched. Only "Invalid" closes the screen.
                    if (passwordResponse.contains("Matched")) {
                        Log.d(LOG_TAG, "Matched");
                    } else if (passwordResponse.contains("Invalid")) {
                        invalidPasswordReturned();
                    } else {
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    /**
     * The order matters: defaults go into mData before the first fragment is built from them, and
     * the receiver is registered last. Polling starts only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dometic__c_c_c1_357);

        mEasyTouchApp = ((EasyTouch_RV) getApplicationContext());
        mContext = this;
        // Both Handler() instances bind to the main thread's looper because onCreate runs there.
        mChangeHandler = new Handler();
        // Reset here so that no control reacts before the first status has been parsed.
        mIgnoreButtonPress = true;

        ((TextView) findViewById(R.id.u_title_tv)).setText(EasyTouch_RV.mSelectedThing.NameOrLocation);
        ((ImageButton) findViewById(R.id.u_settings_img)).setOnClickListener(this);
        mWIFI_BT_img = findViewById(R.id.wifi_bt_img_357);
        if (EasyTouch_RV.mConnectWifi) {
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        } else {
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
        }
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
        mGenstart_img = findViewById(R.id.ccc1_genstart_img);
        mGenstart_img.setOnClickListener(this);
        mStaging_tv = findViewById(R.id.ccc1_staging);
        mStaging_tv.setOnClickListener(this);

        mZoneButton.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);
        LinearLayout mLight_ll = findViewById(R.id.rvlincd_schedule);
        mLight_ll.setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();

        mIgnoreStatusHandler = new Handler();

        // False matches the default home_away and userSchedule values, so the first setViewStates
        // rebuilds the fragment only if the device reports away or schedule mode.
        mAwayMode = false;
        mScheduleMode = false;

        LoadDefault_mData();
        // With the default zone (mode off, heat setpoint 70) this shows "70°F" with the arrows
        // hidden.
        DisplayOpModeFragment(false, false);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("RECEIVED_JSON_MESSAGE");
        mIntentFilter.addAction("APP_ENTERED_BACKGROUND");
        mIntentFilter.addAction("APP_BT_JUST_CONNECTED");
        mIntentFilter.addAction("BT_PASSWORD_RESPONSE");

        // The receiver stays registered until onDestroy, so replies that arrive while paused are
        // still parsed and drawn.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, mIntentFilter);
    }

    /**
     * Returns result 4555 with no extras. The lost-connection and invalid-password exits use the
     * same code and are told apart by their extras.
     */
    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        setResult(4555, returnIntent);

        finish();
    }

    /**
     * Stops the poll chain. mStatusRequested is left as it was, so a request still outstanding at
     * pause counts as one miss on the first poll after resuming.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatusHandler = new Handler();
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and drops pending status, change and ignore-window callbacks so
        // that none of them run after the activity is gone.
        super.onDestroy();
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
        if (mIgnoreStatusHandler != null)
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        if (mChangeHandler != null)
            mChangeHandler.removeCallbacks(change_runnable);
    }

    /**
     * Only the framework's state is saved; after recreation, onCreate reloads the defaults and the
     * next status replaces them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // All controls, the settings button included, do nothing until the first full status has
        // arrived.
        if (!mIgnoreButtonPress) {
            int id = v.getId();
            if (id == R.id.u_mode_ll) {
                mode_button_pressed();
            }
            if (id == R.id.u_power_ll) {
                power_button_pressed();
            }
            if (id == R.id.u_fan_ll) {
                fan_button_pressed();
            }
            if (id == R.id.ccc1_genstart_img) {
                gen_start_button_pressed();
            }
            if (id == R.id.ccc1_staging) {
                staging_button_pressed();
            }
            if (id == R.id.u_button_zone) {
                // change_runnable reads mSelectedZoneIndex when it runs, so queued edits are sent
                // before the index moves. mStatusRequested is cleared for the call so that the
                // runnable sends now instead of deferring, then put back so that poll accounting
                // is unaffected.
                if (!mChanges.isEmpty()) {
                    // changes already queued go out first, with the zone they were made for
                    mChangeHandler.removeCallbacks(change_runnable);
                    Boolean statusRequested = mStatusRequested;
                    mStatusRequested = false;
                    change_runnable.run();
                    mStatusRequested = statusRequested;
                }
                // Wraps to the first zone. For example, with 3 zones, index 2 becomes 3, which is
                // out of range and resets to 0.
                if (++mSelectedZoneIndex >= mData.zones.size())
                    mSelectedZoneIndex = 0;
                // The queue is empty after the flush, so this schedules a Change message with just
                // the new zone and a dummy key about 1 s later.
                sendCommand("null", "\"null\":0");
                setViewStates();
            }
            if (id == R.id.u_settings_img) {
                // The current alert and clock values and the firmware revision go to the settings
                // screen; its result comes back through settingsActivityLauncher.
                Intent mIntent = new Intent(this, Control_Settings.class);
                mIntent.putExtra("NotifyLowLimit", mData.alertLL);
                mIntent.putExtra("NotifyHighLimit", mData.alertUL);
                mIntent.putExtra("NotifyEnabled", mData.alertEnabled);
                mIntent.putExtra("ClockFlags", mData.clockFlags);
                mIntent.putExtra("revision", mData.mFW_Revision);

                settingsActivityLauncher.launch(mIntent);
            }
        }
    }

    /**
     * Puts the away-limit fragment or the single-setpoint fragment into the setpoint frame and
     * sets the home/away/schedule icon and text, which stay hidden in every case.
     */
    private void DisplayOpModeFragment(Boolean scheduled, Boolean away) {
        if (away) {
            if (mData != null) {
                // The away fragment starts with the current away limits.
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.awayLL, mData.awayUL);
            } else {
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
            }
            // commitAllowingStateLoss allows the swap after the state has been saved, for example
            // when a status reply reaches the still-registered receiver while the screen is
            // paused.
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment).commitAllowingStateLoss();
            mSchedule_img.setImageResource(R.drawable.mode_away);
            mAwayHomeSchedMode_tv.setText(R.string.away_text);
            mSchedule_img.setVisibility(View.INVISIBLE);
            mAwayHomeSchedMode_tv.setVisibility(View.INVISIBLE);
        } else {
            int tstat_mode = 0;
            // The zone data is used only when the index is in range; otherwise a fragment with no
            // arguments is shown.
            if ((mData != null) && (mSelectedZoneIndex < 255) && (mData.zones.size() > mSelectedZoneIndex)) {
                tstat_mode = (mData.zones.get(mSelectedZoneIndex).mode) & 0x0f;
                // Off, and mode 6, hide the up/down arrows.
                int disable_direction_button = ((tstat_mode == mode_off) || (tstat_mode == 6)) ? View.INVISIBLE : View.VISIBLE;
                String val;
                // In schedule mode the schedule setpoint is shown. Otherwise furnace shows
                // cool_sp, heat strip shows auto_sp, and every other mode shows heat_sp.
                if (mData.userSchedule) {
                    val = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp);
                } else if (tstat_mode == mode_furnace) {
                    val = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
                } else if (tstat_mode == mode_heatstrip) {
                    val = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp);
                } else {
                    val = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
                }
                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(val, disable_direction_button);
            } else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
            }
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment).commitAllowingStateLoss();
            if (scheduled) {
                mSchedule_img.setImageResource(R.drawable.schedule_home);
                mAwayHomeSchedMode_tv.setText(R.string.schedule_text);
                mSchedule_img.setVisibility(View.INVISIBLE);
                mAwayHomeSchedMode_tv.setVisibility(View.INVISIBLE);
            } else {
                mSchedule_img.setImageResource(R.drawable.mode_home);
                mAwayHomeSchedMode_tv.setText(R.string.home_text);
                mSchedule_img.setVisibility(View.INVISIBLE);
                mAwayHomeSchedMode_tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAwayModeButtonPress(String direction) {
        if (mData != null) {
            if (direction.compareTo("high_up") == 0) {
                mData.awayUL++;
                // Going past 90 wraps to the lowest allowed upper limit. For example, with the
                // default limits 40/100, "high_up" gives 101, which becomes 40 + 2 = 42.
                if (mData.awayUL > 90) {
                    mData.awayUL = mData.awayLL + 2;
                }
                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if (direction.compareTo("high_down") == 0) {
                mData.awayUL--;
                // Going below awayLL + 2 wraps to 90. For example, 62 with awayLL 60 becomes 61,
                // which becomes 90.
                if (mData.awayUL < (mData.awayLL + 2)) {
                    mData.awayUL = 90;
                }
                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            } else if (direction.compareTo("low_up") == 0) {
                mData.awayLL++;
                // Reaching the upper limit minus 2 wraps to 45. For example, awayLL 68 with awayUL
                // 70 becomes 69, which becomes 45.
                if (mData.awayLL > (mData.awayUL - 2)) {
                    mData.awayLL = 45;
                }
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            } else if (direction.compareTo("low_down") == 0) {
                mData.awayLL--;
                // Going below 45 wraps to awayUL - 2. For example, 45 with awayUL 80 becomes 44,
                // which becomes 78.
                if (mData.awayLL < 45) {
                    mData.awayLL = mData.awayUL - 2;
                }
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            }
            setViewStates();
        }
    }

    /**
     * Toggles the generator auto-start flag locally and queues "ags" as 0 or 1. The ignore window
     * keeps the next status from redrawing the old state before the device has applied it.
     */
    void gen_start_button_pressed() {
        StartIgnoreStatus();
        String val;
        if (mData.AGS_enabled) {
            mData.AGS_enabled = false;
            val = "0";
        } else {
            mData.AGS_enabled = true;
            val = "1";
        }
        sendCommand("ags", "\"ags\":" + val);
        setViewStates();
    }

    void staging_button_pressed() {
        // The toggle only acts when the zone reports a staging switch (dip_sw bit 3); otherwise
        // the press does nothing.
        if (mData.zones.get(mSelectedZoneIndex).stageSW) {  // cannot just force on!!!
            StartIgnoreStatus();
            String val;
            if (mData.zones.get(mSelectedZoneIndex).enableStageFlag) {
                mData.zones.get(mSelectedZoneIndex).enableStageFlag = false;
                val = "0";
            } else {
                mData.zones.get(mSelectedZoneIndex).enableStageFlag = true;
                val = "1";
            }
            sendCommand("stg_en", "\"stg_en\": " + val);
            setViewStates();
        }
    }

    /**
     * Retries the queued change in 250 ms and extends the ignore window to cover the wait.
     */
    private void resetChangeRunnable() {
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * Wi-Fi publishes to the selected topic. Bluetooth writes the string's bytes in the platform
     * default charset, which is UTF-8 on Android. If neither path is available, the message is
     * logged and dropped with no retry.
     */
    private void SendMessage(String txString) {
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, txString);
        } else if ((EasyTouch_RV.mBluetoothLeService != null) && (txString != null)) {
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(txString.getBytes());
        } else {
            Log.e(LOG_TAG, "null Tx message");
        }
    }

    /**
     * Removing the pending end first restarts the 3 s window on every call. For example, edits at
     * 0 s and 2 s keep status replies ignored until 5 s.
     */
    private void StartIgnoreStatus() {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    /**
     * The explanation is shown at most once per screen, even though every Bluetooth poll without
     * permission calls this method.
     */
    private void requestPermission() {
        if (mPermissionExplained)
            return;
        mPermissionExplained = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> requestPermissionNow(Manifest.permission.ACCESS_COARSE_LOCATION));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void requestPermissionNow(String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, 100); // 100 is the request code
    }

    /**
     * Draws the selected zone from mData. If the list is empty or the index is out of range,
     * nothing is redrawn.
     */
    private void setViewStates() {
        if ((mSelectedZoneIndex < mData.zones.size()) && (mData.zones.size() != 0)) {
            Data_Class.Zone tZone = mData.zones.get(mSelectedZoneIndex);

            // The setpoint fragment is replaced only when away or schedule mode changes;
            // rebuilding it on every status would replace it every 4 s.
            if (mAwayMode != mData.home_away || mScheduleMode != mData.userSchedule) {
                mAwayMode = mData.home_away;
                mScheduleMode = mData.userSchedule;
                DisplayOpModeFragment(mData.userSchedule, mAwayMode);
            }

            // Zone numbers are shown one-based, so zone 0 is labelled "Zone 1".
            mZoneButton.setText(String.format(Locale.US, "%s %d", getString(R.string.zone_text), tZone.zone + 1));
            mInside.setText(GetTemperatureString(tZone.ambient_temp));

            if (mData.AGS_available) {
                mGenstart_img.setVisibility(View.VISIBLE);
                if (mData.AGS_enabled) {
                    mGenstart_img.setImageResource(R.drawable.generator_on);
                } else {
                    mGenstart_img.setImageResource(R.drawable.generator_off);
                }
            } else {
                mGenstart_img.setVisibility(View.INVISIBLE);
            }
            // The staging label appears only when dip_sw bit 3 is set: green "Stage Active" when
            // enabled and stage 2 is running, grey "Stage On" or "Stage Off" otherwise.
            if (mData.zones.get(mSelectedZoneIndex).stageSW) {
                mStaging_tv.setVisibility(View.VISIBLE);
                if (mData.zones.get(mSelectedZoneIndex).enableStageFlag) {
                    if (mData.zones.get(mSelectedZoneIndex).stage2Active) {
                        mStaging_tv.setText("Stage Active");
                        mStaging_tv.setTextColor(Color.GREEN);
                    } else {
                        mStaging_tv.setText("Stage On");
                        mStaging_tv.setTextColor(Color.GRAY);
                    }
                } else {
                    mStaging_tv.setText("Stage Off");
                    mStaging_tv.setTextColor(Color.GRAY);
                }
            } else {
                mStaging_tv.setVisibility(View.INVISIBLE);
            }

            // Defaults for setting things up. The following code snippets set the icons and arrows
            // as the defaults mode
            if (tZone.outside_temp > 150) {     // Status update for sensor not installed and gateway has multiple units
                mOutside.setVisibility(View.INVISIBLE);
                mOutsideLabel.setVisibility(View.INVISIBLE);
            } else {
                mOutside.setVisibility(View.VISIBLE);
                mOutsideLabel.setVisibility(View.VISIBLE);
                mOutside.setText(GetTemperatureString(tZone.outside_temp));
            }
            mFault_tv.setText("");

            Integer tstat_up_down_visible = View.VISIBLE;

            // Only the low nibble selects the mode; any higher bits of the value are ignored here.
            int tstat_mode = (mData.zones.get(mSelectedZoneIndex).mode) & 0x0f;
            if (tstat_mode == mode_off) {
                mPower_button_img.setImageResource(R.drawable.off_button);    //EQUIPMENT SOFT OFF or mode_off
                // When the zone is off, mode, fan, arrows and the staging label are all hidden.
                // This overrides the staging visibility set just above, so the order of the two
                // steps matters.
                setModeButtonVisable(View.INVISIBLE);
                setFanButtonVisable(View.INVISIBLE);
                tstat_up_down_visible = View.INVISIBLE;
                setAwayHomeButtonVisable(View.INVISIBLE);
                setStageTextVisable(View.INVISIBLE);
            } else {
                mPower_button_img.setImageResource(R.drawable.on_button);
                setModeButtonVisable(View.VISIBLE);
                if (tstat_mode == mode_fanonly) {
                    setFanButtonVisable(View.VISIBLE);
                    tstat_up_down_visible = View.INVISIBLE;
                    setAwayHomeButtonVisable(View.INVISIBLE);
                } else {
                    setFanButtonVisable(View.VISIBLE);
                    setAwayHomeButtonVisable(View.VISIBLE);
                }
            }

            // Both away limits are pushed on every pass, even while the single-setpoint fragment
            // is on screen.
            mThermostatAwayModeFragment.SetAwayUL(mData.awayUL, tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
            mThermostatAwayModeFragment.SetAwayLL(mData.awayLL, tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);

            // Fan Button
            // ******************FAN******************
            // what image for what speed
            switch (mData.zones.get(mSelectedZoneIndex).fan) {
                case fan_low:
                    mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                    mFan_tv.setText(getString(R.string.tfrag_fan_low));
                    break;
                case fan_med:
                    mFanButton_img.setImageResource(R.drawable.fanspeed_med);
                    mFan_tv.setText(getString(R.string.tfrag_fan_med));
                    break;
                case fan_high:
                    mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                    mFan_tv.setText(getString(R.string.tfrag_fan_high));
                    break;
                case fan_auto:
                    mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                    // In auto, the label reads fan off when the zone is off or in mode 6, and
                    // "Auto" otherwise.
                    if ((((mData.zones.get(mSelectedZoneIndex).mode) & 0x0f) == mode_off) ||
                            (((mData.zones.get(mSelectedZoneIndex).mode) & 0x0f) == 6)) {
                        mFan_tv.setText(getString(R.string.tfrag_fan_off));
                    } else {
                        mFan_tv.setText("Auto");
                    }
                    break;
                // An unknown fan code keeps the auto icon but leaves the label text as it was.
                default:
                    mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                    break;
            }

            // In schedule mode, furnace, heat strip, cool and heat pump all show schedule_sp.
            // Without a schedule, cool shows cool_sp and the heating modes show heat_sp. Fan-only
            // always shows auto_sp, while off and unknown codes show cool_sp.
            switch (tstat_mode)        //tZone.operationMode
            {
                case mode_off:     // Zone off
                    mMode_tv.setText(getString(R.string.tfrag_zone_off));
                    {   // preset the value to be shown??? but the control should be disabled if the mode is off
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    }
                    mModeButton_img.setImageResource(R.drawable.off_button_zone);
                    break;

                case mode_furnace:
                    mMode_tv.setText(getString(R.string.tfrag_furnace));
                    mModeButton_img.setImageResource(R.drawable.furnace_mode);
                    if (mData.userSchedule)   // schedule
                    {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);

                    }
                    break;

                case mode_heatstrip:     // Heat Strip Only
                    mMode_tv.setText(getString(R.string.tfrag_mode_heats));
                    mModeButton_img.setImageResource(R.drawable.heatstrip_coil_mode);
                    if (mData.userSchedule)   // schedule
                    {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);

                    }
                    break;

                case mode_fanonly:     // Fan Only Mode
                    mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
                    mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
                    mThermostat_Up_Down_Fragment.setSetpoint(
                            GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp),
                            tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    break;

                case mode_cool:     // Cool Mode
                    mMode_tv.setText(getString(R.string.tfrag_mode_cool));
                    mModeButton_img.setImageResource(R.drawable.cool_mode);
                    if (mData.userSchedule)   // schedule
                    {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    }
                    break;

                case mode_heatpump:     // Heat Pump Mode
                    mMode_tv.setText(getString(R.string.tfrag_mode_heatp));
                    mModeButton_img.setImageResource(R.drawable.heatpump_mode);
                    if (mData.userSchedule)   // schedule
                    {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    } else {
                        mThermostat_Up_Down_Fragment.setSetpoint(
                                GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp),
                                tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
                    }
                    break;

                default:
                    mMode_tv.setText(getString(R.string.tfrag_unknown));
                    mThermostat_Up_Down_Fragment.setSetpoint
                            (GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),
                                    tstat_up_down_visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
            }

            // Only a mode with any of the low three bits set is remembered as the mode to restore,
            // so off is never stored. The whole value is kept, for example 0x14 is stored as 20.
            if ((mData.zones.get(mSelectedZoneIndex).mode & 0x07) != 0) {
                lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
                lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            }

            // The transport icon is only changed when the transport differs from the one last
            // drawn.
            if (LastConnectWIFI != EasyTouch_RV.mConnectWifi) {
                LastConnectWIFI = EasyTouch_RV.mConnectWifi;
                if (EasyTouch_RV.mConnectWifi) {
                    mWIFI_BT_img.setImageResource(R.drawable.wifi);
                } else {
                    mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
                }
            }
        }
    }

    private void setModeButtonVisable(Integer onOff) {
        mModeButton_img.setVisibility(onOff);
        mMode_tv.setVisibility(onOff);
    }

    private void setFanButtonVisable(Integer onOff) {
        mFanButton_img.setVisibility(onOff);
        mFan_tv.setVisibility(onOff);
    }

    private void setStageTextVisable(Integer onOff) {
        mStaging_tv.setVisibility(onOff);
    }

    /**
     * The argument is ignored.
     */
    private void setAwayHomeButtonVisable(Integer onOff) {
        // the away/home/schedule control is always hidden on this thermostat
        mSchedule_img.setVisibility(View.INVISIBLE);
        mAwayHomeSchedMode_tv.setVisibility(View.INVISIBLE);
    }

    /**
     * Celsius is computed in tenths and truncated toward zero. For example, 72 gives 40 * 50 / 9 =
     * 222.2, then 222, shown as 22.2°C. 31 gives -5.55, then -5, shown as -0.5°C.
     */
    private String GetTemperatureString(Integer temperature) {
        String temperatureString;
        if (EasyTouch_RV.mCelsius) {
            double temperatureDouble = (temperature - 32.0) * 50 / 9;   // 5/9 = .55556 * 100 or 50/9 = 5.555
            temperatureString = ((int) temperatureDouble / 10.0) + "\u00B0C";
        } else {
            temperatureString = temperature + "\u00B0F";
        }
        return temperatureString;
    }

    /**
     * Moves the zone to the next mode its dip_sw allows and queues it with power On. For example,
     * dip_sw 0x24 (bits 2 and 5) cycles cool, heat pump, furnace, fan only, cool. An off zone is
     * sent as off again.
     */
    private void mode_button_pressed() {

        StartIgnoreStatus();

        byte tMode = (byte) (mData.zones.get(mSelectedZoneIndex).mode & 0x0f);

        switch (tMode) {
            case mode_off:      // zone off
                break;

            case mode_furnace:        //furnace
                // The shift binds tighter than the mask, so this reads bit 4 of dip_sw.
                if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatStrip & 0x01) == 1) {
                    tMode = mode_heatstrip;      //heat strip
                } else {
                    tMode = mode_fanonly;
                }
                break;

            case mode_heatstrip:        //heatstrip only
                tMode = mode_fanonly;
                break;

            case mode_fanonly:        //fan only
                // Entering cool from fan only sets the fan to auto in mData only; no fan fragment
                // is queued.
                mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
                if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace & 0x01) == 1) {
                    tMode = mode_cool;       //cool
                } else {
                    tMode = mode_cool;       //cool - just force to cool
                }

                break;

            case mode_cool:       //cool
                if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatPump & 0x01) == 1) {
                    tMode = mode_heatpump;           //heat pump
                } else if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace & 0x01) == 1) {
                    tMode = mode_furnace;           //Furnace Only
                } else if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatStrip & 0x01) == 1) {
                    tMode = mode_heatstrip;           //heat strip
                } else {
                    tMode = mode_fanonly;
                }
                break;

            case mode_heatpump:
                if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> furnace & 0x01) == 1) {
                    tMode = mode_furnace;        //Furnace Only
                } else if ((mData.zones.get(mSelectedZoneIndex).dip_sw >> heatStrip & 0x01) == 1) {
                    tMode = mode_heatstrip;
                } else {
                    tMode = mode_fanonly;
                }
                break;

            default:
                tMode = mode_fanonly;
                break;
        }
        // The whole mode value is replaced by the plain code, which drops any high-nibble bits.
        // The fragment uses the "mode" key, so it replaces any earlier queued mode or power
        // change.
        mData.zones.get(mSelectedZoneIndex).mode = tMode;
        String msg;
        msg = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;
        msg += ", \"power\":" + "\"On\"";
        sendCommand("mode", msg);
        setViewStates();
    }

    /**
     * The value is compared whole, without masking, to off. Turning off saves the current mode and
     * fan, then sets off with fan auto; turning on restores them. For example, cool with fan high
     * goes to off, then back to cool with fan high. Only mode and power are sent, never the fan.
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

        String msg;
        msg = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode;
        // Power is always sent as "On"; an off zone is expressed through its mode.
        mData.systemPower = true;
        msg += ", \"power\":" + "\"On\"";
        sendCommand("mode", msg);
        setViewStates();
    }

    /**
     * The speed cycles low, med, high, auto, low. When a remote sensor or staging switch is
     * present, low goes straight to high. An unknown code becomes auto.
     */
    private void fan_button_pressed() {

        StartIgnoreStatus();
        if (mData.zones.get(mSelectedZoneIndex).fan == fan_low) {
            if (mData.zones.get(mSelectedZoneIndex).remoteSensorInstalled || mData.zones.get(mSelectedZoneIndex).stageSW) {
                mData.zones.get(mSelectedZoneIndex).fan = fan_high;
            } else {
                mData.zones.get(mSelectedZoneIndex).fan = fan_med;
            }
        } else if (mData.zones.get(mSelectedZoneIndex).fan == fan_med) {
            mData.zones.get(mSelectedZoneIndex).fan = fan_high;
        } else if (mData.zones.get(mSelectedZoneIndex).fan == fan_high) {
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        } else if (mData.zones.get(mSelectedZoneIndex).fan == fan_auto) {
            mData.zones.get(mSelectedZoneIndex).fan = fan_low;
        } else {
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        }
        setViewStates();
        sendCommand("fan", "\"fan\":" + mData.zones.get(mSelectedZoneIndex).fan);
    }

    /**
     * Any queued fragment whose text contains the search key is replaced by the new message at the
     * end of the queue. The loop runs over a copy because removing from the list being iterated
     * would throw. The send is pushed back to 1 s after the latest call, so a burst of presses
     * leaves as one message carrying the last values.
     */
    private void sendCommand(String search, String message) {
        Boolean found = false;
        for (String item : (ArrayList<String>) mChanges.clone()) {
            if (item.contains(search)) {
                mChanges.remove(item);
                mChanges.add(message);
                found = true;
            }
        }
        if (!found) {
            mChanges.add(message);
        }
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);  // 1000 = 1 second
    }

    @Override
    public void onThermostatUpDownChange(Integer direction) {
        if (!mIgnoreButtonPress) {
            StartIgnoreStatus();
            if (mData.userSchedule) {
                int temval = mData.zones.get(mSelectedZoneIndex).schedule_sp + direction;
                if (temval <= 90) {
                    if (temval < 45) {
                        temval = 45;
                    }
                } else {
                    temval = 90;
                }
                mData.zones.get(mSelectedZoneIndex).schedule_sp = temval;
                sendCommand("sched_sp", "\"sched_sp\":" + temval);
            } else if ((mData.zones.get(mSelectedZoneIndex).mode & 0x0f) == mode_cool) {     //Cool mode only
                int temval = mData.zones.get(mSelectedZoneIndex).cool_sp + direction;
                if (temval <= 90) {
                    if (temval < 45) {
                        temval = 45;
                    }
                } else {
                    temval = 90;
                }
                mData.zones.get(mSelectedZoneIndex).cool_sp = temval;
                sendCommand("cool_sp", "\"cool_sp\":" + temval);
            } else {
                int temval = mData.zones.get(mSelectedZoneIndex).heat_sp + direction;
                if (temval <= 90) {
                    if (temval < 45) {
                        temval = 45;
                    }
                } else {
                    temval = 90;
                }
                mData.zones.get(mSelectedZoneIndex).heat_sp = temval;
                sendCommand("heat_sp", "\"heat_sp\":" + temval);
            }
            setViewStates();
        }
    }

    /**
     * Closes with result 4555 and the "Invalid Password" extra.
     */
    private void invalidPasswordReturned() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Invalid Password", true);
        setResult(4555, returnIntent);

        finish();
    }

    /**
     * Only Response messages change state. Other known types are logged, and text that fails to
     * parse as JSON or lacks Type or RT is printed and dropped.
     */
    private void handleRXdata(String jsonString) {
        try {
            JSONObject mJSON_Data = new JSONObject(jsonString);
            String type = mJSON_Data.getString("Type");
            if (type.compareTo("Response") == 0) {
                String rt_value = mJSON_Data.getString("RT");
                if (rt_value.compareTo("Status") == 0) {
                    // Any Status reply ends the outstanding request and restores the link icon,
                    // even when its data is ignored.
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);
                    if (!mStatusIgnore) {
                        // Order is important. Make sure the data is received and available to set the view correctly.
                        if (mData.StoreResponse(mJSON_Data)) {
                            // A true return means the firmware is newer than 1.0.5. This screen
                            // then shows the closing prompt instead of drawing, and its fields are
                            // never parsed.
                            ShowResetMessage();
                        } else {
                            setViewStates();
                        }
                    }
                } else if (rt_value.compareTo("OK") == 0) {
                    // OK ends the ignore window at once; the pending end-of-window callback later
                    // just sets the flag false again.
                    mStatusRequested = false;
                    mStatusIgnore = false;
                } else {
                    Log.i(LOG_TAG, "RT: " + rt_value);
                }
            } else if (type.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (type.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (type.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else if (type.compareTo("Pair") == 0) {
                Log.v(LOG_TAG, "pair");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single zone in the off state with no outside sensor, so the screen has something valid to
     * draw before the first reply. The away limits 40/100 lie outside the 45..90 range that
     * onAwayModeButtonPress keeps.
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

        Data_Class.Zone tZone = mData.new Zone();
        tZone.ambient_temp = 70;
        tZone.auto_sp = 70;
        tZone.cool_sp = 70;
        tZone.fan = fan_auto;
        tZone.heat_sp = 70;
        tZone.index = 0;
        tZone.mode = mode_off;
        tZone.outside_temp = 255;
        tZone.zone = 0;

        tZone.setPointColor = Color.GRAY;
        tZone.schedule_sp = 70;

        List<Data_Class.Zone> tList = new ArrayList<>();
        tList.add(tZone);
        mData.zones = tList;

    }

    /**
     * An inner class, so Zone colour lookups can use the activity's context and StoreResponse can
     * set mIgnoreButtonPress on the activity.
     */
    public class Data_Class implements Serializable {
        int ActiveZone;
        Integer awayLL;
        Integer awayUL;
        Integer clockFlags;
        boolean home_away;
        boolean metric;
        Integer parameterFlags;
        private String mFW_Revision;
        boolean setTime;
        boolean systemPower;
        List<Zone> zones;
        boolean userSchedule;
        Boolean alertEnabled;
        Integer alertLL;
        Integer alertUL;
        Integer statusFlags;
        boolean AGS_enabled;
        boolean AGS_available;

        boolean AquaEnabled = false;

        Data_Class() {
            zones = new ArrayList<>();
        }
        /**
         * Compares a dotted numeric revision with 1.0.5. Majors of 2 and up pass; 1.y passes when
         * y > 0; 1.0.z passes when z > 5. For example, "1.0.6" is true, while "1.0.5" and "0.9.9"
         * are false. A major of 1 needs a second part, and 1.0 needs a third, or indexing fails.
         */
        private boolean isNewerThanRev5(String revisionString)
        {
            String[] revDigits;
            revDigits = revisionString.split("\\.");
            if (Integer.parseInt(revDigits[0]) > 1)
                return true;                    // If 2.x.x it's good, return true
            else if (Integer.parseInt(revDigits[0]) == 1) {
                if (Integer.parseInt(revDigits[1]) > 0)
                    return true;                    // If x.1.x without single-digit rev change, it's ok
                else {
                    if (Integer.parseInt(revDigits[1]) == 0) {
                        if (Integer.parseInt(revDigits[2]) > 5)
                            return true;  //x.0.x, return true if > 5
                    }
                }
            }
            return false;
        }

        /**
         * Parses one Status reply into this object and returns true only for firmware newer than
         * 1.0.5. In that case the revision is saved to the selected device record and nothing else
         * is read. Otherwise the revision is saved only when it changed, and the remaining fields
         * are parsed.
         */
        private boolean StoreResponse(JSONObject rx_data) {
            try {
                mFW_Revision = rx_data.getString("REV");
                if (isNewerThanRev5(mFW_Revision)) {
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    return true ;
                } else {
                    if (!mFW_Revision.equals (EasyTouch_RV.mSelectedThing.FW_Rev))
                    {
                        EasyTouch_RV.mSelectedThing.FW_Rev   = mFW_Revision;
                        EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    }
                }

                // AZ, parmFlags, clockFlags, awayUL, awayLL and status are required; a missing one
                // ends parsing with the fields read so far kept. The alert limits and statusFlags
                // are optional and have defaults.
                ActiveZone = rx_data.getInt("AZ");
                parameterFlags = rx_data.getInt("parmFlags");
                alertUL = rx_data.has("alertUL")? rx_data.getInt("alertUL"):100;
                alertLL = rx_data.has("alertLL")? rx_data.getInt("alertLL"):40;
                if (rx_data.has("statusFlags")) {
                    statusFlags = rx_data.getInt("statusFlags");
                    alertEnabled = (statusFlags & 0x01) > 0;
                } else {
                    statusFlags = 0;
                    alertEnabled = false;
                }
                // The masked value is 0 or 16, or 0 or 32, so the > 1 test acts like a nonzero
                // test. For example, parmFlags 0x29 gives metric on, power on, AGS disabled and
                // AGS available.
                AGS_enabled = (parameterFlags & 0x10) > 1;
                AGS_available = (parameterFlags & 0x20) > 1;
                metric = (parameterFlags & 0x01) > 0;
                systemPower = (parameterFlags & 0x08) > 0;

                clockFlags = rx_data.getInt("clockFlags");
                // clockFlags bit 0 is away, bit 1 is user schedule, and bit 2 is set time.
                home_away = (clockFlags & 0x01) > 0;
                userSchedule = (clockFlags & 0x02) > 0;
                setTime = (clockFlags & 0x04) > 0;

                awayUL = rx_data.getInt("awayUL");
                awayLL = rx_data.getInt("awayLL");

                JSONObject zonesObject = rx_data.getJSONObject("status");

                // The list is emptied before the zones are read. A failure partway through leaves
                // only the zones parsed so far, and setViewStates draws nothing if the list is
                // empty.
                zones.clear();  // Start over with a clean list EVERY time...
                Iterator<String> zoneKeys = zonesObject.keys();
                int i = 0;
                int k;
                String key;

                // Each array entry under status is one zone keyed by its number. Positions read
                // are 0 dip_sw, 1 stage enable, 2 activity bits, 3 ambient, 4 outside, 7 cool, 8
                // heat, 9 mode, 10 fan and 11 schedule setpoint; positions 5 and 6 are not read.
                // Entries that are not arrays are skipped.
                while (zoneKeys.hasNext()) {
                    key = zoneKeys.next();
                    if (zonesObject.get(key) instanceof JSONArray) {
                        JSONArray val = zonesObject.getJSONArray(key);

                        Zone tZone = new Zone();

                        tZone.zone = Integer.parseInt(key);
                        tZone.dip_sw = val.getInt(0);
                        // Bit 3 of dip_sw marks a staging switch.
                        tZone.stageSW = ((tZone.dip_sw >>3) & 0x01) > 0;
                        tZone.enableStageFlag = (val.getInt(1) & 0x01) > 0;
                        k = val.getInt(2);
                        // Bits of the activity byte: 0 stage 2, 1 furnace, 2 fan, 3 cycle, 4
                        // remote sensor, 5 furnace selected, 6 differential, 7 aux heat.
                        tZone.stage2Active = (k & 0x01) > 0;
                        tZone.furnaceActive = (k & 0x02) > 0;
                        tZone.fanOn = (k & 0x04) > 0;
                        tZone.cycleActive = (k & 0x08) > 0;
                        tZone.remoteSensorInstalled = (k & 0x10) > 0;
                        tZone.furnaceSelected = (k & 0x20) > 0;
                        tZone.differentialActive = (k & 0x40) > 1;
                        tZone.auxHeatActive = (k & 0x80) > 1;
                        tZone.ambient_temp = val.getInt(3);

                        tZone.outside_temp = val.getInt(4);
                        // Readings below -40 are stored as 255, which setViewStates treats as no
                        // sensor.
                        if (tZone.outside_temp < -40)
                            tZone.outside_temp = 255;
                        tZone.cool_sp = val.getInt(7);
                        tZone.heat_sp = val.getInt(8);
                        tZone.mode = val.getInt(9);
                        tZone.fan = val.getInt(10);
                        tZone.schedule_sp = val.getInt(11);
                        // The whole mode value is compared, not its low nibble. Heating modes show
                        // red while the furnace or cycle is active, other modes show medium blue
                        // while cycling, and every idle case shows white.
                        if (tZone.mode == mode_furnace || tZone.mode == mode_heatstrip || tZone.mode == mode_heatpump) {    //If heating...
                            if (tZone.furnaceActive || tZone.cycleActive)                //...is compressor on?
                                tZone.setPointColor = Color.RED;      // Compressor On
                            else
                                tZone.setPointColor = Color.WHITE;                   // Compressor off
                        } else if (tZone.cycleActive)    //Cooling is on
                            tZone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);
                        else
                            tZone.setPointColor = Color.WHITE;                   // Compressor off

                        tZone.stageText = ""; //If no Staging is used
                        if (((tZone.dip_sw >> 3) & 0x01) > 0) {       //If Staging is used
                            if (tZone.enableStageFlag && tZone.stage2Active) {
                                tZone.stageText = "Stage Active";
                                tZone.stageColor = Color.GREEN;
                            }
                            else if (tZone.enableStageFlag) {
                                tZone.stageText = "Stage On";
                                tZone.stageColor = Color.WHITE;
                            }
                            else {
                                tZone.stageText = "Stage Off";
                                tZone.stageColor = Color.GRAY;
                            }

                        }
                        // index counts only array entries, so it matches the zone's position in
                        // the list.
                        tZone.index = i++;  // increment after we assign the value to .index
                        zones.add(tZone);
                    }
                }
                //  Set the flag that the parameters have been received and we do not ignore the pot changes
                mIgnoreButtonPress = false;
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }

        //Holds data for a single tzone only.
        class Zone {
            boolean auxHeatActive;
            int ambient_temp;
            int auto_sp;
            boolean cycleActive;
            boolean differentialActive;
            boolean enableStageFlag;
            boolean fanOn;
            boolean furnaceActive;
            boolean furnaceSelected;
            int heat_sp;
            int index;
            boolean remoteSensorInstalled;
            boolean stage2Active;
            boolean stageSW;
            int cool_sp;
            /**
             * Bits used in this file: 2 heat pump, 3 staging switch, 4 heat strip, 5 furnace.
             */
            int dip_sw;
            int fan;
            /**
             * The low nibble holds the mode code.
             */
            int mode;
            /**
             * 255 marks no outside sensor; setViewStates hides any value above 150.
             */
            int outside_temp;
            int schedule_sp;
            Integer setPointColor;
            String stageText = "";
            Integer stageColor;
            int zone;
        }
    }    // end Data_Class
    /**
     * Shown at most once per screen; OK closes the screen. Later replies still return true from
     * StoreResponse, so the screen stops redrawing while the prompt is dismissed.
     */
    private void ShowResetMessage() {
        if (mResetMessageShown)
            return;
        mResetMessageShown = true;
        View promptView;
        promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptView);

        TextView prompt_title = promptView.findViewById(R.id.prompt_title);
        TextView prompt_line1_tv = promptView.findViewById(R.id.prompt_line1_tv);
        TextView prompt_line2 = promptView.findViewById(R.id.prompt_line2);
        prompt_title.setText("Update Found");
        prompt_line1_tv.setText("This thermostat was updated so this screen must close.");
        prompt_line2.setText("Please open the thermostat again. This message will only show up once.");

        //------setup the buttons---------------------------
        alertDialogBuilder.setPositiveButton("OK", (arg0, arg1) -> {
            finish();       //close this activity - Return to Select Thermostat
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The positive button only exists once the dialog is shown, so its colour is set in the
        // show listener.
        alertDialog.setOnShowListener(arg0 -> {
            Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(Color.BLACK);
        });
        alertDialog.show();
    }
}
