package com.peltetix.android.easyzone_rv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.peltetix.android.easyzone_rv.AWS.AWS_Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone around the device tests: the app started for Ann, a confirmed account of the cloud
 * stand-in with eight thermostats, and the activity stack as Android runs it: a screen started
 * comes on top of the one that started it, and a finished screen hands its result to the one
 * below, which comes back. Intents for other apps (the browser) are kept in {@link #outside}.
 */
final class Phone {
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    static final List<Intent> outside = new ArrayList<>();

    private Phone() {
    }

    public static class Ann extends Returning {
        public Ann() {
            super("ANN@EXAMPLE.COM");
        }
    }

    /** Max, whose four thermostats (350, 352, 353, 354; "Front Room" the first) have firmware up to 1.0.5. */
    public static class Max extends Returning {
        public Max() {
            super("MAX@EXAMPLE.COM");
        }
    }

    /** The signed-in app's cloud credentials (identity pool), as AWS_Service holds them. */
    static AWSCredentialsProvider credentials() {
        try {
            Field credentials = AWS_Service.class.getDeclaredField("credentialsProvider");
            credentials.setAccessible(true);
            return (AWSCredentialsProvider) credentials.get(EasyTouch_RV.mAWS_Service_Binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ann's device list as the cloud keeps it. */
    static String cloudDevices() {
        AmazonDynamoDBClient dynamo = new AmazonDynamoDBClient(credentials());
        dynamo.setRegion(Region.getRegion(Regions.US_EAST_1));
        return dynamo.getItem("User_Accounts", Map.of("email_address", new AttributeValue("ANN@EXAMPLE.COM"))).getItem().get("Thing_list").getS();
    }

    /** Mel, a confirmed account with a thermostat of each model that has an Info screen, all on newer firmware. */
    public static class Mel extends Returning {
        public Mel() {
            super("MEL@EXAMPLE.COM");
        }
    }

    /** Starts the app and waits for the account's device list read from the cloud. */
    static Activity start() {
        return start("Front Room");
    }

    /** Starts the app and waits for the account's device list, with the named device, read from the cloud. */
    static Activity start(String device) {
        Host.phone();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        until(() -> top() instanceof SelectControlActivity && shown().contains(device), 30000);
        return top();
    }

    static Activity top() {
        return screens.peek().get();
    }

    /** Lets the time pass on the main looper, following the screens as they come and go. */
    static Activity run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            follow();
        }
        return top();
    }

    /**
     * Lets time pass until the condition holds, at most the given time, the app's network threads
     * running too; on a busy machine at least 30 s of real time, which the network threads need.
     */
    static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + 30000;
        for (long t = 0; (t < millis || System.currentTimeMillis() < end) && !condition.getAsBoolean(); t += 100) {
            run(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    private static void follow() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() == null) {
                outside.add(started);
                continue;
            }
            screens.peek().pause().stop();
            try {
                screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        while (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = screens.pop();
            done.pause();
            screens.peek().restart();
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            screens.peek().resume();
            done.stop().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    static void tap(int id) {
        top().findViewById(id).performClick();
        run(100);
    }

    static void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    /** Taps the row of a list that shows the text. */
    static void tapRow(int list, String text) {
        ShadowListView rows = shadowOf((ListView) top().findViewById(list));
        rows.performItemClick(rows.findIndexOfItemContainingText(text));
        run(100);
    }

    static void tapSetting(int position) {
        RecyclerView rows = top().findViewById(R.id.settingsListElements);
        rows.scrollToPosition(position);
        run(100);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        run(100);
    }

    /** Presses the phone's back key. */
    static void back() {
        top().onBackPressed();
        run(100);
    }

    /**
     * Opens the device's control screen from the list and, once its status shows the room's
     * temperature, its Info screen; fails unless that shows the texts over the route it opened on
     * (Bluetooth). Goes back to the list.
     */
    static void info(String device, String room, String... texts) {
        tapRow(R.id.select_control_act_lv, device);
        if (!until(() -> shown().contains(room), 30000)) {
            throw new AssertionError(shown());
        }
        tap(R.id.u_info_ll);
        if (!until(() -> Arrays.stream(texts).allMatch(shown()::contains), 30000) || EasyTouch_RV.mConnectWifi) {
            throw new AssertionError(shown() + "\nover WiFi: " + EasyTouch_RV.mConnectWifi);
        }
        back();
        back();
    }

    /** Presses a button of the dialog showing. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run(100);
    }

    /** Starts a screen by intent, as the host would. */
    static void open(Class<? extends Activity> screen) {
        top().startActivity(new Intent(top(), screen));
        run(100);
    }

    /** The text of the dialog showing, else of the screen on top. */
    static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return Host.screen(top());
        }
        return Host.screen("Dialog", dialog.getWindow().getDecorView());
    }
}
