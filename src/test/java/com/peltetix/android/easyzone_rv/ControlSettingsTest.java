/*
 * Opens Control_Settings for one unit and checks each row on the simulated Thermostat. The rows
 * are the schedule switch, home or away, calibrate, send location with a simulated GPS fix, reload
 * configuration and restart. The status text at the top is read before and after the changes. Each
 * row is reached by its index with Phone.tapSetting, so the order of the list matters to these
 * numbers.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import thermostat.Thermostat;

/** Control_Settings' schedule switch, home/away, calibrate, send location, reload configuration and restart. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class ControlSettingsTest {
    @Test
    public void eachSettingReachesTheThermostat() {
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        // hA starts at 0, shown as Away Settings: Active; the home/away row must set it to 1,
        // later shown as Home Settings: Active.
        front.system.put("hA", 0);
        // The activity from Phone.start provides the location service used to simulate a GPS fix.
        LocationManager locations = (LocationManager) Phone.start().getSystemService(Context.LOCATION_SERVICE);
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        assertTrue(Phone.shown(), Phone.shown().contains("Schedule: Not active\n  Away Settings: Active"));

        Phone.tapSetting(2);
        // Turning the schedule on sets both Schedule 1 and clockFlags 2; turning it off later
        // clears both to 0.
        assertTrue(Phone.until(() -> front.number("Schedule") == 1 && front.number("clockFlags") == 2, 5000));
        Phone.tapSetting(3);
        assertTrue(Phone.until(() -> front.number("hA") == 1, 5000));
        Phone.tapSetting(6);
        assertTrue(Phone.until(() -> "OK".equals(front.system.get("cal")), 5000));

        // The provider is enabled and a fix simulated before the send-location dialog opens, so
        // there is a position to send.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.977812);
        here.setLongitude(-93.265011);
        shadowOf(locations).simulateLocation(here);
        Phone.tapSetting(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.pmpt_loc_send_btn).performClick();
        // The coordinates arrive cut to five decimals: -93.265011 becomes -93.26501 and 44.977812
        // becomes 44.97781.
        assertTrue(Phone.until(() -> "-93.26501".equals(front.system.get("LON")), 5000));
        assertEquals("44.97781", front.system.get("LAT"));

        // Bit 12 is set in the zone's modes on the unit, and the reload must then add Electric
        // heat to the mode choices, so the reload reads the unit again.
        front.zones.get(0).modes |= 1 << 12;
        Phone.tapSetting(9);
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_mode_ll);
        assertTrue(Phone.shown(), Phone.shown().contains("Electric heat"));
        // The mode dialog is cancelled so the settings icon can be tapped again.
        ShadowDialog.getLatestDialog().cancel();

        Phone.tap(R.id.u_settings_img);
        assertTrue(Phone.shown(), Phone.shown().contains("Schedule: Active\n  Home Settings: Active"));
        Phone.tapSetting(2);
        assertTrue(Phone.until(() -> front.number("Schedule") == 0 && front.number("clockFlags") == 0, 5000));
        Phone.tapSetting(7);
        // Restart asks for confirmation; afterwards the unit records reset as OK and the app
        // returns to the device list.
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.until(() -> "OK".equals(front.system.get("reset")) && Phone.top() instanceof SelectControlActivity, 5000));
    }
}
