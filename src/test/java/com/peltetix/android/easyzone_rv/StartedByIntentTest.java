/*
 * Opens screens directly that the app itself never starts, against an older-firmware thermostat
 * with no password. Bluetooth is chosen with the adapter on, then off, and the test answers the
 * app's enable request first with cancel and then with OK. The WiFi choice sets the global WiFi
 * flag. Finally a scanned thermostat is added by name and must appear in the account's cloud
 * device list.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.peltetix.android.easyzone_rv.AddControl.AddNewControl;
import com.peltetix.android.easyzone_rv.AddControl.EnterControlName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import thermostat.Thermostat;

/**
 * The screens nothing in the app opens, started by intent: SelectBtWifiActivity chooses
 * Bluetooth (asking to turn it on when it is off) or WiFi for the device list; AddNewControl adds
 * a scanned thermostat with the name typed in EnterControlName.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class StartedByIntentTest {
    @Test
    public void olderScreens() {
        Thermostat fresh = new Thermostat("353101300", "1.0.4.1", null);
        Phone.start();
        fresh.switchOn();
        Phone.open(SelectBtWifiActivity.class);
        Phone.tap(R.id.bt_wifi_select_bluetooth_ibtn);
        assertTrue(Phone.top() instanceof SelectControlActivity && !EasyTouch_RV.mConnectWifi);
        Phone.open(SelectBtWifiActivity.class);
        ShadowBluetoothAdapter bluetooth = shadowOf(((BluetoothManager) Phone.top().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        bluetooth.setEnabled(false);
        Phone.tap(R.id.bt_wifi_select_bluetooth_ibtn);
        // The enable request is the last intent sent out of the app; the same request is answered
        // twice to test both refusal and consent.
        Intent request = Phone.outside.get(Phone.outside.size() - 1);
        shadowOf(Phone.top()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth will not be available unless enabled.", ShadowToast.getTextOfLatestToast());
        bluetooth.setEnabled(true);
        // The adapter is switched on before the OK reply, so Bluetooth is on when the app goes
        // ahead.
        shadowOf(Phone.top()).receiveResult(request, Activity.RESULT_OK, null);
        Phone.run(100);
        assertTrue(Phone.top() instanceof SelectControlActivity && !EasyTouch_RV.mConnectWifi);
        Phone.open(SelectBtWifiActivity.class);
        Phone.tap(R.id.bt_wifi_select_wifi_ibtn);
        assertTrue(Phone.top() instanceof SelectControlActivity && EasyTouch_RV.mConnectWifi);

        Phone.open(AddNewControl.class);
        // The scan row is labelled with the thermostat's serial number.
        assertTrue(Phone.until(() -> Phone.shown().contains("EasyTouch 353101300"), 5000));
        Phone.tapRow(R.id.find_control_bt_lv, "EasyTouch 353101300");
        assertTrue(Phone.until(() -> Phone.top() instanceof EnterControlName, 5000));
        Phone.type(R.id.enter_control_name_et, "Trailer");
        Phone.tap(R.id.bt_edit_ctrl_done);
        assertTrue(Phone.until(() -> Phone.top() instanceof SelectControlActivity, 5000));
        // The cloud text is matched with spaces around the colon, as the device list is written
        // there.
        assertTrue(Phone.until(() -> Phone.cloudDevices().contains("\"Serial_number\" : \"353101300\""), 20000));
    }
}
