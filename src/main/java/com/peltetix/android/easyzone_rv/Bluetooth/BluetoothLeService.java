/*
 * Runs a bound Android service that scans for BLE devices whose advertised name contains
 * "EasyTouch", keeps them in a list aged by a one-second timer, and manages one GATT connection to
 * a chosen device. Binding calls initialize, which starts the timer and the scan; connect stops
 * scanning and opens the GATT link, and disconnect restarts the scan. After service discovery, the
 * stored password is written to the password characteristic and read back. JSON commands written
 * with writeJSON_BT are answered by reads of the JSON return characteristic. Results leave the
 * service as LocalBroadcastManager intents (connected, disconnected, adapter error, password
 * response, received JSON), and clients reach the service itself through LocalBinder.
 */
package com.peltetix.android.easyzone_rv.Bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service{
    /**
     * Several of these action strings are also used as the extra key of their own intent, e.g.
     * BT_PASSWORD_RESPONSE carries the response text under the key BT_PASSWORD_RESPONSE.
     */
    public static final String BT_DISCONNECTED = "BT_DISCONNECTED";
    private final static String LOG_TAG = BluetoothLeService.class.getSimpleName();
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String BT_ADAPTER_ERROR = "BT_ADAPTER_ERROR";
    public static final String BT_PASSWORD_RESPONSE = "BT_PASSWORD_RESPONSE";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Single GATT client; replaced by connect and set to null only by close when the permission
     * check passes.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address the current mBluetoothGatt was opened for; connect compares against it to reuse the
     * existing client via BluetoothGatt.connect instead of opening a new one.
     */
    private String mBluetoothDeviceAddress;

    /**
     * Set to the service itself by initialize and connect; the GATT callback uses it for
     * broadcasts and permission checks.
     */
    Context mContext;

    public boolean isBound = false;

    /**
     * True while a scan is believed running; guards startScanForBLE_Devices against double starts
     * and gates the refresh countdown in checkActiveDevicesRunnable.
     */
    public boolean mScanning = false;
    /**
     * Parallel lists: index i of mDeviceLastAccessTime holds the last-seen time, in seconds since
     * the epoch, of the device at index i of mLeDevices; every add, set and remove touches both
     * lists at the same index to keep them aligned.
     */
    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<> ();
    private final ArrayList<Long> mDeviceLastAccessTime = new ArrayList<> ();

    /**
     * Ticks left before the timer forces a scan restart; set to 1500000 on each scan start and
     * decremented once per second only while mScanning is true.
     */
    private Integer mRefreshScan = 0;
    public boolean mDisconnectCalled = false;

    /**
     * Set when the password write is issued; tells broadcastUpdate that the next password callback
     * is the write acknowledgement, so it reads the characteristic back instead of broadcasting.
     */
    Boolean mGetPasswordResponse = false;

    private final IBinder mBinder = new LocalBinder();


    /**
     * Caches the adapter early; a null manager leaves the adapter null, so the scan methods later
     * broadcast BT_ADAPTER_ERROR with ADAPTER_NULL.
     */
    public void onCreate() {
        super.onCreate();
        //verify bluetooth adapter exists
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else
            Log.e(LOG_TAG, "Should never get here");
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind restarts the timer and the scan through initialize before handing back the
        // binder.
        isBound = true;
        initialize();
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // The timer is stopped first so it cannot restart scanning after close has stopped the
        // scan and released the GATT client.
        if(mCheckActiveDevicesHandler != null)
            mCheckActiveDevicesHandler.removeCallbacks(checkActiveDevicesRunnable);
        isBound = false;
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if(mCheckActiveDevicesHandler != null)
            mCheckActiveDevicesHandler.removeCallbacks(checkActiveDevicesRunnable);
        // Clears every notification this app has posted when the service ends.
        NotificationManagerCompat.from(this).cancelAll();
        super.onDestroy();
    }
    public void initialize(){
        mContext = this;
        try {

            // Repeated calls never stack timers: a pending runnable is removed before one is
            // posted again one second later.
            if(mCheckActiveDevicesHandler != null)
                mCheckActiveDevicesHandler.removeCallbacks(checkActiveDevicesRunnable);
            else
                mCheckActiveDevicesHandler = new Handler();
            mCheckActiveDevicesHandler.postDelayed(checkActiveDevicesRunnable, 1000);

            if (mBluetoothManager != null) {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                // Because the scan starts here, any method that falls back to initialize, such as
                // connect with a null address, also starts scanning.
                startScanForBLE_Devices();
            }
        }catch (Exception e){
            Log.e(LOG_TAG, "Should never get here");
        }
    }
    /*** Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.    */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // The connected broadcast goes out before service discovery; discovery is asynchronous
            // and its outcome arrives in onServicesDiscovered. Without BLUETOOTH_CONNECT on
            // Android 12 and later, discovery is not started and the password exchange never
            // begins.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                final Intent intent = new Intent(ACTION_GATT_CONNECTED);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                    Log.i(LOG_TAG, "Connected, Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Sent for every drop, whether requested through disconnect or not.
                final Intent broadcastIntent = new Intent(BT_DISCONNECTED);
                broadcastIntent.putExtra(BT_DISCONNECTED,"BT_DISCONNECTED");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // identifyServices must fill the characteristic cache before the password write
            // completes, because the write callback reads the password back through that cache.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                identifyServices();

                Context context = getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "user_details", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    // With no stored password, the default is written as a zero-length value.
                    String password = sharedPref.getString("password", "");
                    writePassword(password.getBytes());
                    mGetPasswordResponse = true;
                }
            }else
                Log.w(LOG_TAG, "onServicesDiscovered ERROR: " + status);
        }

        /*** on read of characteristic of a peripheral device.    */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads are forwarded; failures are logged and dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            } else
                Log.w(LOG_TAG, "ON CHARACTERISTIC READ");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Changed values go through the same UUID dispatch as reads.
            broadcastUpdate(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write passes the written characteristic to broadcastUpdate, which is
            // what chains the follow-up reads for the password and JSON command characteristics.
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.w(LOG_TAG, "CHARACTERISTIC WRITE ERROR: ~line 131");
            else
                broadcastUpdate(characteristic);
        }
    };

    /**
     * Dispatches on the characteristic UUID: the JSON return value is broadcast as
     * RECEIVED_JSON_MESSAGE text, a completed JSON command write triggers a read of the JSON
     * return, and the password characteristic is either read back or broadcast depending on
     * mGetPasswordResponse.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        final UUID uuid = characteristic.getUuid();
        if (uuid.equals(myJsonReturnUUID)) {
            String newString = "";
            final Intent intent = new Intent("RECEIVED_JSON_MESSAGE");
            final byte[] data = characteristic.getValue();

            // Bytes are decoded as UTF-8 whatever the platform default charset.
            newString = new String(data, StandardCharsets.UTF_8);

            intent.putExtra("RECEIVED_JSON_MESSAGE",newString);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }else if(uuid.equals(myPasswordUUID)){
            final byte[] data = characteristic.getValue();
            String passwordResponse = new String(data, StandardCharsets.UTF_8);
            final Intent intent = new Intent(BT_PASSWORD_RESPONSE);
            intent.putExtra(BT_PASSWORD_RESPONSE,passwordResponse);
            // Trace: the password write completes with the flag true, so nothing is broadcast, a
            // read of the same characteristic is requested and the flag cleared; that read then
            // completes with the flag false and the device's answer is broadcast as
            // BT_PASSWORD_RESPONSE.
            if(!mGetPasswordResponse)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if(mGetPasswordResponse) {
                getCharacteristicUpdate(myPasswordUUID);
                mGetPasswordResponse = false;
            }
        }else if( myJsonCmdUUID.equals(uuid)) {
            final byte[] data = characteristic.getValue();
            String command = new String(data, StandardCharsets.UTF_8);

            // An empty command value is ignored; any other completed command write is followed by
            // a read of the JSON return characteristic.
            if(!"".equals(command))
                getJsonResponse();
        }else{
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final Intent intent = new Intent("DUMMY");
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                intent.putExtra("DUMMY",new String(data) + "\n" + stringBuilder);
            }
        }
    }

    /**
     * Characteristics of the myServiceUUID service from the last discovery; null until then, and
     * getCharacteristicUpdate does nothing while it is null.
     */
    private List<BluetoothGattCharacteristic> mGattCharacteristics;
    public void identifyServices() {
        List<BluetoothGattService> gattServices = getSupportedGattServices();
        if (gattServices == null)
            return;

        // If several services share myServiceUUID the last one wins; if none matches, the previous
        // cache is kept.
        for (BluetoothGattService gattService : gattServices)
            if(gattService.getUuid().equals(myServiceUUID))
                mGattCharacteristics = gattService.getCharacteristics();
    }

    /**
     * Requests a read for each cached characteristic with the given UUID; the value arrives later
     * in onCharacteristicRead.
     */
    public void getCharacteristicUpdate(UUID charUUID){
        if(mGattCharacteristics != null)
            for (BluetoothGattCharacteristic gattCharacterstic : mGattCharacteristics)
                if(gattCharacterstic.getUuid().equals(charUUID))
                    readCharacteristic(gattCharacterstic);
    }

    public void getJsonResponse(){
        getCharacteristicUpdate(myJsonReturnUUID);
    }

    public ArrayList<BluetoothDevice> getDeviceList() {
        // Returns the live list, so callers see entries added by scans and removed by the timer.
        return mLeDevices;
    }

    /**
     * The binder hands out the service instance itself, so clients in the same process call its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Every result, repeats included, goes to handleFoundControl, which both admits new
            // devices and refreshes last-seen times.
            handleFoundControl(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not added to the device list.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets a later startScanForBLE_Devices call, such as the one in
            // disconnect, start a new scan.
            mScanning = false;
        }
    };


    /*** UUIDs of the EasyTouch Bluetooth service and its characteristics */
    static public final String baseBluetoothUuidPostfix = "0000-1000-8000-00805F9B34FB";
    /**
     * Each UUID here ends with baseBluetoothUuidPostfix, the standard Bluetooth base UUID, and
     * differs only in its first group.
     */
    static public final UUID myServiceUUID = UUID.fromString("000000FF-0000-1000-8000-00805F9B34FB");
    static public final UUID myJsonReturnUUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    static public final UUID myJsonCmdUUID = UUID.fromString("0000EE01-0000-1000-8000-00805F9B34FB");
    static public final UUID myPasswordUUID = UUID.fromString("0000DD01-0000-1000-8000-00805F9B34FB");

    /**
     * Returns true once a connection attempt is under way, not when connected; the outcome is
     * reported by ACTION_GATT_CONNECTED or BT_DISCONNECTED. Scanning is stopped first.
     */
    public boolean connect(final String address) {
        if(mContext == null)
            mContext = this;

        stopScanForBLE_Devices();
        mDisconnectCalled = false;
        // Execution continues after the warning; initialize restarts the timer and the scan, and a
        // null or empty address still ends in false below.
        if (mBluetoothAdapter == null || address == null) {
            initialize();
            Log.w(LOG_TAG, "(connect) BluetoothAdapter not initialized or unspecified address.");
        }
        // Previously connected device.  Try to reconnect.
        if (address != null  && !address.isEmpty() && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // Reconnect path: if BluetoothGatt.connect refuses, or the permission is missing,
            // execution falls through and a new GATT client is opened instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                if (mBluetoothGatt.connect())
                    return true;
        }
        if(address != null && !address.isEmpty()) {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(LOG_TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // Connect to GATT server.
            if (mBluetoothGatt != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)))
                mBluetoothGatt.close();
            // autoConnect false requests a direct connection; TRANSPORT_LE forces the LE transport
            // on dual-mode devices.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
            mBluetoothDeviceAddress = address;
            return true;
        }else
            return false;
    }
    /**
     * Only asks the link to drop; the client is kept so connect can reuse it for the same address.
     * Scanning resumes at once.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                mBluetoothGatt.disconnect();
        }
        startScanForBLE_Devices();
    }
    /**
     * Stops scanning and releases the GATT client; unlike disconnect it sets mBluetoothGatt to
     * null, so the next connect opens a fresh client. Without the permission on Android 12 and
     * later, the client is left as it is.
     */
    public void close() {
        try {
            stopScanForBLE_Devices();
        } catch (Exception e){
            Log.e(LOG_TAG, "Should never get here");
        }

        if (mBluetoothGatt == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
    /**
     * May call initialize first; without an open GATT client the read is skipped and only a
     * warning is logged.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null) {
            initialize();
        }
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
            mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes command bytes to the JSON command characteristic of the connected device. When the
     * adapter or client is missing, the bytes are dropped after initialize is called, so callers
     * must resend.
     */
    public void writeJSON_BT(byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            initialize();
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }

        final BluetoothGattService gattService = mBluetoothGatt.getService(myServiceUUID);
        if(gattService != null){
            final BluetoothGattCharacteristic gattCharateristic = gattService.getCharacteristic(myJsonCmdUUID);
            gattCharateristic.setValue(data);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                mBluetoothGatt.writeCharacteristic(gattCharateristic);
                // A read of the JSON return characteristic is requested right after the write; the
                // write callback also requests one when the command is non-empty.
                getCharacteristicUpdate(myJsonReturnUUID);
            }
        }else
            Log.w(LOG_TAG, "BT service is null");
    }

    /**
     * Expects an open GATT client exposing myServiceUUID with the password characteristic;
     * onServicesDiscovered calls it after successful discovery.
     */
    public void writePassword(byte[] data){
        final BluetoothGattService gattService = mBluetoothGatt.getService(myServiceUUID);
        final BluetoothGattCharacteristic gattCharateristic = gattService.getCharacteristic(myPasswordUUID);
        gattCharateristic.setValue(data);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
            mBluetoothGatt.writeCharacteristic(gattCharateristic);
    }

    /**
     * Null before any connection; otherwise the services from the last discovery.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Reports problems by broadcast instead of failing: BT_ADAPTER_ERROR with ADAPTER_NULL when
     * there is no adapter, with ADAPTER_DISABLED when Bluetooth is off. A null scanner makes it
     * return without a broadcast.
     */
    public void startScanForBLE_Devices() {
        if(mBluetoothAdapter == null)
            initialize();

        if (mBluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // A second start while already scanning does nothing. stopScanForBLE_Devices,
            // onScanFailed and a missing BLUETOOTH_CONNECT permission clear mScanning.
            if(!mScanning  && bluetoothLeScanner != null){
                if (mBluetoothAdapter.isEnabled()) {
                    // Resets the refresh countdown: at one tick per second it reaches -1 after
                    // 1,500,001 scanning ticks, about 17 days, and then the timer restarts the
                    // scan.
                    mRefreshScan = 1500000;
                    mScanning = true;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                        bluetoothLeScanner.startScan(mLeScanCallback);
                    else
                        mScanning = false;
                } else {
                    final Intent intent = new Intent(BT_ADAPTER_ERROR);
                    intent.putExtra("ADAPTER_DISABLED", "true");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        } else {
            final Intent intent = new Intent(BT_ADAPTER_ERROR);
            intent.putExtra("ADAPTER_NULL", "true");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    /**
     * Clears mScanning before the stop call, so the flag is false even when the adapter is
     * disabled or the permission is missing and no stop is sent.
     */
    public void stopScanForBLE_Devices(){
        if(mBluetoothAdapter == null) {
            initialize();
        }

        if (mBluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanning = false;
            if (bluetoothLeScanner != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                } else {
                    final Intent intent = new Intent(BT_ADAPTER_ERROR);
                    intent.putExtra("ADAPTER_DISABLED", "true");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        } else {
            final Intent intent = new Intent(BT_ADAPTER_ERROR);
            intent.putExtra("ADAPTER_NULL", "true");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Created once by initialize and reused; onUnbind and onDestroy remove the pending runnable.
     */
    private Handler mCheckActiveDevicesHandler;
    // Every second: drops a device not seen for 15 s and restarts the scan once the refresh counter runs out
    private final Runnable checkActiveDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Times are whole seconds. Example: now 1000 gives cutoff 985; a device last seen at
            // 984 gives -1 and is dropped, one last seen at 985 gives 0 and stays.
            Long currentTime = System.currentTimeMillis() / 1000;
            Long cutoff = currentTime - 15;
            Long timeDiff;

            int i = 0;
            for (Long lastSeen : mDeviceLastAccessTime) {
                timeDiff = lastSeen - cutoff;
                if (timeDiff < 0) {
                    // Removes from both lists at the same index, then breaks out at once, because
                    // continuing a for-each loop after removing from its list would throw
                    // ConcurrentModificationException; so at most one stale device goes per tick.
                    mDeviceLastAccessTime.remove(i);
                    mLeDevices.remove(i);
                    break;
                }
                i++;
            }

            // While not scanning the countdown holds; before the first scan start it is 0 and
            // never goes negative.
            if(mScanning)
                mRefreshScan--;

            // If the restart cannot begin, for example with Bluetooth off, the counter stays
            // negative and every tick retries, broadcasting the adapter error each time.
            if(mRefreshScan < 0){
                stopScanForBLE_Devices();
                startScanForBLE_Devices();
            }

            // Reposts itself, so the loop runs until onUnbind or onDestroy removes it.
            mCheckActiveDevicesHandler.postDelayed(checkActiveDevicesRunnable, 1000);
        }
    };

    /**
     * Admits a device only if its name can be read and contains "EasyTouch", appending the current
     * time; a known device just has its time refreshed so the timer keeps it. Devices with no name
     * are ignored.
     */
    public void handleFoundControl(BluetoothDevice device) {
        int index;
        Long currentTime = System.currentTimeMillis()/1000;
        // contains and indexOf compare BluetoothDevice objects by equals, which matches on
        // hardware address.
        if (!mLeDevices.contains(device)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                String deviceName = device.getName();
                if(deviceName != null)
                    if (deviceName.contains("EasyTouch")) {
                        mLeDevices.add(device);
                        mDeviceLastAccessTime.add(currentTime);
                    }
            }
        } else {
            String deviceName = device.getName();
            if(deviceName != null)
                if (deviceName.contains("EasyTouch")) {
                    index = mLeDevices.indexOf(device);
                    mDeviceLastAccessTime.set(index, currentTime);
                }
        }
    }
}
