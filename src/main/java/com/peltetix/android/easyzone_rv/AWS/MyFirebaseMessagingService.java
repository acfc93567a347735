/*
 * Handles Firebase Cloud Messaging events: it passes FCM registration tokens to the app through a
 * local broadcast and turns incoming data messages into system notifications. getToken_2 asks
 * Firebase for the current token and onNewToken reacts to a refreshed one. Both reach
 * sendBroadcast, which sends the token and a status text under the FBMS_TOKEN action.
 * onMessageReceived registers the notification channel first, then reads a title and body from the
 * data payload and posts a notification that opens SelectControlActivity when tapped.
 */
package com.peltetix.android.easyzone_rv.AWS;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltetix.android.easyzone_rv.R;
import com.peltetix.android.easyzone_rv.SelectControlActivity;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    public static final String FBMS_TOKEN = "FBMS_TOKEN";
    public static final String FBMS_TOKEN_MSG = "FBMS_TOKEN_MSG";

    private  static  final  String LOG_TAG= MyFirebaseMessagingService.class.getCanonicalName();

    /**
     * Set only by getToken_2; when null, the broadcast goes through the service itself.
     */
    private Context mContext;

    /**
     * Every notification uses this code and an equal intent, so they all resolve to the same
     * PendingIntent.
     */
    public  static final  Integer   PENDINGINTENTCODE = 0;

    // fetches the current FCM token and broadcasts it
    public void getToken_2(Context context) {

        mContext = context;

        // The fetch is asynchronous, and a failed task is logged and sends no broadcast.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(LOG_TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    // Log it
                    Log.d(LOG_TAG, token);

                    sendBroadcast(token, "OK");
                });
    }

    // broadcasts a refreshed token when the user has a saved password
    @Override
    public void onNewToken(String token)
    {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        SharedPreferences settings = getSharedPreferences("user_details", 0);
        // A missing password reads as an empty string of length 0.
        String pswd = settings.getString("password", "");

        // For example, a four-character password sends the token, but three characters or none do
        // not.
        if (pswd.length() > 3) {
            sendBroadcast(token, "OK");
        }
    }

    private void  sendBroadcast(String token, String tokenMsg)
    {
        // Send intent to the activity to update UI
        Intent dataAvailableIntent = new Intent(FBMS_TOKEN);
        dataAvailableIntent.putExtra(FBMS_TOKEN, token);
        dataAvailableIntent.putExtra(FBMS_TOKEN_MSG, tokenMsg);

        // Broadcast; the service itself is used when no context was given
        LocalBroadcastManager.getInstance(mContext != null ? mContext : this).sendBroadcast(dataAvailableIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Runs on every message; on Android 8 and later the channel must exist before notify, and
        // re-registering the same id does not add a second channel.
        createNotificationChannel();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

            // A missing key gives null, and that part of the notification stays empty.
            String msg = remoteMessage.getData().get("pinpoint.notification.body");
            String msgTitle = remoteMessage.getData().get("pinpoint.notification.title");

            // build an intent to go to the select control Activity
            Intent intent = new Intent(this, SelectControlActivity.class);
            // Tapping starts the activity in a fresh task, clearing any existing one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, PENDINGINTENTCODE, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            // Builds a notification representing the message received
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(this, getString(R.string.channel_name))
                            .setSmallIcon(R.drawable.rv_icon_1024)
                            .setContentTitle(msgTitle)
                            .setContentText(msg)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

            // Display the notification
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A random id from 1 to 65000 keeps most notifications separate; two messages drawing
            // the same id replace one another.
            notificationManager.notify(new Random().nextInt(65000) + 1, notification.build());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            NotificationChannelHelper.prepare();

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id is the channel_name string, the same id the notification Builder
            // uses.
            NotificationChannel mChannel = NotificationChannelHelper
                    .create(getString(R.string.channel_name), name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
