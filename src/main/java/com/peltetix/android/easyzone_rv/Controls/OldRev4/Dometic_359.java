/*
 * Drives a thermostat control screen. It polls the thermostat for status over Wi-Fi or Bluetooth,
 * shows one zone at a time, and turns power, mode, fan and set point presses into queued change
 * messages. statusRunnable sends a "Get Status" JSON every 4 seconds from onResume until onPause.
 * Replies come in through the local broadcast receiver and reach handleRXdata, which parses them
 * into mData and redraws through setViewStates. Presses edit mData at once for immediate feedback;
 * sendCommand merges each edit into mChanges, and change_runnable sends the batch about a second
 * later, once no status request is outstanding. StartIgnoreStatus opens a 3 second window in which
 * status replies are not stored, so a reply that left before the edit cannot undo it on screen.
 */
package com.peltetix.android.easyzone_rv.Controls.OldRev4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
 * Activity that also takes callbacks from both fragments that can sit in the set point frame: the
 * single set point up/down fragment and the auto heat/cool pair.
 */
public class Dometic_359 extends AppCompatActivity implements View.OnClickListener
        ,two_set_points_fragment.OnFragmentInteractionListener
        ,Thermostat_Up_Down_Fragment.OnFragmentInteractionListener
{
    private static final String LOG_TAG = Dometic_359.class.getName();

    /**
     * Fan codes as sent in the "fan" field and as read from index 9 of a zone's status array;
     * fan_button_pressed cycles through them.
     */
    private static final int fan_off  = 0;
    private static final int fan_low  = 1;
    private static final int fan_high = 2;
    private static final int fan_auto = 3;

    /**
     * Mode codes as sent in the "mode" field and as read from index 8 of a zone's status array;
     * StoreResponse stores codes above 9 as mode_cool. Codes 6 to 9 are the auto modes that show
     * the two set point fragment.
     */
    private static final byte mode_off      = 0;
    private static final byte mode_cool     = 1;
    private static final byte mode_heatpump = 2;
    private static final byte mode_heatstrip= 3;
    private static final byte mode_furnace  = 4;
    private static final byte mode_fanonly  = 5;
    private static final byte mode_furnCool = 6;
    private static final byte mode_hp_cool  = 7;
    private static final byte mode_hs_cool  = 8;
    private static final byte mode_auto     = 9;

    /**
     * Mode and fan saved by the power button when it turns a zone off, and restored when it turns
     * it on. They belong to the screen rather than to one zone, and they start as cool with the
     * fan off until the first power-off saves real values.
     */
    private Integer lastFanMode = 0;
    private byte    lastActiveMode = mode_cool;

    private ImageView mWIFI_BT_img;

    Context mContext;
    /**
     * Position of the shown zone in mData.zones, not its zone number; the zone button advances it
     * and wraps it to 0, and a status reply with fewer zones resets it to 0.
     */
    int     mSelectedZoneIndex = 0;

    /**
     * Stays true until StoreResponse fully parses a status reply, so clicks and up/down presses do
     * nothing while mData still holds the defaults from LoadDefault_mData.
     */
    private Boolean mIgnoreButtonPress = true;

    private TextView        mInside, mOutside, mOutsideLabel, mMode_tv, mFan_tv,mFault_tv;
    private Button          mZoneButton;
    private ImageView       mPower_button_img, mModeButton_img, mFanButton_img;
    private FragmentManager mFragmentManager;

    private EasyTouch_RV mEasyTouchApp;

    /**
     * Runs the status poll; onResume makes a new instance each time.
     */
    private Handler  mStatusHandler;
    /**
     * Ends the status ignore window that StartIgnoreStatus opens.
     */
    private Handler  mIgnoreStatusHandler;
    /**
     * Delays change_runnable so that several quick presses go out as one Change message.
     */
    private Handler  mChangeHandler;

    /**
     * DisplayOpModeFragment replaces this with a new instance on each mode change, and
     * setModeState writes only to the latest instance.
     */
    private Thermostat_Up_Down_Fragment mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();

    /**
     * Pair fragment for the auto modes; like the single set point fragment, it is replaced on each
     * mode change.
     */
    private two_set_points_fragment mTwoSetPointsFragment = new two_set_points_fragment();

    /**
     * Queued "key":value fragments for the next Change message; sendCommand keeps one entry per
     * command key, and change_runnable empties the list when it sends.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    private final Data_Class mData = new Data_Class();
    /**
     * True during the window that StartIgnoreStatus opens; while it is set, status replies are not
     * stored and missed replies are not reported to the app.
     */
    private       Boolean    mStatusIgnore = false;
    /**
     * Number of polls that may still carry the TZ field over Bluetooth; every poll lowers it,
     * Wi-Fi polls included.
     */
    private       int        mSendTimeAndZone = 4;
    /**
     * The stored email goes out with the first status request sent over Wi-Fi, then this turns
     * false.
     */
    private       Boolean    mSendEmail       = true;
    /**
     * Set after each status request is sent and cleared by a Status or OK reply; while it is set,
     * change_runnable waits and the next poll counts a miss.
     */
    private       Boolean    mStatusRequested = false;
    /**
     * Counts polls in a row that found the previous request unanswered; it resets on the first
     * poll after a reply.
     */
    private       Integer    mMissedStatusCount=0;
    /**
     * Connection type last shown by the Wi-Fi/Bluetooth icon, so setViewStates swaps the image
     * only when the type changes.
     */
    private       Boolean    LastConnectWIFI = true;
    /**
     * Limits the location permission explanation to once per screen instance.
     */
    private       Boolean    mPermissionAsked = false;
    /**
     * Limits the firmware update dialog to one showing, even though status replies keep arriving.
     */
    private       Boolean    mResetMessageShown = false;

    /**
     * Binds views and listeners, fills mData with one default zone so the first draw has data, and
     * registers for the broadcasts that carry replies and connection events. Polling does not
     * start here; onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dometic359);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mContext = this;
        mIgnoreButtonPress = true;

        mChangeHandler=new Handler();

        TextView tv = findViewById(R.id.u_title_tv);
        // Title shows the name or location of the device chosen before this screen opened.
        tv.setText(EasyTouch_RV.mSelectedThing.NameOrLocation);

        ImageButton ib = findViewById(R.id.u_settings_img);
        ib.setOnClickListener(this);

        mWIFI_BT_img = findViewById(R.id.wifi_bt_img__351);

        // The icon shows the link in use at start; setViewStates changes it later through
        // LastConnectWIFI.
        if (EasyTouch_RV.mConnectWifi) mWIFI_BT_img.setImageResource(R.drawable.wifi);
        else mWIFI_BT_img.setImageResource(R.drawable.bluetooth);

        mInside  = findViewById(R.id.u_ambient_tv);

        mOutside = findViewById(R.id.u_outside_air_tv);
        mOutsideLabel = findViewById(R.id.dometic_mz_outside_tv);

        mPower_button_img = findViewById(R.id.rvlincd_power_img);
        mModeButton_img   = findViewById(R.id.rvlincd_mode_img);
        mFanButton_img    = findViewById(R.id.rvlincd_fan_btn_img);

        mFan_tv = findViewById(R.id.rvlinc_fan_tv);
        mMode_tv = findViewById(R.id.rvlincd_mode_tv);

        mFault_tv=findViewById(R.id.u_fault_tv);

        mZoneButton = findViewById(R.id.u_button_zone);
        // The zone button stays hidden until setViewStateVisibility sees a zone count other than
        // one.
        mZoneButton.setVisibility(View.INVISIBLE);
        mZoneButton.setOnClickListener(this);

        findViewById(R.id.u_power_ll).setOnClickListener(this);

        findViewById(R.id.u_mode_ll).setOnClickListener(this);

        findViewById(R.id.u_fan_ll).setOnClickListener(this);

        LinearLayout mScheduleButton = findViewById(R.id.rvlincd_schedule);
        mScheduleButton.setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();

        mIgnoreStatusHandler = new Handler();

        // Must run before any redraw, because setViewStates, the handlers and the press methods
        // all index mData.zones.
        LoadDefault_mData();

        // mLocalBroadcastReceiver handles these actions; it stays registered until onDestroy, so
        // replies are still parsed while the screen is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");

        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,filter);
    }

    /**
     * Result code 4555 is shared with the lost connection and invalid password exits, which add
     * extras; a back press returns an intent with no extras.
     */
    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        setResult(4555,returnIntent);
        finish();
    }

    /**
     * Stops polling while the screen is not in front; queued changes and the ignore window run on
     * their own handlers.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if(mStatusHandler != null) {mStatusHandler.removeCallbacks(statusRunnable);}
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //get status from zone thermostat
        mStatusHandler=new Handler();
        // Posting at once sends a status request as soon as the screen resumes; the runnable then
        // reposts itself every 4 seconds.
        mStatusHandler.post(statusRunnable);
    }

    /**
     * Unregisters the receiver and removes every pending runnable, so none of them runs on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(mLocalBroadcastReceiver!=null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver=null;
        }

        if(mStatusHandler != null) {mStatusHandler.removeCallbacks(statusRunnable);}
        if(mIgnoreStatusHandler != null) {mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);  }
        if(mChangeHandler != null) {mChangeHandler.removeCallbacks(change_runnable);}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(savedInstanceState);
    }

    /**This is the call back for buttons being pressed with a listener on them*/
    /**
     * @param button_pressed           is the id associated with the button that was pressed
     */
    @Override
    public void onClick(View button_pressed)
    {
        // Presses before the first parsed status reply are dropped, so no command is built from
        // default data.
        if(mIgnoreButtonPress)
        {
            return;
        }

        int id = button_pressed.getId();

        if(id == R.id.u_mode_ll)           {mode_button_pressed();}

         else if(id == R.id.u_power_ll)    {power_button_pressed();}

        else if(id == R.id.u_fan_ll)      {fan_button_pressed();}

        else if(id == R.id.u_button_zone)  //zone button
        {
            // Changes still queued belong to the zone shown now, so they go out before switching.
            if(!mChanges.isEmpty())
            {
                // The delayed send is cancelled and run now. mStatusRequested is cleared for the
                // call so change_runnable sends instead of rescheduling itself, then restored so
                // the next poll still counts an unanswered request.
                mChangeHandler.removeCallbacks(change_runnable);
                Boolean statusRequested = mStatusRequested;
                mStatusRequested = false;
                change_runnable.run();
                mStatusRequested = statusRequested;
            }
            // Advances to the next list position; Change messages carry the zone number from that
            // zone's own zone field.
            mSelectedZoneIndex++;
            if(mSelectedZoneIndex >= mData.zones.size())
            {
                mSelectedZoneIndex = 0;    //wrap back around
            }

            setViewStates();
        }
        else if (id == R.id.u_settings_img)
        {
            // Settings gets the alert limits, clock flags and firmware revision from the last
            // status; settingsActivityLauncher handles its result.
            Intent setIntent = new Intent(Dometic_359.this, Control_Settings.class);
            setIntent.putExtra("NotifyLowLimit",mData.alertLL);
            setIntent.putExtra("NotifyHighLimit",mData.alertUL);
            setIntent.putExtra("NotifyEnabled",mData.alertEnabled);
            setIntent.putExtra("ClockFlags",mData.clockFlags);
            setIntent.putExtra("revision",mData.mFW_Revision);
            settingsActivityLauncher.launch(setIntent);
        }
    }

    /**
     * Puts the fragment for the mode into the set point frame: the auto pair when
     * new_set_points_screen is true, the up/down single set point otherwise. Each call makes new
     * instances, and when they are built from data the screen is redrawn so setModeState pushes
     * the current values into them.
     */
    private void DisplayOpModeFragment(Boolean new_set_points_screen)
    {
        Boolean refresh= false;
        if(new_set_points_screen)
        {
            if(mData != null)
            {
                // Built from zone 0's auto values; the redraw that follows sets the selected
                // zone's values on it.
                mTwoSetPointsFragment = two_set_points_fragment.newInstance(mData.zones.get(0).auto_heat_sp, mData.zones.get(0).auto_cool_sp);
                refresh = true;
            }
            else
            {
                mTwoSetPointsFragment = new two_set_points_fragment();
            }

            // commitAllowingStateLoss lets the swap happen from a status reply that arrives after
            // onSaveInstanceState without throwing.
            mFragmentManager.beginTransaction()
                    .replace(R.id.setpoint_frame_layout, mTwoSetPointsFragment)
                    .commitAllowingStateLoss();
        }
        else
        {
            // The up/down fragment is hidden for off and for 6, the furnace/cool auto mode; it
            // starts with the set point that getActiveSetPoint picks.
            if(mData != null && mSelectedZoneIndex < 255 && mData.zones.size() > mSelectedZoneIndex)
            {
                int mode = mData.zones.get(mSelectedZoneIndex).mode;
                int visibility;
                if(mode == mode_off || mode == 6)
                {
                    visibility = View.INVISIBLE;
                }
                else
                {
                    visibility = View.VISIBLE;
                }

                String activeSP = getActiveSetPoint(mode);

                mThermostat_Up_Down_Fragment = Thermostat_Up_Down_Fragment.newInstance(activeSP, visibility);
                refresh = true;
            }
            else
            {
                mThermostat_Up_Down_Fragment = new Thermostat_Up_Down_Fragment();
            }

            mFragmentManager.beginTransaction()
                    .replace(R.id.setpoint_frame_layout, mThermostat_Up_Down_Fragment)
                    .commitAllowingStateLoss();
        }
        FragmentManager mFragmentManager = getSupportFragmentManager();
        // Runs the replace now, so the new fragment is attached before setViewStates calls
        // setSetpoint on it.
        mFragmentManager.executePendingTransactions();
        // Re-enters setViewStates; this does not loop, because setViewStates stores lastMode
        // before calling here.
        if(refresh) setViewStates();
    }

    /**
     * Only cool mode shows cool_sp; every other mode, off and fan only included, shows heat_sp.
     */
    String getActiveSetPoint(int mode)
    {
        String activeSP;
        // determine which setpoint to display to the driver
        if(( mode) == mode_cool)  // cooling mode active
        {
            activeSP = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp);
        }
        else  // heating mode active
        {
            activeSP = GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp);
        }

        return activeSP;
    }

    /**
     * Adjusts the auto heat/cool pair of the selected zone. Cool is kept at
     * least 2 above heat, with cool at most 90 and heat at least 40. Example: heat 70, cool 90,
     * "high_up" gives 91, which wraps cool to 72. Heat 70, cool 72, "high_down" gives cool 71 and
     * pushes heat to 69.
     */
    @Override
    public void onAwayModeButtonPress(String button_pressed)
    {

        if(mData != null)
        {
            int autoCool = mData.zones.get(mSelectedZoneIndex).auto_cool_sp;
            int autoHeat = mData.zones.get(mSelectedZoneIndex).auto_heat_sp;

            if(button_pressed.compareTo("high_up") ==0)
            {
                autoCool++;
                if( autoCool > 90)
                {
                    autoCool = autoHeat + 2;
                }
            }
            else if(button_pressed.compareTo("high_down") ==0)
            {
                autoCool--;
                if( autoCool < autoHeat + 2)
                {
                    if(autoHeat < 41)
                    {
                        autoCool = 90;
                    }
                    else
                    {
                        autoHeat--;
                    }
                }
            }
            else if(button_pressed.compareTo("low_up") ==0)
            {

                autoHeat++;

                if( autoCool < autoHeat + 2)
                {
                    if(autoCool > 89)
                    {
                        autoHeat = 40;
                    }
                    else
                    {
                        autoCool++;
                    }
                }
            }
            else if(button_pressed.compareTo("low_down") ==0)  //low_down
            {
                autoHeat--;
                if( autoHeat < 40)
                {
                    autoHeat = autoCool - 2;
                }
            }

            // Both values go in one entry under the "autoCool_sp" key, so a later press replaces
            // the earlier pair in mChanges instead of adding a second entry.
            String  cmd = "\"autoCool_sp\":" + autoCool + ",";
                    cmd = cmd + "\"autoHeat_sp\":" + autoHeat;
            sendCommand("autoCool_sp",cmd);

            // mData changes now and sendCommand has opened the 3 second ignore window, so status
            // replies cannot move the display back before the change goes out.
            mData.zones.get(mSelectedZoneIndex).auto_cool_sp = autoCool;
            mData.zones.get(mSelectedZoneIndex).auto_heat_sp = autoHeat;

            setViewStates();
        }
    }

    /**
     * Sends all queued changes as one Change message for the selected zone, but only when no
     * status request is outstanding; otherwise it tries again in 250 ms. Example: the queue
     * ["\"fan\":1", "\"cool_sp\":72"] for zone number 2 gives {"Type": "Change","Changes":
     * {"zone":2,"fan":1,"cool_sp":72}}.
     */
    private final Runnable change_runnable = () ->
    {
        if(mStatusRequested == false)
        {
            StringBuilder msg = new StringBuilder("{\"Type\": \"Change\"," + "\"Changes\": {\"zone\":" + mData.zones.get(mSelectedZoneIndex).zone + ",");
            for (String s : mChanges)
            {
                msg.append(s).append(",");
            }

            // Drops the trailing comma; with an empty queue, that is the comma after the zone
            // number, which leaves {"zone":N}.
            msg = new StringBuilder(msg.substring(0, msg.length() - 1));
            msg.append("}}");

            // Cleared before sending, so edits made after this point start a new batch.
            mChanges.clear();

            SendMessage(msg.toString());
        }
        else
        {
            // try the update again
            resetChangeRunnable();

        }
    };

    /**
     * Each retry also restarts the 3 second ignore window, so status replies are not stored while
     * a change waits to go out.
     */
    private void resetChangeRunnable()
    {
        StartIgnoreStatus();

        mChangeHandler.postDelayed(change_runnable,250);
    }

    /**
     * Publishes to the selected topic over Wi-Fi, or writes the bytes over Bluetooth when that
     * service exists; otherwise the message is dropped with a log line and is not kept for a later
     * try.
     */
    private void SendMessage(String msg_to_send)
    {
        if(EasyTouch_RV.mConnectWifi)
        {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, msg_to_send);
        }
        else if(EasyTouch_RV.mBluetoothLeService != null && msg_to_send != null)
        {
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(msg_to_send.getBytes());
        }
        else
        {
            // no connection available
            Log.e(LOG_TAG,"null Tx message");
        }
    }

    /**
     * Builds and sends one status request, counts unanswered ones and reposts itself every 4
     * seconds. The request starts as {"Type":"Get Status","Zone":0, and optional fields are added
     * before the closing brace, each starting with ", ": TZ and location over Bluetooth, EM once
     * over Wi-Fi, and TM every time.
     */
    private final Runnable statusRunnable= new Runnable()
    {
        @Override
        public void run()
        {
            // send new pulse request
            String msg = "{\"Type\":\"Get Status\",\"Zone\":" + 0;
            // send time zone only on the first few status requests
            if(!EasyTouch_RV.mConnectWifi && mSendTimeAndZone > 0)
            {
                TimeZone dfltTime = TimeZone.getDefault();
                Date date = new Date();  // given date

                // Whole hours, with integer division truncating half-hour offsets. Example: raw
                // offset -5 h, 1 h DST, in daylight time: -5 + 1 = -4, sent as "EST+4". The sign
                // is "+" west of UTC and "-" east.
                int dstSavings = TimeZone.getDefault().getDSTSavings()/(60*60*1000);
                int off_set = TimeZone.getDefault().getRawOffset()/(60*60*1000);

                int hours = dfltTime.inDaylightTime(date) ? off_set + dstSavings : off_set;
                String localTZ = "EST" + (hours > 0 ? "-" : "+") + Math.abs(hours);
                String tmZone = ", \"TZ\":\"" + localTZ + "\"";
                msg = msg + tmZone;
            }

            // Location is added only on Bluetooth connections.
            if (!EasyTouch_RV.mConnectWifi)
            {
                LocationManager mlocManager = (LocationManager)getSystemService(LOCATION_SERVICE);

                boolean coarse_ok = (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean fine_ok = (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                // if there is no location permission, ask for it
                if(!coarse_ok && !fine_ok)
                {
                    // While both permissions are denied, the permission dialog is shown once for
                    // this screen.
                    if (!mPermissionAsked && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        mPermissionAsked = true;
                        requestPermission();
                    }
                } else  if(mlocManager != null)
                {
                    // Only the cached fix is used, from GPS with fine location and from the network
                    // otherwise. With no cached fix, the message has no LAT, LON or DST.
                    @SuppressLint("MissingPermission")
                    Location mLastLocation = mlocManager.getLastKnownLocation(fine_ok ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);

                    if (mLastLocation != null)
                    {
                        double longitude = mLastLocation.getLongitude();
                        double latitude = mLastLocation.getLatitude();

                        // Locale.US keeps a dot as the decimal separator whatever the phone's
                        // language, with five decimals, as in -122.41940.
                        String strLongitude = String.format(Locale.US, "%.5f", longitude);
                        String strLatitude = String.format(Locale.US,"%.5f", latitude);

                        String lat = ", \"LAT\":\"" + strLatitude + "\"";
                        msg = msg + lat;
                        String lon = ", \"LON\":\"" + strLongitude + "\"";
                        msg = msg + lon;
                        // DST is the zone's daylight saving amount in minutes: 3600000 ms gives
                        // 60. It is sent whether or not daylight time is in effect now, and it is
                        // 0 for a zone without daylight time.
                        int mdstSavings = Calendar.getInstance().getTimeZone().getDSTSavings();
                        String dst = ", \"DST\":" + mdstSavings/(60*1000);
                        msg = msg + dst;
                    }
                }
            }

            // Counts down on every poll, Wi-Fi or not, so TZ goes out on at most the first four
            // polls of this screen.
            if(mSendTimeAndZone > 0) mSendTimeAndZone--;

            // send email with status request, only once
            if(mSendEmail && EasyTouch_RV.mConnectWifi)
            {
                // EM comes from the "user_details" preferences, with an empty default; mSendEmail
                // stays true until a poll goes out over Wi-Fi.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("user_details", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    String mEmail = prefs.getString("email", "");
                    msg = msg + ", \"EM\":\"" + mEmail + "\"";
                }
                mSendEmail = false;
            }

            // TM is the phone's clock in whole seconds since the Unix epoch.
            long unixTime = System.currentTimeMillis() / 1000L;
            msg = msg + ", \"TM\":" + unixTime;

            msg = msg + "}";

            // A poll that finds the previous request unanswered counts a miss and, outside the
            // ignore window, reports it to the app; a poll after a reply resets the count.
            if(mStatusRequested)
            {
                mMissedStatusCount++;
                if(!mStatusIgnore) mEasyTouchApp.MissedResponse();
                Log.d(LOG_TAG,"Missed status cnt: %d " + String.valueOf(mMissedStatusCount));
            }
            else
            {
                mMissedStatusCount = 0;
            }

            SendMessage(msg);

            // Closes the screen with Lost_Connection. With no reply after the poll at 0 s, the
            // polls at 4, 8, 12 and 16 s count 1, 2, 3 and 4, and the one at 16 s ends the screen.
            if(mStatusRequested && mMissedStatusCount > 3)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Lost_Connection", true);
                setResult(4555, returnIntent);

                finish();
            }

            // Marks the request as outstanding and hides the connection icon; a Status reply shows
            // the icon again, so it blinks off while a reply is awaited.
            mStatusRequested = true;
            mWIFI_BT_img.setVisibility(View.INVISIBLE);

            // re-run statusRunnable in 4 seconds for both BT and WIFI connections
            if(!EasyTouch_RV.mConnectWifi)
            {
                mStatusHandler.postDelayed(statusRunnable, 4000);
            }
            else
            {
                mStatusHandler.postDelayed(statusRunnable, 4000);
            }
        }
    };

    /**
     * Ends the ignore window; an OK reply in handleRXdata can end it sooner.
     */
    private final Runnable statusIgnoreRunnable = () ->
    {
        mStatusIgnore = false;
    };

    /**
     * Restarts the window rather than extending it: the pending end is removed before a new one is
     * posted, so the window lasts 3 s from the latest call.
     */
    private void StartIgnoreStatus()
    {
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable,3000);
    }

    /**
     * Explains the need for location first; only the OK button leads on to the system prompt for
     * coarse location, with request code 100. Dismissing the dialog requests nothing, and
     * mPermissionAsked stops it from coming back on this screen.
     */
    private void requestPermission()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission");

        builder.setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.");

        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
        {
            requestPermissionNow(Manifest.permission.ACCESS_COARSE_LOCATION);
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermissionNow(String perm_name)
    {
        ActivityCompat.requestPermissions(Dometic_359.this,new String[]{perm_name},100);
    }

    /**
     * Redraws the screen from the selected zone in mData, and does nothing when the index is past
     * the end of the list or the list is empty. A mode change since the last redraw first swaps
     * the set point fragment.
     */
    private void setViewStates()
    {
        if(mSelectedZoneIndex < mData.zones.size() && mData.zones.size() != 0)
        {
            Data_Class.Zone current_zone_data = mData.zones.get(mSelectedZoneIndex);

            // StoreResponse builds new Zone objects with lastMode 0 on each reply, so for any mode
            // other than off this branch runs, and the fragment is rebuilt, after each stored
            // status reply.
            if(mData.zones.get(mSelectedZoneIndex).lastMode != current_zone_data.mode)
            {
                // Stored before DisplayOpModeFragment, because that method calls back into
                // setViewStates, which would otherwise swap the fragment again.
                mData.zones.get(mSelectedZoneIndex).lastMode = (byte)current_zone_data.mode;

                // auto modes show the two set point fragment
                boolean use_two_sp = (current_zone_data.mode == mode_hp_cool ) || (current_zone_data.mode == mode_hs_cool) || (current_zone_data.mode == mode_furnCool) || (current_zone_data.mode == mode_auto);

                DisplayOpModeFragment(use_two_sp);
            }

            mInside.setText(GetTemperatureString(current_zone_data.ambient_temp));

            mFault_tv.setText(mData.zones.get(mSelectedZoneIndex).faultString);

            // Set point visibility follows the mode: hidden for off and fan only, shown otherwise.
            Integer set_point_visibility = setViewStateVisibility(current_zone_data.mode);

            setFanState(current_zone_data);

            setModeState(current_zone_data.mode,set_point_visibility);

            // Nonzero low three bits cover modes 1 to 7 and 9; off (0) and 8 (8 & 7 = 0) leave the
            // stored mode and fan unchanged.
            if( (mData.zones.get(mSelectedZoneIndex).mode & 0x7) != 0)
            {
                mData.zones.get(mSelectedZoneIndex).lastMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
                mData.zones.get(mSelectedZoneIndex).lastFanMode = mData.zones.get(mSelectedZoneIndex).fan;
            }

            if(LastConnectWIFI != EasyTouch_RV.mConnectWifi)
            {
                LastConnectWIFI = EasyTouch_RV.mConnectWifi;

                if(EasyTouch_RV.mConnectWifi)mWIFI_BT_img.setImageResource(R.drawable.wifi);
                else  mWIFI_BT_img.setImageResource(R.drawable.bluetooth);
            }
        }
    }

    /**
     * Sets the power image, the mode and fan buttons, the outside temperature and the zone button,
     * and returns the visibility that the set point fragments should use.
     */
    private Integer setViewStateVisibility(int mode)
    {
        Integer setpoint_visibility;
        if(mode == mode_off)
        {
            mPower_button_img.setImageResource(R.drawable.off_button);
            setModeButtonVisable(View.INVISIBLE);
            setFanButtonVisable(View.INVISIBLE);
            setpoint_visibility = View.INVISIBLE;
        }
        else if(mode == mode_fanonly)
        {
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisable(View.VISIBLE);
            setFanButtonVisable(View.VISIBLE);
            setpoint_visibility = View.INVISIBLE;
        }
        else
        {
            mPower_button_img.setImageResource(R.drawable.on_button);
            setModeButtonVisable(View.VISIBLE);
            setFanButtonVisable(View.VISIBLE);
            setpoint_visibility = View.VISIBLE;
        }

        // Values above 150 mean there is no reading: LoadDefault_mData sets 255, and StoreResponse
        // turns anything below -40 into 255.
        if(mData.outside_temp > 150) //255
        {
            mOutside.setVisibility(View.INVISIBLE);
            mOutsideLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            mOutside.setVisibility(View.VISIBLE);
            mOutsideLabel.setVisibility(View.VISIBLE);
            mOutside.setText(GetTemperatureString(mData.outside_temp));
        }

        if(mData.zones.size() == 1)
        {
            // hide zone button if only one zone
            mZoneButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            mZoneButton.setVisibility(View.VISIBLE);
        }

        return setpoint_visibility;
    }

    /**
     * Picks the fan image and text from the selected zone's fan code; an unknown code shows the
     * auto image and leaves the text unchanged.
     */
    private void setFanState(Data_Class.Zone current_zone_data)
    {
        switch(mData.zones.get(mSelectedZoneIndex).fan)
        {
            case fan_off:
                mFanButton_img.setImageResource(R.drawable.fan_off_clear_bkgnd );
                mFan_tv.setText(mContext.getString(R.string.tfrag_fan_off));
                break;
            case fan_low:
                mFanButton_img.setImageResource(R.drawable.fan_low_2_bar );
                mFan_tv.setText(getString(R.string.tfrag_fan_low));
                break;
            case fan_high:
                mFanButton_img.setImageResource(R.drawable.fan_high_2_bar);
                mFan_tv.setText(getString(R.string.tfrag_fan_high));
                break;
            case fan_auto:
                mFanButton_img.setImageResource(R.drawable.fan_auto);
                // In auto, the text reads off when the low four mode bits are 0 or 5, that is, off
                // or fan only, and Auto otherwise.
                if( ((current_zone_data.mode & 0xF) == 0)  || ((current_zone_data.mode & 0xF) == 5))
                {
                    mFan_tv.setText(getString(R.string.tfrag_fan_off));
                }
                else
                {
                    mFan_tv.setText("Auto");
                }
                break;
            default:
                mFanButton_img.setImageResource(R.drawable.fan_auto);
                break;
        }
    }

    /**
     * Heat strip (3) and auto (9) have no case and fall to the unknown text, with the set point
     * that the up/down buttons change.
     */
    private void setModeState(int mode, Integer set_point_visibility)
    {
        switch(mode)
        {
            case mode_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_cool));
                mModeButton_img.setImageResource(R.drawable.cool_mode);
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_heatpump:
                mMode_tv.setText(getString(R.string.tfrag_mode_heatp));
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                mModeButton_img.setImageResource(R.drawable.heatpump_mode );
                break;
            case mode_furnace:
                if(mData.AquaEnabled)
                {
                    mMode_tv.setText(getString(R.string.tfrag_aqua));
                    mModeButton_img.setImageResource(R.drawable.aqua_mode);
                }
                else
                {
                    mMode_tv.setText(getString(R.string.tfrag_mode_gas));
                    mModeButton_img.setImageResource(R.drawable.furnace_mode);
                }
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).heat_sp), set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_fanonly:
                mMode_tv.setText(getString(R.string.tfrag_mode_fan_only));
                mModeButton_img.setImageResource(R.drawable.fanonly_mode_white);
                mThermostat_Up_Down_Fragment.setSetpoint(GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp), set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            // The heat pump and heat strip auto modes share one label and image; the auto modes
            // update only the pair fragment, which setViewStates put in place when the mode
            // changed.
            case mode_hp_cool:
            case mode_hs_cool:
                mMode_tv.setText(getString(R.string.tfrag_mode_auto_hp));
                mModeButton_img.setImageResource(R.drawable.mode_heatpump_auto );
                mTwoSetPointsFragment.SetAwayLL(mData.zones.get(mSelectedZoneIndex).auto_heat_sp,set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                mTwoSetPointsFragment.SetAwayUL(mData.zones.get(mSelectedZoneIndex).auto_cool_sp,set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_furnCool:
                mMode_tv.setText(getString(R.string.tfrag_mode_auto_gas));
                mModeButton_img.setImageResource(R.drawable.mode_furnace_auto );
                mTwoSetPointsFragment.SetAwayLL(mData.zones.get(mSelectedZoneIndex).auto_heat_sp,set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                mTwoSetPointsFragment.SetAwayUL(mData.zones.get(mSelectedZoneIndex).auto_cool_sp,set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
            case mode_off:
                mMode_tv.setText(getString(R.string.tfrag_zone_off));
                mThermostat_Up_Down_Fragment.setSetpoint( GetTemperatureString(mData.zones.get(mSelectedZoneIndex).cool_sp),set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                mModeButton_img.setImageResource(R.drawable.off_button_zone);
                break;
            default:
                mMode_tv.setText(getString(R.string.tfrag_unknown));
                mThermostat_Up_Down_Fragment.setSetpoint(getActiveSetPoint(mode), set_point_visibility,mData.zones.get(mSelectedZoneIndex).setPointColor);
                break;
        }
    }

    private void setModeButtonVisable(Integer toggle)
    {
        mModeButton_img.setVisibility(toggle);
        mMode_tv.setVisibility(toggle);
    }

    private void setFanButtonVisable(Integer toggle)
    {
        mFanButton_img.setVisibility(toggle);
        mFan_tv.setVisibility(toggle);
    }

    /**
     * Formats a Fahrenheit value for display. In Celsius it converts and truncates toward zero to
     * one decimal: 75 gives 43 × 5 / 9 = 23.88, then 238, then "23.8°C"; 20 gives -6.66, then -66,
     * then "-6.6°C"; 68 gives "20.0°C". In Fahrenheit it shows the whole number, as in "70°F".
     */
    private String GetTemperatureString(Integer temperature)
    {
        String temperatureString;
        if(EasyTouch_RV.mCelsius)
        {
            double tempVal = (double) (temperature - 32) * 5/9;
            // keep one decimal place, truncated
            tempVal = (int) (10 * tempVal);
            tempVal = tempVal / 10;
           temperatureString = tempVal +"\u00B0C";
        }
        else
        {
            temperatureString = temperature + "\u00B0F";
        }
        return  temperatureString;
    }

    /**
     * Moves the selected zone to the next mode its equipment allows, going by the heat strip, heat
     * pump and furnace switch bits of the zone's configuration. Off stays off, and codes with no
     * case (8, 9 or unknown) go to cool. Example: with only the heat pump switch set, presses go
     * cool, fan only, heat pump, heat pump auto, cool.
     */
    private void mode_button_pressed()
    {
        byte newMode;

        // Opens the ignore window so that status replies arriving before the change is sent do not
        // overwrite the new mode.
        StartIgnoreStatus();

        // Only the low four bits choose the case.
        switch ((byte)(mData.zones.get(mSelectedZoneIndex).mode & 0x0F))
        {
            case mode_off:
                newMode = mode_off;
                break;
            case mode_cool:
                if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                {
                    newMode = mode_furnace;
                }
                else
                {
                    newMode = mode_fanonly;
                }
                break;
            case mode_heatpump:
                if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                {
                    newMode = mode_heatstrip;
                }
                else
                {
                    if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                    {
                        newMode = mode_furnCool;
                    }
                    else
                    {
                        newMode = mode_hp_cool;
                    }
                }
                break;
            case mode_heatstrip:
                if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                {
                    newMode = mode_furnCool;
                }
                else if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                {
                    newMode = mode_hp_cool;
                }
                else
                {
                    newMode = mode_hs_cool;
                }
                break;
            case mode_furnace:
                newMode = mode_fanonly;
                break;
            case mode_fanonly:
                if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                {
                    newMode = mode_heatpump;
                }
                else if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                {
                    newMode = mode_heatstrip;
                }
                else if(mData.zones.get(mSelectedZoneIndex).furnaceSwitch)
                {
                    newMode = mode_furnCool;
                }
                else
                {
                    newMode = mode_cool;
                }
                break;
            case mode_furnCool:
                if(mData.zones.get(mSelectedZoneIndex).heatPumpSwitch)
                {
                    newMode = mode_hp_cool;
                }
                else if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                {
                    newMode = mode_hs_cool;
                }
                else
                {
                    newMode = mode_cool;
                }
                break;
            case mode_hp_cool:
                if(mData.zones.get(mSelectedZoneIndex).heatStripSwitch)
                {
                    newMode = mode_hs_cool;
                }
                else
                {
                    newMode = mode_cool;
                }
                break;
            default:
                newMode = mode_cool;
                break;
        }

        mData.zones.get(mSelectedZoneIndex).mode = newMode;

        // The mode goes out with "power":"On". sendCommand matches by substring, so this entry
        // replaces a queued power entry, which also contains "mode", and a later power press
        // replaces this one, which contains "power".
        String  cmd = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode ;
                cmd = cmd +", \"power\":\"On\"";
        sendCommand("mode",cmd);

        setViewStates();
    }


    /**
     * Toggles the selected zone between off and the mode and fan saved in lastActiveMode and
     * lastFanMode. It then toggles mData.systemPower, which alone decides whether "power" is sent
     * as On or Off. Example from a parsed status with system power on and mode cool: the first
     * press saves cool and the fan, sets off with fan auto, and sends "mode":0 with "power":"Off";
     * the second press restores cool and sends "mode":1 with "power":"On".
     */
    private void power_button_pressed()
    {
        StartIgnoreStatus();

        if(mData.zones.get(mSelectedZoneIndex).mode == mode_off)  //is system off? if yes then turn On
        {
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan  = lastFanMode;
        }
        else // state is On, turn off
        {
            lastActiveMode = (byte) mData.zones.get(mSelectedZoneIndex).mode;
            lastFanMode = mData.zones.get(mSelectedZoneIndex).fan ;
            mData.zones.get(mSelectedZoneIndex).mode = mode_off;
            // The fan shows auto while the zone is off, and setFanState then reads its text as
            // off.
            mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
        }

        // The command takes the mode as set above, before the systemPower block below.
        String  cmd = "\"mode\":" + mData.zones.get(mSelectedZoneIndex).mode ;

        String pbtn;
        if(mData.systemPower == false)
        {
            // Turning power on restores the saved mode and fan in mData once more; the command is
            // already built, so it is not affected.
            mData.zones.get(mSelectedZoneIndex).mode = lastActiveMode;
            mData.zones.get(mSelectedZoneIndex).fan = lastFanMode;

            mPower_button_img.setImageResource(R.drawable.on_button);
            mData.systemPower = true;
            pbtn = "On";
        }
        else
        {
            mPower_button_img.setImageResource(R.drawable.off_button);
            mData.systemPower = false;
            pbtn = "Off";
        }

        cmd = cmd + ", \"power\":\"" + pbtn + "\"";

        sendCommand("power",cmd);

        setViewStates();
    }

    /**
     * Cycles the selected zone's fan: off, low, high in fan only mode, and auto, low, high in
     * every other mode. A code outside the cycle moves into it, to low in fan only mode and to
     * auto otherwise.
     */
    private void fan_button_pressed()
    {
        // if in fan mode only mode
        if(mData.zones.get(mSelectedZoneIndex).mode == mode_fanonly)
        {
            if(mData.zones.get(mSelectedZoneIndex).fan == fan_off)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
            }
            else if(mData.zones.get(mSelectedZoneIndex).fan == fan_low)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_high;
            }
            else if(mData.zones.get(mSelectedZoneIndex).fan == fan_high)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_off;
            }
            else //fan_auto case, should never get here
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
            }
        }
        else  //not fan only mode
        {
            if(mData.zones.get(mSelectedZoneIndex).fan == fan_auto)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_low;
            }

            else if(mData.zones.get(mSelectedZoneIndex).fan == fan_low)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_high;
            }
            else if(mData.zones.get(mSelectedZoneIndex).fan == fan_high)
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
            }
            else //fan_off case, should never get here
            {
                mData.zones.get(mSelectedZoneIndex).fan = fan_auto;
            }
        }

        // The screen is redrawn before the change is queued; sendCommand still opens the ignore
        // window for the pending change.
        setViewStates();

        sendCommand("fan","\"fan\":" + mData.zones.get(mSelectedZoneIndex).fan);
    }

    /**
     * Opens the ignore window, then replaces any queued entry whose text contains command with
     * update, or appends update if none does. It then restarts the 1 second delay, so the batch
     * goes out 1 s after the last press. Because matching is by substring, a key found inside
     * another entry replaces that entry too.
     */
    private void sendCommand(String command, String update)
    {
        StartIgnoreStatus();

        boolean found = false;

        // Iterates over a copy, because entries are removed and added inside the loop; iterating
        // the list itself would throw ConcurrentModificationException.
        for(String s: (ArrayList<String>)mChanges.clone())
        {
            if (s.contains(command))
            {
                mChanges.remove(s);
                mChanges.add(update);
                found = true;
            }
        }

        if(!found)
        {
            mChanges.add(update);
        }

        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable,1000);
    }

    /**
     * @param diff - is a +1 or -1 indicating which direction to adjust the set point
     */
    @Override
    public void onThermostatUpDownChange(Integer diff)
    {
        if(!mIgnoreButtonPress)
        {
            int mode = mData.zones.get(mSelectedZoneIndex).mode;

            // Cool mode edits cool_sp and every other mode edits heat_sp. Values wrap within 41 to
            // 99: 99 + 1 gives 41, and 41 - 1 gives 99.
            if(mode == mode_cool)
            {
                int newValue = mData.zones.get(mSelectedZoneIndex).cool_sp + diff;
                if(newValue>99) newValue = 41;
                if(newValue<41) newValue = 99;
                mData.zones.get(mSelectedZoneIndex).cool_sp = newValue;
                String cmd = "\"cool_sp\":" + newValue;
                sendCommand("cool_sp", cmd);
            }
            else
            {
                int newValue = mData.zones.get(mSelectedZoneIndex).heat_sp + diff;
                if(newValue>99) newValue = 41;
                if(newValue<41) newValue = 99;
                mData.zones.get(mSelectedZoneIndex).heat_sp = newValue;
                String cmd = "\"heat_sp\":" + newValue;
                sendCommand("heat_sp", cmd);
            }

            setViewStates();
        }
    }

    /******  BT message handler *****************************************
     *
     * */

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver()
    {
        // Handles the four registered actions: JSON replies go to handleRXdata, a background event
        // closes the screen, a Bluetooth connect restarts polling, and a password response may
        // close the screen.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE"))
            {
                String msg = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(msg);
            }
            else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND"))
            {
                finish();
            }
            else if (Objects.equals(intent.getAction(), "APP_BT_JUST_CONNECTED"))
            {
                // Restarts polling immediately after a Bluetooth reconnect while resumed;
                // otherwise onResume starts it.
                if(mStatusHandler != null && Dometic_359.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                {
                    // Removing first keeps a single poll chain; posting without removing would run
                    // two interleaved 4 second loops.
                    mStatusHandler.removeCallbacks(statusRunnable);
                    mStatusHandler.post(statusRunnable);
                }

            }
            else if (Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE"))
            {
                String msg = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                {
                    if (msg != null)
                    {
                        // A response containing "Invalid" ends the screen with the Invalid
                        // Password extra; "Matched" and any other text are only logged.
                        if (msg.contains("Matched"))
                        {
                            Log.d(LOG_TAG, "Matched");
                        }
                        else if (msg.contains("Invalid"))
                        {
                            invalidPasswordReturned();
                        }
                        else Log.i(LOG_TAG, "Unknown password response");
                    }
                }
            }
        }
    };

    /**
     * Returns result code 4555 with the Invalid Password extra, so the caller can tell this exit
     * apart from a back press or a lost connection.
     */
    private void invalidPasswordReturned()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Invalid Password",true);
        setResult(4555,returnIntent);

        finish();
    }

    /**
     * Parses one JSON message, and only Response messages have an effect. RT Status clears the
     * outstanding request and, outside the ignore window, is stored and drawn; RT OK clears the
     * request and ends the ignore window. Other types are only logged, and text that is not JSON
     * or lacks Type or RT is caught and printed.
     */
    private void handleRXdata(String rx)
    {
        try
        {
            final JSONObject obj;
            obj = new JSONObject(rx);

            String msgType = obj.getString("Type");

            if (msgType.compareTo("Response") == 0)
            {
                String response_type = obj.getString("RT");

                if (response_type.compareTo("Status") == 0)
                {
                    // Clearing here lets change_runnable send and stops the next poll from
                    // counting a miss, even when the reply's contents are then ignored.
                    mStatusRequested = false;
                    mWIFI_BT_img.setVisibility(View.VISIBLE);
                    if (!mStatusIgnore)
                    {
                        // StoreResponse returns true only for firmware newer than 1.0.5; the
                        // dialog then closes the screen, and this status is not drawn.
                        if(mData.StoreResponse(obj))
                        {
                            // thermostat firmware is newer, this screen has to close
                            if(!mResetMessageShown)
                            {
                                mResetMessageShown = true;
                                ShowResetMessage();
                            }
                        }
                        else
                        {
                            // The reply may list fewer zones than before, so the index is brought
                            // back into range before drawing.
                            if(mSelectedZoneIndex >= mData.zones.size()) mSelectedZoneIndex = 0;
                            setViewStates();
                        }
                    }
                }
                else if (response_type.compareTo("OK") == 0)
                {
                    mStatusIgnore = false;
                    mStatusRequested = false;
                }
                else
                {
                    Log.i(LOG_TAG, "RT: " + response_type);
                }
            }
            else if (msgType.compareTo("Get Status") == 0)
            {
                Log.v(LOG_TAG,"status");
            }
            else if (msgType.compareTo("Get Schedule") == 0)
            {
                Log.v(LOG_TAG,"schedule");
            }
            else if (msgType.compareTo("Change") == 0)
            {
                Log.v(LOG_TAG,"change");
            }
            else if (msgType.compareTo("Pair") == 0)
            {
                Log.v(LOG_TAG,"pair");
            }
            else
            {
                Log.i(LOG_TAG, "Undefined Rx message: " + msgType);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills mData with one zone that is off, with the fan on auto, all set points at 70 except
     * auto cool at 80, ambient 70 and a gray set point color. Outside temperature is 255, so it
     * stays hidden. The screen draws from these values until the first status reply replaces them.
     */
    private void LoadDefault_mData()
    {
        mData.ActiveZone = 0;
        mData.clockFlags = 0;
        mData.home_away = false;
        mData.metric = false;
        mData.parameterFlags = 0;
        mData.systemPower = true;
        mData.outside_temp = 255;

        Data_Class.Zone zone = mData.new Zone();

        zone.ambient_temp = 70;
        zone.auto_cool_sp = 80 ;
        zone.auto_heat_sp = 70;
        zone.CompressorActive = false ;
        zone.cool_sp = 70;
        zone.fan = fan_auto;
        zone.heat_sp = 70;
        zone.index = 0;
        zone.mode = mode_off;
        zone.zone = 0;
        zone.setPointColor = Color.GRAY;
        zone.schedule_sp = 70;

        List<Data_Class.Zone> lz = new ArrayList<Data_Class.Zone>();
        lz.add(zone);

        mData.zones = lz;
    }

    /**
     * Shows the one-time update dialog in the prompt layout, and its OK button closes the screen.
     * The positive button is looked up in the show listener, because it exists only once the
     * dialog is shown.
     */
    private void ShowResetMessage()
    {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password,null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext,R.style.LostConnectionTheme);
        alertBuilder.setView(view);

        TextView title      = view.findViewById(R.id.prompt_title);
        TextView message1   = view.findViewById(R.id.prompt_line1_tv);
        TextView message2   = view.findViewById(R.id.prompt_line2);

        title.setText("Update Found");
        message1.setText("This thermostat was updated so this screen must close.");
        message2.setText("Please open the thermostat again. This message will only show up once.");

        alertBuilder.setPositiveButton("OK",
                (dialog, which) -> finish());

        AlertDialog alert = alertBuilder.create();
        alert.setOnShowListener(dialog ->
        {
            Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextColor(Color.BLACK);
        });
        alert.show();
    }

    /**
     * Holds the last parsed status: system flags, alert limits, firmware revision and one Zone for
     * each zone entry. As an inner class, StoreResponse can reach the activity's context and
     * mIgnoreButtonPress.
     */
    public class Data_Class implements Serializable
    {
        private  String mFW_Revision;

        boolean AquaEnabled;
        int ActiveZone;
        Integer clockFlags;
        boolean home_away;
        boolean metric;
        Integer parameterFlags;
        boolean systemPower;
        boolean userSchedule;
        boolean setTime;
        /**
         * Fahrenheit; 255 when there is no reading.
         */
        Integer outside_temp;

        Integer  statusFlags;
        Boolean  alertEnabled;
        Integer  alertUL;
        Integer  alertLL;

        List<Zone> zones = new ArrayList<>();

        /**
         * Compares a dotted major.minor.patch revision with 1.0.5 numerically; && binds tighter
         * than ||, so the three tests are alternatives. "2.0.0" and "1.1.0" are newer, "1.0.5" is
         * not, and "1.0.10" is newer, because the parts are compared as numbers rather than as
         * text.
         */
        private boolean isNewerThanRev5(String rev)
        {
            String bt_tokens[] = rev.split("\\.");
            return ((Integer.parseInt(bt_tokens[0]) > 1)||
                    (Integer.parseInt(bt_tokens[0]) == 1) && (Integer.parseInt(bt_tokens[1]) > 0)||
                    (Integer.parseInt(bt_tokens[0]) == 1) && (Integer.parseInt(bt_tokens[1]) == 0) && (Integer.parseInt(bt_tokens[2]) > 5));
        }

        /**
         * @return true if the thermostat firmware is newer than 1.0.5, false otherwise
         */
        private boolean StoreResponse(JSONObject jo)
        {
            try
            {
                // get FW revision from the Rx message
                mFW_Revision = jo.getString("REV");

                // newer firmware is not handled by this screen
                if(isNewerThanRev5(mFW_Revision))
                {
                    // The new revision is saved on the selected device, and the method returns
                    // before reading any other field, so mData keeps its previous contents.
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);

                    return true;
                }
                else if(!mFW_Revision.equals(EasyTouch_RV.mSelectedThing.FW_Rev))
                {
                    // store the changed revision
                    EasyTouch_RV.mSelectedThing.FW_Rev = mFW_Revision;
                    EasyTouch_RV.mAWS_Service_Binder.AddUpdateThing(EasyTouch_RV.mSelectedThing);
                }

                // Reached only for revisions up to 1.0.5. AZ, parmFlags, clockFlags, outside and
                // status are read without a has check, so a reply missing any of them takes the
                // JSONException path.
                ActiveZone = jo.getInt("AZ");
                parameterFlags = jo.getInt("parmFlags");

                // Missing alert limits default to 100 and 40, the same defaults that the settings
                // result uses.
                if(jo.has("alertUL")) alertUL = jo.getInt("alertUL");
                else alertUL = 100;

                if(jo.has("alertLL")) alertLL = jo.getInt("alertLL");
                else alertLL = 40;

                if(jo.has("statusFlags"))
                {
                    statusFlags = jo.getInt("statusFlags");
                    // Bit 0 of statusFlags is the alert enable; the settings result sets or clears
                    // the same bit.
                    alertEnabled = (statusFlags & 0x01) > 0;
                }
                else
                {
                    statusFlags = 0;
                    alertEnabled = false;
                }

                // parameterFlags: bit 0 is metric and bit 3 (0x08) is system power.
                metric       = (parameterFlags & 0x01) > 0;
                systemPower  = (parameterFlags & 0x08) > 0;

                clockFlags=jo.getInt("clockFlags");
                // clockFlags: bit 0 is home/away, bit 1 user schedule and bit 2 set time.
                home_away = (clockFlags & 0x01) > 0;
                userSchedule = (clockFlags & 0x02) > 0;
                setTime = (clockFlags & 0x04) > 0;

                outside_temp = jo.getInt("outside");
                // Readings below -40 are stored as 255, which setViewStateVisibility treats as no
                // reading.
                if( outside_temp < -40) outside_temp = 255;

                JSONObject zone_arrays = jo.getJSONObject("status");
                // Zones are rebuilt from scratch on each reply, so Zone fields that the message
                // does not supply, such as lastMode, start at their defaults.
                zones.clear();

                Iterator<String> iter = zone_arrays.keys();

                int index = 0;
                while(iter.hasNext())
                {
                    String key = iter.next();
                    Object value = zone_arrays.get(key);

                    // Each key of "status" is a zone number; keys whose value is not an array are
                    // skipped and take no index.
                    if(!(value instanceof JSONArray))
                    {
                        continue;
                    }
                    else
                    {
                        JSONArray zone_array = zone_arrays.getJSONArray(key);

                        Zone zone = new Zone();
                        // The key text becomes the zone number that change_runnable sends back in
                        // Change messages.
                        zone.zone = Integer.parseInt(key);

                        // Array layout: 0 configuration bits, 1 state bits, 2 fault code, 3
                        // ambient, 4 auto cool, 5 auto heat, 6 cool set point, 7 heat set point, 8
                        // mode, 9 fan. Configuration bits: 0x01 cool, 0x02 heat strip, 0x04 heat
                        // pump, 0x08 furnace.
                        int config_byte = zone_array.getInt(0);
                        zone.config_cool = ((config_byte & 0x01) > 0);
                        zone.heatStripSwitch = ((config_byte & 0x02) > 0);
                        zone.furnaceSwitch   = ((config_byte & 0x08) > 0);
                        zone.heatPumpSwitch = ((config_byte & 0x04) > 0);

                        int state_byte = zone_array.getInt(1);
                        // FanActive needs both bit 0 and bit 1; 0x04 is the compressor and 0x08
                        // the furnace.
                        zone.FanActive = ((state_byte & 0x01) > 0) && ((state_byte & 0x02) > 0);
                        zone.CompressorActive = (state_byte & 0x04) > 0;
                        zone.FurnaceActive = (state_byte & 0x08) > 0;
                        zone.HeatPumpActive = (state_byte & 0x10) > 0;
                        zone.HeatStripActive = (state_byte & 0x10) > 0;

                        zone.faultByte =zone_array.getInt(2);

                        // Fault codes 1 to 3 get text; 0 and any other code leave the fault line
                        // empty.
                        if(zone.faultByte==0)
                          zone.faultString="";
                        else if(zone.faultByte==1)
                            zone.faultString="OPEN INDOOR SENSOR";
                        else if((zone.faultByte==2))
                            zone.faultString="SHORT INDOOR SENSOR";
                        else if(zone.faultByte==3)
                            zone.faultString="HEAT LOCKOUT";
                        else
                            zone.faultString="";

                        zone.ambient_temp = zone_array.getInt(3);
                        zone.auto_cool_sp = zone_array.getInt(4);
                        zone.auto_heat_sp = zone_array.getInt(5);
                        zone.cool_sp = zone_array.getInt(6);
                        zone.heat_sp = zone_array.getInt(7);
                        zone.mode = zone_array.getInt(8);
                        // With system power off, every zone shows as off, whatever mode it
                        // reports.
                        if(systemPower == false)  zone.mode = mode_off;

                        // Codes above 9 are shown as cool.
                        if(zone.mode > 9)
                              zone.mode = mode_cool;

                        // Set point color: red while any heat source is active, blue while only
                        // the compressor runs, white when idle.
                        if(!zone.HeatStripActive && !zone.HeatPumpActive && !zone.FurnaceActive)
                        {
                            if(zone.CompressorActive)
                            {
                                zone.setPointColor = ContextCompat.getColor(mContext,R.color.color_med_blue);
                            }
                            else
                            {
                                zone.setPointColor = Color.WHITE;
                            }
                        }
                        else
                        {
                            zone.setPointColor = Color.RED;
                        }

                        zone.fan = zone_array.getInt(9);
                        // index counts only array entries, in the order the key iterator returns
                        // them.
                        zone.index = index++;

                        zones.add(zone);
                    }
                }

                // Reached only when the whole reply has parsed, which turns the buttons on.
                mIgnoreButtonPress = false;
            }
            catch (JSONException e)
            {
                // On a parse error, the fields read so far keep their new values, zones may hold
                // fewer entries or none, and false is returned, so the caller redraws from that
                // data.
                Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }

        /**
         * One zone's status; mode and fan use the codes declared at the top of the activity, and
         * temperatures are in Fahrenheit.
         */
        class Zone
        {
            int index;
            int ambient_temp;
            int auto_cool_sp;
            int auto_heat_sp;
            int cool_sp;
            int fan;
            int heat_sp;
            int mode;
            Boolean  CompressorActive, FanActive, FurnaceActive, HeatPumpActive, HeatStripActive,  config_cool, heatStripSwitch, heatPumpSwitch, furnaceSwitch;
            int setPointColor;
            int zone;
            int schedule_sp;
            int faultByte;
            /**
             * setViewStates compares lastMode with mode to detect a mode change, and records
             * lastFanMode alongside it.
             */
            int lastMode, lastFanMode;
            String faultString;
        }
    }

    /**
     * Registered in a field initializer, which runs during construction before the activity
     * starts, as registerForActivityResult requires. Only RESULT_OK is handled.
     */
    ActivityResultLauncher<Intent> settingsActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result.getResultCode() ==  Activity.RESULT_OK)
                {
                    Intent data = result.getData();

                    if(data != null)
                    {
                        // ReturnToSelect finishes the screen, but the rest of the result is still
                        // read.
                        if(data.hasExtra("ReturnToSelect") && data.getBooleanExtra("ReturnToSelect",false))
                        {
                            finish();
                        }

                        // The new alert and clock values are stored only in mData; nothing is sent
                        // to the thermostat here, and the next stored status reply overwrites
                        // them.
                        if(data.hasExtra("NotifyLowLimit"))
                        {
                            mData.clockFlags = data.getIntExtra("ClockFlags",0);
                            mData.alertLL = data.getIntExtra("NotifyLowLimit", 40);
                            mData.alertUL = data.getIntExtra("NotifyHighLimit", 100);
                            mData.alertEnabled = data.getBooleanExtra("NotifyEnabled", false);

                            if(mData.alertEnabled)
                            {
                                // Bit 0 of statusFlags mirrors alertEnabled; it is the same bit
                                // that StoreResponse reads.
                                mData.statusFlags = mData.statusFlags | 0x01;
                            }
                            else
                            {
                                mData.statusFlags = mData.statusFlags & ~0x01;
                            }

                        }
                        else
                        {
                            Log.i(LOG_TAG, "fix no thermostat data");
                        }
                    }
                }
            });

}
