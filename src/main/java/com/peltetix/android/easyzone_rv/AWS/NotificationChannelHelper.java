/*
 * Static helper that builds a NotificationChannel from an id, a visible name and an importance; it
 * cannot be instantiated.
 */
package com.peltetix.android.easyzone_rv.AWS;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {
    private NotificationChannelHelper() { }

    public static void prepare() {}

    public static NotificationChannel create(
            String id,
            CharSequence name,
            int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
