package thermostat;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Part of the thermostat stand-in: its Bluetooth LE radio, on Robolectric's Bluetooth shadows. It
 * advertises "<Control_Type> <serial>" to the phone's LE scans once a second, offers service 0xFF
 * (DD01 password, EE01 command, FF01 reply) to each GATT connection and accepts it, answers the
 * password written to DD01 with "Matched" or "Invalid" on the next read of DD01, and leaves the
 * reply to each command written to EE01 on FF01 for the next read. As on a phone, the app's
 * callbacks come later on the main looper, and one GATT operation runs at a time: an operation
 * asked for while another is under way is refused, as Android refuses it.
 */
class Ble {
    static final UUID SERVICE = uuid("FF"), PASSWORD = uuid("DD01"), COMMAND = uuid("EE01"), REPLY = uuid("FF01");
    private final Thermostat thermostat;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScanResult advert;

    Ble(Thermostat thermostat) {
        this.thermostat = thermostat;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(thermostat.address());
        shadowOf(device).setName(thermostat.type + " " + thermostat.serial);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        advert = new ScanResult(device, null, -60, 0);
        advertise();
    }

    private static UUID uuid(String id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", Integer.parseInt(id, 16)));
    }

    private void advertise() {
        if (thermostat.on && adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
        main.postDelayed(this::advertise, 1000);
    }

    /** The thermostat stops answering: the phone loses the link, as after its supervision timeout. */
    void dropped() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void connecting(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (UUID id : new UUID[] {PASSWORD, COMMAND, REPLY}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, readWrite, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }
        shadow.addDiscoverableService(service);
        if (thermostat.on) {
            main.post(gatt::connect);
        }
    }

    /** One connection: stands between the shadow GATT and the app's callback. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean busy;
        private String password = "", reply = "";

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            if (thermostat.on || state == BluetoothProfile.STATE_DISCONNECTED) {
                main.post(() -> app.onConnectionStateChange(gatt, status, state));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (busy || !thermostat.on) {
                return;
            }
            String written = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            if (characteristic.getUuid().equals(PASSWORD)) {
                if (thermostat.password == null) {
                    thermostat.password = written;
                }
                password = thermostat.password.equals(written) ? "Matched" : "Invalid";
            } else if (characteristic.getUuid().equals(COMMAND)) {
                String answer = thermostat.reply(written);
                reply = answer == null ? "" : answer;
            }
            busy = true;
            main.post(() -> {
                busy = false;
                app.onCharacteristicWrite(gatt, characteristic, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (busy || !thermostat.on) {
                return;
            }
            characteristic.setValue(characteristic.getUuid().equals(PASSWORD) ? password : reply);
            busy = true;
            main.post(() -> {
                busy = false;
                app.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
            });
        }
    }
}
