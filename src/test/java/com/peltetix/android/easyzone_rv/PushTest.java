/*
 * Drives the push path: the messaging service gets a new token before the app starts, the
 * account's token list must then hold it, and a data message must raise a notification. The token
 * list comes back as a local broadcast, which the test catches and polls for. The token is handed
 * over before Host.launch and must still reach the account once the app is up.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.peltetix.android.easyzone_rv.AWS.AWS_Service;
import com.peltetix.android.easyzone_rv.AWS.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's new push token is stored in the account's push list beside the account's other
 * phones, and a push message shows a notification that opens the device list.
 */
@RunWith(HostRunner.class)
@Config(application = PushTest.Robin.class)
public class PushTest {
    public static class Robin extends Returning {
        public Robin() {
            super("ROBIN@EXAMPLE.COM");
        }

        @Override
        public void onCreate() {
            // Writes the phone's unique ID before super.onCreate, so the app already finds
            // robin-phone when it starts.
            getSharedPreferences("Unique_ID", MODE_PRIVATE).edit().putString("Unique_ID", "robin-phone").apply();
            super.onCreate();
        }
    }

    @Test
    public void newTokenIsStoredAndAMessageShowsANotification() throws Exception {
        Context app = Host.phone();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        messaging.onNewToken("robin-new-token");
        Host.launch();

        // A one-element array lets the anonymous receiver store a value the test can read; it
        // starts empty so contains works before any broadcast arrives.
        String[] stored = {""};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stored[0] = intent.getStringExtra(AWS_Service.BA_PUSH_TOKENS);
            }
        }, new IntentFilter(AWS_Service.BA_PUSH_TOKENS));
        // The receiver only updates stored when a broadcast arrives, so each poll asks the service
        // binder to reread the account.
        User.waitFor(() -> {
            EasyTouch_RV.mAWS_Service_Binder.readAccountInfo();
            return stored[0].contains("robin-new-token");
        });
        // The tablet's token must remain and the old one must be gone, so the new token takes the
        // place of the phone's earlier entry instead of being added beside it.
        assertTrue(stored[0], stored[0].contains("robin-tablet-token") && !stored[0].contains("robin-old-token"));

        messaging.onMessageReceived(new RemoteMessage.Builder("robin-new-token")
                .addData("pinpoint.notification.title", "Front Bedroom").addData("pinpoint.notification.body", "Low temperature").build());
        // The first notification is checked: its text must be the message's body field, and its
        // tap intent must open SelectControlActivity.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Low temperature", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SelectControlActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
