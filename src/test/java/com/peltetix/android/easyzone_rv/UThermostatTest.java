/*
 * Runs one session against a two-zone thermostat with newer firmware. Each step taps a control on
 * the thermostat screen, waits until the thermostat's values change, then waits out a status cycle
 * to see the screen show the new state. Zone values are read from live maps, so the waits see
 * changes as commands arrive. The steps build on one another: after the zone switch, zone 2 is
 * active, and the mode and fan steps check its values while zone 1's stay.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.Controls.U_Change_Temperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.TimeZone;

import thermostat.Thermostat;

/**
 * U_Thermostat for firmware above 1.0.5 (configuration, status, set points through
 * U_Change_Temperature, zone switch, mode dialog, fan, power), each change reaching the thermostat
 * and shown again by its next status.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class UThermostatTest {
    @Test
    public void changesReachTheThermostatAndComeBackInItsStatus() {
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        front.zones.add(new Thermostat.Zone());
        Map<String, Integer> first = front.zones.get(0).values, second = front.zones.get(1).values;
        // Zone 2 gets its own ambient, 81, so the screen's ambient tells which zone is active.
        second.put("ambient", 81);
        // The default zone is set before the app starts; with Tokyo, some command sent to the
        // thermostat must carry TZ EST-9.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Phone.start();
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        // The first status must show 72°F and a cool set point of 74°F.
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F") && Phone.shown().contains("Cool to\n74°F"), 30000));
        assertTrue(front.received.stream().anyMatch(command -> command.contains("\"TZ\":\"EST-9\"")));

        Phone.tap(R.id.u_button_cool_sp);
        assertTrue(Phone.top() instanceof U_Change_Temperature);
        Phone.tap(R.id.uChangeTempUp);
        Phone.tap(R.id.uChangeTempUp);
        Phone.tap(R.id.adj_button_done);
        // Two taps on up raise the cool set point from 74 to 76, while the heat set point stays at
        // 68.
        assertTrue(Phone.until(() -> first.get("cool_sp") == 76, 10000));
        assertEquals(68, (int) first.get("heat_sp"));
        assertTrue(shownAfterStatus("Cool to\n76°F"));

        Phone.tap(R.id.u_zone_ll);
        // The zone switch moves the thermostat's active zone from index 0 to 1, after which the
        // ambient shown is zone 2's 81°F.
        assertTrue(Phone.until(() -> front.number("zone") == 1, 10000));
        assertTrue(shownAfterStatus("81°F"));

        Phone.tap(R.id.u_mode_ll);
        pick("Heat");
        assertTrue(Phone.until(() -> second.get("mode") == 3, 10000));
        // Only the active zone's mode changes: zone 2's becomes 3 while zone 1's stays 2.
        assertEquals(2, (int) first.get("mode"));
        assertTrue(shownAfterStatus("Heat to\n68°F"));

        // Three fan taps step the setting until zone 2's eleFan reads 0, shown as Fan off.
        Phone.tap(R.id.u_fan_ll);
        Phone.tap(R.id.u_fan_ll);
        Phone.tap(R.id.u_fan_ll);
        assertTrue(Phone.until(() -> second.get("eleFan") == 0, 10000));
        assertTrue(shownAfterStatus("Fan off"));

        Phone.tap(R.id.u_power_ll);
        assertTrue(Phone.until(() -> front.number("power") == 0, 10000));
        assertTrue(shownAfterStatus("81°F"));
        // With power at 0 the screen still shows the ambient but no heat set point.
        assertFalse(Phone.shown().contains("Heat to"));
    }

    /** Waits out the screen's own change and the next status, then tells whether the screen shows the text. */
    private static boolean shownAfterStatus(String text) {
        Phone.run(8000);
        return Phone.shown().contains(text);
    }

    /** Taps the mode of the mode dialog. */
    private static void pick(String mode) {
        RecyclerView modes = ShadowDialog.getLatestDialog().findViewById(R.id.modes_recycle_view);
        // getChildCount counts the rows laid out in the list. Every row whose name equals the mode
        // is clicked, and none is clicked when no name matches, so the caller's later wait would
        // time out.
        for (int i = 0; i < modes.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) modes.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvModeName)).getText().toString().equals(mode)) {
                row.performClick();
            }
        }
        // Gives the click's handling time to run before the caller goes on.
        Phone.run(100);
    }
}
