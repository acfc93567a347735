package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/** The cloud path: a thermostat out of Bluetooth range is reached over MQTT on its topic. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class CloudConnectTest {
    @Test
    public void connectsThroughTheCloud() throws Exception {
        Thermostat garage = new Thermostat("355100500", "1.0.6.1", "Camper2024");
        garage.zones.get(0).values.put("ambient", 66);
        Phone.start();
        assertTrue(Phone.until(() -> EasyTouch_RV.mIoT_IsConnected, 60000));
        garage.online(Phone.credentials(), Phone.top().getString(R.string.aws_iot_endpoint));

        Phone.tapRow(R.id.select_control_act_lv, "Garage");
        assertTrue(Phone.until(() -> Phone.shown().contains("66°F"), 30000));
    }
}
