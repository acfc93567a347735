/*
 * Runs a thermostat control screen for a multi-zone device and talks to it over either a Wi-Fi
 * publish topic or a Bluetooth LE service, as EasyTouch_RV.mConnectWifi selects. A poll loop sends
 * a Get Status request every 4 s. Replies come back as local broadcasts, Data_Class.StoreResponse
 * parses them into mData, and setViewStates redraws the selected zone from mData. User presses
 * edit mData at once and queue JSON fragments through sendCommand; after a 1 s debounce these go
 * out as one Change message for the selected zone. Mode, power, fan and setpoint edits open a 3 s
 * window in which status replies are not stored, so a stale reply cannot undo the edit on screen.
 * When four poll ticks in a row find the previous request unanswered, the screen closes with a
 * lost-connection result.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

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
 * Implements its own click listener and the callbacks of the two setpoint fragments, so presses in
 * the away-limit and up/down fragments arrive in onAwayModeButtonPress and
 * onThermostatUpDownChange.
 */
public class Coleman_8000ZC_354 extends AppCompatActivity implements View.OnClickListener,
        ThermostatAwayMode_fragment.OnFragmentInteractionListener,
        Thermostat_Up_Down_Fragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = Coleman_8000ZC_354.class.getName();
    private EasyTouch_RV mEasyTouchApp;
    private TextView mAwayHomeSchedMode_tv, mMode_tv, mFan_tv, mFault_tv;
    private ImageView mPower_button_img, mModeButton_img, mFanButton_img, mSchedule_img, mWIFI_BT_img;
    /**
     * Fan speed and mode (below) last shown for a running zone. setViewStates records them and
     * power_button_pressed uses them to turn a zone back on. They are activity-wide, not per zone,
     * so they follow whichever zone was displayed last.
     */
    private Integer lastFanMode = 0;
    private byte lastActiveMode = mode_fan_only;
    private TextView mInside, mOutside, mOutsideLabel;
    private Button mZoneButton;
    /**
     * Position in mData.zones, not the device zone number; the zone button steps it and wraps it
     * to 0.
     */
    int mSelectedZoneIndex = 0;
    /**
     * True until the first status reply parses fully in StoreResponse. While it is set, onClick
     * and onThermostatUpDownChange do nothing, so presses cannot act on the placeholder zone from
     * LoadDefault_mData.
     */
    private Boolean mIgnoreButtonPress = true;
    private FragmentManager mFragmentManager;
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
    private ThermostatAwayMode_fragment mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
    /**
     * Away and schedule state currently drawn. setViewStates compares them with mData's flags and
     * swaps the setpoint fragment only when they differ.
     */
    private Boolean mAwayMode = true;
    private Boolean mScheduleMode = true;
    /**
     * Pending JSON fragments such as "mode":2, at most one per command name; change_runnable sends
     * them as one Change message.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData = new Data_Class();
    /**
     * Set for 3 s by StartIgnoreStatus after a local edit. While set, status replies are not
     * stored and missed polls are not reported to the application.
     */
    private Boolean mStatusIgnore = false;
    private Handler mStatusHandler, mIgnoreStatusHandler, mChangeHandler;
    /**
     * Counts down once per poll, so only the first three Bluetooth polls carry the TZ field.
     */
    private int mSendTimeAndZone = 3;
    /**
     * Lets the stored email go out only with the first Wi-Fi poll of this screen.
     */
    private Boolean mSendEmail = true;
    /**
     * True from sending a poll until a Status or OK reply arrives. change_runnable waits while it
     * is set, and statusRunnable counts it still being set at the next tick as a missed reply.
     */
    private Boolean mStatusRequested = false;
    /**
     * Consecutive ticks that found the previous poll unanswered; once this passes 3 the screen
     * closes.
     */
    private Integer mMissedStatusCount = 0;
    /**
     * Transport the Wi-Fi/Bluetooth icon now shows, so setViewStates redraws the icon only when
     * the transport changes.
     */
    private Boolean LastConnectWIFI = true;
    /**
     * Limits the location-permission prompt to once per activity instance.
     */
    private boolean mPermissionRequested = false;
    /**
     * Keeps the firmware-update dialog to a single showing per activity instance.
     */
    private boolean mResetMessageShown = false;
    Context mContext;

    public Coleman_8000ZC_354() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coleman_8000_z_c_354);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mContext = this;
        mChangeHandler = new Handler();
        mIgnoreButtonPress = true;
        ((TextView)findViewById(R.id.u_title_tv)).setText(EasyTouch_RV.mSelectedThing.NameOrLocation);
        ((ImageButton) findViewById(R.id.u_settings_img)).setOnClickListener(this);
        mInside = (TextView) findViewById(R.id.u_ambient_tv);
        mOutside = (TextView) findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = (TextView)findViewById(R.id.dometic_mz_outside_tv);
        mPower_button_img = (ImageView) findViewById(R.id.rvlincd_power_img);
        mModeButton_img = (ImageView) findViewById(R.id.rvlincd_mode_img);
        mFanButton_img = (ImageView) findViewById(R.id.rvlincd_fan_btn_img);
        mFan_tv = (TextView) findViewById(R.id.rvlinc_fan_tv);
        mMode_tv = (TextView) findViewById(R.id.rvlincd_mode_tv);
        mFault_tv = (TextView) findViewById(R.id.u_fault_tv);
        mZoneButton = (Button) findViewById(R.id.u_button_zone);
        mSchedule_img = (ImageView)findViewById(R.id.light_btn);
        mAwayHomeSchedMode_tv = (TextView)findViewById(R.id.light_text);
        mZoneButton.setOnClickListener(this);
        findViewById(R.id.u_power_ll).setOnClickListener(this);
        findViewById(R.id.u_mode_ll).setOnClickListener(this);
        findViewById(R.id.u_fan_ll).setOnClickListener(this);
        mWIFI_BT_img = (ImageView)findViewById(R.id.u_wifi_bt_img);

        // The icon starts on the current transport, and setViewStates keeps it in step afterwards
        // through LastConnectWIFI.
        if (EasyTouch_RV.mConnectWifi) {
            mWIFI_BT_img.setImageResource(R.drawable.wifi);
        } else {
            mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
        }
        ((LinearLayout) findViewById(R.id.rvlincd_schedule)).setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();
        mIgnoreStatusHandler = new Handler();

        mAwayMode = false;  // -- do this so the switch works correctly.
        mScheduleMode = false;

        // Gives mData one placeholder zone, so views and fragments have values before the first
        // status reply.
        LoadDefault_mData();

        // The receiver stays registered until onDestroy, so replies are handled even while paused.
        // The poll loop itself runs only between onResume and onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

        // Shows the home setpoint fragment built from the placeholder zone; setViewStates replaces
        // it if a status reply sets the away or schedule flag.
        DisplayOpModeFragment(false, false);
    }

    @Override
    public void onBackPressed() {
        // Returns with result code 4555 and no extras. The lost-connection and invalid-password
        // exits use the same code and differ only by their extras.
        Intent intent = new Intent();
        setResult(4555, intent);
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops the poll loop while the screen is not in the foreground. Pending changes and the
        // ignore window keep running on their own handlers.
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume starts a fresh poll at once rather than after the 4 s delay.
        mStatusHandler = new Handler();
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregisters the receiver and cancels all three delayed tasks, so none of them touches
        // views after the activity is gone.
        if(mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        if(mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }

        if(mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }

        if(mChangeHandler != null) {
            mChangeHandler.removeCallbacks(change_runnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (!mIgnoreButtonPress) { // -- ignore button presses if the data is still initializing.
            if (v.getId() == R.id.u_mode_ll) {
                mode_button_pressed();
            } else if (v.getId() == R.id.u_power_ll) {
                power_button_pressed();
            } else if (v.getId() == R.id.u_fan_ll) {
                // The fan button acts only in fan-only or cool mode, the same modes in which
                // setViewStateVisibility shows it.
                if (mData.zones.get(mSelectedZoneIndex).mode == mode_fan_only || mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
                    fan_button_pressed();
                }
            } else if (v.getId() == R.id.rvlincd_schedule) {
                setNextOpMode();
            } else if (v.getId() == R.id.u_button_zone) {
                // Changes queued for the current zone are sent now, before the index moves,
                // because change_runnable addresses the zone at mSelectedZoneIndex.
                // mStatusRequested is cleared just for this call so that change_runnable sends
                // instead of deferring, then restored so the poll bookkeeping is unchanged.
                if (!mChanges.isEmpty()) {
                    mChangeHandler.removeCallbacks(change_runnable);
                    Boolean statusRequested = mStatusRequested;
                    mStatusRequested = false;
                    change_runnable.run();
                    mStatusRequested = statusRequested;
                }
                mSelectedZoneIndex++;

                if (mSelectedZoneIndex >= mData.zones.size()) {
                    mSelectedZoneIndex = 0;
                }
                // Queues a placeholder entry, so a Change message naming the newly selected zone
                // goes out after the 1 s debounce.
                sendCommand("null", "\"null\":0");

                setViewStates();
            } else if (v.getId() == R.id.u_settings_img) {
                // Settings receives the current alert limits, clock flags and firmware revision;
                // its result comes back through settingsActivityLauncher.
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

    /**
     * Toggles bit 0 (away) of clockFlags and shows the matching fragment. With clockFlags 2
     * (schedule), a press gives 3 and the away view, and the next press gives 2 and the schedule
     * view; from 0 the view alternates between away and home. AwayModeActive and ScheduleActive
     * are not changed here, so setViewStates will not swap the fragment again by itself until a
     * stored status changes them.
     */
    private void setNextOpMode() {
        mData.clockFlags = mData.clockFlags ^ 1;

        if ((mData.clockFlags.intValue() & 1) > 0) {
            DisplayOpModeFragment(Boolean.FALSE, Boolean.TRUE);
        } else {
            DisplayOpModeFragment((mData.clockFlags.intValue() & 2) > 0, Boolean.FALSE);
        }

        sendCommand("clockFlags", "\"clockFlags\":" + mData.clockFlags);
        setViewStates();
    }

    /**
     * Builds a new setpoint fragment on each call rather than updating the old one. Away mode gets
     * an away-limit fragment seeded with awayLL and awayUL; otherwise an up/down fragment is
     * seeded with the selected zone's active setpoint. commitAllowingStateLoss lets the swap go
     * through even if it comes after the activity state has been saved.
     */
    private void DisplayOpModeFragment(Boolean scheduleMode, Boolean awayMode) {
        /* Away mode */
        if (awayMode) {
            if (mData != null) {
                mThermostatAwayModeFragment = ThermostatAwayMode_fragment.newInstance(mData.awayLL, mData.awayUL);
            } else {
                mThermostatAwayModeFragment = new ThermostatAwayMode_fragment();
            }
            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostatAwayModeFragment).commitAllowingStateLoss();
            mSchedule_img.setImageResource(R.drawable.mode_away);
            mAwayHomeSchedMode_tv.setText(R.string.away_text);
            
        /* Home or schedule mode */
        } else {
            if (mData != null) {
                if (mSelectedZoneIndex < 255) {
                    if (mData.zones.size() > mSelectedZoneIndex) {
                        int mode = mData.zones.get(mSelectedZoneIndex).mode;
                        // Modes 0 (off) and 6 hide the setpoint; every other mode shows it.
                        int visibility = (mode == mode_off || mode == 6) ? View.INVISIBLE : View.VISIBLE;
                        mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(getActiveSetPoint(mode), visibility);
                    } else {
                        mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
                    }
                } else {
                    mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
                }
            } else {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
            }

            mFragmentManager.beginTransaction().replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment).commitAllowingStateLoss();

            if (scheduleMode) {
                mSchedule_img.setImageResource(R.drawable.schedule_home);
                mAwayHomeSchedMode_tv.setText(R.string.schedule_text);
            } else {
                mSchedule_img.setImageResource(R.drawable.mode_home);
                mAwayHomeSchedMode_tv.setText(R.string.home_text);
            }
        }
    }

    /**
     * While the schedule is active, the schedule setpoint wins whatever the mode. Otherwise cool
     * and auto use their own setpoints, and every other mode, off and fan-only included, falls
     * back to heat_sp.
     */
    String getActiveSetPoint(int mode) {
        if(mData.ScheduleActive) {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp);
        } else if (mode == mode_cool) {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
        } else if (mode == mode_auto) {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp);
        } else {
            return GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
        }
    }

    @Override
    public void onAwayModeButtonPress(String which) {
        // Away limits wrap around: the low limit runs from 45 to (high - 2), the high limit from (low + 2) to 90.
        if (mData != null) {
            // Each branch steps one limit by 1 and then wraps it. With awayLL 60 and awayUL 62,
            // low_up gives 61, which exceeds 62 - 2, so it wraps to 45; high_up at 90 gives 91,
            // which wraps to awayLL + 2. The result is queued at once, and this path does not open
            // the status-ignore window.
            if (which.compareTo("high_up") == 0) {
                mData.awayUL++;

                if(mData.awayUL > 90)
                {
                    mData.awayUL = mData.awayLL + 2;
                }

                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            }
            else if (which.compareTo("high_down") == 0) {
                mData.awayUL--;
                if(mData.awayUL < mData.awayLL+2)
                {
                    mData.awayUL = 90;
                }

                sendCommand("awayUL", "\"awayUL\":" + mData.awayUL);
            }
            else if (which.compareTo("low_up") == 0) {
                mData.awayLL++;
                if (mData.awayLL > mData.awayUL - 2) {
                    mData.awayLL = 45;
                }
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            }
            else if (which.compareTo("low_down") == 0) {
                mData.awayLL--;
                if(mData.awayLL < 45)
                {
                    mData.awayLL = mData.awayUL - 2;
                }
                sendCommand("awayLL", "\"awayLL\":" + mData.awayLL);
            }

            // Redraws the limits from mData; an unrecognised which string changes nothing but
            // still refreshes the views.
            setViewStates();
        }
    }

    /**
     * Retries a Change held back by an outstanding poll every 250 ms. Each retry reopens the 3 s
     * ignore window, so the status reply that ends the wait is not stored over the pending edit.
     */
    private void resetChangeRunnable() {
        Log.e(LOG_TAG, "reset change runnable");
        StartIgnoreStatus();
        mChangeHandler.postDelayed(change_runnable, 250);
    }

    private final Runnable change_runnable = () -> {
        if(!mStatusRequested) {
            Log.e(LOG_TAG, "change runnable send ");

            // Joins all queued fragments after the zone number. Zone 1 with "mode":2 and "fan":3
            // queued gives {"Type": "Change","Changes": {"zone":1,"mode":2,"fan":3}}.
            StringBuilder builder = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
            for (String str : mChanges) {
                builder.append(str).append(",");
            }

            // Drops the trailing comma. With nothing queued, that is the comma after the zone
            // number, which leaves {"Type": "Change","Changes": {"zone":1}}.
            builder = new StringBuilder(builder.substring(0, builder.length() - 1)).append("}}");

            // The queue is cleared before sending, so fragments queued later start a new message.
            mChanges.clear();
            SendMessage(builder.toString());
        } else {
            resetChangeRunnable();
        }
    };

    /**
     * On Wi-Fi the text is published to the selected topic. On Bluetooth its bytes, in the
     * platform default charset, are written through the BLE service; if the service or the message
     * is null, the message is dropped with a log line.
     */
    private void SendMessage(String message) {
        if(EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        } else {
            if (EasyTouch_RV.mBluetoothLeService != null && message != null) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            } else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }

    /**
     * Removing the pending end first means repeated edits extend the window to 3 s after the
     * latest edit rather than the first.
     */
    private void StartIgnoreStatus() {
        Log.e(LOG_TAG, "ignore status start");
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;

        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }

    /**
     * The window can also end early: an OK reply clears mStatusIgnore in handleRXdata.
     */
    private final Runnable statusIgnoreRunnable = () -> {
        mStatusIgnore = false;
        Log.e(LOG_TAG, "ignore status end ");
    };

    /**
     * Poll loop that runs every 4 s while resumed and posts itself again at the end. Optional
     * fields are added to the request: TZ on the first three Bluetooth polls, location on
     * Bluetooth polls when permission allows, the stored email on the first Wi-Fi poll, and the
     * current Unix time in seconds on every poll.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            String message = "{\"Type\":\"Get Status\",\"Zone\":0";
            if(!EasyTouch_RV.mConnectWifi ) {
                if (mSendTimeAndZone > 0) {
                    TimeZone tz = TimeZone.getDefault();
                    Date now = new Date();
                    // Integer division keeps whole hours only, so a +5:30 zone sends 5.
                    int dstHours = (TimeZone.getDefault().getDSTSavings()) / (1000 * 60 * 60);
                    int rawOffsetHours = (TimeZone.getDefault().getRawOffset()) / (1000 * 60 * 60);
                    int offsetHours = tz.inDaylightTime(now)
                            ? rawOffsetHours + dstHours
                            : rawOffsetHours;
                    // The sign is inverted in POSIX style: a local offset of -5 h gives EST+5, +1
                    // h gives EST-1, and 0 gives EST+0. The EST prefix stays fixed whatever the
                    // real zone.
                    String TZ = "EST" + (offsetHours > 0 ? "-" : "+") + Math.abs(offsetHours);

                    message = "{\"Type\":\"Get Status\",\"Zone\":0" + ", \"TZ\":\"" + TZ + "\"";
                }

                if (!EasyTouch_RV.mConnectWifi) {
                    LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean permission_OK_course = (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION));
                    boolean permission_OK_fine = (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION));
                    // With fine permission the GPS provider's last fix is read, with coarse alone
                    // the network provider's. No new fix is requested, so a phone without a cached
                    // fix sends no location.
                    if (permission_OK_course || permission_OK_fine) {
                        if (mLocationManager != null) {
                            Location lastLocation = mLocationManager.getLastKnownLocation(permission_OK_fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                double longitude = lastLocation.getLongitude();
                                double latitude = lastLocation.getLatitude();

                                // Locale.US forces a dot as the decimal separator, for example
                                // 40.71280, whatever the phone's language.
                                String LON = String.format(Locale.US, "%.5f", longitude);
                                String LAT = String.format(Locale.US, "%.5f", latitude);

                                message += ", \"LAT\":\"" + LAT + "\"";
                                message += ", \"LON\":\"" + LON + "\"";
                                // Daylight-saving amount in minutes, for example 60, or 0 where
                                // the zone has none.
                                long DSTSaving = Calendar.getInstance().getTimeZone().getDSTSavings() / (60 * 1000);

                                message += ", \"DST\":" + DSTSaving;
                            }
                        }
                    } else if (!mPermissionRequested && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Asked at most once per activity instance, and only when coarse access is
                        // missing.
                        mPermissionRequested = true;
                        requestPermission();
                    }
                }
            }

            // Decremented on every poll, Wi-Fi polls included, so after three polls of either kind
            // no more TZ fields are sent.
            if (mSendTimeAndZone > 0) {
                mSendTimeAndZone--;
            }

            // Read from the user_details preferences and sent once per activity instance, on the
            // first Wi-Fi poll.
            if (mSendEmail && EasyTouch_RV.mConnectWifi) {
                SharedPreferences user_Shared_Prefs = getApplicationContext().getSharedPreferences("user_details", MODE_PRIVATE);
                if (user_Shared_Prefs != null) {
                    String Email = user_Shared_Prefs.getString("email", "");
                    message += ", \"EM\":\"" + Email + "\"";
                }

                mSendEmail = false;
            }

            long tsLong = System.currentTimeMillis() / 1000;

            message += ", \"TM\":" + tsLong;
            message += "}";

            // If the flag is still set at this tick, the previous poll got no Status or OK reply.
            // The application is told of the miss unless an edit's ignore window is open.
            if (mStatusRequested) {

                mMissedStatusCount++;

                if(!mStatusIgnore) {
                    mEasyTouchApp.MissedResponse();
                }
            } else {
                mMissedStatusCount = 0;
            }

            // The new poll is sent before the limit check, so the tick that finds the fourth
            // consecutive miss still sends a request before closing the screen.
            SendMessage(message);

            if(mStatusRequested) {
                if (mMissedStatusCount > 3) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.putExtra("Lost_Connection", true);
                    setResult(4555, serviceIntent);
                    finish();
                }
            }

            // The transport icon stays hidden until handleRXdata shows it again, so it blinks off
            // while a poll is in flight.
            mStatusRequested = true;
            mWIFI_BT_img.setVisibility(View.INVISIBLE);

            mStatusHandler.postDelayed(statusRunnable, 4000);
        }
    };

    /**
     * Explains the request before asking. The system prompt appears only after OK; if the dialog
     * is dismissed, mPermissionRequested is already set, so the prompt does not return until the
     * screen is reopened.
     */
    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                    requestPermissionNow();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermissionNow() {
        // Asks for coarse location only, so the poll reads the network provider's fix unless fine
        // access was granted elsewhere.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, 100);
    }

    /**
     * Redraws every view from the selected zone in mData. It returns without touching anything
     * when the index is past the end of zones, which happens if a status reply lists fewer zones
     * than before.
     */
    private void setViewStates() {
        if (mSelectedZoneIndex >= mData.zones.size() || mData.zones.size() == 0) {
            return;
        }

        Data_Class.Zone zone = mData.zones.get(mSelectedZoneIndex);

        // Swaps the setpoint fragment only when the away or schedule flag changes, so normal
        // refreshes update the existing fragment instead of replacing it.
        if ((mAwayMode != mData.AwayModeActive || mScheduleMode != mData.ScheduleActive)) {
            mAwayMode = mData.AwayModeActive;
            mScheduleMode = mData.ScheduleActive;
            DisplayOpModeFragment(mScheduleMode, mAwayMode);
        }

        // Zones are shown one-based: zone 0 is labelled Zone 1.
        mZoneButton.setText(String.format(Locale.US, "%s %d", getString(R.string.zone_text), zone.zone + 1));
        mInside.setText(GetTemperatureString(zone.zoneTemp));

        // Bad-sensor bits start at bit 2 and follow the list position, not the device zone number:
        // index 0 tests 4 and index 1 tests 8.
        int ZoneHasBadSensor = 1 << (mSelectedZoneIndex + 2);
        if ((mData.zones.get(mSelectedZoneIndex).faultFlags & ZoneHasBadSensor) > 0) {
            mFault_tv.setText("BAD SENSOR");
        } else {
            mFault_tv.setText("");
        }

        // The returned visibility is invisible for off and fan-only and is passed on, so the
        // setpoint hides in those modes.
        int mode = mData.zones.get(mSelectedZoneIndex).mode;
        Integer visibility = setViewStateVisibility(mode);

        setFanState(zone);
        setModeState(mode, visibility);

        // Any mode with nonzero low three bits, modes 1 to 5 among the named ones, counts as
        // running and is remembered with its fan speed for the power button.
        if ((mData.zones.get(mSelectedZoneIndex).mode & 0x07) != 0) {
            lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
            lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
        }

        if (LastConnectWIFI != EasyTouch_RV.mConnectWifi) {
            LastConnectWIFI = EasyTouch_RV.mConnectWifi;
            if (EasyTouch_RV.mConnectWifi) {
                mWIFI_BT_img.setImageResource(R.drawable.wifi);
            } else {
                mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Sets the power icon and shows or hides the mode, fan, away/home and zone buttons for the
     * given mode. It also refreshes the outside temperature and away limits, and returns the
     * setpoint visibility: invisible when off or fan-only, visible otherwise.
     */
    private Integer setViewStateVisibility(int mode) {
        Integer visibility = View.VISIBLE;
        Integer modeButtonVisibility = View.VISIBLE;
        Integer fanButtonVisibility = View.VISIBLE;
        if (mode == mode_off) {
            mPower_button_img.setImageResource(R.drawable.off_button);
            visibility = View.INVISIBLE;
            modeButtonVisibility = View.INVISIBLE;
            fanButtonVisibility = View.INVISIBLE;

        } else {
            mPower_button_img.setImageResource(R.drawable.on_button);
            // Only fan-only and cool leave the fan button visible; the heating, auto and unknown
            // modes hide it.
            switch (mode) {
                case mode_fan_only: //fan
                    fanButtonVisibility = View.VISIBLE;
                    visibility = View.INVISIBLE;
                    break;
                case mode_cool: // cool
                    fanButtonVisibility = View.VISIBLE;
                    break;
                case mode_gas: // heat
                    fanButtonVisibility = View.INVISIBLE;
                    break;
                case mode_electric: // electric
                    fanButtonVisibility = View.INVISIBLE;
                    break;
                case mode_auto: //auto
                    fanButtonVisibility = View.INVISIBLE;
                    break;
                default:
                    fanButtonVisibility = View.INVISIBLE;
                    break;
            }
        }

        // Values above 150 mean no reading; StoreResponse and LoadDefault_mData store 255 for that
        // case.
        if(mData.outside_temp > 150) {
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        } else {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);

            mOutside.setText(GetTemperatureString(mData.outside_temp));
        }

        // Both away limits take the setpoint visibility and the zone's heating or cooling colour.
        mThermostatAwayModeFragment.SetAwayUL(mData.awayUL, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        mThermostatAwayModeFragment.SetAwayLL(mData.awayLL, visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
        setModeButtonVisable(modeButtonVisibility);
        setFanButtonVisable(fanButtonVisibility);
        setAwayHomeButtonVisable(modeButtonVisibility);

        // With a single zone the zone button is hidden, since cycling would select the same zone
        // again.
        if (mData.zones.size() == 1) {
            mZoneButton.setVisibility(View.INVISIBLE);
        } else {
            mZoneButton.setVisibility(View.VISIBLE);
        }

        return visibility;
    }

    /**
     * fan_off leaves the icon and label as they were, so the last drawn speed stays until another
     * arrives. For auto, the label reads Auto only while the zone runs; in mode 0 or 6 it reads
     * off.
     */
    private void setFanState(Data_Class.Zone zone) {
        switch (mData.zones.get(mSelectedZoneIndex).fan) {
            case fan_off:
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
                // Only the low four bits of the mode are compared here.
                int mode = (zone.mode & 0x0f);
                if (mode != mode_off && mode != 6) {
                    mFan_tv.setText("Auto");
                } else {
                    mFan_tv.setText(getString(R.string.tfrag_fan_off));
                }
                break;
            default:
                mFanButton_img.setImageResource(R.drawable.fanspeed_auto);
                break;
        }
    }

    /**
     * Labels the mode and pushes the matching setpoint into the up/down fragment. With the
     * schedule active, cool, heat and auto show schedule_sp. Off and unknown modes show cool_sp
     * and fan-only shows auto_sp, though the visibility passed in hides the setpoint for off and
     * fan-only.
     */
    private void setModeState(int mode, Integer visibility) {
        switch (mode) {
            case mode_off:
                //Off
                mMode_tv.setText(getString(R.string.tfrag_zone_off));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                mModeButton_img.setImageResource(R.drawable.off_button_zone);
                break;

            case mode_fan_only:
                //Fan
                mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
                mModeButton_img.setImageResource(R.drawable.fanonly_mode_wind);
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;

            case mode_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool));
                mModeButton_img.setImageResource(R.drawable.cool_mode);

                if (mData.ScheduleActive) {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                } else {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                }

                break;

            case mode_gas:
                // Gas mode is relabelled as Aqua when AquaEnabled is set.
                if (mData.AquaEnabled) {
                    mMode_tv.setText(getString(R.string.tfrag_aqua));
                    mModeButton_img.setImageResource(R.drawable.aqua_mode);
                } else {
                    mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                    mModeButton_img.setImageResource(R.drawable.furnace_mode);
                }

                if (mData.ScheduleActive) {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                } else {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                }

                break;

            case mode_electric:
                mMode_tv.setText(getString(R.string.tfrag_mode_electric));
                if (mData.ScheduleActive) {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                } else {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                }
                mModeButton_img.setImageResource(R.drawable.mode_electric_heat);
                break;

            case mode_auto:
                mMode_tv.setText(getString(R.string.tfrag_mode_auto));
                mModeButton_img.setImageResource(R.drawable.auto_mode);

                if (mData.ScheduleActive) {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).schedule_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                } else {
                    mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).auto_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                }

                break;

            default:
                mMode_tv.setText(getString(R.string.tfrag_unknown));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), visibility, mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
        }
    }

    /**
     * Shows or hides the mode icon and label together; the label is enabled only while visible,
     * and the fan helper below follows the same pattern.
     */
    private void setModeButtonVisable(Integer visibility) {
        mModeButton_img.setVisibility(visibility);
        mMode_tv.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            mMode_tv.setEnabled(true);
        } else {
            mMode_tv.setEnabled(false);
        }
    }

    private void setFanButtonVisable(Integer visibility) {
        mFanButton_img.setVisibility(visibility);
        mFan_tv.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            mFan_tv.setEnabled(true);
        } else {
            mFan_tv.setEnabled(false);
        }
    }

    private void setAwayHomeButtonVisable(Integer visibility) {
        mSchedule_img.setVisibility(visibility);
        mAwayHomeSchedMode_tv.setVisibility(visibility);
    }

    /**
     * Takes whole degrees Fahrenheit. In Celsius, 68 F gives 36 * 50 / 9 = 200 tenths, shown as
     * 20.0°C; 75 F gives 238.88, cut to 238, shown as 23.8°C. The cast cuts toward zero, so 0 F
     * gives -177 and -17.7°C.
     */
    private String GetTemperatureString(Integer tempF) {
        if (EasyTouch_RV.mCelsius) {
            // tenths of a degree, truncated to one decimal place
            double tempC = (tempF-32.0) * 50.0 / 9.0;
            int data = (int)tempC;
            tempC = (double)data / 10.0;

            return tempC + "\u00B0C";
        } else {
            return tempF + "\u00B0F";
        }
    }

    /**
     * Steps the selected zone to the next mode its system configuration allows. A
     * cool/gas/electric system goes off, fan, cool, gas, electric, auto, fan. Cool/gas skips
     * electric, cool/electric skips gas, and cool-only loops fan, cool, fan. Gas-only goes from
     * off to gas and then stays on gas. Any mode outside 0 to 5 resets to off.
     */
    private void mode_button_pressed()
    {

        StartIgnoreStatus();

        byte mode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
        byte newMode = mode;
        int config = mData.zones.get(mSelectedZoneIndex).systemConfig;

        switch (mode)
        {
            case mode_off:
                if (config == config_gas_only)
                {
                    newMode = mode_gas;
                }
                else
                {
                    newMode = mode_fan_only;
                }
                break;

            case mode_fan_only:
                newMode = mode_cool;
                break;

            case mode_cool:
                if (config == config_cool_gas || config == config_cool_gas_electric)
                {
                    newMode = mode_gas;
                }
                else if (config == config_cool_electric)
                {
                    newMode = mode_electric;
                }
                else if (config == config_cool_only)
                {
                    newMode = mode_fan_only;
                }
                break;

            case mode_gas:
                if (config == config_cool_electric || config == config_cool_gas_electric)
                {
                    newMode = mode_electric;
                }
                else if (config == config_gas_only)
                {
                    newMode = mode_gas;
                }
                else
                {
                    // Moving to auto forces the local fan to low. Only the mode is queued, so this
                    // fan value is not sent.
                    mData.zones.get(mSelectedZoneIndex).fan = fan_low;
                    newMode = mode_auto;
                }
                break;

            case mode_electric:
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
                newMode = mode_auto;
                break;

            case mode_auto:
                newMode = mode_fan_only;
                break;

            default:
                newMode = mode_off;
                break;
        }

        // Entering fan-only replaces an auto fan with low, since the fan button offers auto only
        // in cool; entering cool sets the fan to auto. These fan changes are local and are not
        // queued.
        if(newMode == mode_fan_only)
        {
            if(mData.zones.get(mSelectedZoneIndex).fan == fan_auto) {
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
            }
        }
        else if(newMode == mode_cool)
        {
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        }

        mData.zones.get(mSelectedZoneIndex).mode = newMode;

        sendCommand("mode", "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);

        setViewStates();
    }

    /**
     * Turning on restores the activity-wide lastActiveMode and lastFanMode; before any zone has
     * been seen running, that gives fan-only with fan 0. Turning off saves the zone's own mode and
     * fan into lastMode and lastFanMode first. Only the mode is queued, so the fan value changes
     * on screen only.
     */
    private void power_button_pressed()
    {
        StartIgnoreStatus();

        if (mData.zones.get(mSelectedZoneIndex).mode == mode_off) {
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;
        } else {
            mData.zones.get(mSelectedZoneIndex).lastMode = mData.zones.get(mSelectedZoneIndex).mode;
            mData.zones.get(mSelectedZoneIndex).lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;

            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            mData.zones.get(mSelectedZoneIndex).fan = fan_off;

        }

        sendCommand("mode", "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode);

        setViewStates();
    }

    /**
     * Cycles the fan speed: off to low to high, then auto in cool mode or low otherwise, and auto
     * back to low. Cool therefore runs low, high, auto, low, and fan-only runs low, high, low.
     * Electric and auto return before the ignore window opens.
     */
    private void fan_button_pressed()
    {
        byte mode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
        byte currentFan = (byte) mData.zones.get(mSelectedZoneIndex).fan;

        if(mode == mode_electric || mode == mode_auto) {
            return;
        }

        StartIgnoreStatus();

        byte newFan = currentFan;
        switch(currentFan)
        {
            case fan_off:
                newFan = fan_low;
                break;

            case fan_low:
                newFan = fan_high;
                break;

            case fan_high:
                if(mode == mode_cool)
                {
                    newFan = fan_auto;
                }
                else
                {
                    newFan = fan_low;
                }
                break;

            case fan_auto:
                newFan = fan_low;
                break;
        }

        mData.zones.get(mSelectedZoneIndex).fan = newFan;

        setViewStates();

        sendCommand("fan", "\"fan\":" + newFan);
    }

    /**
     * Queues one JSON fragment and replaces any queued fragment whose text contains the command
     * name. With "mode":2 queued, sending mode with "mode":3 leaves only "mode":3. Each call
     * restarts the 1 s timer, so a burst of presses goes out as one Change message 1 s after the
     * last.
     */
    private void sendCommand(String command, String value) {
        boolean matched = false;
        // Iterates over a copy because the loop removes and adds entries in mChanges.
        ArrayList<String> tmp = (ArrayList<String>) mChanges.clone();

        for (String str : tmp) {
            // The match is a substring test on the whole fragment, so a fragment whose text
            // contains the command name anywhere is also replaced.
            if (str.contains(command)) {
                mChanges.remove(str);
                mChanges.add(value);
                matched = true;
            }
        }

        if (!matched) {
            mChanges.add(value);
        }

        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 1000);
    }

    /**
     * Adds set_point to whichever setpoint getActiveSetPoint would show: the schedule setpoint
     * when the schedule is active, otherwise cool, auto or heat by mode. Off and fan-only change
     * nothing but still open the ignore window and redraw.
     */
    @Override
    public void onThermostatUpDownChange(Integer set_point)
    {
        if (!mIgnoreButtonPress) { // -- ignore button presses if the data is still initializing.
            StartIgnoreStatus();
            // set points wrap around between 41 and 99
            if (mData.ScheduleActive) {
                // For example, 99 plus 1 gives 100, which wraps to 41, and 41 minus 1 wraps to 99.
                int schedule_sp = mData.zones.get(mSelectedZoneIndex).schedule_sp + set_point;
                if (schedule_sp > 99) {
                    schedule_sp = 41;
                } else if (schedule_sp < 41) {
                    schedule_sp = 99;
                }

                mData.zones.get(mSelectedZoneIndex).schedule_sp = schedule_sp;
                sendCommand("sched_sp", "\"sched_sp\":" + schedule_sp);

            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_cool) {
                int cool_sp = mData.zones.get(mSelectedZoneIndex).cool_sp + set_point;
                if (cool_sp > 99) {
                    cool_sp = 41;
                } else if (cool_sp < 41) {
                    cool_sp = 99;
                }

                mData.zones.get(mSelectedZoneIndex).cool_sp = cool_sp;
                sendCommand("cool_sp", "\"cool_sp\":" + cool_sp);

            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_auto) {
                int auto_sp = mData.zones.get(mSelectedZoneIndex).auto_sp + set_point;
                if (auto_sp > 99) {
                    auto_sp = 41;
                } else if (auto_sp < 41) {
                    auto_sp = 99;
                }

                mData.zones.get(mSelectedZoneIndex).auto_sp = auto_sp;
                sendCommand("auto_sp", "\"auto_sp\":" + auto_sp);

            } else if (mData.zones.get(mSelectedZoneIndex).mode == mode_electric || mData.zones.get(mSelectedZoneIndex).mode == mode_gas) {
                int heat_sp = mData.zones.get(mSelectedZoneIndex).heat_sp + set_point;
                if (heat_sp > 99) {
                    heat_sp = 41;
                } else if (heat_sp < 41) {
                    heat_sp = 99;
                }

                mData.zones.get(mSelectedZoneIndex).heat_sp = heat_sp;
                sendCommand("heat_sp", "\"heat_sp\":" + heat_sp);
            }

            setViewStates();
        }
    }

    /**
     * Registered as a field so that it exists before the activity starts, as the activity result
     * API requires.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();

                    if(intent != null) {
                        // ReturnToSelect closes this screen, but the rest of the result is still
                        // applied to mData.
                        if(intent.hasExtra("ReturnToSelect")) {
                            if(intent.getBooleanExtra("ReturnToSelect", false)) {
                                finish();
                            }
                        }
                        // The alert settings and clock flags are copied into mData only; nothing
                        // here queues them for the device. Bit 0 of statusFlags is kept in step
                        // with alertEnabled, the same bit StoreResponse reads it from.
                        if(intent.hasExtra("NotifyLowLimit")) {
                            mData.clockFlags = intent.getIntExtra("ClockFlags", 0);
                            mData.alertLL = intent.getIntExtra("NotifyLowLimit", 40);
                            mData.alertUL = intent.getIntExtra("NotifyHighLimit", 100);
                            mData.alertEnabled = intent.getBooleanExtra("NotifyEnabled", false);

                            if(mData.alertEnabled) {
                                mData.statusFlags |= 0x01;
                            } else {
                                mData.statusFlags &= ~0x01;
                            }
                        } else {
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }
                    }
                }
            });

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles device replies, the app going to the background, Bluetooth reconnects and
            // password checks; these arrive while paused as well.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String message = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(message);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Going to the background closes the screen rather than only pausing the poll
                // loop.
                finish();
            } else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED")){
                // Restarts the poll loop at once after a Bluetooth reconnect instead of waiting
                // out the current 4 s delay. While not resumed, onResume starts it instead.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }
            } else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")){

                String message = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                if(message != null) {
                    // Only an Invalid reply acts, closing the screen with the invalid-password
                    // extra; Matched and unknown replies are only logged.
                    if (message.contains("Matched")) {
                        Log.d(LOG_TAG, "Matched");
                    } else if (message.contains("Invalid")) {
                        invalidPasswordReturned();
                    } else {
                        Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    private void invalidPasswordReturned() {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("Invalid Password", true);
        setResult(4555, serviceIntent);
        finish();
    }

    /**
     * Parses one message from the device. A Status reply ends the outstanding poll and shows the
     * transport icon again, and it is stored only outside the ignore window. If StoreResponse
     * returns true (newer firmware), the update dialog is shown once instead of redrawing. An OK
     * reply ends both the poll wait and the ignore window. Malformed JSON or a missing Type or RT
     * field throws JSONException, and the message is dropped.
     */
    private void handleRXdata(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            String type = obj.getString("Type");
            if (type.compareTo("Response") == 0) {
                String RT = obj.getString("RT");

                if (RT.compareTo("Status") == 0) {

                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);

                    if(!mStatusIgnore) {
                        if (mData.StoreResponse(obj)) {
                            if (!mResetMessageShown) {
                                mResetMessageShown = true;
                                ShowResetMessage();
                            }
                        } else {
                            setViewStates();
                        }
                    }
                } else if (RT.compareTo("Schedule") == 0) {
                    Log.i(LOG_TAG, "RTs: " + RT);
                } else if (RT.compareTo("OK") == 0) {
                    mStatusIgnore = false;
                    mStatusRequested = false;
                } else {
                    Log.i(LOG_TAG, "RT: " + RT);
                }
            } else if (type.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (type.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (type.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last parsed status: global flags and limits plus one Zone for each array entry in
     * the reply's status object.
     */
    public class Data_Class implements Serializable
    {
        /**
         * Values for one zone. Status array positions 0 to 11 map in order to zoneTemp,
         * systemConfig, faceplateTemp, auto_sp, cool_sp, heat_sp, mode, fan, lastMode,
         * lastFanMode, schedule_sp and faultFlags. index, zonecolor and setPointColor are derived
         * locally.
         */
        class Zone
        {
            int zone;
            int zoneTemp;
            int systemConfig;
            int faceplateTemp;
            int auto_sp;
            int cool_sp;
            int heat_sp;
            int mode;
            int lastMode;
            int index;
            int fan;
            int lastFanMode;
            int schedule_sp;
            int faultFlags;
            int zonecolor;
            int setPointColor;
        }

        String mFW_Revision;
        List<Zone> zones = new ArrayList<>();
        int ActiveZone;
        boolean setTime;
        boolean AwayModeActive;
        boolean ScheduleActive;
        boolean AquaEnabled;
        int outside_temp;
        Integer awayUL, awayLL, clockFlags, statusFlags, parameterFlags;
        Integer coolFlags = 0, heatFlags = 0;
        Integer alertLL, alertUL;
        Boolean alertEnabled;

        /**
         * Tells whether a dotted revision is later than 1.0.5 by comparing the major, then the
         * minor, then the patch number. 1.0.6, 1.1.0 and 2.0 give true; 1.0.5 and 0.9.9 give
         * false.
         */
        private boolean isNewerThanRev5(String mFW_Revision) {
            String[] REV_Parts = mFW_Revision.split("\\.");
            if(Integer.parseInt(REV_Parts[0]) > 1)
                return true;
            else if((Integer.parseInt(REV_Parts[0]) == 1) && (Integer.parseInt(REV_Parts[1]) > 0))
                return true;
            else if((Integer.parseInt(REV_Parts[0]) == 1) && (Integer.parseInt(REV_Parts[1]) == 0) && (Integer.parseInt(REV_Parts[2]) > 5))
                return true;

            return false;
        }

        /**
         * When the firmware is newer than 1.0.5, the revision is saved to the selected thing and
         * true is returned without parsing anything else. Otherwise a changed revision is
         * recorded, mData and the zone list are filled from the reply, and false is returned. A
         * JSONException part way through also returns false and keeps the fields read before the
         * failure.
         */
        private Boolean StoreResponse(JSONObject obj) {
            try {
                mFW_Revision = obj.getString("REV");
                if(isNewerThanRev5(mFW_Revision)) {
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    return true;
                } else {
                    if(!mFW_Revision.equals(EasyTouch_RV.mSelectedThing.FW_Rev)) {
                        EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                        EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                    }
                }

                // AZ, parmFlags, clockFlags, awayUL, awayLL and status are required; a missing one
                // throws and ends parsing there. alertUL, alertLL, statusFlags and outside fall
                // back to 100, 40, 0 and 255, while CF and HF keep their previous values.
                ActiveZone = obj.getInt("AZ");

                parameterFlags = obj.getInt("parmFlags");

                if (obj.has("alertUL")) {
                    alertUL = obj.getInt("alertUL");
                } else {
                    alertUL = 100;
                }

                if (obj.has("alertLL")) {
                    alertLL = obj.getInt("alertLL");
                } else {
                    alertLL = 40;
                }

                if (obj.has("statusFlags")) {
                    statusFlags = obj.getInt("statusFlags");
                    alertEnabled = (statusFlags & 0x01) > 0;
                } else {
                    statusFlags = 0;
                    alertEnabled = false;
                }


                if (obj.has("outside")) {
                    outside_temp = obj.getInt("outside");

                    // Readings below -40 count as no reading and are stored as 255, which the
                    // outside view hides because it is above 150.
                    if (outside_temp < -40) {
                        outside_temp = 255;
                    }
                } else {
                    outside_temp = 255;
                }

                // Bit 0 is away, bit 1 schedule and bit 2 set-time. clockFlags 3 means away and
                // schedule are both set, and the away view is the one shown.
                clockFlags = obj.getInt("clockFlags");
                AwayModeActive = (clockFlags & 0x01) > 0;
                ScheduleActive = (clockFlags & 0x02) > 0;
                setTime = (clockFlags & 0x04) > 0;

                awayUL = obj.getInt("awayUL");
                awayLL = obj.getInt("awayLL");

                if (obj.has("CF")) {
                    coolFlags = obj.getInt("CF");
                }

                if (obj.has("HF")) {
                    heatFlags = obj.getInt("HF");
                }

                JSONObject zonesJSON = obj.getJSONObject("status");
                // The list is rebuilt from scratch on each reply, so list positions follow the
                // order keys() yields, not the zone numbers.
                zones.clear();

                int index = 0;

                Iterator<String> iter = zonesJSON.keys();
                while (iter.hasNext()) {
                    String key = iter.next();

                    // Only array values become zones; any other key in the status object is
                    // skipped.
                    if (zonesJSON.get(key) instanceof JSONArray) {
                        JSONArray arr = zonesJSON.getJSONArray(key);

                        Zone new_zone = new Zone();
                        new_zone.zone = Integer.parseInt(key);
                        new_zone.zoneTemp = arr.getInt(0);
                        new_zone.systemConfig = arr.getInt(1);
                        new_zone.faceplateTemp = arr.getInt(2);
                        new_zone.auto_sp = arr.getInt(3);
                        new_zone.cool_sp = arr.getInt(4);
                        new_zone.heat_sp = arr.getInt(5);
                        new_zone.mode = arr.getInt(6);
                        new_zone.fan = arr.getInt(7);
                        new_zone.lastMode = arr.getInt(8);
                        new_zone.lastFanMode = arr.getInt(9);
                        new_zone.schedule_sp = arr.getInt(10);
                        new_zone.faultFlags = arr.getInt(11);

                        // A stored last mode of off is replaced by the mode the mode button steps
                        // to from off: gas for gas-only systems, fan-only otherwise.
                        if (new_zone.lastMode == mode_off && new_zone.systemConfig == config_gas_only) {
                            new_zone.lastMode = mode_gas;
                        } else if (new_zone.lastMode == mode_off) {
                            new_zone.lastMode = mode_fan_only;
                        }

                        new_zone.zonecolor = Color.GREEN;
                        // An off zone reports its fan as off whatever the device sent.
                        if (new_zone.mode == mode_off) {
                            new_zone.fan = fan_off;
                            new_zone.zonecolor = Color.RED;
                        }

                        // -- first see if this zone is cooling.
                        int color_bit = (coolFlags >> new_zone.zone) & 0x01;
                        // Cooling bits sit at the zone number in CF and heating bits four places
                        // higher in HF. Zone 1 is blue if CF bit 1 is set, otherwise red if HF bit
                        // 5 is set, otherwise white.
                        if (color_bit != 0) {
                            new_zone.setPointColor = ContextCompat.getColor(mContext, R.color.color_med_blue);
                        }
                        else {
                            //-- not cooling, check if it's heating.
                            color_bit = (heatFlags >> (new_zone.zone + 4)) & 0x01;
                            if (color_bit != 0) {
                                new_zone.setPointColor = Color.RED;
                            }
                            else {
                                //--neither cooling nor heating
                                new_zone.setPointColor = Color.WHITE;
                            }
                        }

                        new_zone.index = index;
                        index++;
                        zones.add(new_zone);
                    }
                }

                // The first reply that parses this far enables the buttons for the rest of the
                // screen's life; replies that fail earlier leave them disabled.
                mIgnoreButtonPress = false;

            } catch (JSONException e) {
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }

            return false;
        }
    }

    /**
     * Shown when StoreResponse reports firmware newer than 1.0.5, and closes the screen on OK. It
     * reuses the bad-password prompt layout with its own text.
     */
    private void ShowResetMessage() {

            View v = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
            AlertDialog.Builder invalidPasswordDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
            invalidPasswordDialogBuilder.setView(v);

            TextView tv = (TextView) v.findViewById(R.id.prompt_title);
            tv.setText ("Update Found");

            tv = (TextView) v.findViewById(R.id.prompt_line1_tv);
            tv.setText("This thermostat was updated so this screen must close.");

            tv = (TextView) v.findViewById(R.id.prompt_line2);
            tv.setText("Please open the thermostat again. This message will only show up once.");

            invalidPasswordDialogBuilder.setPositiveButton("OK", (dialog, id) -> {
                finish();
            });

            AlertDialog dialog = invalidPasswordDialogBuilder.create();

            // The button colour is set in the show listener because getButton returns the button
            // only once the dialog has been shown.
            dialog.setOnShowListener(dialogInterface -> {
                Button positiveButton = (dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(Color.BLACK);
            });

            dialog.show();
        }


    /**
     * Fills mData with a single off zone at 70 degrees, away limits of 40 to 100 and an outside
     * value of 255, so the outside reading stays hidden. Zone is an inner class, so a throwaway
     * Data_Class instance is needed to construct it.
     */
    private void LoadDefault_mData() {
        mData.ActiveZone = 0;
        mData.awayLL = 40;
        mData.awayUL = 100;
        mData.clockFlags = 0;
        mData.AwayModeActive = false;
        mData.outside_temp = 0xff;
        mData.parameterFlags = 0;

        Data_Class data = new Data_Class();
        Data_Class.Zone zone = data.new Zone();
        zone.faceplateTemp = 70;
        zone.auto_sp = 70;
        zone.cool_sp = 70;
        zone.fan = fan_auto;
        zone.heat_sp = 70;
        zone.index = 0;
        zone.mode = mode_off;
        zone.zone = 0;
        zone.setPointColor = Color.GRAY;
        zone.schedule_sp = 70;

        List<Data_Class.Zone> zones = new ArrayList<>();
        zones.add(zone);

        mData.zones = zones;
    }

    /**
     * Values of a zone's systemConfig, read from status array position 1.
     */
    private final static byte config_cool_only = 0;
    private final static byte config_cool_gas = 1;
    private final static byte config_cool_electric = 2;
    private final static byte config_cool_gas_electric = 3;
    private final static byte config_gas_only = 4;

    /**
     * Values of a zone's mode, both read from status and sent in Change messages. Mode 6 has no
     * name here but is treated like off when deciding setpoint and fan-label visibility.
     */
    private final static byte mode_off = 0;
    private final static byte mode_fan_only = 1;
    private final static byte mode_cool = 2;
    private final static byte mode_gas = 3;
    private final static byte mode_electric = 4;
    private final static byte mode_auto = 5;

    /**
     * Values of a zone's fan speed; the fan button offers auto only in cool mode.
     */
    private final static byte fan_off = 0;
    private final static byte fan_low = 1;
    private final static byte fan_high = 2;
    private final static byte fan_auto = 3;

}
