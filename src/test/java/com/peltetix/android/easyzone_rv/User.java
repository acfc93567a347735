package com.peltetix.android.easyzone_rv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a user does on the app's screens, and the e-mail the cloud stand-in sends them. */
final class User {
    /** The screen in front; it goes to the background when the next one comes up, as on a phone. */
    private static ActivityController<?> front;

    private User() {
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void tap(Activity screen, int button) {
        screen.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass, for the main looper and the app's network threads alike, until done holds. */
    static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> "Timed out");
    }

    static void waitFor(BooleanSupplier done, Supplier<String> failure) {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the screen and brings it up. */
    static <T extends Activity> T next(Class<T> screen) {
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        List<String> started = new ArrayList<>();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = phone.getNextStartedActivity()) != null; ) {
                started.add(i.getComponent().getShortClassName());
                found[0] = i.getComponent().getClassName().equals(screen.getName()) ? i : null;
            }
            return found[0] != null;
        }, () -> screen.getSimpleName() + " not started; started: " + started);
        if (front != null) {
            front.pause().stop();
        }
        ActivityController<T> next = Robolectric.buildActivity(screen, found[0]).setup();
        front = next;
        return next.get();
    }

    /** Waits for a new dialog and gives its first line. */
    static String dialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_line1_tv)).getText().toString();
    }

    /** The code in the last mail sent to the address. */
    static String code(String email) throws IOException {
        List<String> mail = Files.readAllLines(Path.of(System.getProperty("cloud.dir"), "mail.txt"));
        for (int i = mail.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("To: " + Pattern.quote(email) + " .*Code: (\\d+)").matcher(mail.get(i));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("No mail to " + email);
    }
}
