package com.peltetix.android.easyzone_rv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * The thermostats whose Info screen reads out their sensors: U_Thermostat opens
 * Info_347_GE and Info_358_Atwood, which show the temperatures, voltage and sensor choice the
 * thermostat sends as ExtraData.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Mel.class)
public class InfoSensorTest {
    @Test
    public void infoScreensShowTheThermostatsSensors() {
        Thermostat den = new Thermostat("347200100", "1.0.6.2", "Camper2024");
        den.system.put("remoteSensor", 1);
        den.system.put("outCoil", 255);
        den.system.put("vdc", 1250);
        Thermostat cabin = new Thermostat("358200800", "1.0.6.2", "Camper2024");
        cabin.zones.get(0).values.put("outside", 40);
        Phone.start("Den");
        den.switchOn();
        cabin.switchOn();

        Phone.info("Den", "72°F", "Outside Air Sensor\n  85°F", "Inside Coil\n  55°F", "Outside Coil\n  Bad Sensor",
                "Supply Voltage (VDC)\n  12.5", "Using Remote Inside Sensor");
        Phone.info("Cabin", "72°F", "Ambient Sensor: INTERNAL", "Face Plate: 72°F", "Room Sensor: Not Valid",
                "Inside Coil: 55°F", "Outside Coil: 95°F", "Outside Air: 40°F");
    }
}
