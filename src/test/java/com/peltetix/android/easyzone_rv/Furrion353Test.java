package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * Furrion_353 (firmware up to 1.0.5): the status shown, set points, the fan of each mode,
 * mode, zone power and light level changed on the screen and back from the thermostat, auto mode's
 * two set points, the zone switch.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Max.class)
public class Furrion353Test {
    @Test
    public void changesReachTheThermostatAndComeBack() {
        Thermostat galley = new Thermostat("353200300", "1.0.4.1", "Camper2024");
        galley.zones.add(new Thermostat.Zone());
        Map<String, Integer> one = galley.zones.get(0).values, two = galley.zones.get(1).values;
        one.put("mode", 1);
        one.put("ambient", 76);
        one.put("cool_sp", 72);
        two.put("ambient", 64);
        Phone.start();
        galley.switchOn();

        Phone.tapRow(R.id.select_control_act_lv, "Galley");
        // Here the row after the fan shows the light level, Light 0, instead of home or away.
        assertTrue(Phone.until(() -> Phone.shown().contains("76°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  72°F\n  Power\n  Cool\n  Low\n  Light 0"), 30000));
        Phone.tap(R.id.imgview_up_button);
        assertTrue(Phone.until(() -> one.get("cool_sp") == 73, 5000));
        Phone.tap(R.id.u_fan_ll);
        // In Cool, one fan tap sets coolFan to 2.
        assertTrue(Phone.until(() -> one.get("coolFan") == 2, 5000));
        Phone.tap(R.id.u_mode_ll);
        assertTrue(Phone.until(() -> one.get("mode") == 2, 5000));
        Phone.tap(R.id.u_fan_ll);
        // In mode 2 the fan tap changes gasFan to 2 while coolFan keeps its 2, so each mode has
        // its own fan.
        assertTrue(Phone.until(() -> one.get("gasFan") == 2 && one.get("coolFan") == 2, 5000));
        Phone.tap(R.id.u_mode_ll);
        // Another mode tap moves on to mode 0, which the screen shows as Auto.
        assertTrue(Phone.until(() -> one.get("mode") == 0, 5000));
        Phone.tap(R.id.iv_upper_up);
        // In mode 0, iv_upper_up raises autoCool_sp to 77; the screen shows it and 68 under the
        // away-limit labels.
        assertTrue(Phone.until(() -> one.get("autoCool_sp") == 77, 5000));
        Phone.tap(R.id.rvlincd_schedule);
        // The schedule row steps light from 0 to 1 on this model.
        assertTrue(Phone.until(() -> one.get("light") == 1, 5000));
        one.put("ambient", 79);
        assertTrue(Phone.until(() -> Phone.shown().contains("79°F\n  Outside \n  85°F\n  Zone 1\n  Away high limit\n  77°F\n  Away low limit\n  68°F\n  Power\n  Auto\n  Medium\n  Light 1"), 10000));

        Phone.tap(R.id.u_mode_ll);
        // From mode 0, one mode tap gives mode 4, whose set point is dry_sp.
        assertTrue(Phone.until(() -> one.get("mode") == 4, 5000));
        Phone.tap(R.id.imgview_up_button);
        // The up arrow in mode 4 writes dry_sp, which becomes 75.
        assertTrue(Phone.until(() -> one.get("dry_sp") == 75, 5000));
        Phone.tap(R.id.u_power_ll);
        // Power writes the zone's power value as 0 and leaves the mode alone.
        assertTrue(Phone.until(() -> one.get("power") == 0, 5000));
        one.put("ambient", 78);
        // While off, the screen ends with Power and the light level, with no set point or fan.
        assertTrue(Phone.until(() -> Phone.shown().endsWith("78°F\n  Outside \n  85°F\n  Zone 1\n  Power\n  Light 1"), 10000));

        Phone.tap(R.id.u_button_zone);
        assertTrue(Phone.until(() -> galley.number("zone") == 1, 5000));
        two.put("ambient", 65);
        // Zone two starts with a set point of 68 in Gas heat, shown after the unit moves to zone
        // 1.
        assertTrue(Phone.until(() -> Phone.shown().contains("65°F\n  Outside \n  85°F\n  Zone 2\n  Set Point\n  68°F\n  Power\n  Gas heat"), 10000));
    }
}
