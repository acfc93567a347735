package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * Dometic_CCC2_350 (firmware up to 1.0.5): the status shown, set point, fan, mode and power
 * changed on the screen and back from the thermostat, away mode and its limits, the zone switch.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Max.class)
public class Dometic350Test {
    @Test
    public void changesReachTheThermostatAndComeBack() {
        Thermostat front = new Thermostat("350200100", "1.0.4.1", "Camper2024");
        front.zones.add(new Thermostat.Zone());
        Map<String, Integer> one = front.zones.get(0).values, two = front.zones.get(1).values;
        // Starting in mode 1, shown as Cool, gives a mode tap a known place to start.
        one.put("mode", 1);
        one.put("ambient", 78);
        one.put("cool_sp", 73);
        two.put("ambient", 66);
        Phone.start();
        front.switchOn();

        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("78°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  73°F\n  Power\n  Cool\n  Auto\n  Home"), 30000));
        Phone.tap(R.id.imgview_up_button);
        // Set point 73 plus one step gives 74 on the unit.
        assertTrue(Phone.until(() -> one.get("cool_sp") == 74, 5000));
        Phone.tap(R.id.u_fan_ll);
        // From Auto, one fan tap gives fan 0, which the screen later shows as Low.
        assertTrue(Phone.until(() -> one.get("fan") == 0, 5000));
        Phone.tap(R.id.u_mode_ll);
        // One mode tap moves from mode 1 to mode 2, later shown as Auto.
        assertTrue(Phone.until(() -> one.get("mode") == 2, 5000));
        Phone.tap(R.id.u_power_ll);
        assertTrue(Phone.until(() -> one.get("mode") == 0, 5000));
        Phone.tap(R.id.u_power_ll);
        // Power on must restore both the mode and the fan chosen before power off.
        assertTrue(Phone.until(() -> one.get("mode") == 2 && one.get("fan") == 0, 5000));
        one.put("ambient", 79);
        // In mode 2 the set point shown is 72, not the cooling set point of 74, so the screen
        // shows the current mode's own set point.
        assertTrue(Phone.until(() -> Phone.shown().contains("79°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  72°F\n  Power\n  Auto\n  Low"), 10000));

        Phone.tap(R.id.rvlincd_schedule);
        // The schedule row turns away mode on, seen as clockFlags 1.
        assertTrue(Phone.until(() -> front.number("clockFlags") == 1, 5000));
        Phone.tap(R.id.iv_upper_dn);
        // iv_upper_dn lowers the away high limit one step from 85 to 84, while the low limit stays
        // at 55.
        assertTrue(Phone.until(() -> front.number("awayUL") == 84, 5000));
        one.put("ambient", 80);
        assertTrue(Phone.until(() -> Phone.shown().contains("80°F\n  Outside \n  85°F\n  Zone 1\n  Away high limit\n  84°F\n  Away low limit\n  55°F"), 10000));

        Phone.tap(R.id.u_button_zone);
        // Zone 1 on the unit is the second zone, and the screen then shows Zone 2 with its
        // ambient.
        assertTrue(Phone.until(() -> front.number("zone") == 1, 5000));
        two.put("ambient", 67);
        assertTrue(Phone.until(() -> Phone.shown().contains("67°F\n  Outside \n  85°F\n  Zone 2"), 10000));
    }
}
