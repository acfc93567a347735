package com.peltetix.android.easyzone_rv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.AWS.AWS_Service;
import com.peltetix.android.easyzone_rv.AWS.IoT_Service;
import com.peltetix.android.easyzone_rv.Bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The phone around the app: permissions granted and Bluetooth on as on a user's phone, the app's
 * services created and bound as Android binds them, and the screens the app starts brought up.
 */
public final class Host {
    private Host() {
    }

    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        for (Class<? extends Service> service : java.util.List.of(AWS_Service.class, IoT_Service.class, BluetoothLeService.class)) {
            Intent intent = new Intent(app, service);
            Service created = Robolectric.buildService(service, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), created.onBind(intent));
        }
        return app;
    }

    /** Starts the launcher activity and lets the splash timers run. */
    public static Activity launch() {
        phone();
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        return next(splash, Duration.ofSeconds(3));
    }

    /** Runs the main looper for the given time and brings up the activity that was started, if any. */
    public static Activity next(Activity current, Duration time) {
        ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            return current;
        }
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as a user reads it: the activity's name, then each text shown. */
    public static String screen(Activity activity) {
        return screen(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    /** A window as a user reads it: its name, then each text shown. */
    static String screen(String name, View window) {
        StringBuilder text = new StringBuilder(name);
        texts(window, text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
