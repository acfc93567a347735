/*
 * Builds four Dometic thermostats, each serial starting with the model number its Info screen
 * handles (352 and 359 share one screen), and gives each its own ExtraData. Phone.info then opens
 * each from the device list and checks its texts. As in the Coleman test, the thermostats come on
 * only once the MQTT link is up, and Phone.info fails if the texts came over WiFi.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * The Dometic thermostats: U_Thermostat opens Info_350_DometicCCC_2 (for the zone shown),
 * Info_351_DometicSZ, and Info_352_359 for both 352 and 359; each shows the ExtraData its
 * thermostat sends, over Bluetooth while the phone's MQTT link is up too.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Mel.class)
public class InfoDometicTest {
    @Test
    public void infoScreensShowTheThermostatsExtraData() {
        Thermostat salon = new Thermostat("350200200", "1.0.6.2", "Camper2024");
        salon.zones.get(0).values.put("flags", 0x10);
        salon.system.put("defrost", 1);
        salon.system.put("remoteSensor", 1);
        Thermostat galley = new Thermostat("351200300", "1.0.6.2", "Camper2024");
        galley.system.put("gasAssist", 2);
        galley.system.put("inCoil", 50);
        Thermostat office = new Thermostat("352200400", "1.0.6.2", "Camper2024");
        office.zones.get(0).values.put("flags", 0x03);
        office.system.put("gasAssist", 1);
        Thermostat deck = new Thermostat("359200900", "1.0.6.2", "Camper2024");
        deck.zones.get(0).values.put("flags", 0x05);
        deck.system.put("remoteSensor", 1);
        Phone.start("Salon");
        // Switching the thermostats on only after this wait keeps the Bluetooth reads happening
        // while MQTT is connected.
        assertTrue(Phone.until(() -> EasyTouch_RV.mIoT_IsConnected, 60000));
        for (Thermostat t : new Thermostat[] {salon, galley, office, deck}) {
            t.switchOn();
        }

        // Each call needs 72°F on the status first, then every listed text on Info; a newline and
        // indent join a label to its value, as shown() returns them.
        Phone.info("Salon", "72°F", "Outside Air Sensor\n  85°F", "Defrost\n  Active", "Cycle Delay\n  Not Active",
                "Electric Heat Override\n  Not Used", "Electric Heat Lockout\n  Active", "Using Remote Inside Sensor");
        Phone.info("Galley", "72°F", "Inside Coil Sensor:50°F", "Outside Air Sensor:85°F", "Sensor: INTERNAL",
                "Gas Override: ACTIVE", "Defrost: Inactive");
        Phone.info("Office", "72°F", "Cooling", "Gas Assist: Enabled", "Sensor: Internal");
        Phone.info("Deck", "72°F", "Heating", "Gas Assist: Off", "Sensor: Remote");
    }
}
