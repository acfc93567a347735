/*
 * Changes both alert limits by one step and flips push three times on Ann's Front Room. It then
 * checks that the thermostat took all three values and that the last message it received carries
 * push once.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/** The alert limits and the push switch of Notifications, sent in one Change. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class NotificationsTest {
    @Test
    public void limitsAndPushReachTheThermostat() {
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        Phone.start();
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        // Position 5 of the settings list is the row that opens the alert screen checked below.
        Phone.tapSetting(5);
        assertTrue(Phone.shown(), Phone.shown().contains("Disabled\n  High temperature alert\n  100°F\n  Low temperature alert\n  40°F"));

        Phone.tap(R.id.notification_setpoint_high_down);
        Phone.tap(R.id.notification_setpoint_low_up);
        // Three flips starting from Disabled end on Enabled, so push must arrive as 1.
        Phone.tap(R.id.notifications_switch);
        Phone.tap(R.id.notifications_switch);
        Phone.tap(R.id.notifications_switch);
        assertTrue(Phone.until(() -> front.number("alertUL") == 99 && front.number("alertLL") == 41 && front.number("push") == 1, 5000));
        String sent = front.received.get(front.received.size() - 1);
        // Counts "push" in the last message: splitting text with one "push" key on it gives two
        // pieces, so one occurrence.
        assertEquals(sent, 1, sent.split("\"push\"").length - 1);
        assertTrue(Phone.shown().contains("Enabled\n  High temperature alert\n  99°F\n  Low temperature alert\n  41°F"));
    }
}
