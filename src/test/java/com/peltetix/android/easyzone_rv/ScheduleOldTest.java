/*
 * Gives an older-firmware thermostat one zone of setbacks and reads them on the schedule list. It
 * then changes one setback's hour and temperature through the two pickers and saves. The stored
 * array is read back from the thermostat, and the list is reopened to see the change.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/** Firmware before 1.0.5: ScheduleList and ScheduleChangeEdit, each zone's four setbacks. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class ScheduleOldTest {
    @Test
    public void showsAndEditsASetback() throws Exception {
        Thermostat bunk = new Thermostat("354100300", "1.0.4.1", "Camper2024");
        // Key 0 is shown as Zone 1; the array holds time and temperature pairs, with 24 shown as
        // 6:00 AM, 32 as 8:00 AM and 68 as 5:00 PM, four steps to the hour.
        bunk.system.put("setBacks", new JSONObject("{\"0\":[24,62,32,66,68,70,88,62]}"));
        Phone.start();
        bunk.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Bunk Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        Phone.tapSetting(1);
        assertTrue(Phone.until(() -> Phone.shown().contains("Zone 1\n  6:00 AM\n  62°F\n  8:00 AM\n  66°F\n  5:00 PM"), 10000));

        Phone.tapRow(R.id.scheduleListView, "8:00 AM");
        pick(R.id.schedule_change_hour, 9);
        pick(R.id.schedule_change_temperature, 67);
        Phone.tap(R.id.scheduleBtnSave);
        // Hour 9 is stored as 36 (9 times 4) and temperature 67 in the second pair; the other
        // fields are kept.
        assertEquals("{\"0\":[24,62,36,67,68,70,88,62]}", bunk.system.get("setBacks").toString());
        Phone.top().onBackPressed();
        Phone.run(100);
        Phone.tapSetting(1);
        assertTrue(Phone.until(() -> Phone.shown().contains("6:00 AM\n  62°F\n  9:00 AM\n  67°F\n  5:00 PM"), 10000));
    }

    /** Turns a picker of the screen to the value, as a user's swipe does. */
    private static void pick(int id, int value) {
        NumberPicker picker = Phone.top().findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so it is called by hand with
        // the old and new values.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}
