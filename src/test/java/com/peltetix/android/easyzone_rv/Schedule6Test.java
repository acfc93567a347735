/*
 * Loads a Wednesday schedule into a thermostat with newer firmware and opens the schedule from the
 * control screen's settings. It then edits the first event and copies the day to Friday. Each
 * check reads either the screen text or the thermostat's stored schedule, so both directions of
 * the exchange are covered.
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

/** Firmware above 1.0.5: Schedule_Main6 and Schedule_Event_Edit6 from the control screen's settings. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class Schedule6Test {
    @Test
    public void showsEditsAndCopiesADay() throws Exception {
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        // Day 3 is shown under Wednesday; the screen shows the first field 28 as 7:00 AM and 88 as
        // 10:00 PM.
        front.schedule.put(3, new JSONObject("{\"0\":[28,68,76,18,1],\"1\":[88,64,80,19,0]}"));
        Phone.start();
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        Phone.tapSetting(1);
        Phone.tap(R.id.btnWed);
        assertTrue(Phone.until(() -> Phone.shown().contains("Wednesday\n  7:00 AM\n  76°F\n  10:00 PM\n  64°F"), 10000));

        Phone.tapRow(R.id.scheduleListView, "7:00 AM");
        Phone.tap(R.id.tv_hours);
        Phone.tap(R.id.iv_upper_up);
        Phone.tap(R.id.save_button);
        // The first field moves from 28 to 32 (7:00 AM to 8:00 AM) and the third from 76 to 77;
        // the second event is unchanged.
        assertTrue(Phone.until(() -> front.schedule.get(3).toString().equals("{\"0\":[32,68,77,18,1],\"1\":[88,64,80,19,0]}"), 10000));
        Phone.tap(R.id.btnThu);
        // Thursday has no events and shows Disabled; coming back to Wednesday then shows the saved
        // values.
        assertTrue(Phone.until(() -> Phone.shown().contains("Thursday\n  Disabled"), 10000));
        Phone.tap(R.id.btnWed);
        assertTrue(Phone.until(() -> Phone.shown().contains("Wednesday\n  8:00 AM\n  77°F"), 10000));

        Phone.tap(R.id.copy_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFri).performClick();
        Phone.run(100);
        // The copy must give day 5, shown as Friday, exactly the text of day 3.
        assertEquals(front.schedule.get(3).toString(), front.schedule.get(5).toString());
        Phone.tap(R.id.btnFri);
        assertTrue(Phone.until(() -> Phone.shown().contains("Friday\n  8:00 AM\n  77°F\n  10:00 PM"), 10000));
    }
}
