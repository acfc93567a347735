/*
 * Builds three Coleman thermostats, each serial starting with the model number of one Info screen,
 * gives each its own ExtraData, and checks the texts each Info screen shows. The thermostats come
 * on only after the MQTT link is up. Bunk is walked by hand to reach its second zone; the other
 * two go through Phone.info.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.stream.Stream;

import thermostat.Thermostat;

/**
 * The Coleman thermostats: U_Thermostat opens Info_354_Coleman, Info_355_Coleman and
 * Info_356_Coleman for the zone it shows; each shows the ExtraData its thermostat sends for that zone,
 * over Bluetooth while the phone's MQTT link is up too.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Mel.class)
public class InfoColemanTest {
    @Test
    public void infoScreensShowTheShownZonesExtraData() {
        Thermostat bunk = new Thermostat("354200500", "1.0.6.2", "Camper2024");
        // Adds a second zone, so index 1 below is the zone the Info screen must call "Zone: 2".
        bunk.zones.add(new Thermostat.Zone());
        bunk.zones.get(1).values.put("flags", 0x10);
        bunk.zones.get(1).values.put("ambient", 70);
        bunk.system.put("gasAssist", 2);
        bunk.system.put("highHeat", 2);
        Thermostat workshop = new Thermostat("355200600", "1.0.6.2", "Camper2024");
        workshop.system.put("gasAssist", 1);
        workshop.system.put("highHeat", 1);
        workshop.system.put("remoteSensor", 1);
        Thermostat attic = new Thermostat("356200700", "1.0.6.2", "Camper2024");
        attic.zones.get(0).values.put("flags", 0x05);
        Phone.start("Bunk");
        assertTrue(Phone.until(() -> EasyTouch_RV.mIoT_IsConnected, 60000));
        for (Thermostat t : new Thermostat[] {bunk, workshop, attic}) {
            t.switchOn();
        }

        Phone.tapRow(R.id.select_control_act_lv, "Bunk");
        assertTrue(Phone.until(() -> Phone.shown().contains("72°F"), 30000));
        Phone.tap(R.id.u_zone_ll);
        // Waiting for zone 2's ambient of 70°F makes sure the status has switched before Info
        // opens, so Info reports that zone.
        assertTrue(Phone.until(() -> Phone.shown().contains("70°F"), 10000));
        Phone.tap(R.id.u_info_ll);
        assertTrue(Phone.until(() -> Stream.of("Zone: 2", "Sensor: Internal", "Gas relay: ON", "Gas only lockout: ACTIVE",
                "Gas assist: ACTIVE", "High heat: ACTIVE").allMatch(Phone.shown()::contains), 30000));
        // The texts must have come over Bluetooth, the same check Phone.info makes.
        assertFalse(EasyTouch_RV.mConnectWifi);
        // Leaves Info, then the control screen, back to the device list.
        Phone.back();
        Phone.back();
        Phone.info("Workshop", "72°F", "Zone: 1", "Sensor: Remote", "Gas relay: Off", "Gas lockout: Off",
                "Gas assist: inactive", "High heat: inactive");
        Phone.info("Attic", "72°F", "Zone: 1", "Air Sensor: Internal", "Electric Heat: Active", "Cycle: Heating");
    }
}
