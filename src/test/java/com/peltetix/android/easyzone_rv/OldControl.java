package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** What the tests of the older control screens (firmware up to 1.0.5) share: Ned's phone, and a tap followed through. */
final class OldControl {
    private OldControl() {
    }

    /** Ned's four thermostats (355, 356, 357, 359) have the older firmware; the first is the Front Room. */
    public static class Ned extends Returning {
        public Ned() {
            super("NED@EXAMPLE.COM");
        }
    }

    /** Taps the control, waits for the thermostat to take the change, and for the screen to show it in the status after. */
    static void step(int control, BooleanSupplier taken, String text) {
        Phone.tap(control);
        shows(taken, text);
        Phone.run(5000);
        shows(taken, text);
    }

    /** Waits for the thermostat's state to hold and the screen to show the text (a pattern). */
    static void shows(BooleanSupplier taken, String text) {
        boolean done = Phone.until(() -> taken.getAsBoolean() && Pattern.compile(text).matcher(Phone.shown()).find(), 30000);
        assertTrue(text + " not on\n" + Phone.shown(), done);
    }
}
