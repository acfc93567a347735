package com.peltetix.android.easyzone_rv;

import static com.peltetix.android.easyzone_rv.OldControl.shows;
import static com.peltetix.android.easyzone_rv.OldControl.step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * The Coleman 9000ZC (355) with older firmware: its two zones' status, set point, fan,
 * mode and power changes, zone switching, and away mode with its limits.
 */
@RunWith(HostRunner.class)
@Config(application = OldControl.Ned.class)
public class OldControl355Test {
    @Test
    public void showsAndChangesTheZones() {
        Thermostat front = new Thermostat("355200100", "1.0.4.1", "Camper2024");
        front.zones.add(new Thermostat.Zone());
        Map<String, Integer> first = front.zones.get(0).values, second = front.zones.get(1).values;
        first.put("ambient", 78);
        second.putAll(Map.of("mode", 3, "ambient", 64, "heat_sp", 66));
        Phone.start();
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        // With the condition always true, this only waits for the first status: zone 1 at 78°F,
        // cooling to 74°F.
        shows(() -> true, "78°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  74°F\n  Power\n  Cool\n  Low\n  Home");

        step(R.id.imgview_up_button, () -> first.get("cool_sp") == 75, "75°F");
        step(R.id.u_fan_ll, () -> first.get("fan") == 2, "High");
        step(R.id.u_mode_ll, () -> first.get("mode") == 3, "Gas heat");
        // The pattern ends in $, so nothing may follow Power once the zone is off; mode and fan
        // are gone.
        step(R.id.u_power_ll, () -> first.get("mode") == 0, "Zone 1\n  Power$");
        // Zone index 1 is the second zone, shown with its own 64°F ambient and 66°F set point.
        step(R.id.u_button_zone, () -> front.number("zone") == 1, "64°F\n  Outside \n  85°F\n  Zone 2\n  Set Point\n  66°F");
        step(R.id.imgview_dn_button, () -> second.get("heat_sp") == 65, "65°F");
        step(R.id.rvlincd_schedule, () -> front.number("clockFlags") == 1, "Away high limit\n  85°F\n  Away low limit\n  55°F\n  Power\n  Gas heat\n  Away");
        step(R.id.iv_upper_up, () -> front.number("awayUL") == 86, "Away high limit\n  86°F");
        step(R.id.iv_lower_dn, () -> front.number("awayLL") == 54, "Away low limit\n  54°F");
    }
}
