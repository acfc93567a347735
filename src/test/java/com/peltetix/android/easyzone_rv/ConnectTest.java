/*
 * Connects over Bluetooth to two simulated units. The one with a different password must be
 * refused with Invalid Password. The other must show its ambient, report Lost Connection when
 * switched off, and connect again after being switched back on.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/** Connecting to the chosen thermostat over Bluetooth with the account's password. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class ConnectTest {
    @Test
    public void connectsWithThePasswordAndTellsWhenTheLinkIsLost() {
        // Its password differs from the account's, so tapping its row must end in Invalid
        // Password.
        Thermostat kitchen = new Thermostat("351100400", "1.0.6.0", "Reset on the device");
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        front.zones.get(0).values.put("ambient", 78);
        Phone.start();
        kitchen.switchOn();
        front.switchOn();

        Phone.tapRow(R.id.select_control_act_lv, "Kitchen");
        // The refusal is given up to 20000.
        assertTrue(Phone.until(() -> Phone.shown().contains("Invalid Password"), 20000));
        Phone.press(DialogInterface.BUTTON_NEGATIVE);

        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("78°F"), 30000));
        // Switching the unit off while its screen is open must bring up Lost Connection within
        // 40000.
        front.switchOff();
        assertTrue(Phone.until(() -> Phone.shown().contains("Lost Connection"), 40000));
        Phone.press(DialogInterface.BUTTON_NEGATIVE);

        // Connecting again after the dialog is dismissed shows that the lost link does not block a
        // later connection.
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("78°F"), 30000));
    }
}
