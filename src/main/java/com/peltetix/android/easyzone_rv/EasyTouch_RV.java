/*
 * Holds app-wide connection state in static fields and coordinates three bound services: a
 * Bluetooth LE service, an AWS account service and an IoT (MQTT) service. It observes the whole
 * process lifecycle. On start it binds the BLE service and scans if Bluetooth or location
 * permission is granted. On resume it binds AWS and IoT once. On stop it disconnects MQTT and
 * unbinds BLE. A local broadcast receiver turns service messages into flag changes, an IoT
 * reconnect timer, Bluetooth password handling and push-token list uploads through the AWS
 * service. Views call Connect, MissedResponse and Disconnect to switch the selected thing between
 * the Bluetooth and Wi-Fi paths, while a self-rescheduling handler retries Bluetooth every 15
 * seconds.
 */
package com.peltetix.android.easyzone_rv;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.models.nosql.Thing;
import com.peltetix.android.easyzone_rv.AWS.AWS_Service;
import com.peltetix.android.easyzone_rv.AWS.IoT_Service;
import com.peltetix.android.easyzone_rv.AWS.MyFirebaseMessagingService;
import com.peltetix.android.easyzone_rv.AWS.User_Class;
import com.peltetix.android.easyzone_rv.Bluetooth.BluetoothLeService;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as an observer of ProcessLifecycleOwner, so the lifecycle callbacks below
 * follow the app as a whole going to foreground or background, not any single activity.
 */
public class EasyTouch_RV extends Application implements DefaultLifecycleObserver {

    static final String                 LOG_TAG = EasyTouch_RV.class.getSimpleName();
    public static final int REQUEST_PERMISSION_LOCATION = 100 ;

//Values that the application uses to determine what it should do and what it is doing.
    public static boolean               mIoT_IsConnected;
    /**
     * Set when the device answers the Bluetooth password with "Invalid" and cleared by Connect;
     * while set, Connect will not store a newly found address for the selected thing.
     */
    private static Boolean              mBluetoothPasswordInvalid = false;
    /**
     * Becomes true only on a password response containing "Matched"; cleared on BT_DISCONNECTED,
     * on an invalid password, in Connect and when MissedResponse forces a Bluetooth reconnect.
     */
    public static Boolean               mConnectedOnBluetooth = false;
    public static Boolean               mCognitoConnected = false;
    public static Boolean               mAWS_Service_Connected = false;
    public static Boolean               mIoT_ServiceConnected  = false;
    /**
     * Marks that traffic is going over the IoT/Wi-Fi path; set by Connect from the subscribe
     * result, by a Bluetooth disconnect and by MissedResponse, and cleared when Bluetooth is up
     * and a missed response or the connect runnable runs.
     */
    public static Boolean               mConnectWifi = false;
    public static Boolean               mCognitoState = false;

    /**
     * Epoch seconds of the last Connect or IoT-path missed response, used to tell whether missed
     * responses arrive within 30 seconds of one another.
     */
    private static long                 mLastSysTimeSeconds;
    public static boolean               DEVELOPER_MODE = false;

//Variables that persist across application use. Some reflect the persistent sharedPreferences.
    public static ArrayList<Thing>      mThingArray = new ArrayList<>();
    /**
     * Rebuilt from the "user_details" preferences in LoadSettings and replaced by an empty
     * User_Class in DeleteUserSettings; its MessageToken is filled from FBMS_TOKEN broadcasts and
     * read when building the push list.
     */
    public static User_Class            mCurrentUser;
    /**
     * Either "new" when no user name is stored, or the "state" value from account_details; AWS
     * login on bind runs only when it equals "confirmed".
     */
    public static String                AccountState = "";
    /**
     * Counts IoT-path missed responses that come less than 30 seconds apart; reset to 0 after the
     * third or after a longer gap.
     */
    public static int                   retryBT_count = 0;
    /**
     * Loaded once in onCreate from preferences, defaulting to false when nothing is stored.
     */
    public static Boolean               mCelsius;

//Application data objects that require instances
    public static Thing                 mSelectedThing;
    public static String                mSelectedTopic;
    public Intent                       mBluetoothServiceIntent;

//Server side references
    public static Intent                mAWS_serviceIntent;
    public static AWS_Service           mAWS_Service_Binder;
    public static Intent                IotServiceIntent;
    public static IoT_Service           IoT_ServiceBinder;
    public static BluetoothLeService    mBluetoothLeService = null;

//These are the mini messages that this application can distribute among other activities
    private static final String BA_PUSH_TOKENS = "BA_PUSH_TOKENS";
    private static final String IOT_CONNECTED_TO_PHONE = "IOT_CONNECTED_TO_PHONE";
    public static final String  APP_BT_JUST_CONNECTED = "APP_BT_JUST_CONNECTED";
    public static final String  APP_ENTERED_BACKGROUND = "APP_ENTERED_BACKGROUND";
    private static final String BA_COGNITO_CONNECTED = "BA_COGNITO_CONNECTED";
    public static final String  RECEIVED_JSON_MESSAGE = "RECEIVED_JSON_MESSAGE";
    private static final String FBMS_TOKEN = "FBMS_TOKEN";
    private static final String BT_PASSWORD_RESPONSE = "BT_PASSWORD_RESPONSE";
    private static final String BT_DISCONNECTED = "BT_DISCONNECTED";
    private static final String BT_ADAPTER_ERROR = "BT_ADAPTER_ERROR";
    /**
     * Both handlers are created lazily with the no-argument constructor, so they post to the
     * looper of the thread that first needs them.
     */
    private static Handler mBluetoothConnectHandler;
    private static Handler IoT_ReconnectHandler;
    private Context  mContext;

//Firebase aspects
    private final MyFirebaseMessagingService mFirebaseMessagingService = new MyFirebaseMessagingService();

    @Override
    public void onCreate() {

        // Policies are installed before super.onCreate so they cover the rest of startup; the VM
        // policy's penaltyDeath ends the process when a leaked SQLite or closable object is found.
        if (DEVELOPER_MODE) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        super.onCreate();
        // Kept so the broadcast receiver and bindIoT can reach this Application as a Context.
        mContext = this;

        // Settings load before the receiver is registered, so mCurrentUser already exists when an
        // FBMS_TOKEN broadcast writes its MessageToken.
        LoadSettings();

        mIoT_IsConnected = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BA_COGNITO_CONNECTED);
        filter.addAction(FBMS_TOKEN);
        filter.addAction(BA_PUSH_TOKENS);
        filter.addAction(BT_DISCONNECTED);
        filter.addAction(BT_PASSWORD_RESPONSE);
        filter.addAction(IOT_CONNECTED_TO_PHONE);
        filter.addAction(BT_ADAPTER_ERROR);
        // Registered on the Application object, so the receiver stays active for the life of the
        // process rather than one screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
        // Requested after the receiver is registered, so any FBMS_TOKEN broadcast sent in reply
        // can be caught.
        mFirebaseMessagingService.getToken_2(this);
        // Temperature units live in a preferences file separate from user_details and
        // account_details.
        SharedPreferences mSaveShared = getSharedPreferences("example.android.easyzone_rv", Context.MODE_PRIVATE);
        mCelsius = mSaveShared.getBoolean("com.example.app.celsius",false);
        // Added last so the lifecycle callbacks, which bind services, only fire after settings and
        // the receiver are in place.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Only announces the move to background; no service is touched until onStop.
        Intent pauseIntent = new Intent(EasyTouch_RV.APP_ENTERED_BACKGROUND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseIntent);
    }
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // A null intent means AWS was never bound in this process, and the bind itself triggers
        // login in mAWS_ServerConn; otherwise a connected service whose user is signed out is
        // asked to log in again.
        if(mAWS_serviceIntent==null){
            bindAWS();
        }else if(mAWS_Service_Connected){
            if(mAWS_Service_Binder.mUserIsSignedOut) {
                mAWS_Service_Binder.userLogin();
            }
        }
        // The intent field is only assigned, never cleared here, so the IoT service is bound at
        // most once per process.
        if(IotServiceIntent == null) {
            bindIoT();
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // From API 31 BLE needs the BLUETOOTH_SCAN/BLUETOOTH_CONNECT runtime permissions, while
        // older versions need location permission to scan; either permission of the pair is enough
        // to go ahead.
        if(android.os.Build.VERSION.SDK_INT >= 31) {
            int scan_check = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int connect_check = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if(scan_check == PackageManager.PERMISSION_GRANTED || connect_check == PackageManager.PERMISSION_GRANTED) {
                // On a fresh bind the service reference is still null right after bindService,
                // because onServiceConnected arrives later, so the block below is skipped and
                // scanning starts from the connection callback; an already bound service is
                // re-initialized and scans at once.
                if (mBluetoothLeService == null) {
                    mBluetoothServiceIntent = new Intent(this, BluetoothLeService.class);
                    bindService(mBluetoothServiceIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
                } else if (mBluetoothLeService.isBound) {
                    Log.e(LOG_TAG, "is Bound = true");
                }
                if (mBluetoothLeService != null && mBluetoothLeService.isBound) {
                    mBluetoothLeService.initialize();
                    mBluetoothLeService.startScanForBLE_Devices();
                }
            }
        }else{
            // Same bind-or-rescan flow as above, gated on location permission for versions before
            // API 31.
            int fine_check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarse_check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fine_check == PackageManager.PERMISSION_GRANTED || coarse_check == PackageManager.PERMISSION_GRANTED) {
                if (mBluetoothLeService == null) {
                    mBluetoothServiceIntent = new Intent(this, BluetoothLeService.class);
                    bindService(mBluetoothServiceIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
                } else if (mBluetoothLeService.isBound) {
                    Log.e(LOG_TAG, "is Bound = true");
                }
                if (mBluetoothLeService != null && mBluetoothLeService.isBound) {
                    mBluetoothLeService.initialize();
                    mBluetoothLeService.startScanForBLE_Devices();
                }
            }
        }
    }
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Going to background drops MQTT and stops BLE scanning; the service field is nulled here
        // because onServiceDisconnected is not called on a normal unbind, and a null field makes
        // the next onStart bind again.
        if(IoT_ServiceBinder!= null) {
            IoT_ServiceBinder.disconnectMqttManager();
        }
        if(mBluetoothLeService!=null && mBluetoothLeService.isBound){
            mBluetoothLeService.stopScanForBLE_Devices();
            unbindService(mBluetoothServiceConnection);
            mBluetoothLeService = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds only when no service reference is held and checks no permissions, unlike onStart.
     */
    public void CheckBluetoothBinding(){
        if (mBluetoothLeService == null) {
            mBluetoothServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(mBluetoothServiceIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
//Server connections.  Each provides an independent function within the application.
    public final ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Scanning starts as soon as the service arrives, without the initialize call the
            // onStart path makes.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            mBluetoothLeService.startScanForBLE_Devices();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    protected ServiceConnection mAWS_ServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Login is attempted only for a confirmed account; the connected flag is set after the
            // attempt whatever the account state.
            mAWS_Service_Binder = ((AWS_Service.AWS_Binder) service).getService();
            if(AccountState.equals("confirmed")) {
                mAWS_Service_Binder.userLogin();
            }else{Log.e(LOG_TAG, "User is not confirmed yet so we can't log in.");}
            mAWS_Service_Connected = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mAWS_Service_Connected = false;
        }
    };
    protected ServiceConnection mIoT_ServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binding only stores the service; the MQTT connection itself is made later when
            // Cognito reports CONNECTED with credentials.
            IoT_ServiceBinder = ((IoT_Service.MyBinder) service).getService();
            mIoT_ServiceConnected = true;}
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIoT_ServiceConnected = false;
        }
    };
//Set up the server connections
    private void bindIoT() {
        IotServiceIntent = new Intent(getApplicationContext(), IoT_Service.class);
        // A failed bind is only logged, and IotServiceIntent stays set, so onResume will not try
        // binding again.
        boolean bEvent = mContext.bindService(IotServiceIntent, mIoT_ServerConn, Context.BIND_AUTO_CREATE);
        if(!bEvent){Log.e(LOG_TAG,"BINDING IOT FAILED.");}
    }
    private void bindAWS(){
        mAWS_serviceIntent = new Intent(getApplicationContext(), AWS_Service.class);
        bindService(mAWS_serviceIntent,mAWS_ServerConn,BIND_AUTO_CREATE);
    }
//This broadcast receiver handles the local messages from the services: the push ID from Firebase (FBMS_TOKEN),
// the push ID list from the server (BA_PUSH_TOKENS), and the Cognito, IoT and Bluetooth connection states.
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws on an intent without an action; each of the seven registered
            // actions has its own case, so default logs only other actions.
            switch (Objects.requireNonNull(intent.getAction())) {
                case IOT_CONNECTED_TO_PHONE:
                    // On a disconnect any pending attempt is removed and one new attempt is posted
                    // 10 seconds out, so repeated reports don't stack retries; a connected report
                    // cancels the pending attempt.
                    mIoT_IsConnected = intent.getBooleanExtra("connected", false);
                    if (!mIoT_IsConnected) {
                        if (IoT_ReconnectHandler == null) {
                            IoT_ReconnectHandler = new Handler();
                        } else {
                            IoT_ReconnectHandler.removeCallbacks(reconnectRunnable);
                        }
                        // Try to reconnect again in 10 seconds.
                        IoT_ReconnectHandler.postDelayed(reconnectRunnable, 10000);
                    } else if (IoT_ReconnectHandler != null) { IoT_ReconnectHandler.removeCallbacks(reconnectRunnable); }
                    break;
                case BA_PUSH_TOKENS:
                    // The push list JSON travels in an extra whose key equals the action name.
                    if(intent.hasExtra(BA_PUSH_TOKENS)){
                        String myMessage = intent.getStringExtra(BA_PUSH_TOKENS);
                        HandlePushTokenReceipt(myMessage);
                    }
                    break;
                // The STATE bundle carries a STATE string plus the credentials handed to the IoT
                // service, so the IoT service must already be bound when Cognito reports
                // CONNECTED.
                case BA_COGNITO_CONNECTED:
                    //receive the bundled credentials if we get a connection
                    Bundle b = intent.getBundleExtra("STATE");
                    //Let application know we are connected (or disconnected)
                    if (b.getString("STATE").equals("CONNECTED")) {
                        mCognitoConnected = true;
                        //Then connect the stored IoT server credentials to make an IoT connection.
                        IoT_ServiceBinder.connectIoT_Client(b);
                    } else {
                        mCognitoConnected = false;
                    }
                    break;
                // Consumed with no action so it does not fall through to the unhandled-message
                // log.
                case BT_ADAPTER_ERROR:
                    break;
                case BT_DISCONNECTED:
                    // Losing Bluetooth moves the app onto the Wi-Fi path; a running connect loop
                    // will keep trying to reconnect Bluetooth.
                    mConnectedOnBluetooth = false;
                    mConnectWifi = true;
                    Log.d(LOG_TAG,"BT DISCONNECTED");
                    break;
                case BT_PASSWORD_RESPONSE:
                    // Matching is by substring with "Matched" tested first: a match marks
                    // Bluetooth connected and announces APP_BT_JUST_CONNECTED, "Invalid" drops the
                    // link and blocks re-pairing, and any other text is ignored.
                    String password_response = intent.getStringExtra(BT_PASSWORD_RESPONSE);
                    if (null != password_response) {
                        if (password_response.contains("Matched")) {
                            mConnectedOnBluetooth = true;
                            Intent passintent = new Intent(APP_BT_JUST_CONNECTED);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(passintent);
                        } else if (password_response.contains("Invalid")) {
                            mConnectedOnBluetooth = false;
                            mBluetoothPasswordInvalid = true;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.disconnect();
                            }
                        }
                    }
                    break;
                case FBMS_TOKEN:
                    // The token, carried under the FBMS_TOKEN key, is stored only when the status
                    // extra is exactly "OK".
                    if(intent.hasExtra("FBMS_TOKEN_MSG")) {
                        if (intent.getStringExtra("FBMS_TOKEN_MSG").equals("OK")) {
                            mCurrentUser.MessageToken = intent.getStringExtra(FBMS_TOKEN);
                        }
                    }
                break;
                default:
                    Log.i(LOG_TAG, "Unhandled message received");
            }
        }
    };
    /**
     * Runs on the reconnect handler and only re-initializes the IoT client if the service is
     * bound; it does not reschedule itself, so the next disconnect report posts the next try.
     */
    Runnable reconnectRunnable = () -> {
        if(mIoT_ServiceConnected){
            IoT_ServiceBinder.initIoTClient();
        }
    };
//HandlePushTokenReceipt and checkTokenDates make up the push notification services.
// HandlePushTokenReceipt receives the list of push IDs stored on the server.  If this device's
// push ID is missing or has changed, the list is updated on the server.

    private void HandlePushTokenReceipt(String PushList) {
        // Any failure, such as malformed JSON or a missing field, is printed and swallowed, and
        // then nothing is uploaded.
        try {
            JSONArray pushArray = new JSONArray();
            int device_found = 0;
            int push_change_found = 0;
            int sdk_version = Build.VERSION.SDK_INT;

//Retrieve the unique device ID from the shared preferences. If it is not available, create one from scratch.
            SharedPreferences sharedPrefs = this.getApplicationContext().getSharedPreferences("Unique_ID", Context.MODE_PRIVATE);
            String android_id;
            // The random UUID is stored under "Unique_ID" and reused on later launches, so this
            // device keeps matching its own server row; if the stored value is lost, a new ID and
            // so a new row appear.
            if (sharedPrefs != null) {
                android_id = sharedPrefs.getString("Unique_ID", "");
                if (android_id.isEmpty()) {
                    android_id = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = getSharedPreferences("Unique_ID", MODE_PRIVATE).edit();
                    editor.putString("Unique_ID", android_id);
                    editor.apply();
                }
            } else {
                android_id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = getSharedPreferences("Unique_ID", MODE_PRIVATE).edit();
                editor.putString("Unique_ID", android_id);
                editor.apply();
            }

//If the message payload has contents that are more than 10 characters long (null), then we will begin searching for the device ID
// in order to see if the PUSH ID needs to be updated.
            if (PushList.length() > 10) {                                       //Just check to make sure its not a null entry.
                JSONObject obj = new JSONObject(PushList);
                // The pruned array is used both for the search and for any upload, so a stale-row
                // removal reaches the server only when something else also changed.
                pushArray = checkTokenDates(obj.getJSONArray("PushDevices"));   //Now check for dates.  Remove an old entry.
                for (int i = 0; i < pushArray.length(); i++) {
                    String pushToken = "";
                    String android_version = "";
                    String push_model = "";
                    String push_device_name = "";
                    String token_unique_id = "";
                    long currentDate;
                    // Absent fields default to empty strings and a date of 0.
                    int pushDate = 0;
                    JSONObject row = pushArray.getJSONObject(i);
                    if (!row.isNull("version")) {
                        android_version = row.getString("version"); }
                    if (!row.isNull("model")) {
                        push_model = row.getString("model");
                    }
                    if (!row.isNull("name")) {
                        push_device_name = row.getString("name"); }
                    if (!row.isNull("token")) {
                        pushToken = row.getString("token"); }
                    if (!row.isNull("uniqueIdentifier")) {
                        token_unique_id = row.getString("uniqueIdentifier"); }
                    if (!row.isNull("date")) {
                        pushDate = row.getInt("date"); }

//Once the device has been found, we compare to find out if app's version of the push ID is identical to the one on the server.
                    if (token_unique_id.equals(android_id)) {
                        device_found = 1;
                        if (!(pushToken.equals(mCurrentUser.MessageToken))) {
                            push_change_found = 1;
                            pushToken = mCurrentUser.MessageToken;
                            JSONObject obj2 = new JSONObject();
                            obj2.put("version",android_version);
                            obj2.put("model", push_model);
                            obj2.put("name", push_device_name);
                            obj2.put("token", pushToken);
                            obj2.put("uniqueIdentifier", token_unique_id);
                            // Whole days since the epoch: e.g. 1,700,000,000,000 ms / 1000 / 60 /
                            // 60 / 24 = 19675.9, stored as 19675.
                            currentDate = System.currentTimeMillis()/1000/60/60/24;
                            obj2.put("date", currentDate);
                            pushArray.put(i, obj2);
                            // Pushing i past the length ends the loop right after the replacement.
                            i = pushArray.length() + 1;
                        }
                    }
                }
            }
//If the device was not found, then this is a new push ID and needs to be created on the server.
            if (device_found == 0) {
                long currentDate;
                JSONObject obj2 = new JSONObject();
                String android_version = String.valueOf(sdk_version);
                obj2.put("version", android_version);
                obj2.put("model", (Build.MANUFACTURER + " " + Build.MODEL));
                obj2.put("name", "Android");
                obj2.put("token", mCurrentUser.MessageToken);
                obj2.put("uniqueIdentifier", android_id);
                currentDate = System.currentTimeMillis()/1000/60/60/24;
                obj2.put("date", currentDate);
                pushArray.put(obj2);
            }
            // Uploads the whole list only when a row was added or a token replaced.
            if (device_found == 0 || push_change_found == 1) {
                JSONObject info = new JSONObject();
                info.put("PushDevices", pushArray);
                mAWS_Service_Binder.UpdatePushList(info.toString());
                Log.d(LOG_TAG, "updated push ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//The first push ID that has not had any activity in more than 120 days is eliminated from the list.
    private JSONArray checkTokenDates(JSONArray pushArray) {
        // A row with no date counts as day 0, so its difference equals today's day count and it is
        // removed if it is the first stale row reached.
        long currentDate_days = System.currentTimeMillis()/1000/60/60/24;
        long differenceInDays;
        try {
            for (int i = 0; i < pushArray.length(); i++) {
                JSONObject row = pushArray.getJSONObject(i);
                differenceInDays = 0;
                int pushDate = 0;
                if (!row.isNull("date")) {
                    pushDate  = row.getInt("date");
                }
                differenceInDays = currentDate_days - pushDate;    //Dates are stored in days.
                // Only the first stale row is removed before returning, modifying the array in
                // place; e.g. today 19675 and date 19550 gives 125, which is removed, while date
                // 19555 gives 120, which is kept.
                if(differenceInDays > 120){
                    pushArray.remove(i);
                    return pushArray;}
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushArray;
    }

    /**
     * Reschedules itself every 15 seconds whatever happens, so the loop runs until Disconnect
     * removes it; when not connected it dials the selected thing's paired address, and when
     * connected it moves the app off Wi-Fi.
     */
    Runnable bluetoothConnectRunnable = () -> {
        if (!mConnectedOnBluetooth) {
            Log.e(LOG_TAG, "Connect runnable called to connect bluetooth");
            if (mBluetoothLeService != null) {
                mBluetoothLeService.connect(mSelectedThing.Paired);
            }
        } else {
            if (mConnectWifi) {
                Log.e(LOG_TAG, "Connect runnable switched BT");
                mConnectWifi = false;
            }
        }
        RestartBluetoothRunnable(15000);
    };
//The following methods are called by the view.
    //This method is called when the view's timer lapses.
    public void MissedResponse() {
        Log.e(LOG_TAG, "missed response called");
        // If Bluetooth is up but traffic was marked as Wi-Fi, the missed reply only flips back to
        // Bluetooth; otherwise, with IoT bound and connected, the thing's topic is resubscribed
        // and the Wi-Fi path is marked.
        if (mConnectedOnBluetooth && mConnectWifi) {
            mConnectWifi = false;
            Log.d(LOG_TAG, "MISSED RESP. NOW BT");
        } else if (mIoT_ServiceConnected) {             //IoT services are connected
            if (mIoT_IsConnected) {                     //IoT might be connected
                String str = mSelectedThing.Control_Type + " " + mSelectedThing.Serial_number;
                boolean ret;
                ret = IoT_ServiceBinder.subscribeToTopic(str);
                mConnectWifi = true;
                Log.d(LOG_TAG, "MISSED RESP. NOW WIFI");
                if (!ret) {
                    Log.w(LOG_TAG, "Not connected");
                }
                // The next code segment is for when the IoT server says it is connected but
                // but it really isn't.  The code below will try reconnect BT to make sure that we have connectivity.
                if (((System.currentTimeMillis() / 1000) - mLastSysTimeSeconds) < 30) {
                    retryBT_count += 1;
                    mLastSysTimeSeconds = (System.currentTimeMillis() / 1000);
                    if (retryBT_count > 2) {
                        retryBT_count = 0;
                        mBluetoothLeService.disconnect();
                        mConnectedOnBluetooth = false;
                        Log.d(LOG_TAG, "RECONNECT BT CALLED");
                    }
                } else {
                    mLastSysTimeSeconds = (System.currentTimeMillis() / 1000);
                    retryBT_count = 0;
                }
            }
        }
        // The loop is started here only if its handler was never created; after that the
        // self-rescheduling runnable keeps it going.
        if (!mConnectedOnBluetooth) {
            if (mBluetoothConnectHandler == null) {
                RestartBluetoothRunnable(0);
            }
        }
    }
    /**
     * Starts a fresh session for the selected thing: it resets the password block and timing
     * baseline, subscribes to the "Control_Type Serial_number" topic if IoT is connected, drops
     * any BLE link, then reconnects by stored address or by scanning; both the BLE service and the
     * selected thing must be set.
     */
    public void Connect() {
        Log.e(LOG_TAG, "Connect called");
        mBluetoothPasswordInvalid = false;
        mLastSysTimeSeconds = (System.currentTimeMillis() / 1000);
        mConnectWifi = true;
        if (mIoT_ServiceConnected) {
            if (mIoT_IsConnected) {
                String str = mSelectedThing.Control_Type + " " + mSelectedThing.Serial_number;
                // The Wi-Fi flag takes the subscribe result, and stays true when IoT is not
                // connected.
                mConnectWifi = IoT_ServiceBinder.subscribeToTopic(str);
            }
        }
        mBluetoothLeService.disconnect();
        mConnectedOnBluetooth = false;
        // An address shorter than 10 characters, where a MAC string such as "AA:BB:CC:DD:EE:FF"
        // has 17, counts as not paired.
        if(mSelectedThing.Paired.length() < 10){ mSelectedThing.Paired = "";}
        if (!mSelectedThing.Paired.isEmpty()) {
            RestartBluetoothRunnable(0);
        } else {
            // Without a stored address, the scanned devices are searched for one whose name
            // contains the serial number.
            for (BluetoothDevice device : mBluetoothLeService.getDeviceList()) {
                if (mSelectedThing == null) {
                    Log.w(LOG_TAG, "DEVICE  WAS NULL1 ERROR");
                    continue;
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 getName needs BLUETOOTH_CONNECT, so each device is skipped
                    // while it is not granted.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        //ask for permission, but not here.
                        continue;
                    }
                }

                String deviceName = device.getName();
                if (deviceName == null || mSelectedThing.Serial_number == null) {
                    Log.w(LOG_TAG, "DEVICE  WAS NULL2 ERROR");
                } else if (deviceName.contains(mSelectedThing.Serial_number)) {
                    // The first name match ends the search; unless the password was rejected, its
                    // address is saved, the thing's list entry is replaced, the account info is
                    // pushed to AWS and a connection is opened.
                    if (!mBluetoothPasswordInvalid) {
                        mSelectedThing.Paired = device.getAddress();
                        int i = 0, remove_index;
                        remove_index = 255;
                        // Linear search by serial number, with Objects.equals tolerating null
                        // serials; 255 stands for not found.
                        while (i < (mThingArray.toArray().length)) {
                            if (Objects.equals(mThingArray.get(i).Serial_number, mSelectedThing.Serial_number)) {
                                remove_index = i;
                                break;
                            }
                            i++;
                        }
                        if (remove_index != 255) {
                            mThingArray.remove(remove_index);
                            // The updated thing is re-added at the end, so the list order changes
                            // after each new pairing.
                            mThingArray.add(mSelectedThing);
                            mAWS_Service_Binder.UpdateAccountInfo();
                            mBluetoothLeService.connect(mSelectedThing.Paired);
                        }
                    }
                    break;
                }
            }
        }
    }
    //Service to try and reconnect BT if previous attempt did not work.
    private void RestartBluetoothRunnable(int delayTime){
        // Any pending run is cancelled before posting, so this handler holds at most one queued
        // connect attempt; a delay of 0 runs on the next looper pass.
        if (mBluetoothConnectHandler == null) {
            mBluetoothConnectHandler = new Handler();
        } else {
            mBluetoothConnectHandler.removeCallbacks(bluetoothConnectRunnable);
        }
        // Try to reconnect again after delayTime milliseconds.
        mBluetoothConnectHandler.postDelayed(bluetoothConnectRunnable, delayTime);
    }
    /**
     * Unsubscribes the current topic, stops the Bluetooth retry loop and drops the BLE link; the
     * connection flags are not changed here.
     */
    public void Disconnect() {
        Log.e(LOG_TAG,"DISCONNECT CALLED, topic:"+mSelectedTopic);
        if(IoT_ServiceBinder!= null) {
            IoT_ServiceBinder.unsubscribe(mSelectedTopic);
        }
        if(mBluetoothConnectHandler != null) {
            mBluetoothConnectHandler.removeCallbacks(bluetoothConnectRunnable);
        }
        if(mBluetoothLeService!=null) {
            mBluetoothLeService.disconnect();
        }
    }
    //Build the list of things from the stored JSON thing list.
    private void createThingsList(String jsonarray) {
        // Expects {"Things":[...]} with Control_Type, Serial_number, FW_Rev, Paired and Name in
        // each entry; the list is replaced before the loop, so a bad entry leaves only the things
        // parsed before it.
        try {
            JSONObject obj = new JSONObject(jsonarray);
            JSONArray jArray = obj.getJSONArray("Things");
            mThingArray = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                Thing thing = new Thing();
                thing.Control_Type = object.getString("Control_Type");
                thing.Serial_number = object.getString("Serial_number");
                thing.FW_Rev = object.getString("FW_Rev");
                thing.Paired = object.getString("Paired");
                thing.NameOrLocation = object.getString("Name");
                mThingArray.add(thing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




//Load the shared Prefs in order to get user details and thermostat values.
    private void LoadSettings() {
        // Missing keys default to empty strings, and the stored thing list is parsed only when
        // non-empty.
        SharedPreferences sharedPrefs = this.getApplicationContext().getSharedPreferences("user_details", Context.MODE_PRIVATE);
        mCurrentUser = new User_Class();
        if (sharedPrefs != null) {
            mCurrentUser.UserName = sharedPrefs.getString("userName", "");
            mCurrentUser.FamilyName = sharedPrefs.getString("familyName", "");
            mCurrentUser.Password = sharedPrefs.getString("password", "");
            mCurrentUser.eMail = sharedPrefs.getString("email", "");
            mCurrentUser.ThingList = sharedPrefs.getString("thing_list", "");
        }
        if(!mCurrentUser.ThingList.equals("")){ createThingsList(mCurrentUser.ThingList); }

        SharedPreferences accountSharedPref = this.getApplicationContext().getSharedPreferences("account_details", Context.MODE_PRIVATE);
        // With no stored user name the account state is reset to "new" and written back; otherwise
        // it comes from account_details, defaulting to "new".
        if (sharedPrefs != null) {
            if (mCurrentUser.UserName.equals("")) {
                AccountState = "new";
                SharedPreferences.Editor editor = getSharedPreferences("account_details", MODE_PRIVATE).edit();
                editor.putString("state", AccountState);
                editor.apply();
            }else {
                AccountState = accountSharedPref.getString("state", "new");
            }
        }
        else{
            AccountState = "new";
            SharedPreferences.Editor editor = getSharedPreferences("account_details", MODE_PRIVATE).edit();
            editor.putString("state", AccountState);
            editor.apply();
        }
    }
    /**
     * Clears the stored user details and replaces the in-memory user, leaving account_details, the
     * thing list and the selected thing untouched.
     */
    public void DeleteUserSettings(){
        SharedPreferences sharedPrefs = this.getApplicationContext().getSharedPreferences("user_details", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear().apply();
        editor.commit();
        mCurrentUser = new User_Class();
    }

}
