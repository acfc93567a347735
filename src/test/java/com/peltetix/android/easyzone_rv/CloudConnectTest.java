/*
 * Follows the cloud path. A local broadcast receiver captures the tokens sent at sign-in, and the
 * test waits for the IoT connection flag. A thermostat that joins MQTT with the phone's
 * credentials must then show its ambient on the control screen. The one-element array lets the
 * anonymous receiver store the Bundle for the test to read.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import thermostat.Thermostat;

/**
 * The cloud path: the sign-in hands its tokens on, and a thermostat out of Bluetooth range is
 * reached over MQTT on its topic.
 */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class CloudConnectTest {
    @Test
    public void connectsThroughTheCloud() throws Exception {
        Thermostat garage = new Thermostat("355100500", "1.0.6.1", "Camper2024");
        // A distinct ambient of 66 lets the final check tell this unit's status apart.
        garage.zones.get(0).values.put("ambient", 66);
        Bundle[] tokens = new Bundle[1];
        // The receiver is registered before Phone.start so the broadcast sent during sign-in is
        // caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens[0] = intent.getBundleExtra("STATE");
            }
        }, new IntentFilter("BA_COGNITO_CONNECTED"));
        Phone.start();
        assertTrue(Phone.until(() -> EasyTouch_RV.mIoT_IsConnected, 60000));
        // If no broadcast came, tokens[0] is null and this line fails; the id and refresh tokens
        // must also differ.
        assertNotEquals(tokens[0].getString("id_token"), tokens[0].getString("refresh_token"));
        // The unit goes online only after the app is connected, using the app's credentials and
        // the endpoint from its string resources.
        garage.online(Phone.credentials(), Phone.top().getString(R.string.aws_iot_endpoint));

        Phone.tapRow(R.id.select_control_act_lv, "Garage");
        assertTrue(Phone.until(() -> Phone.shown().contains("66°F"), 30000));
    }
}
