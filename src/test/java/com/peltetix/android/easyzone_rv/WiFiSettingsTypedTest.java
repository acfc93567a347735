/*
 * Drives the app against a Thermostat reporting firmware 1.0.4.1. It opens the Bunk Room and waits
 * for its 72°F reading. It then checks that saving the name RV leaves the thermostat's SSID unset,
 * and that a longer name and password reach its system map and send the app back to
 * SelectControlActivity.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * On firmware before 1.0.5: WiFi_Settings, opened from the model's older control screen, the
 * network typed and sent to the thermostat (a name under three characters is refused).
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class WiFiSettingsTypedTest {
    @Test
    public void typedNetworkReachesTheThermostat() {
        Thermostat bunk = new Thermostat("354100300", "1.0.4.1", "Camper2024");
        Phone.start();
        bunk.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Bunk Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        // Index 0 of the settings list is the entry that opens the WiFi screen, whose SSID and
        // password fields are typed into next.
        Phone.tapSetting(0);

        Phone.type(R.id.set_wifi_ssid, "RV");
        Phone.tap(R.id.set_wifi_save);
        assertNull(bunk.system.get("SSID"));
        Phone.type(R.id.set_wifi_ssid, "Lakeside Park");
        Phone.type(R.id.set_wifi_password, "loons2024");
        Phone.tap(R.id.set_wifi_save);
        assertTrue(Phone.until(() -> "Lakeside Park".equals(bunk.system.get("SSID")), 5000));
        assertEquals("loons2024", bunk.system.get("PWD"));
        assertTrue(Phone.until(() -> Phone.top() instanceof SelectControlActivity, 5000));
    }
}
