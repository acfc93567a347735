package com.peltetix.android.easyzone_rv;

import static com.peltetix.android.easyzone_rv.OldControl.shows;
import static com.peltetix.android.easyzone_rv.OldControl.step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * The Coleman two-stage (356) with older firmware: status, set point, fan, the mode cycle
 * into auto with its two set points, and power.
 */
@RunWith(HostRunner.class)
@Config(application = OldControl.Ned.class)
public class OldControl356Test {
    @Test
    public void showsAndChangesTheZone() {
        Thermostat cabin = new Thermostat("356200200", "1.0.5.2", "Camper2024");
        Map<String, Integer> zone = cabin.zones.get(0).values;
        Phone.start();
        cabin.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Cabin");
        shows(() -> true, "72°F\n  Outside \n  85°F\n  Set Point\n  74°F\n  Power\n  Cool\n  Low");

        step(R.id.imgview_up_button, () -> zone.get("cool_sp") == 75, "75°F");
        step(R.id.u_fan_ll, () -> zone.get("fan") == 2, "High");
        // Two taps pass through modes without waiting; only the third is checked, and it must
        // reach mode 5 with both auto set points.
        Phone.tap(R.id.u_mode_ll);
        Phone.tap(R.id.u_mode_ll);
        step(R.id.u_mode_ll, () -> zone.get("mode") == 5, "Cool to\n  76°F\n  Heat to\n  68°F\n  Power\n  Auto heat pump");
        step(R.id.iv_upper_up, () -> zone.get("autoCool_sp") == 77, "Cool to\n  77°F");
        step(R.id.iv_lower_dn, () -> zone.get("autoHeat_sp") == 67, "Heat to\n  67°F");
        // Power off leaves Power as the last text, right after the outside temperature.
        step(R.id.u_power_ll, () -> zone.get("mode") == 0, "85°F\n  Power$");
    }
}
