package com.peltetix.android.easyzone_rv;

import static com.peltetix.android.easyzone_rv.OldControl.shows;
import static com.peltetix.android.easyzone_rv.OldControl.step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * The Dometic 359 with older firmware: status, set point, fan, the mode cycle by the
 * zone's equipment into auto with its two set points, system power off and on, zone switching
 * to a zone on heat strip, which shows its heat set point.
 */
@RunWith(HostRunner.class)
@Config(application = OldControl.Ned.class)
public class OldControl359Test {
    @Test
    public void showsAndChangesTheZones() {
        Thermostat porch = new Thermostat("359200400", "1.0.5.1", "Camper2024");
        porch.zones.add(new Thermostat.Zone());
        Map<String, Integer> first = porch.zones.get(0).values;
        first.putAll(Map.of("mode", 1, "ambient", 78));
        porch.zones.get(1).values.put("ambient", 64);
        Phone.start();
        porch.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Porch");
        shows(() -> true, "78°F\n  Outside \n  85°F\n  Zone\n  Set Point\n  74°F\n  Power\n  Cool\n  Auto");

        step(R.id.imgview_up_button, () -> first.get("cool_sp") == 75, "75°F");
        step(R.id.u_fan_ll, () -> first.get("fan") == 1, "Cool\n  Low");
        step(R.id.u_mode_ll, () -> first.get("mode") == 4, "68°F\n  Power\n  Gas heat");
        Phone.tap(R.id.u_mode_ll);
        Phone.tap(R.id.u_mode_ll);
        step(R.id.u_mode_ll, () -> first.get("mode") == 6, "Cool to\n  76°F\n  Heat to\n  68°F\n  Power\n  Auto gas");
        step(R.id.iv_upper_up, () -> first.get("autoCool_sp") == 77, "Cool to\n  77°F");
        step(R.id.iv_lower_dn, () -> first.get("autoHeat_sp") == 67, "Heat to\n  67°F");
        step(R.id.u_power_ll, () -> "Off".equals(porch.system.get("power")) && first.get("mode") == 0, "Zone\n  Power\n  Schedule$");
        step(R.id.u_power_ll, () -> "On".equals(porch.system.get("power")) && first.get("mode") == 6, "Auto gas");
        porch.zones.get(1).values.putAll(Map.of("mode", 3, "heat_sp", 66));
        step(R.id.u_button_zone, () -> true, "64°F");
        shows(() -> true, "Set Point\n  66°F");
    }
}
