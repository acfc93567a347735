/*
 * Drives adding a thermostat through Phone and two simulated Thermostat objects. The settings scan
 * list must show a unit that is switched on and drop it once the unit is switched off. A unit that
 * already holds another password must be refused, and a fresh one is named and must then appear in
 * the device list and in the account's cloud record. Each step waits for a visible result before
 * the next tap, so the order of calls matters.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.peltetix.android.easyzone_rv.AddDevice.EnterDeviceName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * A thermostat near the phone is added from the settings over Bluetooth: scan list,
 * password, status, a name; one paired with another account's password is refused, and one
 * switched off leaves the scan list.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class AddDeviceTest {
    @Test
    public void addsTheThermostatPickedFromTheScan() {
        // Its password is not the one the app uses, so tapping it must end in the Invalid Password
        // dialog.
        Thermostat others = new Thermostat("352101100", "1.0.6.2", "Another account");
        // Created with no password; after pairing, the test expects the unit to hold the account's
        // password.
        Thermostat fresh = new Thermostat("356101200", "1.0.6.3", null);
        Phone.start();
        others.switchOn();
        Phone.tap(R.id.select_settings);
        Phone.tapSetting(3);
        assertTrue(Phone.until(() -> Phone.shown().contains("EasyTouch 352101100"), 5000));
        others.switchOff();
        // Leaving the scan list gets a 20000 limit, four times the 5000 allowed for appearing in
        // it.
        assertTrue(Phone.until(() -> !Phone.shown().contains("EasyTouch 352101100"), 20000));

        others.switchOn();
        fresh.switchOn();
        assertTrue(Phone.until(() -> Phone.shown().contains("EasyTouch 352101100") && Phone.shown().contains("EasyTouch 356101200"), 5000));

        Phone.tapRow(R.id.find_control_bt_lv, "EasyTouch 352101100");
        assertTrue(Phone.until(() -> Phone.shown().contains("Invalid Password"), 5000));
        // The negative button closes the dialog and returns to the scan list, so the second row
        // can be tapped.
        Phone.press(DialogInterface.BUTTON_NEGATIVE);

        Phone.tapRow(R.id.find_control_bt_lv, "EasyTouch 356101200");
        // A unit that accepts the password leads to EnterDeviceName, where the new name is typed.
        assertTrue(Phone.until(() -> Phone.top() instanceof EnterDeviceName, 5000));
        Phone.type(R.id.enter_control_name_et, "Workshop");
        Phone.tap(R.id.bt_edit_ctrl_done);
        assertTrue(Phone.until(() -> Phone.top() instanceof SelectControlActivity, 5000));
        ((ListView) Phone.top().findViewById(R.id.select_control_act_lv)).scrollListBy(1000);
        // Arguments are evaluated left to right, so Phone.run(100) executes before either shown()
        // call; the new row must follow Porch and its Delete button.
        assertTrue(Phone.run(100) + Phone.shown(), Phone.shown().contains("Porch\n  Delete\n  Workshop"));
        assertEquals("Camper2024", fresh.password);
        // The cloud record is matched as text, with Paired holding the unit's address and Name
        // holding the typed name.
        assertTrue(Phone.until(() -> Phone.cloudDevices().contains("\"Serial_number\" : \"356101200\",\"FW_Rev\" : \"1.0.6.3\",\"Paired\" : \""
                + fresh.address() + "\",\"Name\" : \"Workshop\""), 20000));
    }
}
