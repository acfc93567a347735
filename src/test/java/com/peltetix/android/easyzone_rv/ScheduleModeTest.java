/*
 * Sets up a thermostat with 1.0.5 firmware and a second zone that offers only some modes. It then
 * edits a Wednesday event's mode and time and copies the day to Friday. The mode tap must skip
 * heat because the zone lacks it, and the event's last field must be kept.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import thermostat.Thermostat;

/**
 * Firmware 1.0.5.x: Schedule_Main and Schedule_Event_Edit from the control screen's
 * settings. The edit keeps each event's fan, and the modes offered are those of the event's zones.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class ScheduleModeTest {
    @Test
    public void showsEditsAndCopiesADay() throws Exception {
        Thermostat bunk = new Thermostat("354100300", "1.0.5.2", "Camper2024");
        bunk.zones.add(new Thermostat.Zone());
        bunk.zones.get(1).modes = 0x07;   // zone 2: off, fan only, cool
        // The screen shows the first field 28 as 7:00 AM and 88 as 10:00 PM, and the third field
        // as the temperature.
        bunk.schedule.put(3, new JSONObject("{\"0\":[28,68,76,18,65],\"1\":[88,64,80,34,2]}"));
        Phone.start();
        bunk.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Bunk Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        Phone.tapSetting(1);
        Phone.tap(R.id.btnWed);
        assertTrue(Phone.until(() -> Phone.shown().contains("Wednesday\n  7:00 AM\n  76°F\n  10:00 PM\n  80°F"), 10000));

        Phone.tapRow(R.id.scheduleListView, "10:00 PM");
        Phone.tap(R.id.mode_layout);      // cool -> off: zone 2 has no heat
        Phone.tap(R.id.tv_hours);
        Phone.tap(R.id.save_button);
        // The save is checked at once. The second event moves from 88 to 92 (10:00 PM to 11:00
        // PM), and its fourth field goes from 34 to 32 with the mode tap. Its fifth field, 2, is
        // kept, as is all of the first event.
        assertEquals("{\"0\":[28,68,76,18,65],\"1\":[92,64,80,32,2]}", bunk.schedule.get(3).toString());
        Phone.tap(R.id.btnThu);
        // Leaving for the empty Thursday and returning shows Wednesday as the thermostat now holds
        // it.
        assertTrue(Phone.until(() -> Phone.shown().contains("Thursday\n  Disabled"), 10000));
        Phone.tap(R.id.btnWed);
        assertTrue(Phone.until(() -> Phone.shown().contains("Wednesday\n  7:00 AM\n  76°F\n  11:00 PM\n  80°F"), 10000));

        Phone.tap(R.id.copy_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFri).performClick();
        Phone.run(100);
        // The copy must give day 5 exactly the text of day 3.
        assertEquals(bunk.schedule.get(3).toString(), bunk.schedule.get(5).toString());
        Phone.tap(R.id.btnFri);
        assertTrue(Phone.until(() -> Phone.shown().contains("Friday\n  7:00 AM\n  76°F\n  11:00 PM"), 10000));
    }
}
