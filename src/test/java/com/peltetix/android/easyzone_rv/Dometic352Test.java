package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * Dometic_SZ_351 for a 352 (firmware up to 1.0.5): the status shown, set point, fan, mode
 * and system power changed on the screen and back from the thermostat, away mode and its limits.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Max.class)
public class Dometic352Test {
    @Test
    public void changesReachTheThermostatAndComeBack() {
        Thermostat cabin = new Thermostat("352200200", "1.0.5.2", "Camper2024");
        Map<String, Integer> zone = cabin.zones.get(0).values;
        zone.put("mode", 1);
        zone.put("ambient", 77);
        zone.put("cool_sp", 75);
        Phone.start();
        cabin.switchOn();

        Phone.tapRow(R.id.select_control_act_lv, "Cabin");
        assertTrue(Phone.until(() -> Phone.shown().contains("77°F\n  Outside \n  85°F\n  Set Point\n  75°F\n  Power\n  Cool\n  Auto\n  Home"), 30000));
        Phone.tap(R.id.imgview_up_button);
        // 75 plus one step gives 76 on the unit.
        assertTrue(Phone.until(() -> zone.get("cool_sp") == 76, 5000));
        Phone.tap(R.id.u_fan_ll);
        assertTrue(Phone.until(() -> zone.get("fan") == 1, 5000));
        Phone.tap(R.id.u_mode_ll);
        // One mode tap moves from mode 1, Cool, to mode 2.
        assertTrue(Phone.until(() -> zone.get("mode") == 2, 5000));
        Phone.tap(R.id.u_power_ll);
        // Power off writes mode 0 to the zone and Off to the system power.
        assertTrue(Phone.until(() -> zone.get("mode") == 0 && "Off".equals(cabin.system.get("power")), 5000));
        zone.put("ambient", 78);
        // endsWith shows that, while off, the screen ends at Power with no set point, mode or fan.
        assertTrue(Phone.until(() -> Phone.shown().endsWith("78°F\n  Outside \n  85°F\n  Power"), 10000));
        Phone.tap(R.id.u_power_ll);
        // Power on restores mode 2 and system On; mode 2 is then shown as Furnace with a set point
        // of 68 and a Low fan.
        assertTrue(Phone.until(() -> zone.get("mode") == 2 && "On".equals(cabin.system.get("power")), 5000));
        zone.put("ambient", 79);
        assertTrue(Phone.until(() -> Phone.shown().contains("79°F\n  Outside \n  85°F\n  Set Point\n  68°F\n  Power\n  Furnace\n  Low"), 10000));
        // The zone alone is off while the system stays on; power turns the zone on, not the system off.
        zone.put("mode", 0);
        zone.put("ambient", 81);
        assertTrue(Phone.until(() -> Phone.shown().endsWith("81°F\n  Outside \n  85°F\n  Power"), 10000));
        // The system is still On, so this tap must only bring the zone back to mode 2.
        Phone.tap(R.id.u_power_ll);
        assertTrue(Phone.until(() -> zone.get("mode") == 2 && "On".equals(cabin.system.get("power")), 5000));

        Phone.tap(R.id.rvlincd_schedule);
        // The schedule row turns away mode on, seen as clockFlags 1.
        assertTrue(Phone.until(() -> cabin.number("clockFlags") == 1, 5000));
        Phone.tap(R.id.iv_lower_up);
        // iv_lower_up raises the away low limit one step to 56, while the high limit stays at 85.
        assertTrue(Phone.until(() -> cabin.number("awayLL") == 56, 5000));
        zone.put("ambient", 80);
        assertTrue(Phone.until(() -> Phone.shown().contains("80°F\n  Outside \n  85°F\n  Away high limit\n  85°F\n  Away low limit\n  56°F"), 10000));
    }
}
