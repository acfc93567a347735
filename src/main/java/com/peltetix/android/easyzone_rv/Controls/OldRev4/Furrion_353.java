/*
 * Runs a thermostat control screen that exchanges JSON with the device, by WiFi publish or by
 * Bluetooth depending on the shared mConnectWifi flag. While the screen is resumed, statusRunnable
 * sends a Get Status request every 4 seconds. Replies come in through the local broadcast receiver
 * and go to handleRXdata; Data_Class.StoreResponse parses them into per-zone records in mData, and
 * setViewStates redraws the screen from the zone at mSelectedZoneIndex. Button and fragment
 * callbacks change mData at once and queue key/value fragments with sendCommand, and
 * change_runnable sends them as one Change message a second after the last edit. StartIgnoreStatus
 * opens a 3-second window in which status replies are not stored, so the local edit stays on
 * screen, and clicks and set point steps are ignored until the first status has been stored.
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
import androidx.annotation.NonNull;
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

/*
 * Control screen for a Furrion thermostat.
 */
public class Furrion_353 extends AppCompatActivity implements View.OnClickListener, ThermostatAwayMode_fragment.OnFragmentInteractionListener, Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {
    private static final String LOG_TAG = Furrion_353.class.getCanonicalName();
    private static final int THERMOSTAT_ACTIVITY_RESULT_CODE = 4555;
    /**
     * Mode numbers as the thermostat reports them in status array slot 5 and as sent in the "mode"
     * change. Mode 6 is tested as a literal elsewhere and hides the set point just like auto does.
     */
    private static final byte mode_auto = 0;
    private static final byte mode_cool = 1;
    private static final byte mode_heat = 2;
    private static final byte mode_fan_only = 3;
    private static final byte mode_dry = 4;

    /**
     * Fan speed numbers used in coolFanSpeed, heatFanSpeed and fanOnlySpeed and sent in the "fan"
     * change. Auto is 4, after high, so the cycles in incrementFan pass through it after high.
     */
    private static final byte fan_auto = 4;
    private static final byte fan_off = 0;
    private static final byte fan_low = 1;
    private static final byte fan_med = 2;
    private static final byte fan_high = 3;

    /**
     * mStatusHandler drives the 4-second status loop, mIgnoreStatusHandler ends the status-ignore
     * window, and mChangeHandler delays queued change sends. All three are created on the UI
     * thread with the no-argument constructor, so their runnables run on the main looper.
     */
    private Handler mStatusHandler;
    private Handler mIgnoreStatusHandler;
    private Handler mChangeHandler;

    private ImageView mWIFI_BT_img;
    private ImageView mPower_button_img;
    private ImageView mModeButton_img;
    private ImageView mFanButton_img;

    private TextView mLightBtn_txt;
    private TextView mFan_tv;
    private TextView mInside;
    private TextView mOutside;
    private TextView mOutsideLabel;
    private TextView mFault_tv;
    private TextView mMode_tv;

    /**
     * 127 is not a mode value, so the first setViewStates always sees a change and installs the
     * matching set point fragment.
     */
    private byte mLastMode = 127;

    private Button mZoneButton;


    /**
     * DisplayOpModeFragment replaces both of these with newInstance copies. setViewStateVisibility
     * and setModeState call into whichever instance each field holds, even when it is not the one
     * on screen.
     */
    private ThermostatAwayMode_fragment mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private FragmentManager mFragmentManager;

    Context mContext;
    private EasyTouch_RV mEasyTouchApp;

    /**
     * The link type last drawn on the link icon; setViewStates redraws the icon only when the
     * shared flag differs from it.
     */
    private Boolean LastConnectWIFI;
    /**
     * Each entry is a "key":value JSON fragment. sendCommand replaces any entry holding the same
     * key, and change_runnable empties the list when it sends.
     */
    private final ArrayList<String> mChanges = new ArrayList<>(); //will hold the changed data
    /**
     * Index into mData.zones, not the zone number. The thermostat's own number is zone.zone, and
     * the zone button shows it plus one.
     */
    int mSelectedZoneIndex = 0;  //0 is default.**
    /**
     * Stays true until StoreResponse finishes parsing a status. Until then onClick and
     * onThermostatUpDownChange do nothing, while only the placeholder zone from LoadDefault_mData
     * exists.
     */
    private Boolean mIgnoreButtonPress = true;
    /**
     * True for 3 seconds after each local edit. While it is true, status replies do not update
     * mData and missed replies are not reported. An OK response clears it early.
     */
    private Boolean mStatusIgnore;
    private Boolean mSendEmail;
    /**
     * Set when a status request goes out and cleared by a Status or OK response. If it is still
     * true at the next tick, the last request went unanswered; while it is true, change_runnable
     * waits instead of sending.
     */
    private Boolean mStatusRequested;
    /**
     * Reset to zero whenever the previous request was answered; once it passes 3 the screen
     * closes.
     */
    private Integer mMissedStatusCount;  //used to count the number of status not returned.
    private int mSendTimeAndZone;  //send the time zone on the 1st three status requests.
    private boolean mLocationPromptShown = false;  //the location prompt is shown only once per screen.
    private boolean mResetMessageShown = false;  //the reset message is shown only once per screen.

    /**
     * Holds the parsed thermostat state. It is final and reused, so StoreResponse rebuilds its
     * zone list in place, and flag words missing from a reply keep their earlier values.
     */
    private final Data_Class mData = new Data_Class();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_furrion353);

        // The application object is kept for its MissedResponse callback, which the status loop
        // uses.
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mContext = this;
        mChangeHandler = new Handler();
        mIgnoreButtonPress = true;

        // The title shows the name or location of the device in the shared selection.
        TextView ActivityTitletv = findViewById(R.id.u_title_tv);
        ActivityTitletv.setText(EasyTouch_RV.mSelectedThing.NameOrLocation);

        ImageButton mSettings_img = findViewById(R.id.u_settings_img);
        mSettings_img.setOnClickListener(this);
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
        mLightBtn_txt = findViewById(R.id.light_text);
        mZoneButton.setOnClickListener(this);

        View mPower_ll = findViewById(R.id.u_power_ll);
        mPower_ll.setOnClickListener(this);
        View Mode_ll = findViewById(R.id.u_mode_ll);
        Mode_ll.setOnClickListener(this);
        View Fan_ll = findViewById(R.id.u_fan_ll);
        Fan_ll.setOnClickListener(this);

        // The link icon is picked once here; setViewStates swaps it later if the link type
        // changes.
        if (EasyTouch_RV.mConnectWifi) {                                                                                                                                             //wifi
            mWIFI_BT_img = findViewById(R.id.u_wifi_bt_img);                                                                                                                         // wifi or BT
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        } else {
            mWIFI_BT_img = findViewById(R.id.u_wifi_bt_img);                                                                                                                         // wifi or BT
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
        }

        // The schedule layout acts as the light button on this screen; onClick sends it to
        // ChangeLightPressed.
        LinearLayout lLightBtn = findViewById(R.id.rvlincd_schedule);
        lLightBtn.setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();

        // State for the status loop. The loop itself starts in onResume, not here.
        mIgnoreStatusHandler = new Handler();
        mStatusRequested = false;
        mIgnoreButtonPress = true;
        mStatusIgnore = false;
        mSendTimeAndZone = 3;  //send the time and zone on the first three status requests.
        // The email is sent only once per screen, with the first status request made over WiFi.
        mSendEmail = true;
        LastConnectWIFI = true;
        mMissedStatusCount = 0;
        // A placeholder zone is loaded before any reply arrives, so click handlers and views have
        // a zone to read.
        LoadDefault_mData();

        //setup the receiver to get status messages from top activity
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECEIVED_JSON_MESSAGE");
        intentFilter.addAction("APP_ENTERED_BACKGROUND");
        intentFilter.addAction("APP_BT_JUST_CONNECTED");
        intentFilter.addAction("BT_PASSWORD_RESPONSE");

        // Registered here and unregistered in onDestroy, so replies are still handled while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);   //setting an intent filter, so we only get certain broadcast
        // Shows the up/down set point fragment from the placeholder zone (cool mode, set point 70)
        // until the first status arrives.
        DisplayOpModeFragment(false);        //FALSE=Manual Mode

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Every way this screen closes uses the THERMOSTAT_ACTIVITY_RESULT_CODE result code. Extras such as
        // Lost_Connection or Invalid Password say why.
        setResult(THERMOSTAT_ACTIVITY_RESULT_CODE, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the status loop while the screen is hidden; onResume posts it again on a new
        // handler.
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume() {                                                                                                                                                     // must be to refresh data when screen returns from background

        super.onResume();
        // A new handler is made each time. The first status request goes out at once, and
        // statusRunnable then reposts itself every 4 seconds.
        mStatusHandler = new Handler();
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and removing every pending runnable keeps queued callbacks from touching
        // views after the activity is gone. A change still queued in mChangeHandler is dropped,
        // not sent.
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
        if (mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }
        if (mChangeHandler != null) {
            mChangeHandler.removeCallbacks(change_runnable);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }


    @Override
    public void onClick(@NonNull View view) {   //this handles buttons being pressed
        // Every button is ignored until the first status is stored. Power, light, zone and
        // settings act whenever they are pressed; mode and fan act only for a zone that is on.
        if (!mIgnoreButtonPress) {
            int key = view.getId();
            // Mode and fan presses do nothing while the selected zone is off, which matches their
            // hidden icons.
            if (key == R.id.u_mode_ll) {
                if (mData.zones.get(mSelectedZoneIndex).powerOn) {
                    mode_button_pressed();
                }
            } else if (key == R.id.u_power_ll) {
                power_button_pressed();
            } else if (key == R.id.u_fan_ll) {
                if (mData.zones.get(mSelectedZoneIndex).powerOn) {
                    fan_button_pressed();
                }
            } else if (key == R.id.rvlincd_schedule) {
                ChangeLightPressed();
            } else if (key == R.id.u_button_zone) {
                // Changes still queued belong to the zone shown now, so they go out before switching.
                if (!mChanges.isEmpty()) {
                    // The pending timer is cancelled and change_runnable runs now.
                    // mStatusRequested is cleared around the call so the runnable sends instead of
                    // deferring 250 ms; a deferred send would carry the next zone's number.
                    mChangeHandler.removeCallbacks(change_runnable);
                    Boolean statusRequested = mStatusRequested;
                    mStatusRequested = false;
                    change_runnable.run();
                    mStatusRequested = statusRequested;
                }
                // Wraps back to the first zone after the last one; with a single zone the index
                // stays at 0.
                mSelectedZoneIndex++;
                if (mSelectedZoneIndex >= mData.zones.size()) {
                    mSelectedZoneIndex = 0;
                }
                // Queues a placeholder "null":0 change, so a Change message carrying the new
                // zone's number goes out a second later.
                sendCommand("null", "\"null\":" + 0);
                setViewStates();
            } else if (key == R.id.u_settings_img) {
                // The settings screen receives the current alert limits, clock flags and firmware
                // revision; settingsActivityLauncher handles its result.
                Intent intent = new Intent(Furrion_353.this, Control_Settings.class);
                intent.putExtra("NotifyLowLimit", mData.alertLL);
                intent.putExtra("NotifyHighLimit", mData.alertUL);
                intent.putExtra("NotifyEnabled", mData.alertEnabled);
                intent.putExtra("ClockFlags", mData.clockFlags);
                intent.putExtra("revision", mData.mFW_Revision);
                settingsActivityLauncher.launch(intent);
            }
        }
    }

    /**
     * Swaps the set point frame between the away fragment, which holds two values and is used for
     * auto mode, and the single up/down fragment. commitAllowingStateLoss lets the swap go ahead
     * after the state has been saved, for example for a reply handled while the screen is paused.
     */
    private void DisplayOpModeFragment(Boolean isAwayMode) {
        if (isAwayMode) {
            if (mData != null) {
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.zones.get(mSelectedZoneIndex).auto_heat_sp, mData.zones.get(mSelectedZoneIndex).auto_cool_sp);
            } else {
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
            }

            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment).commitAllowingStateLoss();
        } else {
            int visibility;
            // The set point is hidden for mode 0 and for mode 6, and shown for every other mode.
            if (mData != null && mSelectedZoneIndex < 255 && mData.zones.size() > mSelectedZoneIndex) {
                // visibility of the setpoint
                if (mData.zones.get(mSelectedZoneIndex).mode == mode_auto || mData.zones.get(mSelectedZoneIndex).mode == 6) {
                    visibility = View.INVISIBLE;
                } else {
                    visibility = View.VISIBLE;
                }
                // Example: heat mode with heat_sp 68 in Fahrenheit passes "68°F" and VISIBLE.
                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(getActiveSetPoint(mData.zones.get(mSelectedZoneIndex).mode), visibility);
            } else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();

            }
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Only cool mode reads cool_sp; every other mode gets heat_sp as the starting value of the
     * fragment.
     */
    String getActiveSetPoint(int mode) {
        if (mode == mode_cool) {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
        } else {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
        }
    }

    private final Runnable change_runnable = () -> {                                                                                                                             // sends the queued changes (cancelled if new command)
        // While a status request is outstanding, the send is put off 250 ms and the ignore window
        // restarts, so the reply to that request does not overwrite the local edits.
        if (!mStatusRequested) {
            StringBuilder message;
            // Example: zone 0 with "mode":2 and "power":1 queued builds {"Type":
            // "Change","Changes": {"zone":0,"mode":2,"power":1}}. The zone number is read when the
            // message is sent, from whichever zone is selected then.
            message = new StringBuilder("{" + "\"Type\": \"Change\"," + "\"Changes\": " + "{" + "\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
            for (String send : mChanges) {
                message.append(send).append(",");   //end the string with a comma
            }
            // Drops the last trailing comma. With nothing queued this removes the comma after the
            // zone number, and the JSON is still valid.
            message = new StringBuilder(message.substring(0, message.length() - 1));
            message.append("}}");
            // Cleared before sending, so edits made after this point start a new batch.
            mChanges.clear();
            SendMessage(message.toString());
        } else {
            resetChangeRunnable();

        }
    };


    /**
     * Called only from change_runnable. Each deferral restarts the 3-second ignore timer, so
     * repeated deferrals keep extending the window.
     */
    private void resetChangeRunnable() {
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    /**
     * Over WiFi the text is published to the selected topic. Over Bluetooth its bytes, in the
     * default charset of getBytes, go to the Bluetooth service.
     */
    private void SendMessage(String message) {                                                                                                                                                          // sends a message over WIFI or Bluetooth
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);                                                                                                                            // WIFI mode publish string click
        } else {
            if ((EasyTouch_RV.mBluetoothLeService != null) && (message != null)) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            } else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }

    /**
     * Removing the pending reset first gives each call a full 3 seconds from now. Quick presses in
     * a row keep the window open until 3 seconds after the last one.
     */
    private void StartIgnoreStatus() {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);  //killer off if running
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;                                                                           //this runs after 3 seconds (cancelled if new command)

    /**
     * Builds and sends one Get Status request, counts unanswered requests, and reposts itself
     * every 4 seconds. The link icon is hidden at each send, and handleRXdata shows it again when
     * a Status reply arrives, so the icon blinks while replies keep coming.
     */
    private final Runnable statusRunnable = new Runnable() {
        public void run() {
            final String TIME_PHRASE = ", \"TM\":";

            final String SEND_TIME_ZONE_PHRASE = "{\"Type\":\"Get Status\",\"Zone\":" + 0;  //need to send the time zone and time stamp
            final String TIME_ZONE_PHRASE = ", \"TZ\":\"";
            final String DAYLIGHT_SAVINGS_TIME_PHRASE = ", \"DST\":";
            final String LAT_PHRASE = ", \"LAT\":";
            final String LON_PHRASE = ", \"LON\":";
            final String EM_PHRASE = ", \"EM\":";

            // Default request with no time zone; once the time phrase is added it reads
            // {"Type":"Get Status","Zone":0, "TM":seconds}.
            String regularMessage = "{" + "\"Type\":\"Get Status\"," + "\"Zone\":" + 0;                    // make the default message
            Location location;
            double currentLatitude = 0;
            double currentLongitude = 0;

            String tz;
            // On Bluetooth the first three ticks send the time zone. It is written as "EST" with
            // the whole-hour offset, plus one hour while daylight time is in effect, its sign
            // inverted as POSIX expects. Example: UTC-5 in summer gives -5 + 1 = -4, which is sent
            // as "EST+4"; UTC+2 is sent as "EST-2".
            if (!EasyTouch_RV.mConnectWifi && mSendTimeAndZone > 0) {                                                                                                                             // if BT is in use

                TimeZone tzone = TimeZone.getDefault();
                Date now = new Date();
                // Both offsets become whole hours through integer division of milliseconds. A
                // UTC+5:30 zone's raw offset of 19800000 ms becomes 5, so the half hour is
                // dropped.
                int dstOffset = TimeZone.getDefault().getDSTSavings() / 3600000;
                int offset =  TimeZone.getDefault().getRawOffset() / 3600000;
                if(tzone.inDaylightTime(now)){                                                                                                                                           // determine is currently on daylight savings time

                    offset += dstOffset;
                }

                tz = "EST" + (offset > 0 ? "-" : "+") + Math.abs(offset);
                // Replaces the default start so the zone comes right after "Zone":0, as in
                // {"Type":"Get Status","Zone":0, "TZ":"EST+4".
                regularMessage = SEND_TIME_ZONE_PHRASE + TIME_ZONE_PHRASE + tz + "\"";
            }
            //******************************************************************************************************************************************************
            if (!EasyTouch_RV.mConnectWifi) {
                // Location is added only over Bluetooth, and on every tick, not only the first
                // three.
                LocationManager locationManager = (LocationManager)  getSystemService(Context. LOCATION_SERVICE);
                int coarse_location = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
                int fine_location = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
                // The permission prompt is shown only when neither location permission is granted.
                // With either one granted, the last GPS fix (network fix with coarse only), if
                // there is one, is sent.
                if ((coarse_location != PackageManager.PERMISSION_GRANTED) && (fine_location != PackageManager.PERMISSION_GRANTED)) {
                    // The prompt appears at most once per screen. mLocationPromptShown stays set
                    // even if the user declines, so later ticks skip the prompt.
                    if (!mLocationPromptShown && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mLocationPromptShown = true;
                        requestPermission();
                    }

                } else {
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(fine_location == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                        // When there is no last known fix, the message goes out without position
                        // or DST fields.
                        if (location != null) {
                            currentLongitude = location.getLongitude();
                            currentLatitude = location.getLatitude();
                            // Example: 12.3456789 becomes "12.34568". Both coordinates are sent as
                            // quoted strings.
                            @SuppressLint("DefaultLocale") String tempLongitude = String.format(Locale.US, "%.5f", currentLongitude);  // (Locale.US)needs to come first to make sure 5 places are used like 12.00000
                            @SuppressLint("DefaultLocale") String tempLatitude = String.format(Locale.US, "%.5f", currentLatitude);
                            regularMessage += LAT_PHRASE + "\"" + tempLatitude + "\"";
                            regularMessage += LON_PHRASE + "\"" + tempLongitude + "\"";
                            Calendar mCalendar = Calendar.getInstance();
                            TimeZone mTimeZone = mCalendar.getTimeZone();
                            // The zone's daylight saving amount in minutes; a one-hour saving of
                            // 3600000 ms is sent as 60. It is sent whether or not daylight time is
                            // in effect now.
                            int dsts = mTimeZone.getDSTSavings() / 60000; // 60000 milliseconds in a minute
                            regularMessage +=  DAYLIGHT_SAVINGS_TIME_PHRASE + dsts;
                        }
                    }
                }
            }
            //******************************************************************************************************************************************************
            if (mSendTimeAndZone > 0) {
                mSendTimeAndZone--;
            }
            //******************************************************************************************************************************************************
            if (mSendEmail && EasyTouch_RV.mConnectWifi) {
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("user_details", 0);
                if (preferences != null) {
                   String mEmailAddress = preferences.getString("email", "");
                   regularMessage += EM_PHRASE + "\"" + mEmailAddress + "\"";
                }
                mSendEmail = false;
            }
            //******************************************************************************************************************************************************

            long unix_Time = System.currentTimeMillis() / 1000L;
            regularMessage += TIME_PHRASE + unix_Time;
            regularMessage += "}";
            // If the flag is still set here, the previous request got no reply. The miss is
            // counted in every case but reported to the application only outside the ignore
            // window.
            if (mStatusRequested) {
                mMissedStatusCount++;
                if (!mStatusIgnore) {
                    mEasyTouchApp.MissedResponse();
                }
            } else {
                mMissedStatusCount = 0;
            }
            SendMessage(regularMessage);
            if (mStatusRequested) {
                // Example: no replies after the request at 0 s. The ticks at 4, 8 and 12 s raise
                // the count to 1, 2 and 3; the tick at 16 s makes it 4 and closes the screen with
                // Lost_Connection.
                if (mMissedStatusCount > 3) {
                    Intent intent = new Intent();
                    intent.putExtra("Lost_Connection", true);
                    setResult(THERMOSTAT_ACTIVITY_RESULT_CODE, intent);
                    finish();
                }
            }
            // Set after sending, so the next tick can check for a reply to this request.
            mStatusRequested = true;
            mWIFI_BT_img.setVisibility(View.INVISIBLE);
            // Reposts even after the finish() above; onDestroy removes the pending tick.
            mStatusHandler.postDelayed(statusRunnable, 4000);                                                                                                                                     // 4 seconds
        }
    };

    /**
     * Explains the reason before the system permission dialog appears; only OK leads on to the
     * request.
     */
    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission");
        builder.setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.");
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> requestPermissionNow());
        builder.create().show();
    }

    /**
     * Asks only for coarse location. With only that granted, the status loop reads the network
     * provider's last fix, because GPS is used only when fine permission is granted.
     */
    private void requestPermissionNow() {
        final int ACCESS_LOCATION_REQUEST_CODE = 100;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_LOCATION_REQUEST_CODE);
    }

    /**
     * Redraws every view from the selected zone. The guard skips drawing when the zone list is
     * empty or has fewer entries than the selected index after a new status; the index itself is
     * not reset here.
     */
    private void setViewStates() {

        if (mSelectedZoneIndex < mData.zones.size() && mData.zones.size() != 0) {
            Data_Class.Zone zone = mData.zones.get(mSelectedZoneIndex);
            // The fragment is rebuilt only when the mode changes; auto mode gets the away fragment
            // with its two set points.
            if (mLastMode != zone.mode) {
                mLastMode = (byte) zone.mode;
                DisplayOpModeFragment(mLastMode == mode_auto);
            }
            // Zone numbers count from 0, so zone 0 is labelled 1.
            mZoneButton.setText(String.format(Locale.US, "%s %d", getString(R.string.zone_text), zone.zone + 1));

            mInside.setText(GetTemperatureString(zone.zoneTemp));
            mFault_tv.setText("");
            setLightState(zone);

            int mode = mData.zones.get(mSelectedZoneIndex).mode;
            // The returned visibility hides the set point when the zone is off or in fan-only
            // mode; it is passed on to setModeState.
            Integer visible = setViewStateVisibility(mode, zone);
            setFanState(zone);
            setModeState(mode, visible);
            if (LastConnectWIFI != EasyTouch_RV.mConnectWifi) {                                                                                                                                                                                                                       // if WIFI or bluetooth have changed
                LastConnectWIFI = EasyTouch_RV.mConnectWifi;
                if (EasyTouch_RV.mConnectWifi) {                                                                                                                                             //wifi
                    mWIFI_BT_img.setImageResource(R.drawable.wifi);
                } else {
                    mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
                }
            }
        }
    }

    /**
     * Sets the power icon and shows or hides the mode and fan controls. It also handles the
     * outside temperature, the away fragment's limits and the zone button. Returns the set point
     * visibility: INVISIBLE when the zone is off or in fan-only mode, VISIBLE otherwise.
     */
    private Integer setViewStateVisibility(int mode, Data_Class.Zone zone) {
        Integer visible;
        if (!zone.powerOn) {
            mPower_button_img.setImageResource(R.drawable.off_button);
            visible = View.INVISIBLE;
            setModeButtonVisable(visible);
            setFanButtonVisable(visible);
        } else {
            mPower_button_img.setImageResource(R.drawable.on_button);
            if (mode == mode_fan_only) {
                visible = View.INVISIBLE;
            } else {
                visible = View.VISIBLE;
            }
            setModeButtonVisable(View.VISIBLE);
            setFanButtonVisable(View.VISIBLE);
        }

        // Values above 150 mean there is no outside reading. StoreResponse turns anything under
        // -40 into 255, and the placeholder zone starts at 255.
        if(zone.outside_temp > 150){
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        }else{
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
            mOutside.setText(GetTemperatureString(zone.outside_temp));
        }
        // Sent to the away fragment field whether or not that fragment is on screen.
        mThermostatAwayModeFragment.SetAwayUL(zone.auto_cool_sp, visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        mThermostatAwayModeFragment.SetAwayLL(zone.auto_heat_sp, visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        // The zone button is hidden when there is only one zone, since there is nothing to cycle
        // to.
        if(mData.zones.size() == 1){
            mZoneButton.setVisibility(View.INVISIBLE);
        }else{
            mZoneButton.setVisibility(View.VISIBLE);
        }
        return visible;
    }

    /**
     * The light state is shown as its raw number, 0 to 7, after the word Light.
     */
    private void setLightState(Data_Class.Zone zone) {
        String text = "Light " + zone.light;
        mLightBtn_txt.setText(text);
    }

    /**
     * Picks the fan speed that applies to the current mode of the selected zone. Auto (0) uses the
     * heat speed, dry always shows low, and an unknown mode falls back to the cool speed.
     */
    private void setFanState(Data_Class.Zone zone) {
        int speed;
        if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
            speed = mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_heat) {
            speed = mData.zones.get(mSelectedZoneIndex).heatFanSpeed;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_fan_only) {
            speed = mData.zones.get(mSelectedZoneIndex).fanOnlySpeed;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == 0) {
            speed = mData.zones.get(mSelectedZoneIndex).heatFanSpeed;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_dry) {
            speed = 1;
        } else {
            speed = mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
        }

        // Any value outside 0 to 4 shows the auto icon with the unknown text.
        switch (speed) {
            case fan_off:
                mFanButton_img.setImageResource(R.drawable.fan_off_clear_bkgnd);
                mFan_tv.setText(mContext.getString(R.string.tfrag_fan_off));
                break;
            case fan_low:
                mFanButton_img.setImageResource(R.drawable.fanspeed_low);
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
                break;
            case fan_med:
                mFanButton_img.setImageResource(R.drawable.fanspeed_med);
                mFan_tv.setText(mContext.getString(R.string.tfrag_fan_med));
                break;
            case fan_high:
                mFanButton_img.setImageResource(R.drawable.fanspeed_high);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
                break;
            case fan_auto:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                mFan_tv.setText("Auto");
                break;
            default:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                mFan_tv.setText(mContext.getString(R.string.tfrag_fan_unknown));
                break;
        }

    }

    /**
     * Sets the mode label, icon and set point for the selected zone. An off zone shows cool_sp.
     * Heat shows heat_sp, with the aqua or gas label chosen by AquaEnabled. Dry shows drySp, and
     * cool, fan-only and auto show cool_sp. Any other mode value leaves the label and icon as they
     * were.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void setModeState(int mode, Integer visible) {
        if (!mData.zones.get(mSelectedZoneIndex).powerOn) {                                                                                                                     // if the zone is OFF
            mMode_tv.setText(getString(R.string.tfrag_zone_off));
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
            mModeButton_img.setImageResource(R.drawable.off_button_zone);
        } else if (mode == mode_cool) {
            mMode_tv.setText(getString(R.string.tfrag_mode_cool));
            mModeButton_img.setImageResource(R.drawable.cool_mode);
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_heat) {
            if (mData.zones.get(mSelectedZoneIndex).AquaEnabled) {
                mMode_tv.setText(getString(R.string.tfrag_aqua));
                mModeButton_img.setImageResource(R.drawable.aqua_mode);
            } else {
                mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                mModeButton_img.setImageResource(R.drawable.furnace_mode);
            }
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_fan_only) {
            mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
            mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_auto) {
            mMode_tv.setText(getString(R.string.tfrag_mode_auto));
            mModeButton_img.setImageResource(R.drawable.auto_mode);
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        } else if (mode == mode_dry) {
            mMode_tv.setText(getString(R.string.tfrag_mode_dry));
            mModeButton_img.setImageResource(R.drawable.dry_mode_drop);
            mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).drySp), visible, mData.zones.get(mSelectedZoneIndex).setPointColor);
        }
    }

    /**
     * The icon and its label are hidden or shown together.
     */
    private void setModeButtonVisable(Integer visible) {
        mModeButton_img.setVisibility(visible);
        mMode_tv.setVisibility(visible);
    }

    private void setFanButtonVisable(Integer visible) {
        mFanButton_img.setVisibility(visible);
        mFan_tv.setVisibility(visible);
    }

    /**
     * Temperatures are stored in Fahrenheit. For Celsius the value is turned into tenths of a
     * degree, truncated toward zero, then divided by ten. 72°F gives 2000/9 = 222, shown as
     * 22.2°C; 31°F gives -5, shown as -0.5°C.
     */
    private String GetTemperatureString(Integer temperatureIn) {
        if (EasyTouch_RV.mCelsius) {
            temperatureIn = (int) ((((double) temperatureIn - 32.0) * 50) / 9); //tenths of a degree C
            return temperatureIn / 10.0 + "°C";
        } else {
            return temperatureIn + "°F";
        }
    }

    /**
     * Moves the selected zone to its next mode and queues the change. Fan-only goes to cool. Cool
     * goes to heat if any of dip switch bits 0 to 2 is set, and to dry otherwise. Heat goes to
     * auto, auto to dry, and dry or any other value to fan-only. With a furnace bit the cycle is
     * 3, 1, 2, 0, 4, 3; without one it is 3, 1, 4, 3.
     */
    private void mode_button_pressed() {
        StartIgnoreStatus();
        switch (mData.zones.get(mSelectedZoneIndex).mode) {
            case mode_auto:
                mData.zones.get(mSelectedZoneIndex).mode = mode_dry;
                break;
            case mode_cool:
                if ((mData.zones.get(mSelectedZoneIndex).dipSwitches & 0b00000111) > 0) {       //check for furnace
                    mData.zones.get(mSelectedZoneIndex).mode = mode_heat;
                } else {
                    mData.zones.get(mSelectedZoneIndex).mode = mode_dry;
                }
                break;
            case mode_heat:
                mData.zones.get(mSelectedZoneIndex).mode = mode_auto;
                break;
            case mode_fan_only:
                mData.zones.get(mSelectedZoneIndex).mode = mode_cool;
                break;
            default:
                mData.zones.get(mSelectedZoneIndex).mode = mode_fan_only;
                break;
        }
        // The local setPoint follows the new mode; auto and fan-only get 80.
        if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
            mData.zones.get(mSelectedZoneIndex).setPoint = mData.zones.get(mSelectedZoneIndex).cool_sp;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_heat) {
            mData.zones.get(mSelectedZoneIndex).setPoint = mData.zones.get(mSelectedZoneIndex).heat_sp;
        } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_dry) {
            mData.zones.get(mSelectedZoneIndex).setPoint = mData.zones.get(mSelectedZoneIndex).drySp;
        } else {
            mData.zones.get(mSelectedZoneIndex).setPoint = 80;
        }

        // The mode key replaces any mode change still queued, so several quick presses send only
        // the last mode.
        sendCommand("mode", "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);   //msgKEYS is the id used to find the change in mChanges
        setViewStates();

    }

    /**
     * The light steps from 0 to 7 and wraps to 0, the range of the three light bits that
     * StoreResponse reads.
     */
    private void ChangeLightPressed() {
        StartIgnoreStatus();
        mData.zones.get(mSelectedZoneIndex).light++;
        if(mData.zones.get(mSelectedZoneIndex).light > 7){
            mData.zones.get(mSelectedZoneIndex).light  = 0;
        }
        sendCommand("light", "\"light\":" + mData.zones.get(mSelectedZoneIndex).light);
        setViewStates();
    }


    /**
     * Toggles the zone locally, red for off and green for on, and queues power 1 or 0.
     */
    private void power_button_pressed() {
        // 1 = ON , 0 = OFF
        int power_state = 0;
        StartIgnoreStatus();

        if (mData.zones.get(mSelectedZoneIndex).powerOn) {
            mData.zones.get(mSelectedZoneIndex).zoneColor = Color.RED;
            mData.zones.get(mSelectedZoneIndex).powerOn = false;
        } else {
            mData.zones.get(mSelectedZoneIndex).zoneColor = Color.GREEN;
            mData.zones.get(mSelectedZoneIndex).powerOn = true;
            power_state = 1;
        }
        sendCommand("power", "\"power\":" + power_state);
        setViewStates();
    }

    /**
     * Steps the fan speed that belongs to the current mode and queues it; dry mode always sends
     * low. onClick calls this only while the zone is on.
     */
    private void fan_button_pressed() {
        byte preFanSpeed = 127;
        if (mData.zones.get(mSelectedZoneIndex).powerOn) {
            if (mData.zones.get(mSelectedZoneIndex).mode != mode_dry) {      //not dry mode
                if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
                    mData.zones.get(mSelectedZoneIndex).coolFanSpeed = incrementFan(mData.zones.get(mSelectedZoneIndex).coolFanSpeed);
                    preFanSpeed = (byte) mData.zones.get(mSelectedZoneIndex).coolFanSpeed;
                } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_fan_only) {
                    mData.zones.get(mSelectedZoneIndex).fanOnlySpeed = incrementFan(mData.zones.get(mSelectedZoneIndex).fanOnlySpeed);
                    preFanSpeed = (byte) mData.zones.get(mSelectedZoneIndex).fanOnlySpeed;
                } else {
                    mData.zones.get(mSelectedZoneIndex).heatFanSpeed = incrementFan(mData.zones.get(mSelectedZoneIndex).heatFanSpeed);
                    preFanSpeed = (byte) mData.zones.get(mSelectedZoneIndex).heatFanSpeed;
                }
            }else{
                preFanSpeed  = fan_low;                                                                                                                                         //DRY mode is always set to LOW
            }
        }
        StartIgnoreStatus();
        setViewStates();
        // The "fan" key replaces any fan change still queued.
        sendCommand("fan", "\"fan\":" + preFanSpeed);
    }

    /**
     * Returns the next speed in the cycle for the current mode. Cool: low, medium, high, auto,
     * low. Fan-only: low, medium, high, low. Heat and auto: low, medium, high, off, auto, low. Off
     * stays off in every mode except heat and auto, and any value outside 0 to 4 goes to low.
     */
    private int incrementFan(int fanSpeed) {
        switch (fanSpeed) {
            case fan_off:
                if ((mData.zones.get(mSelectedZoneIndex).mode == mode_heat) || (mData.zones.get(mSelectedZoneIndex).mode == mode_auto)) {
                    return fan_auto;
                } else {
                    return fan_off;
                }
            case fan_low:
                return fan_med;
            case fan_med:
                return fan_high;
            case fan_high:
                if (mData.zones.get(mSelectedZoneIndex).mode == mode_fan_only) {
                    return fan_low;
                }
                if ((mData.zones.get(mSelectedZoneIndex).mode == mode_heat) || (mData.zones.get(mSelectedZoneIndex).mode == mode_auto)) {
                    return fan_off;
                } else {
                    return fan_auto;
                }

            case fan_auto:
                return fan_low;
            default:
                return (fan_low);
        }
    }

    /**
     * Adjusts the auto-mode pair from the away fragment's four buttons and sends both values in
     * one change. High up wraps the cool limit past 90 to two above heat. High down lowers heat
     * along with cool when the new cool would be less than two above heat, or wraps cool to 90 if
     * heat is below 41. Low up raises cool along with heat when they are less than three apart, or
     * wraps heat to 40 if cool is above 89. Low down wraps heat below 40 to two under cool.
     */
    @Override
    public void onAwayModeButtonPress(String string) {
        StartIgnoreStatus();
        if (mData != null) {
            int tcool_sp = mData.zones.get(mSelectedZoneIndex).auto_cool_sp;
            int theat_sp = mData.zones.get(mSelectedZoneIndex).auto_heat_sp;
            int tempSP;
            // An unknown button string leaves both values as they are but still queues them.
            if (string.compareTo("high_up") == 0) {
                tempSP = tcool_sp + 1;
                if (tempSP > 90) {
                    tempSP = theat_sp + 2;
                }
                tcool_sp = tempSP;
            } else if (string.compareTo("high_down") == 0) {
                tempSP = tcool_sp - 1;
                // Example: heat 70 and cool 72 give 71, which is under 72, so heat drops to 69 and
                // cool to 71.
                if (tempSP < (theat_sp + 2)) {
                    if (theat_sp < 41) {
                        tempSP = 90;
                    } else {
                        theat_sp = theat_sp - 1;
                    }
                }
                tcool_sp = tempSP;
            } else if (string.compareTo("low_up") == 0) {
                tempSP = theat_sp + 1;
                // Example: heat 70 and cool 72 are less than three apart, so cool rises to 73 and
                // heat to 71.
                if ((tcool_sp) < (theat_sp + 3)) {
                    if (tcool_sp > 89) {
                        tempSP = 40;
                    } else {
                        tcool_sp += 1;
                    }
                }
                theat_sp = tempSP;
            } else if (string.compareTo("low_down") == 0) {
                tempSP = theat_sp - 1;
                if (tempSP < 40) {
                    tempSP = tcool_sp - 2;
                }
                theat_sp = tempSP;
            }
            // One key carries both values, so a later press replaces the whole queued pair.
            sendCommand("autoCool_sp", "\"autoCool_sp\":" + tcool_sp + "," + "\"autoHeat_sp\":" + theat_sp);
            mData.zones.get(mSelectedZoneIndex).auto_cool_sp = tcool_sp;
            mData.zones.get(mSelectedZoneIndex).auto_heat_sp = theat_sp;
            setViewStates();
        }
    }

    /**
     * Applies a step from the up/down fragment to the set point of the current mode, with stringIn
     * as the signed change, and wraps at the ends. Cool and dry run from 55 to 90, heat from 41 to
     * 90. Auto and fan-only change nothing but still redraw.
     */
    @Override
    public void onThermostatUpDownChange(Integer stringIn) {
        int tempSP;
        if (!mIgnoreButtonPress) {
            StartIgnoreStatus();
            if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
                tempSP = mData.zones.get(mSelectedZoneIndex).cool_sp + stringIn;
                // Example: cool_sp 90 plus 1 gives 91, which wraps to 55; 55 minus 1 wraps to 90.
                if (tempSP > 90) {
                    tempSP = 55;                                                                                                                                                                                                                                                        //range is 55 -> 90degF
                } else if (tempSP < 55) {
                    tempSP = 90;
                }
                mData.zones.get(mSelectedZoneIndex).cool_sp = tempSP;
                sendCommand("cool_sp", "\"cool_sp\":" + tempSP);
            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_dry) {
                tempSP = mData.zones.get(mSelectedZoneIndex).drySp + stringIn;
                if (tempSP > 90) {
                    tempSP = 55;                                                                                                                                                                                                                                                        //range is 55 -> 90degF
                } else if (tempSP < 55) {
                    tempSP = 90;
                }
                mData.zones.get(mSelectedZoneIndex).drySp = tempSP;
                // The dry set point is sent under the auto_sp key.
                sendCommand("auto_sp", "\"auto_sp\":" + tempSP);
            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_heat) {
                tempSP = mData.zones.get(mSelectedZoneIndex).heat_sp + stringIn;
                if (tempSP > 90) {
                    tempSP = 41;                                                                                                                                                                                                                                                        //range is 41 -> 90degF
                } else if (tempSP < 41) {
                    tempSP = 90;
                }
                mData.zones.get(mSelectedZoneIndex).heat_sp = tempSP;
                sendCommand("heat_sp", "\"heat_sp\":" + tempSP);
            }
            setViewStates();
        }


    }

    // queues a change; an earlier change with the same key is replaced
    private void sendCommand(String msgKeyField, String cmdMessage) {
        // Matching is by substring, so any queued line that contains msgKeyField is replaced. The
        // loop walks a clone because the list is changed inside it. Every call restarts the
        // one-second timer, so a burst of presses goes out as a single Change message one second
        // after the last press.
        Boolean CommandAdded = false;
        for (String changeLine : (ArrayList<String>) mChanges.clone()) {
            if (changeLine.contains(msgKeyField)) {
                mChanges.remove(changeLine);
                mChanges.add(cmdMessage);
                CommandAdded = true;
            }
        }
        if (!CommandAdded) {
            mChanges.add(cmdMessage);
        }
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }

    /**
     * Registered in a field initializer, which runs before onCreate as the result API requires. On
     * RESULT_OK, a true ReturnToSelect closes this screen. A result carrying NotifyLowLimit stores
     * the clock flags and alert settings in mData, with 40, 100 and false as defaults, and copies
     * alertEnabled into bit 0 of statusFlags.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            if (resultData != null) {
                if (resultData.hasExtra("ReturnToSelect")) {
                    if (resultData.getBooleanExtra("ReturnToSelect", false)) {
                        finish();                                       //Destroys this activity and go back to the select screen.
                    }
                }
                if (resultData.hasExtra("NotifyLowLimit")) {
                    mData.clockFlags = resultData.getIntExtra("ClockFlags", 0);
                    mData.alertLL = resultData.getIntExtra("NotifyLowLimit", 40);
                    mData.alertUL = resultData.getIntExtra("NotifyHighLimit", 100);
                    mData.alertEnabled = resultData.getBooleanExtra("NotifyEnabled", false);
                    if (mData.alertEnabled) {
                        mData.statusFlags |= 0b00000001;                                            //bit 0 = Enabled
                    } else {
                        mData.statusFlags &= ~0b00000001;
                    }

                } else {
                    Log.i(LOG_TAG, "fix no thermostat data");
                }
            }
        }
    });

    /**
     * Closes the screen with the Invalid Password extra under the shared result code.
     */
    private void invalidPasswordReturned(){
        Intent intent = new Intent();
        intent.putExtra("Invalid Password", true);
        setResult(THERMOSTAT_ACTIVITY_RESULT_CODE, intent);
        finish();
    }

    private void handleRXdata(String msg) {                             //Handles all received JSON strings.
        try {
            JSONObject jsonObj = new JSONObject(msg);
            String TYPE = jsonObj.getString("Type");
            // Only Response messages change state. A Status reply ends the outstanding request and
            // shows the link icon; outside the ignore window it is also stored and drawn. An OK
            // reply ends the request and closes the ignore window at once. Other types are only
            // logged.
            if (TYPE.compareTo("Response") == 0) {  //TYPE == Response

                String responseType = jsonObj.getString("RT");
                if (responseType.compareTo("Status") == 0) {          //RT == Status
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);
                    if (!mStatusIgnore) {   //ignore status returns
                        // A true result means the firmware is newer than the version this screen
                        // handles. The views are then left as they are, and the reset dialog
                        // appears once.
                        if (mData.StoreResponse(jsonObj)) {     //status from a thermostat newer than Rev5, show the reset message
                            if (!mResetMessageShown) {
                                mResetMessageShown = true;
                                ShowResetMessage();
                            }
                        } else {
                            setViewStates();
                        }
                    }
                } else if (responseType.compareTo("OK") == 0) {        //RT == "OK"
                    mStatusIgnore = false;
                    mStatusRequested = false;

                } else {
                    Log.i(LOG_TAG, "RT: " + responseType);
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
     * Parsed thermostat state: one Zone record for each array in a status reply, plus the flag
     * words from PRM and the alert settings. As an inner class, StoreResponse can read the
     * activity's mContext and clear its mIgnoreButtonPress.
     */
    public class Data_Class implements Serializable {

        /**
         * Values for one zone from its status array; StoreResponse sets which slot each field
         * comes from.
         */
        class Zone {
            int zone;
            int zoneTemp;
            int faceplateTempNotUsed;
            int dipSwitches;
            int cool_sp;
            int heat_sp;
            int mode;
            int coolFanSpeed;
            int auto_cool_sp;
            int auto_heat_sp;
            int drySp;
            int outside_temp;
            int setPoint;
            int coilSensorC;
            int light;
            int heatFanSpeed;
            int fanOnlySpeed;
            int setPointColor;
            int zoneColor;
            String faults;
            int index;
            boolean powerOn;
            boolean AquaEnabled;
        }

        List<Zone> zones = new ArrayList<>();

        /**
         * StoreResponse decodes these three from clockFlags bits 0 to 2.
         */
        boolean AwayModeActive;  //bit 0
        boolean ScheduleActive;  //bit 1
        boolean setTime;         //bit 2, if set the thermostats time and time zone need to be set.

        Integer clockFlags;     //has bit mapped flags returned from the thermostat. see above.
        Integer parameterFlags; //has bit mapped flags returned from the thermostat.
        Integer heatFlags;      //has bit mapped flags returned from the thermostat, one bit per zone.
        Integer coolFlags;      //has bit mapped flags returned from the thermostat, one bit per zone.
        Integer autoFlags;      //has bit mapped flags returned from the thermostat. NOT USED
        int ActiveZone;
        Integer statusFlags;    //is used for the notification from the thermostat. bit 0

        Integer alertUL;                    //high limit alert point
        Integer alertLL;                    //low limit alert point
        Boolean alertEnabled;               //hi low alert enabled

        String mFW_Revision;

        /**
         * Compares a dotted version string. It returns true when the first part is above 1, when
         * it is 1 and the second part is above 0, or when it is 1.0 and the third part is above 5.
         * Example: 1.0.6 and 1.1.0 give true, 1.0.5 gives false. Non-numeric parts make parseInt
         * throw NumberFormatException.
         */
        private boolean isNewerThanRev5(String version) {
            String[] ver = version.split("\\.");
            return (Integer.parseInt(ver[0]) > 1) ||
                    ((Integer.parseInt(ver[0]) == 1) && (Integer.parseInt(ver[1]) > 0) ||
                            ((Integer.parseInt(ver[0]) == 1) && (Integer.parseInt(ver[1]) == 0) && (Integer.parseInt(ver[2]) > 5)));
        }

        /**
         * Stores a status reply and returns true only when its REV is newer than the handled
         * version; then only the thing record is updated and nothing else is stored. Otherwise it
         * saves a changed REV to the thing record, reads PRM when present, fills in the alert
         * limits, rebuilds the zone list and enables the buttons. It also returns false when a
         * JSON field is missing.
         */
        private boolean StoreResponse(JSONObject jsonObj) {
            try {
                mFW_Revision = jsonObj.getString("REV");

                if (isNewerThanRev5(mFW_Revision)) {   //Light thermostats over rev 5
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);       //update data base to newest version
                    return true;
                }

                // The record is written only when the revision differs from the stored one, not on
                // every status.
                if (!mFW_Revision.equals(EasyTouch_RV.mSelectedThing.FW_Rev)) {
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);       // if different version then update data base to newest version
                }

                if (jsonObj.has("PRM")) {
                    JSONArray parameters = jsonObj.getJSONArray("PRM");                                                                                                 //bare thermostat does not return PRM

                    // Slots 0 to 6 come in a fixed order. When PRM is absent these fields keep
                    // their previous values: zeros from LoadDefault_mData at first, and null for
                    // statusFlags.
                    ActiveZone = parameters.getInt(0);
                    parameterFlags = parameters.getInt(1);
                    statusFlags = parameters.getInt(2);  //bit 0
                    alertEnabled = (statusFlags & 0b00000001) > 0;
                    heatFlags = parameters.getInt(3);
                    coolFlags = parameters.getInt(4);
                    autoFlags = parameters.getInt(5);                                                                                                                   //not used
                    clockFlags = parameters.getInt(6);  //bit 0 = away mode active, bit 1 = schedule in use, bit 2=clock needs to be set.

                    AwayModeActive = (clockFlags & 0b00000001) > 0;
                    ScheduleActive = (clockFlags & 0b00000010) > 0;
                    setTime = (clockFlags & 0b00000100) > 0;
                }

                // A reply without the alert fields resets them to 100 and 40 instead of keeping
                // the old values.
                if (jsonObj.has("alertUL")) {
                    alertUL = jsonObj.getInt("alertUL");
                } else {
                    alertUL = 100;//default
                }
                if (jsonObj.has("alertLL")) {
                    alertLL = jsonObj.getInt("alertLL");
                } else {
                    alertLL = 40;//default
                }

                JSONObject changes = jsonObj.getJSONObject("status");  //the zone data returned from the thermostat
                // The list is rebuilt from scratch each time, and index counts zones in the order
                // the status object's keys are iterated.
                zones.clear();
                int index = 0;             //will start index at 0
                Iterator<String> iter = changes.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Only array values become zones. Each key is the zone's number as text, and
                    // Integer.parseInt throws on a non-numeric key.
                    if (changes.get(key) instanceof JSONArray) {
                        JSONArray o = changes.getJSONArray(key);                //an array of the returned data parameters.
                        Data_Class.Zone zone = new Zone();
                        zone.zone = Integer.parseInt(key);
                        // Each array needs slots 0 to 15. A shorter array makes getInt throw, the
                        // rest of the reply is skipped, and buttons stay disabled if no earlier
                        // reply enabled them.
                        zone.zoneTemp = o.getInt(0);
                        zone.dipSwitches = o.getInt(1);
                        zone.faceplateTempNotUsed = o.getInt(2);
                        zone.cool_sp = o.getInt(3);
                        zone.heat_sp = o.getInt(4);
                        zone.mode = o.getInt(5);
                        zone.coolFanSpeed = o.getInt(6);
                        zone.auto_heat_sp = o.getInt(7);
                        zone.auto_cool_sp = o.getInt(8);
                        zone.drySp = o.getInt(9);
                        int lightAndOnOff = o.getInt(10);                                             //bits 0,1,2 = light status, bit 7 = zone On/OFF
                        zone.outside_temp = o.getInt(11);
                        // Readings under -40 become 255, which setViewStateVisibility treats as no
                        // reading.
                        if(zone.outside_temp < -40){
                            zone.outside_temp = 255;
                        }
                        zone.coilSensorC = o.getInt(12);
                        int zoneFaults = o.getInt(13);
                        zone.heatFanSpeed = o.getInt(14);
                        zone.fanOnlySpeed = o.getInt(15);

                        // Only the first set bit is named, checked in the order 3, 8, 9, 14, 15.
                        // Example: 0x0108 has bits 3 and 8 set and gives Low DC.
                        if ((zoneFaults & 0b0000000000001000) > 0) {                                                        //bit 3
                            zone.faults = "Low DC";
                        } else if ((zoneFaults & 0b0000000100000000) > 0) {                                                 //bit 8
                            zone.faults = "Indoor Short";
                        } else if ((zoneFaults & 0b0000001000000000) > 0) {                                                 //bit 9
                            zone.faults = "Freeze Short";
                        } else if ((zoneFaults & 0b0100000000000000) > 0) {                                                 //bit 14
                            zone.faults = "Under Range";
                        } else if ((zoneFaults & 0b1000000000000000) > 0) {                                                 //bit 15
                            zone.faults = "Over Range";
                        } else {
                            zone.faults = "";
                        }
                        // Example: 131 (0x83) gives light 3 and, with bit 7 set, power on; 3 alone
                        // gives light 3 with power off.
                        zone.light = lightAndOnOff & 0b00000111;
                        zone.zoneColor = Color.GREEN;
                        if (((lightAndOnOff >> 7) & 0b00000001) == 0) {                                               //check bit 7
                            zone.powerOn = false;
                            zone.zoneColor = Color.RED;
                        } else {
                            zone.powerOn = true;
                        }
                        // Auto and fan-only leave setPoint at its default of 0 in the new record.
                        if (zone.mode == mode_cool) {
                            zone.setPoint = zone.cool_sp;
                        } else if (zone.mode == mode_heat) {
                            zone.setPoint = zone.heat_sp;
                        } else if (zone.mode == mode_dry) {
                            zone.setPoint = zone.drySp;
                        }
                        //set text color
                        if ((((coolFlags >> zone.zone) & 0b00000001) != 0)) {
                            zone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);
                        } else if (((heatFlags >> zone.zone) & 0b00000001) != 0) {
                            zone.setPointColor = Color.RED;
                        } else {
                            zone.setPointColor = Color.WHITE;
                        }
                        zone.index = index;
                        index++;
                        zones.add(zone);
                    }
                }
                mIgnoreButtonPress = false;                                                                                 //allow buttons to be pressed.
            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }
    }

    /**
     * Fills mData with one placeholder zone: off, cool mode, 70-degree values, grey colours, and
     * 255 for the outside and coil readings so the outside temperature stays hidden. alertLL,
     * alertUL, alertEnabled and statusFlags stay null until a reply or the settings screen sets
     * them.
     */
    private void LoadDefault_mData() {
        mData.ActiveZone = 0;
        mData.clockFlags = 0;
        mData.AwayModeActive = false;
        mData.parameterFlags = 0;
        mData.heatFlags = 0;
        mData.coolFlags = 0;

        int index = 0;
        // mData.new Zone() is needed because Zone is an inner class of the inner Data_Class.
        Data_Class.Zone zone = mData.new Zone();
        zone.zone = 0;
        zone.zoneTemp = 70;
        zone.dipSwitches = 0;
        zone.cool_sp = 70;
        zone.heat_sp = 70;
        zone.mode = mode_cool;
        zone.coolFanSpeed = 1;
        zone.auto_cool_sp = 74;
        zone.auto_heat_sp = 70;
        zone.drySp = 70;
        zone.outside_temp = 255;
        zone.powerOn = false;
        zone.setPoint = 70;
        zone.coilSensorC = 255;
        zone.heatFanSpeed = 1;
        zone.fanOnlySpeed = 1;
        zone.light = 0;
        zone.setPointColor = Color.GRAY;
        zone.zoneColor = Color.GRAY;
        zone.faults = "";
        zone.index = index;
        List<Data_Class.Zone> zones = new ArrayList<>();
        zones.add(zone);
        // Replaces the list object; StoreResponse instead clears the existing list and refills it.
        mData.zones = zones;
    }

    /**
     * Reuses the password prompt layout for the update notice, and pressing OK closes the screen.
     * The positive button's text colour is set in the show listener because getButton returns the
     * button only once the dialog is shown.
     */
    private void ShowResetMessage(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        builder.setView(view);
        TextView mPrompt_title = view.findViewById(R.id.prompt_title);
        TextView mPrompt_line1 = view.findViewById(R.id.prompt_line1_tv);
        TextView mPrompt_line2 = view.findViewById(R.id.prompt_line2);
        mPrompt_title.setText("Update Found");
        mPrompt_line1.setText("This thermostat was updated so this screen must close.");
        mPrompt_line2.setText("Please open the thermostat again. This message will only show up once.");
        builder.setPositiveButton("OK", (dialog, which) -> finish());
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK));
        dialog.show();
    }

    /**
     * Receives messages forwarded by local broadcast: JSON from either link, the app going to the
     * background, a new Bluetooth connection, and the Bluetooth password check.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {                                                    //got a message from the top form via Bluetooth or WiFi
                String message = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(message);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Going to the background closes this screen outright.
                finish();
            } else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")) {                                    //restart the status requests
                // Removing before posting leaves only one status loop pending, even when a
                // reconnect arrives while a tick is already queued. While paused nothing is
                // posted; onResume restarts the loop.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mStatusHandler.removeCallbacks(statusRunnable);   //should only be one waiting
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")) {                                    //checks the password match coming from BT
                // A reply containing Matched is only logged, one containing Invalid closes the
                // screen with the Invalid Password extra, and a null reply is ignored.
                String response = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if(response != null){
                    if(response.contains("Matched")){
                       Log.d(LOG_TAG,"Matched");

                    }else if(response.contains("Invalid")){
                        invalidPasswordReturned();
                    }else{
                        Log.i(LOG_TAG,"Unknown password response");
                    }
                }
            }
        }
    };
}
