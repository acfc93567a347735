package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A confirmed account logs in at the app's start and its device list is read from the cloud. */
@RunWith(HostRunner.class)
@Config(application = AutoLoginTest.Pat.class)
public class AutoLoginTest {
    public static class Pat extends Returning {
        public Pat() {
            super("PAT@EXAMPLE.COM");
        }
    }

    @Test
    public void confirmedAccountLogsInAtStartAndReadsItsDevices() {
        Activity devices = Host.launch();
        assertEquals(SelectControlActivity.class, devices.getClass());
        User.waitFor(() -> Host.screen(devices).contains("Front Bedroom"));
        assertEquals("350123456", EasyTouch_RV.mThingArray.get(0).Serial_number);
    }
}
