/*
 * Walks the settings list opened from the device list, tapping rows by position: row 1 switches
 * units, row 5 opens the help page and row 4 goes to the account screen. The test first waits up
 * to a minute for the IoT connection.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;
import com.peltetix.android.easyzone_rv.SelectSettings.SelectSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The settings reached from the device list: units, help page, connection codes, back, change account. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class SelectSettingsTest {
    @Test
    public void settingsRows() {
        Phone.start();
        assertTrue(Phone.until(() -> EasyTouch_RV.mIoT_IsConnected, 60000));
        Phone.tap(R.id.select_settings);
        assertTrue(Phone.shown(), Phone.shown().contains("Units: °F"));
        Phone.tapSetting(1);
        assertTrue(Phone.shown().contains("Units: °C"));
        // The unit choice is kept as a boolean in this preferences file, true for Celsius.
        assertTrue(Phone.top().getSharedPreferences("example.android.easyzone_rv", Context.MODE_PRIVATE).getBoolean("com.example.app.celsius", false));

        Phone.tapSetting(5);
        // The help row sends the page's address as the first intent recorded leaving the app.
        assertEquals("https://www.thermovendor.example/products_easytouch_rv_thermostat_touchscreen.cfm#EasyTouchRVIcons",
                Phone.outside.get(0).getDataString());
        assertTrue(Phone.shown(), Phone.shown().endsWith("ThermoVendor Website Help"));

        Phone.top().onBackPressed();
        // Back from the help page lands on the device list, which Phone.run returns as the top
        // screen.
        assertTrue(Phone.run(100) instanceof SelectControlActivity);
        Phone.tap(R.id.select_settings);
        assertTrue(Phone.top() instanceof SelectSettings);
        Phone.tapSetting(4);
        assertTrue(Phone.top() instanceof Account_MainScreen);
    }
}
