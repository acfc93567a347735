package com.peltetix.android.easyzone_rv.AddControl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.models.nosql.Thing;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Polls the BLE service for EasyTouch devices and connects to the one picked. It waits for the
 * password response, then asks for a name and adds the control to the account.
 */
public class AddNewControl extends AppCompatActivity implements View.OnClickListener {
    private final static String LOG_TAG = AddNewControl.class.getSimpleName();

    private static final int GET_NAME_REQUEST_CODE = 2277;

    ListView mListView;
    private Context mContext;
    private EasyTouch_RV mEasyTouchApp;

    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    private final Handler mCheckDevicesHandler = new Handler();
    private String mDeviceID;
    /**
     * Set only by the BT_PASSWORD_RESPONSE broadcast. It is read when the name screen returns, to
     * decide whether the control is stored.
     */
    private Boolean mPasswordSuccess = false;
    /**
     * True until a device is picked; onResume restarts polling only while it holds.
     */
    private boolean mIsRunnableActive = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_control);
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        mListView = findViewById(R.id.find_control_bt_lv);
        Toolbar myToolbar = findViewById(R.id.find_control_bt_tb);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Select control to add");

        mContext = this;

        // Handle the user selection of a device
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Get the device selected, create a new entry for setting, that includes a name.
            final BluetoothDevice device = mLeDevices.get(position);
            // Reset so a success left over from an earlier pick cannot add this device.
            mPasswordSuccess = false;
            // Without BLUETOOTH_CONNECT the name cannot be read, so the click is ignored.
            if (ActivityCompat.checkSelfPermission(AddNewControl.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String deviceName = device.getName();
            // A stored control matches when "Control_Type Serial_number" equals the device name,
            // the same split made when it is saved. A match ends the activity as cancelled.
            for (Thing thing : EasyTouch_RV.mThingArray) {
                String type = thing.Control_Type + " " +  thing.Serial_number;
                if (type.equals(deviceName)){
                    Toast.makeText(getApplicationContext(), "This control has already been added.", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }
            }
            // Stops polling so the list is not rebuilt during the connect, and a later onResume
            // does not restart it.
            mIsRunnableActive = false;
            mCheckDevicesHandler.removeCallbacks(checkDevicesRunnable); // Remove the run after there is a selection
            // The outcome arrives as a BT_PASSWORD_RESPONSE broadcast handled by
            // mGattUpdateReceiver.
            EasyTouch_RV.mBluetoothLeService.connect(device.getAddress());
            mDeviceID = device.getName();
        });
        // Polling itself starts in onResume, which runs after onCreate.
        mIsRunnableActive = true;
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> variousActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any other result code leaves this activity open.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getExtras() != null) {
                        String serialNumberFromBT;

                        serialNumberFromBT = (result.getData().getExtras()).getString("deviceID");// Get BT Serial Number
                        String controlName = (result.getData().getExtras()).getString("deviceName");// Get Control name that was entered

                        Thing newControl = new Thing();
                        // The last 9 characters are the serial and the trimmed rest is the type:
                        // "ABC 123456789" gives "ABC" and "123456789". A deviceID under 9
                        // characters throws here.
                        newControl.Control_Type = serialNumberFromBT.substring(0,serialNumberFromBT.length()-9).trim();
                        newControl.Serial_number = serialNumberFromBT.substring(serialNumberFromBT.length()-9);
                        newControl.NameOrLocation = controlName;

                        // The entered name is kept only if the device confirmed the password;
                        // otherwise the new entry is dropped.
                        if (mPasswordSuccess) {
                            EasyTouch_RV.mThingArray.add(newControl);
                            EasyTouch_RV.mAWS_Service_Binder.UpdateAccountInfo();
                        } else {
                            Toast.makeText(getApplicationContext(), "Password is invalid. Reset password on device and try again.", Toast.LENGTH_LONG).show();
                        }


                        this.setResult(Activity.RESULT_OK, new Intent());
                    }
                    else {
                        // Cancel on the name screen returns RESULT_OK with no extras, so this
                        // branch still closes with OK and adds nothing.
                        this.setResult(Activity.RESULT_OK, new Intent());   // Extras will be null
                    }
                finish();
                }
            });
    /****************************************************************************************
     * Handle the various devices that have been detected. Those devices are returned in an array and
     * then that array is scanned for devices whose name contains "EasyTouch". The device would
     * be added to the adapter. The adapter then displays the list of BLE devices that have
     * been detected.
     */
    private final Runnable checkDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Initialize the Bluetooth service if it is not scanning
            if (!EasyTouch_RV.mBluetoothLeService.mScanning){
                // Starts a scan only when the service is not already scanning.
                EasyTouch_RV.mBluetoothLeService.initialize();
            }

            final ArrayList<BluetoothDevice> deviceArray = EasyTouch_RV.mBluetoothLeService.getDeviceList();
            // Rebuilt every tick from the service's list, so devices the service no longer reports
            // disappear.
            mLeDevices.clear();
            AddControlAdapter controlAdapter;
            // devices are returned in deviceArray. If the array contains  device then add that to the list, provided the name contains easyTouch
            for (BluetoothDevice device : deviceArray) {
                // Returning here also skips the postDelayed below, so polling stops until the next
                // onResume.
                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                String devName = device.getName();
                if (devName != null && devName.contains("EasyTouch")) {
                    mLeDevices.add(device);
                }
            }
            // Set on every tick, an emptied list too, so no row outlives its device.
            controlAdapter = new AddControlAdapter(mContext, mLeDevices);
            mListView.setAdapter(controlAdapter);
            // Repeats every second until removed in onPause or on a selection.
            mCheckDevicesHandler.postDelayed(checkDevicesRunnable, 1000);
        }
    };

    /**********************************************************************************
     * On pause and onresume are used to clean up the application and onpause the code must
     * ensure that nothing has been left running
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Both polling and the receiver stop while paused; onResume restores them.
        mCheckDevicesHandler.removeCallbacks(checkDevicesRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mIsRunnableActive) {
            mCheckDevicesHandler.post(checkDevicesRunnable);
        }
    }

    /**********************************************************************************
     * onDestroy() needs to clean up anything we have created like receivers etc
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGattUpdateReceiver!=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
        }
    }

    private void showEnterControlName(){
        Intent extras = new Intent(this, EnterControlName.class);         // Make a new Intent
        extras.putExtra("deviceID", mDeviceID);
        extras.putExtra("position", 65535);
        variousActivityResultLauncher.launch(extras);
    }

    @Override
    public void onClick(View view) {
        this.setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /*********************************************************************************************************
     * BT_PASSWORD_RESPONSE: Response from the selected device as to whether the password is matched
     * or not. If the password is matched then the user is asked to enter a name for the control, else
     * a message is displayed that the password was invalid.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connect and disconnect are received but deliberately ignored; only the password
            // response acts.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                ; // Do nothing
            } else if ("BT_DISCONNECTED".equals(action)) {
                ;
            } else if ("BT_PASSWORD_RESPONSE".equals(action)) {
                if (intent.hasExtra("BT_PASSWORD_RESPONSE")) {
                    String passwordCheck = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                    if (passwordCheck != null) {
                        // "Matched" is tested before "Invalid". A response containing neither
                        // leaves success false and shows nothing.
                        if (passwordCheck.contains("Matched")) {
                            Log.e(LOG_TAG, "Matched");
                            mPasswordSuccess = true;
                            showEnterControlName();
                        }
                        else if (passwordCheck.contains("Invalid")){
                            showInvalidPassword();
                            mPasswordSuccess = false;
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Unknown");
                            mPasswordSuccess = false;
                        }
                    }
                }
            }
        }
    };
    private void showInvalidPassword(){
        View alertInvalidPasswordView;
        alertInvalidPasswordView = LayoutInflater.from(mContext).inflate(R.layout.prompt_lost_connection, null);
        final AlertDialog.Builder alertInvalidPassword_builder;
        alertInvalidPassword_builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertInvalidPassword_builder.setView(alertInvalidPasswordView);

        final TextView txt_title = alertInvalidPasswordView.findViewById(R.id.prompt_title);
        final TextView txt_line1 = alertInvalidPasswordView.findViewById(R.id.prompt_line1_tv);
        final TextView txt_line2 = alertInvalidPasswordView.findViewById(R.id.prompt_line2);
        final TextView txt_line3 = alertInvalidPasswordView.findViewById(R.id.prompt_line3);
        txt_title.setText("Invalid Password");
        txt_line1.setText("The device you have attempted to connect to has reported the password is not correct.");
        txt_line2.setText("Only one account can be used with a device.");
        txt_line3.setText("Reset the password from Bluetooth settings on the device to use a new password.");

        // Not cancelable by back or outside touch; only OK closes it.
        alertInvalidPassword_builder.setCancelable(false)
                .setNegativeButton("OK", (dialog, id) -> dialog.cancel());

        AlertDialog lostConnectionDialog = alertInvalidPassword_builder.create();
        // The button is recoloured in the show listener because AlertDialog creates its buttons
        // only when shown.
        lostConnectionDialog.setOnShowListener(dialog -> {
            Button tv = ((AlertDialog) lostConnectionDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            tv.setTextColor(Color.BLACK);
        });
        lostConnectionDialog.show();
    }

    /********************************************************************************************************
     * makeGattIntentFilter sets up the intents from bluetooth as to what broadcasts the system should receive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BT_DISCONNECTED");
        intentFilter.addAction("BT_PASSWORD_RESPONSE");
        return intentFilter;
    }
}
