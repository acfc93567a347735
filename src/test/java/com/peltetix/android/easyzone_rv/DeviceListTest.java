package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The device list, shown from the phone's settings and replaced by the account's list when
 * the cloud record is read; a device tapped with Bluetooth off brings the Bluetooth notice.
 */
@RunWith(HostRunner.class)
@Config(application = DeviceListTest.AnnsPhone.class)
public class DeviceListTest {
    public static class AnnsPhone extends Phone.Ann {
        @Override
        public void onCreate() {
            getSharedPreferences("user_details", MODE_PRIVATE).edit().putString("thing_list", "{\"Things\":[{\"Control_Type\":"
                    + "\"EasyTouch\",\"Serial_number\":\"353000001\",\"FW_Rev\":\"1.0.4.1\",\"Paired\":\"\",\"Name\":\"Old Van\"}]}").apply();
            super.onCreate();
        }
    }

    @Test
    public void showsTheAccountsDevices() {
        String list = Host.screen(Phone.start());
        assertTrue(list, list.contains("Front Room\n  Delete\n  Bunk Room") && list.contains("Bath") && !list.contains("Old Van"));

        Context phone = Host.phone();
        shadowOf(((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("Bluetooth is not active."), 5000));
    }
}
