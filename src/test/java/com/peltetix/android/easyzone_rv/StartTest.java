/*
 * With no preset application, the app starts as on a fresh install; launching must give the
 * account screen and start no other screen after it.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class StartTest {
    @Test
    public void freshInstallOpensTheAccountScreenOnce() {
        assertEquals(Account_MainScreen.class, Host.launch().getClass());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
