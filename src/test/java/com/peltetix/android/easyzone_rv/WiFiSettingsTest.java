/*
 * Gives a newer-firmware thermostat two networks to find and opens the WiFi settings from its
 * settings list. It then picks the second network with a password holding a quote and a backslash.
 * The thermostat must store both exactly, and the app must then return to the device list.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/** WiFi_Settings_Scan, the thermostat's scan for networks, and the network picked sent to it. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class WiFiSettingsTest {
    @Test
    public void networkPickedFromTheScanReachesTheThermostat() {
        Thermostat front = new Thermostat("350100200", "1.0.6.2", "Camper2024");
        front.ssids.add("Campground");
        front.ssids.add("Harbor WiFi");
        Phone.start();
        front.switchOn();
        Phone.tapRow(R.id.select_control_act_lv, "Front Room");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_settings_img);
        Phone.tapSetting(0);

        Spinner networks = Phone.top().findViewById(R.id.found_ssid_spinner);
        // The spinner holds one entry more than the two networks, with Harbor WiFi at position 2,
        // so found networks start at position 1.
        assertTrue(Phone.until(() -> networks.getCount() == 3, 10000));
        assertEquals("Harbor WiFi", networks.getItemAtPosition(2));
        networks.setSelection(2);
        // The quote and backslash check that the password arrives at the thermostat unchanged.
        Phone.type(R.id.set_wifi_password, "Salt\"Air\\9");
        Phone.tap(R.id.set_wifi_save);
        assertTrue(Phone.until(() -> "Harbor WiFi".equals(front.system.get("SSID")), 5000));
        assertEquals("Salt\"Air\\9", front.system.get("PWD"));
        assertTrue(Phone.until(() -> Phone.top() instanceof SelectControlActivity, 5000));
    }
}
