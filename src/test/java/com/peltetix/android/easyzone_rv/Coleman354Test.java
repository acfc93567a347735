package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * Coleman_8000ZC_354 (firmware up to 1.0.5): the status shown, set point, fan, mode and
 * power changed on the screen and back from the thermostat, away mode and its limits, the zone
 * switch.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Max.class)
public class Coleman354Test {
    @Test
    public void changesReachTheThermostatAndComeBack() {
        Thermostat bunk = new Thermostat("354200400", "1.0.4.1", "Camper2024");
        // Adding a second Zone gives the zone button somewhere to go.
        bunk.zones.add(new Thermostat.Zone());
        Map<String, Integer> one = bunk.zones.get(0).values, two = bunk.zones.get(1).values;
        one.put("ambient", 75);
        one.put("cool_sp", 71);
        two.put("ambient", 63);
        Phone.start();
        bunk.switchOn();

        Phone.tapRow(R.id.select_control_act_lv, "Bunk Room");
        // The expected text follows screen order: ambient, outside, zone, set point label and
        // value, power, mode, fan, and home or away.
        assertTrue(Phone.until(() -> Phone.shown().contains("75°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  71°F\n  Power\n  Cool\n  Auto\n  Home"), 30000));
        Phone.tap(R.id.imgview_up_button);
        // The check is made on the unit rather than the screen, so the tap must reach it: 71 plus
        // one step is 72.
        assertTrue(Phone.until(() -> one.get("cool_sp") == 72, 5000));
        Phone.tap(R.id.u_fan_ll);
        // One fan tap moves from Auto to fan 1, which the screen later shows as Low.
        assertTrue(Phone.until(() -> one.get("fan") == 1, 5000));
        // A new ambient gives a fresh reading to wait for, so the screen check cannot pass on an
        // old status.
        one.put("ambient", 76);
        assertTrue(Phone.until(() -> Phone.shown().contains("76°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  72°F\n  Power\n  Cool\n  Low"), 10000));
        Phone.tap(R.id.u_mode_ll);
        // One mode tap moves from Cool to mode 3, which is later shown as Gas heat with a set
        // point of 68.
        assertTrue(Phone.until(() -> one.get("mode") == 3, 5000));
        Phone.tap(R.id.u_power_ll);
        // Power off writes mode 0.
        assertTrue(Phone.until(() -> one.get("mode") == 0, 5000));
        Phone.tap(R.id.u_power_ll);
        // Power on restores the last mode, 3, rather than some other mode.
        assertTrue(Phone.until(() -> one.get("mode") == 3, 5000));
        one.put("ambient", 74);
        assertTrue(Phone.until(() -> Phone.shown().contains("74°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  68°F\n  Power\n  Gas heat"), 10000));

        Phone.tap(R.id.rvlincd_schedule);
        // The schedule row switches away mode on, seen as clockFlags 1, and the screen shows the
        // away limits instead of the set point.
        assertTrue(Phone.until(() -> bunk.number("clockFlags") == 1, 5000));
        Phone.tap(R.id.iv_lower_dn);
        // One step down on the away low limit gives 54.
        assertTrue(Phone.until(() -> bunk.number("awayLL") == 54, 5000));
        one.put("ambient", 77);
        assertTrue(Phone.until(() -> Phone.shown().contains("77°F\n  Outside \n  85°F\n  Zone 1\n  Away high limit\n  85°F\n  Away low limit\n  54°F"), 10000));

        Phone.tap(R.id.u_button_zone);
        // Zone 1 on the unit is the second zone, shown as Zone 2, and its values then fill the
        // screen.
        assertTrue(Phone.until(() -> bunk.number("zone") == 1, 5000));
        two.put("ambient", 62);
        assertTrue(Phone.until(() -> Phone.shown().contains("62°F\n  Outside \n  85°F\n  Zone 2"), 10000));

        // A change still queued when the zone button is tapped goes to the zone it was made on.
        Phone.tap(R.id.rvlincd_schedule);
        // Tapping the schedule row again clears away mode (clockFlags 0), so the set point arrow
        // is back.
        assertTrue(Phone.until(() -> bunk.number("clockFlags") == 0, 5000));
        two.put("ambient", 61);
        assertTrue(Phone.until(() -> Phone.shown().contains("61°F\n  Outside \n  85°F\n  Zone 2\n  Set Point\n  74°F"), 10000));
        // There is no wait before the zone tap, so this change is still pending when the zone
        // switches.
        Phone.tap(R.id.imgview_up_button);
        Phone.tap(R.id.u_button_zone);
        // 74 plus one must land on zone two as 75 while the unit moves back to zone 0.
        assertTrue(Phone.until(() -> two.get("cool_sp") == 75 && bunk.number("zone") == 0, 5000));
        // Zone one keeps the 72 set earlier, so the pending change did not spill over to it.
        assertEquals(72, (int) one.get("cool_sp"));
    }
}
