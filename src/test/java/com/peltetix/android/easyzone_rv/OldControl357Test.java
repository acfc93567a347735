package com.peltetix.android.easyzone_rv;

import static com.peltetix.android.easyzone_rv.OldControl.shows;
import static com.peltetix.android.easyzone_rv.OldControl.step;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import thermostat.Thermostat;

/**
 * The Dometic CCC1 (357) with older firmware: status, set point, fan, mode, staging,
 * generator autostart and power, zone switching, and the away limits while the thermostat is away.
 */
@RunWith(HostRunner.class)
@Config(application = OldControl.Ned.class)
public class OldControl357Test {
    @Test
    public void showsAndChangesTheZones() {
        Thermostat hall = new Thermostat("357200300", "1.0.4.1", "Camper2024");
        hall.zones.add(new Thermostat.Zone());
        Map<String, Integer> first = hall.zones.get(0).values, second = hall.zones.get(1).values;
        first.putAll(Map.of("mode", 4, "config", 0x2C, "ambient", 78));
        second.putAll(Map.of("ambient", 64, "heat_sp", 66));
        // With agsFitted set, the screen shows the generator button, which starts on its off icon.
        hall.system.put("agsFitted", 1);
        Phone.start();
        hall.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Hall");
        shows(() -> true, "78°F\n  Outside \n  85°F\n  Zone 1\n  Set Point\n  74°F\n  Stage Off\n  Power\n  Cool\n  Auto");
        assertTrue(generator(R.drawable.generator_off));

        step(R.id.imgview_up_button, () -> first.get("cool_sp") == 75, "75°F");
        step(R.id.u_fan_ll, () -> first.get("fan") == 0, "Cool\n  Low");
        step(R.id.u_mode_ll, () -> first.get("mode") == 5, "68°F\n  Stage Off\n  Power\n  Heat pump");
        step(R.id.ccc1_staging, () -> first.get("stg_en") == 1, "Stage On");
        // Both the system's ags value and the icon must change; the text checked is Stage On
        // again, as that status is left as it was.
        step(R.id.ccc1_genstart_img, () -> hall.number("ags") == 1 && generator(R.drawable.generator_on), "Stage On");
        step(R.id.u_power_ll, () -> first.get("mode") == 0, "Zone 1\n  Power$");
        step(R.id.u_button_zone, () -> hall.number("zone") == 1, "64°F\n  Outside \n  85°F\n  Zone 2\n  Set Point\n  66°F\n  Power\n  Heat strip");
        hall.system.put("clockFlags", 1);   // set away on the thermostat: this screen has no away button
        // Only waits for the screen to pick up the away state set on the thermostat.
        shows(() -> true, "Away high limit\n  85°F\n  Away low limit\n  55°F\n  Power\n  Heat strip");
        step(R.id.iv_upper_dn, () -> hall.number("awayUL") == 84, "Away high limit\n  84°F");
        step(R.id.iv_lower_up, () -> hall.number("awayLL") == 56, "Away low limit\n  56°F");
    }

    /**
     * Reads the drawable of the generator button on the top screen and compares the resource id
     * Robolectric recorded for it with the given one.
     */
    private static boolean generator(int image) {
        return shadowOf(((ImageView) Phone.top().findViewById(R.id.ccc1_genstart_img)).getDrawable()).getCreatedFromResId() == image;
    }
}
