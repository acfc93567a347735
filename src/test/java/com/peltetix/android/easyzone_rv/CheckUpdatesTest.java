package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * The update check against the cloud's Updates and BetaUpdates rows for the model, and
 * Update Now sending the UPDATE command to the thermostat.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class CheckUpdatesTest {
    @Test
    public void findsNewerRevisionsAndSendsTheUpdate() {
        Thermostat front = new Thermostat("350100200", "1.0.6.1", "Camper2024");
        Phone.start();
        front.switchOn();
        check("Update is available.\n  Revision: 1.0.6.1 can be updated to: 1.0.6.2");
        Phone.tap(R.id.update_button1);
        assertTrue(Phone.until(() -> front.revision.equals("1.0.6.2"), 5000));
        // The unit records the image path the app sent: the model folder 350 comes from serial
        // 350100200, and the file name comes from the target revision 1.0.6.2.
        assertEquals("firmware.example.com:80/easytouch/350/1.0.6.2.bin", front.system.get("update"));
        assertTrue(Phone.shown().contains("Update has been sent."));
        Phone.tap(R.id.update_button1);

        check("No updates found\n  Back\n  Beta Updates");
        // update_button2 is the Beta Updates button, and its answer is given up to 10000.
        Phone.tap(R.id.update_button2);
        assertTrue(Phone.until(() -> Phone.shown().contains("Revision: 1.0.6.2 can be updated to: 1.0.7.0"), 10000));
        Phone.tap(R.id.update_button1);
        assertTrue(Phone.until(() -> front.revision.equals("1.0.7.0"), 5000));
        Phone.tap(R.id.update_button1);

        check("No updates found\n  Back\n  Beta Updates");
        Phone.tap(R.id.update_button2);
        // endsWith proves that no Beta Updates button follows Back once the beta is installed.
        assertTrue(Phone.until(() -> Phone.shown().endsWith("No updates found\n  Back"), 10000));
    }

    /** From the device list: the Front Room's control screen, its settings, Check For Updates; waits for the answer. */
    private static void check(String answer) {
        assertTrue(Phone.until(() -> Phone.top() instanceof SelectControlActivity, 5000));
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        // 72°F appearing is taken as the sign that the control screen has the unit's status.
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        Phone.tapSetting(4);
        // Passing shown() as the message prints the screen if the answer never appears.
        assertTrue(Phone.shown(), Phone.until(() -> Phone.shown().contains(answer), 10000));
    }
}
