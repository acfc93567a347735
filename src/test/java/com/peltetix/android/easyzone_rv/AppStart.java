package com.peltetix.android.easyzone_rv;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start as its host makes it: MainActivity launched on a phone with permissions granted
 * and Bluetooth on, the splash timers run, and the screen that shows printed. Run it with the
 * README's start command; it is not part of the test run.
 */
@RunWith(HostRunner.class)
public class AppStart {
    @Test
    public void start() {
        System.out.println(Host.screen(Host.launch()));
    }
}
