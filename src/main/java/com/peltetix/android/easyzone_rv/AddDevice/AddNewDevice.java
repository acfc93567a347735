/*
 * Lets the user pick a nearby EasyTouch Bluetooth device, connect to it and add it to the account.
 * While the screen is resumed, a one-second handler loop rebuilds the list from the Bluetooth
 * service's scan results. Tapping a device not yet in the account stops that loop, fills the
 * app-wide selected Thing from the device's name and address, and asks the app to connect. Local
 * broadcasts drive the rest: a connect event sends a status request, and a JSON reply records the
 * firmware revision and opens EnterDeviceName. That screen's result appends the Thing to the
 * account list, pushes an account update, and finishes this screen.
 */
package com.peltetix.android.easyzone_rv.AddDevice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.models.nosql.Thing;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewDevice extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = AddNewDevice.class.getSimpleName();
    private EasyTouch_RV mEasyTouchApp;
    private Context mContext;
    /**
     * Filtered devices currently shown; the adapter holds this same list, so a clicked row
     * position indexes it directly. It is cleared and refilled on every refresh tick.
     */
    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    /**
     * Full advertised name of the device being added, later shown as the name screen's title.
     */
    private String mDeviceID;

    /////////////////////////////////////////////////////////////////////////////////////////
    // onCreate sets up this screen.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_control);
        // The cast throws ClassCastException unless the application object is an EasyTouch_RV.
        mEasyTouchApp = (EasyTouch_RV) this.getApplicationContext();
        // Created on the main thread during onCreate, so statusRunnable runs on the main thread.
        mStatusHandler = new Handler();

        mListView = this.findViewById(R.id.find_control_bt_lv);

        androidx.appcompat.widget.Toolbar myToolbar = findViewById(R.id.find_control_bt_tb);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Select device to add:");

        mContext = this;

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice selectedDevice = mLeDevices.get(position);

            if (isDeviceAlreadyInAccount(selectedDevice)) {
                showDeviceAlreadyAdded();
            } else {
                Toast.makeText(getApplicationContext(), "Attempting to connect.", Toast.LENGTH_SHORT).show();
                // Clearing the flag stops onResume from restarting the refresh loop, and removing
                // the callback stops the current chain, so the list no longer changes underneath
                // the connection attempt.
                mIsRunnableActive = false;
                mCheckDevicesHandler.removeCallbacks(checkDevicesRunnable);

                // A fresh Thing replaces any earlier selection even if the name below turns out
                // not to qualify.
                EasyTouch_RV.mSelectedThing = new Thing();
                String deviceName = selectedDevice.getName();
                if (deviceName != null) {
                    // Name is "<control type> <9-character serial number>".
                    if (deviceName.length() > 11) {
                        // Splits the name around its last 10 characters. For a 19-character name
                        // such as "EasyTouch 123456789", Serial_number is the last 9 characters,
                        // "123456789", and Control_Type is the first 9, "EasyTouch", with the
                        // separating space dropped. Names of 11 characters or fewer, or null
                        // names, do nothing beyond the toast.
                        EasyTouch_RV.mSelectedThing.Serial_number = selectedDevice.getName().substring(selectedDevice.getName().length() - 9);
                        EasyTouch_RV.mSelectedThing.Control_Type = selectedDevice.getName().substring(0, selectedDevice.getName().length() - 10);
                        // Paired keeps the device's hardware address, which is what the connection
                        // needs.
                        EasyTouch_RV.mSelectedThing.Paired = selectedDevice.getAddress();
                        mEasyTouchApp.Connect();
                        // Set here so the later RECEIVED_JSON_MESSAGE broadcast can pass it to the
                        // name screen.
                        mDeviceID = selectedDevice.getName();
                    }
                }
            }
        });

        // Set at the end of onCreate so the first onResume starts the refresh loop.
        mIsRunnableActive = true;
    }

    // Also reports true when the Bluetooth connect permission is missing.
    private boolean isDeviceAlreadyInAccount(BluetoothDevice selectedDevice) {
        // Defaults to true, so when BLUETOOTH_CONNECT is denied the device is treated as already
        // added and cannot be chosen.
        boolean returnValue = true;
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        // The runtime BLUETOOTH_CONNECT check only applies from Android 12 (API 31); on older
        // versions the permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionCheck = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            String name = selectedDevice.getName();
            boolean matchFound = false;
            for (Thing device : EasyTouch_RV.mThingArray) {
                // Rebuilds the advertised name from a stored Thing, the inverse of the split in
                // the click handler, e.g. "EasyTouch" + " " + "123456789". A device with a null
                // name never equals this, so it counts as not yet added.
                String controlID = device.Control_Type + " " + device.Serial_number;
                if (controlID.equals(name)) {
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    private void showEnterControlName() {
        Intent intentName = new Intent(this, EnterDeviceName.class);
        intentName.putExtra("deviceID", mDeviceID);
        // The launcher's callback handles the name that comes back and finishes this screen.
        intentName.putExtra("position", 65535);
        enterDeviceNameLauncher.launch(intentName);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onDestroy is responsible for cleanup of this activity.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here as well as in onPause, so it is released even when
        // teardown skips the usual pause path.
        if (mGattUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
        }
        if (mStatusHandler != null) {
            // Drops any queued status request so it cannot write to the device after this screen
            // is gone.
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onPause shuts down this screen.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is hidden; onResume restarts it only if no
        // device has been chosen yet.
        mCheckDevicesHandler.removeCallbacks(checkDevicesRunnable);
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
        // Pairs with the registration in onResume, so broadcasts are handled only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onResume sets up this screen.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if(mIsRunnableActive) {
            // post runs the first refresh right away; the runnable then reschedules itself each
            // second.
            mCheckDevicesHandler.post(checkDevicesRunnable);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onClick handles the click events from this screen.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        Intent resultIntent = new Intent();
        // Reports RESULT_OK with an empty intent and closes this screen.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onBackPressed handles the pressing of the physical or on-screen back button.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Set the result code to RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> enterDeviceNameLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The Thing is added to the account only on OK with extras. An OK result without
                // extras still finishes this screen, with whatever result was set earlier,
                // RESULT_CANCELED by default.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            EasyTouch_RV.mSelectedThing.NameOrLocation = extras.getString("deviceName");
                            // Appends to the shared account list; the update call that follows
                            // sends that list on.
                            EasyTouch_RV.mThingArray.add(EasyTouch_RV.mSelectedThing);
                            EasyTouch_RV.mAWS_Service_Binder.UpdateAccountInfo();
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("ReturnToSelect", true);
                            setResult(RESULT_OK, resultIntent);
                        }
                    }
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                }
                // Finishes for every result code, not only OK and CANCELED, so this screen never
                // outlives the name screen.
                finish();
            });

    /////////////////////////////////////////////////////////////////////////////////////////
    // UI related variables.
    /////////////////////////////////////////////////////////////////////////////////////////
    ListView mListView;

    /////////////////////////////////////////////////////////////////////////////////////////
    // Status update methods and variables.
    /////////////////////////////////////////////////////////////////////////////////////////
    private final Handler mCheckDevicesHandler = new Handler();
    /**
     * Gates restarting the refresh loop in onResume; it is true from onCreate until a device is
     * chosen.
     */
    private boolean mIsRunnableActive = false;

    /**
     * Created in onCreate because it schedules statusRunnable, which the receiver posts on
     * connect.
     */
    private Handler mStatusHandler;

    private final Runnable checkDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!EasyTouch_RV.mBluetoothLeService.mScanning) {
                // Restarts scanning whenever the service reports it has stopped, so new devices
                // keep appearing.
                EasyTouch_RV.mBluetoothLeService.initialize();  // Restart scan for new devices
            }
            ArrayList<BluetoothDevice> devices = EasyTouch_RV.mBluetoothLeService.getDeviceList();
            mLeDevices.clear();
            for(BluetoothDevice device: devices) {
                int permissionCheck = PackageManager.PERMISSION_GRANTED;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  {
                    // The permission is checked for each device; without it no device is added and
                    // the list shows empty.
                    permissionCheck = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT);
                }
                if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // Keeps only devices whose name contains "EasyTouch"; devices with null names
                    // are skipped.
                    if(device.getName() != null && device.getName().contains("EasyTouch")) {
                        mLeDevices.add(device);
                    }
                }
            }
            // Set on every tick, an emptied list too, so no row outlives its device.
            AddDeviceAdapter adapter = new AddDeviceAdapter(mContext, mLeDevices);
            mListView.setAdapter(adapter);
            // Reposts itself, so the chain continues until the click handler or onPause removes
            // it.
            mCheckDevicesHandler.postDelayed(checkDevicesRunnable, 1000);   // Repeat every second
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only a "Matched" or "Invalid" password reply is acted on; any other text is ignored.
            if ("BT_PASSWORD_RESPONSE".equals(action)) {
                if (intent.hasExtra("BT_PASSWORD_RESPONSE")) {
                    String stringData = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                    if (stringData != null) {
                        if (stringData.contains("Matched")) {
                            // A match is only logged; the flow continues when the JSON reply
                            // arrives.
                            Log.e(LOG_TAG, "password Matched");
                        } else if (stringData.contains("Invalid")) {
                            showInvalidPassword();
                        }
                    }
                }
            } else if (Objects.equals(action, "RECEIVED_JSON_MESSAGE")) {
                String dataRX = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                // Every JSON message, whatever its type, is parsed and then opens the name screen.
                handleRXdata(dataRX);
                showEnterControlName();
            } else if (Objects.equals(action, "APP_BT_JUST_CONNECTED")) {
                // Removing before posting keeps at most one status request queued when several
                // connect broadcasts arrive close together.
                mStatusHandler.removeCallbacks(statusRunnable);
                mStatusHandler.post(statusRunnable);
            }
        }
    };

    private final Runnable statusRunnable = () -> sendStatusRequest();

    private void sendStatusRequest() {
        // Status request for zone 0; handleRXdata reads the firmware revision from the reply.
        String temp = "{\"Type\":\"Get Status\",\"Zone\":0}";
        if (EasyTouch_RV.mBluetoothLeService != null) {
            // Skipped silently when the service is not yet set up.
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(temp.getBytes());
        }
    }

    private void handleRXdata(String param) {
        try {
            JSONObject response_string = new JSONObject(param);
            // Only a reply with Type "Response" and RT "Status" updates FW_Rev. A missing key or
            // bad JSON throws JSONException, which is caught, leaving FW_Rev unchanged.
            if (response_string.getString("Type").compareTo("Response") == 0) {
                if (response_string.getString("RT").compareTo("Status") == 0) {
                    EasyTouch_RV.mSelectedThing.FW_Rev = response_string.getString("REV");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Message filter used for this activity.
    /////////////////////////////////////////////////////////////////////////////////////////
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The three actions match the three branches in mGattUpdateReceiver; any action not added
        // here never reaches it.
        intentFilter.addAction("BT_PASSWORD_RESPONSE");
        intentFilter.addAction("RECEIVED_JSON_MESSAGE");
        intentFilter.addAction("APP_BT_JUST_CONNECTED");

        return intentFilter;
    }

    private void showInvalidPassword() {
        // A null root is passed because the dialog hosts the inflated view.
        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_lost_connection, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptView);
        TextView titleText = promptView.findViewById(R.id.prompt_title);
        TextView bodyLine1 = promptView.findViewById(R.id.prompt_line1_tv);
        TextView bodyLine2 = promptView.findViewById(R.id.prompt_line2);
        TextView bodyLine3 = promptView.findViewById(R.id.prompt_line3);
        titleText.setText("Invalid Password");
        bodyLine1.setText("The device you have attempted to connect to has reported the password is not correct.");
        bodyLine2.setText("Only one account can be used with a device.");
        bodyLine3.setText("Reset the password from Bluetooth settings on the device to use a new password or account.");
        // The dialog cannot be dismissed by back or an outside tap; only OK closes it, and the
        // screen stays open.
        alertDialogBuilder.setCancelable(false).setNegativeButton("OK", (dialog, which) -> dialog.cancel());

        // create alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();

        // Buttons are coloured in the show listener, once the dialog has created them.
        alertD.setOnShowListener(dialog -> {
            Button btn = alertD.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTextColor(Color.BLACK);
        });
        // show it
        alertD.show();
    }

    private void showDeviceAlreadyAdded() {
        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_lost_connection, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptView);
        TextView titleText = promptView.findViewById(R.id.prompt_title);
        TextView bodyLine1 = promptView.findViewById(R.id.prompt_line1_tv);
        TextView bodyLine2 = promptView.findViewById(R.id.prompt_line2);
        TextView bodyLine3 = promptView.findViewById(R.id.prompt_line3);
        titleText.setText("Existing Device");
        bodyLine1.setText("This device was already added to your account.");
        bodyLine2.setText("A device can only be added once.");
        bodyLine3.setText("Remove the device first to add it again.");
        // Cancel leaves the whole screen with RESULT_CANCELED. Continue Adding only dismisses the
        // dialog, and because the refresh loop was never stopped in this case, the list keeps
        // updating.
        alertDialogBuilder.setCancelable(false).setNegativeButton("Cancel", (dialog, which) -> {
            Intent returnIntent = new Intent();
            // Set the result code to RESULT_CANCELED
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }).setPositiveButton("Continue Adding", (dialog, which) -> dialog.cancel());

        // create alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();

        alertD.setOnShowListener(dialog -> {
            Button btn = alertD.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTextColor(Color.BLACK);
            btn = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTextColor(Color.BLACK);
        });
        // show it
        alertD.show();
    }

}
