/*
 * Shows the thermostat's settings menu as a RecyclerView list and turns taps on it into child
 * screens or JSON change messages for the thermostat. onCreate reads clock flags, notification
 * limits, firmware revision and home/away support from the launching intent, then adds rows in a
 * fixed order that onItemClick's switch depends on by index. Each command goes through
 * SendMessage, which publishes over the IoT service when connected by WiFi and writes to the
 * Bluetooth LE service otherwise. Child screens all start through one result launcher. On back, or
 * when the app goes to the background, the current limits and clock flags are returned to the
 * caller as the result.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.Manifest;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld.ScheduleList;
import com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6.Schedule_Main6;
import com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode.Schedule_Main;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Receives row taps from SettingsRecyclerViewAdapter through onItemClick, with the tapped row's
 * position as the menu line.
 */
public class Control_Settings extends AppCompatActivity implements SettingsRecyclerViewAdapter.OnItemClickListener {
    private static final String LOG_TAG = Control_Settings.class.getName();

    /**
     * Row order is fixed: 0 WiFi, 1 Edit Schedule, 2 Schedule state, 3 Home/Away, 4 Updates, 5
     * Notifications, 6 Calibrate, 7 Reset/Restart, 8 Version, 9 Reload, 10 Location. Rows that do
     * not apply are still added, but disabled, so these positions never shift.
     */
    ArrayList<SettingsListElement> SettingsItems = new ArrayList<>();
    SettingsRecyclerViewAdapter mAdapter;

    Context mContext;

    /**
     * These stay null unless the launching intent carries "ClockFlags". EnableSchedule treats a
     * null mClockFlags as 0.
     */
    private Integer mLowerLimit,mUpperLimit, mClockFlags;
    /**
     * Only mScheduleActive gets an initial value here. mNotifyEnabled stays null until the intent
     * or a Notifications result sets it.
     */
    private Boolean mNotifyEnabled, mScheduleActive = false;
    /**
     * Used when the intent has no thermostat data. With this value both version checks return
     * false, so the oldest schedule screen and WiFi_Settings are used and Reload stays disabled.
     */
    private String mRevision = "0.0.0.0";
    /**
     * Set by the Reload row and returned as "clearConfiguration" in the back result.
     */
    private Boolean mClearConfiguration = false;

    private boolean mAquaMode = false;
    private boolean mUseAwaySettings = false;
    private boolean mSupportHomeAway = false;

    LocationManager mlocationmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings__control);

        mContext = Control_Settings.this;
        Intent getIntent = getIntent();

        // The other thermostat extras are read only when "ClockFlags" is present. Otherwise every
        // field keeps its default.
        if (getIntent.hasExtra("ClockFlags")) {
            mClockFlags = getIntent.getIntExtra("ClockFlags", 0);
            mLowerLimit = getIntent.getIntExtra("NotifyLowLimit", 40);
            mUpperLimit = getIntent.getIntExtra("NotifyHighLimit", 100);
            mNotifyEnabled = getIntent.getBooleanExtra("NotifyEnabled", false);
            mRevision = getIntent.getStringExtra("revision");
            if (getIntent.hasExtra("supportHomeAway")) {
                mSupportHomeAway = getIntent.getBooleanExtra("supportHomeAway", false);
            }
            if (getIntent.hasExtra("homeAwaySelect")) {
                mUseAwaySettings = getIntent.getBooleanExtra("homeAwaySelect", false);
            }
        } else {
            Log.i(LOG_TAG, "fix no thermostat data");
        }

        if (getIntent.hasExtra("aquaMode")) {
            mAquaMode = getIntent.getBooleanExtra("aquaMode", mAquaMode);
        }
        // Bit 0x02 of the clock flags marks the schedule as running. For example, flags 6 (binary
        // 110) give true and flags 5 (binary 101) give false. A null mClockFlags gives false
        // without unboxing.
        mScheduleActive = mClockFlags != null && (mClockFlags & 0x02) > 0;

        // Listener for an intent that arrives when the app process has been put in the background
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("APP_ENTERED_BACKGROUND");
        // Registered here and unregistered in onDestroy. The receiver sends the user back to the
        // select screen once the app is backgrounded.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);


        // Load the Settings list items

        SettingsItems.clear();

        SettingsListElement row = new SettingsListElement();
        // WiFi editing is enabled only when the current connection is not WiFi, which means
        // Bluetooth in SendMessage.
        if(false == EasyTouch_RV.mConnectWifi) {
            row.setName("Edit WiFi Settings");
            row.setEnabled(true);
            SettingsItems.add(row);
        } else {
            row.setName("Edit WiFi Settings");
            row.setEnabled(false);
            SettingsItems.add(row);
        }

        row = new SettingsListElement();
        row.setName("Edit Schedule");
        row.setEnabled(true);
        SettingsItems.add(row);

        row = new SettingsListElement();
        if(mScheduleActive)
            row.setName("Schedule: Active");
        else
            row.setName("Schedule: Not active");
        row.setEnabled(true);
        SettingsItems.add(row);

        // The home/away row is always added, so position 3 stays fixed. It is only enabled when
        // the thermostat reports home/away support.
        if (mSupportHomeAway) {
            row = new SettingsListElement();
            if (mUseAwaySettings)
                row.setName("Away Settings: Active");
            else
                row.setName("Home Settings: Active");
            row.setEnabled(true);
            SettingsItems.add(row);
        } else {
            row = new SettingsListElement();
            if (mUseAwaySettings)
                row.setName("Away Settings: Active");
            else
                row.setName("Home Settings: Active");
            row.setEnabled(false);
            SettingsItems.add(row);
        }

        row = new SettingsListElement();
        row.setName("Check For Updates");
        row.setEnabled(true);
        SettingsItems.add(row);

        row = new SettingsListElement();
        row.setName("Notifications");
        row.setEnabled(true);
        SettingsItems.add(row);

        row = new SettingsListElement();
        SettingsListElement resetRow = new SettingsListElement();
        // Calibrate and reset are enabled only off WiFi. The reset row is labelled "Reset
        // Thermostat" when enabled and "Restart Thermostat" when disabled.
        if(false == EasyTouch_RV.mConnectWifi) {
            row.setName("Calibrate Touchscreen");
            row.setEnabled(true);
            SettingsItems.add(row);
            resetRow.setName("Reset Thermostat");
            resetRow.setEnabled(true);
            SettingsItems.add(resetRow);
        } else {
            row.setName("Calibrate Touchscreen");
            row.setEnabled(false);
            SettingsItems.add(row);
            resetRow.setName("Restart Thermostat");
            resetRow.setEnabled(false);
            SettingsItems.add(resetRow);
        }

        row = new SettingsListElement();
        // The version row at position 8 is always disabled, so onItemClick needs no case 8 for it.
        row.setName("Version: " + mRevision);
        row.setEnabled(false);
        SettingsItems.add(row);

        // Reload is only offered on firmware newer than 1.0.5, as decided by isNewerThanRev5.
        if (isNewerThanRev5()) {
            row = new SettingsListElement();
            row.setName("Reload Configuration");
            row.setEnabled(true);
            SettingsItems.add(row);
        } else {
            row = new SettingsListElement();
            row.setName("Reload Configuration");
            row.setEnabled(false);
            SettingsItems.add(row);
        }

        row = new SettingsListElement();
        row.setName("Update Location");
        row.setEnabled(true);
        SettingsItems.add(row);

        // set up the RecyclerView

        RecyclerView recyclerView = findViewById(R.id.settingsListElements);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter gets the same list object, so onItemClick can read each row's enabled flag
        // from SettingsItems by position.
        mAdapter = new SettingsRecyclerViewAdapter(SettingsItems, this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Unlike onBackPressed, this adds "ReturnToSelect" and leaves out "clearConfiguration", so the
     * caller can tell the two exits apart.
     */
    private void ExitToSelect() {
        Intent intent = new Intent();
        intent.putExtra("ReturnToSelect", true);
        intent.putExtra("NotifyLowLimit", mLowerLimit);
        intent.putExtra("NotifyHighLimit", mUpperLimit);
        intent.putExtra("NotifyEnabled", mNotifyEnabled);
        intent.putExtra("ClockFlags", mClockFlags);
        setResult(RESULT_OK, intent);
        finish();
    }

    // RecycleView for SettingsItems click listener interface
    @Override
    public void onItemClick(TextView view, int MenuLine) {
        // Taps on disabled rows are ignored. The switch cases must match the order in which
        // onCreate added the rows.
        boolean Enabled = SettingsItems.get(MenuLine).getEnabled();

        if(Enabled) {
            switch(MenuLine) {
                case 0: // Wifi
                {
                    // Firmware newer than 1.0.4 gets the scanning WiFi screen. Older firmware gets
                    // WiFi_Settings.
                    if (useNewSchedule()) {
                        Intent intent6 = new Intent(this, WiFi_Settings_Scan.class);
                        variousActivityResultLauncher.launch(intent6);
                    } else {
                        Intent intent6 = new Intent(this, WiFi_Settings.class);
                        variousActivityResultLauncher.launch(intent6);
                    }
                }
                    break;

                case 1: // Edit Schedule
                {
                    // isNewerThanRev5 is tested before useNewSchedule, so the newest match wins.
                    // For example, 1.0.6 opens Schedule_Main6, 1.0.5 opens Schedule_Main, and
                    // 1.0.4 opens ScheduleList.
                    if (isNewerThanRev5()) {
                        Intent intent12 = new Intent(this, Schedule_Main6.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("aquaMode", mAquaMode);
                        intent12.putExtra("bundledData", bundle);
                        variousActivityResultLauncher.launch(intent12);
                    } else if (useNewSchedule()) {
                        Intent intent12 = new Intent(this, Schedule_Main.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("aquaMode", mAquaMode);
                        intent12.putExtra("bundledData", bundle);
                        variousActivityResultLauncher.launch(intent12);
                    } else {
                        Intent intent8 = new Intent(this, ScheduleList.class);
                        variousActivityResultLauncher.launch(intent8);
                    }
                }
                    break;

                case 2: // Schedule enabled / not enabled
                {
                    // The toggle reads the row's current text, not mScheduleActive, to decide
                    // which way to switch. It then sends the new state to the thermostat.
                    if (view.getText().equals("Schedule: Not active")) {
                        view.setText("Schedule: Active");
                        mScheduleActive = true;
                        EnableSchedule(true);
                    } else {
                        view.setText("Schedule: Not active");
                        mScheduleActive = false;
                        EnableSchedule(false);
                    }
                }
                break;

                case 3: // Home / Away
                {
                    // Switching to Home calls SetHomeMode(true), which sends hA 1. Switching to
                    // Away sends hA 0.
                    if (view.getText().equals("Away Settings: Active")) {
                        view.setText("Home Settings: Active");
                        mUseAwaySettings = false;
                        SetHomeMode(true);
                    } else {
                        view.setText("Away Settings: Active");
                        mUseAwaySettings = true;
                        SetHomeMode(false);
                    }
                }
                break;

                case 4: // Check For Updates
                {
                    // Update checks need the cloud connection flag. Without it, a toast is shown
                    // instead of opening CheckUpdates.
                    if (EasyTouch_RV.mCognitoConnected) {
                        Intent intent = new Intent(this, CheckUpdates.class);
                        variousActivityResultLauncher.launch(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not connected to the internet.", Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case 5: // Notifications
                {
                    // Passes the current limits. The launcher reads the edited values back from
                    // the result.
                    Intent intent10 = new Intent(this, Notifications.class);
                    intent10.putExtra("NotifyLowLimit", mLowerLimit);
                    intent10.putExtra("NotifyHighLimit", mUpperLimit);
                    intent10.putExtra("NotifyEnabled", mNotifyEnabled);
                    variousActivityResultLauncher.launch(intent10);
                }
                break;

                case 6: // Calibrate
                {
                    // Sends {"Type":"Change","Changes":{"zone":0,"cal":"OK"}} to zone 0.
                    String output = "{\"Type\":\"Change\",\"Changes\":{\"zone\":"+0+",\"cal\":\"OK\"}}";
                    SendMessage(output);
                }
                break;

                case 7: // Reboot Thermo
                    ShowResetMessage();
                    break;

                case 9: // Reload
                {
                    // The stored configuration lives in a preferences file named after the
                    // selected device's serial number. Clearing it and then leaving through
                    // onBackPressed returns clearConfiguration true to the caller.
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(EasyTouch_RV.mSelectedThing.Serial_number, 0);
                    sharedPreferences.edit().clear().apply();
                    sharedPreferences.edit().commit();
                    mClearConfiguration = true;
                    onBackPressed();
                }
                break;

                case 10: // Update Location
                    ShowLocationMessage();
                    break;
            }
        }
    }

    /**
     * Compares the dot-separated revision part by part and returns true above 1.0.4. For example,
     * "2.0.0" is true on the first part, "1.1.0" on the second, "1.0.5" on the third, and "1.0.4"
     * gives false. A non-numeric part makes parseInt throw NumberFormatException.
     */
    private boolean useNewSchedule() {
        boolean rval = false;
        String[] pieces = mRevision.split("\\.");
        if (Integer.parseInt(pieces[0]) > 1)
            rval = true;
        else if ((Integer.parseInt(pieces[0]) == 1) && (Integer.parseInt(pieces[1]) > 0)) {
            rval = true;
        } else if ((Integer.parseInt(pieces[0]) == 1) && (Integer.parseInt(pieces[1]) == 0) && (Integer.parseInt(pieces[2]) > 4)) {
            rval = true;
        }
        return rval;
    }

    /**
     * Same comparison as useNewSchedule with a threshold one higher, so "1.0.5" gives false here
     * and "1.0.6" gives true.
     */
    private boolean isNewerThanRev5() {
        boolean rval = false;
        String[] pieces = mRevision.split("\\.");
        if (Integer.parseInt(pieces[0]) > 1)
            rval = true;
        else if ((Integer.parseInt(pieces[0]) == 1) && (Integer.parseInt(pieces[1]) > 0)) {
            rval = true;
        } else if ((Integer.parseInt(pieces[0]) == 1) && (Integer.parseInt(pieces[1]) == 0) && (Integer.parseInt(pieces[2]) > 5)) {
            rval = true;
        }
        return rval;
    }

    /**
     * Returns the possibly edited limits, the clock flags and the clear-configuration flag as the
     * result, then closes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("NotifyLowLimit", mLowerLimit);
        intent.putExtra("NotifyHighLimit", mUpperLimit);
        intent.putExtra("NotifyEnabled", mNotifyEnabled);
        intent.putExtra("ClockFlags", mClockFlags);
        intent.putExtra("clearConfiguration", mClearConfiguration);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is nulled after unregistering, so this block runs at most once.
        if(mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    /**
     * Sets or clears bit 0x02 and leaves the other flag bits as they are. For example, flags 5
     * become 7 when enabling, giving {"Type": "Change","Changes":
     * {"zone":0,"clockFlags":7,"Schedule":1}}, and 7 become 5 when disabling. mClockFlags is
     * updated so the value returned to the caller matches what was sent.
     */
    public void EnableSchedule(Boolean active) {
        int scheduleActive;
        if(mClockFlags == null) mClockFlags = 0;
        if(active) {
            mClockFlags |= 0x02 ;
            scheduleActive = 1;
        } else {
            mClockFlags &= ~0x02 ;
            scheduleActive = 0;
        }
        String message = "{\"Type\": \"Change\",\"Changes\": {\"zone\":"+0+",\"clockFlags\":"+mClockFlags+",";
        message += "\"Schedule\":"+scheduleActive+"}}";
        SendMessage(message);

    }

    /**
     * Maps the flag to 1 or 0. true builds {"Type": "Change","Changes": {"zone":0,"hA":1}}.
     */
    private void SetHomeMode(Boolean homeAway) {
        int val;
        String message = "{\"Type\": \"Change\",\"Changes\": {\"zone\":"+0+",\"hA\":";
        if(homeAway)
            val = 1;
        else
            val = 0;
        message += val;
        message += "}}";
        SendMessage(message);
    }

    // ================================== send JSON control message ===========================================================================
    private void SendMessage(String sendmessage) {
        // A WiFi connection publishes the text to the selected IoT topic. Otherwise the message
        // goes as bytes in the platform default charset to the Bluetooth LE service. It is only
        // logged if that service is not set.
        if (EasyTouch_RV.mConnectWifi) {
            // send message for WiFi connection
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, sendmessage);
        } else {
            if (EasyTouch_RV.mBluetoothLeService != null && null != sendmessage) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(sendmessage.getBytes()); // call service to writeJSON to BlueTooth
            } else {
                Log.e(LOG_TAG, "null Tx message");
            }
        }
    }
    // ================================ end send JSON control message ===========================================================================
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Returns to the select screen when the app enters the background
            if (Objects.equals(action, "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };

    // ===================================  Message dialog Box for Sending Reset message  ===========================================================================

    private void ShowResetMessage() {
        LayoutInflater li = LayoutInflater.from(mContext);
        // Reuses the three-line prompt layout. The title and both lines are overwritten below.
        View promptResetView = li.inflate(R.layout.prompt_bad_password, null);

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext,R.style.LostConnectionTheme);
        myAlertDialog.setView(promptResetView);  // set view

        TextView title = (TextView) promptResetView.findViewById(R.id.prompt_title);
        TextView line = (TextView) promptResetView.findViewById(R.id.prompt_line1_tv);
        TextView line2 = (TextView) promptResetView.findViewById(R.id.prompt_line2);

        title.setText("Restart Selected");

        line.setText("Press OK to restart the control. The app will return to the selection screen. Once the restart is completed, you may connect to the thermostat again.");
        line2.setText("Press Cancel to return to the settings screen.");
        // OK sends {"Type":"Change","Changes":{"zone":0,"reset":"OK"}} and then leaves straight
        // for the select screen.
        myAlertDialog.setCancelable(true).setNegativeButton("Cancel", (dialog, id) -> dialog.cancel()).setPositiveButton("OK", (dialog, id) -> {
            String message = "{\"Type\":\"Change\",\"Changes\":{\"zone\":"+0+",\"reset\":\"OK\"}}";
            SendMessage(message);
            ExitToSelect();  // return to selection screen
        });

        AlertDialog myAlert = myAlertDialog.create();
        // The dialog's buttons only exist once it is shown, so their text colour is set in the
        // show listener.
        myAlert.setOnShowListener(arg0 -> {
            myAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            myAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        });

        myAlert.show();
    }

    // ===================================  Show Location Dialog box ===========================================================================

    private void ShowLocationMessage() {
        boolean coarsePermissionCheck, finePermissionCheck;

        LayoutInflater li = LayoutInflater.from(mContext);
        View promptResetView = li.inflate(R.layout.prompt_location, null);

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext,R.style.LostConnectionTheme);
        myAlertDialog.setView(promptResetView);  // set view


        TextView txtLat = (TextView) promptResetView.findViewById(R.id.pmpt_loc_lat_tv);
        TextView txtLong = (TextView) promptResetView.findViewById(R.id.pmpt_loc_long_tv);
        Button send = (Button) promptResetView.findViewById(R.id.pmpt_loc_send_btn);
        Button cancel = (Button) promptResetView.findViewById(R.id.pmpt_loc_cancel_btn);

        double longitude;
        double latitude;
        String message;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either coarse or fine permission is enough to read a location below.
        coarsePermissionCheck = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        finePermissionCheck = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // The JSON is built in pieces. The closing brace is added after the branches, so the
        // message ends up as {"Type":"Get Status","Zone":0} with LAT and LON inserted when a
        // location is found.
        message = "{\"Type\":\"Get Status\",\"Zone\":"+0;
        // Without any location permission, Send is disabled and the rationale dialog leads to a
        // permission request. This dialog still opens.
        if(!coarsePermissionCheck && !finePermissionCheck){
            txtLat.setText("No location permission");
            txtLong.setText("No location permission");
            send.setEnabled(false);
            finePermissionCheck = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(!finePermissionCheck){
                requestPermission();
            }

        } else {
            Location location = getlastknownlocation();
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                txtLat.setText("Latitude: " + latitude);
                txtLong.setText("Longitude: " + longitude);
                // Locale.US keeps a dot as the decimal separator in the JSON. The value is rounded
                // to five places, so 44.123456 becomes "44.12346".
                String Long = String.format(Locale.US,"%.5f", longitude);
                String Lat = String.format(Locale.US,"%.5f", latitude);

                message += ", \"LAT\":" + "\"" + Lat + "\"";
                message += ", \"LON\":" + "\"" + Long + "\"";

                Calendar currentTime = Calendar.getInstance();
            } else {
                txtLat.setText("Location not valid");
                txtLong.setText("Location not valid");
                send.setEnabled(false);
            }
        }

        final String fullMessage = message + "}";

        // The dialog cannot be dismissed by back or by touching outside it, only by its Send or
        // Cancel buttons.
        myAlertDialog.setCancelable(false);

        AlertDialog myAlert = myAlertDialog.create();


        // send button click a listener
        send.setOnClickListener(v -> {
            // fullMessage was captured when the dialog was built, so it sends the location read at
            // that moment.
            SendMessage(fullMessage);
            myAlert.cancel();
        });

        // Cancel button click a listen
        cancel.setOnClickListener(v -> myAlert.cancel());
        myAlert.show();
    }

    // Returns the most accurate last known location over all enabled providers
    private Location getlastknownlocation(){
        // Only enabled providers are asked. Providers with no cached fix are skipped.
        mlocationmanager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mlocationmanager.getProviders(true);
        Location bestlocation = null;
        for (String provider : providers) {
            Location l = mlocationmanager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A lower getAccuracy value is a smaller error radius, so the fix with the smallest
            // radius wins. The result is null when no provider has a fix.
            if (bestlocation == null || l.getAccuracy() < bestlocation.getAccuracy()) {
                bestlocation = l;
            }
        }
        return bestlocation;
    }

    private void requestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location permission")
                .setMessage("Adding location permission allows the thermostat to show the weather and outside temperature for your local area.")
                .setPositiveButton(android.R.string.ok, (dialog, id) -> requestPermissionNow());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestPermissionNow() {
        // Asks only for coarse location, using request code 100.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
    }

    // ===============   process results of launched activities  ======================================================================
    ActivityResultLauncher<Intent> variousActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cancelled or failed child screens are ignored. "ReturnToSelect" takes priority
                // over notification results.
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();

                    if (intent != null) {
                        if (intent.hasExtra("ReturnToSelect")) {
                            Intent returnIntent = new Intent();
                            // A child asking to return to the select screen closes this screen
                            // too, so the request reaches the caller.
                            setResult(RESULT_OK, returnIntent);

                            returnIntent.putExtra("ReturnToSelect", true);

                            finish();
                        } else if (intent.hasExtra("NotifyLowLimit")) {
                            // Only the Notifications result carries "NotifyLowLimit". The defaults
                            // 40 and 100 match the ones used in onCreate.
                            mLowerLimit = intent.getIntExtra("NotifyLowLimit",40);
                            mUpperLimit = intent.getIntExtra("NotifyHighLimit",100);
                            mNotifyEnabled = intent.getBooleanExtra("NotifyEnabled",false);
                        }
                    }
                }
            });

}
