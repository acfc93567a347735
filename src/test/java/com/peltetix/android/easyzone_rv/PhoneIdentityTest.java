/*
 * Launches the app signed in as a returning account, waits for its IoT connection flag, and then
 * checks that a certificate entry was stored in a keystore under the app's files directory.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** After log-in the phone gets its IoT certificate, keeps it, and connects to MQTT with it. */
@RunWith(HostRunner.class)
@Config(application = PhoneIdentityTest.Jo.class)
public class PhoneIdentityTest {
    /**
     * Jo fixes the account's e-mail; the Config annotation makes it the application for this test.
     */
    public static class Jo extends Returning {
        public Jo() {
            super("JO@EXAMPLE.COM");
        }
    }

    @Test
    public void certificateIsCreatedStoredAndConnects() {
        Host.launch();
        User.waitFor(() -> EasyTouch_RV.mIoT_IsConnected);
        // The entry is found only with this exact alias, directory, keystore file name and
        // password.
        assertTrue(AWSIotKeystoreHelper.keystoreContainsAlias("default",
                RuntimeEnvironment.getApplication().getFilesDir().getPath(), "iot_keystore", "password"));
    }
}
