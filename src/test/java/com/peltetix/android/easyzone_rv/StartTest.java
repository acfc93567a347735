package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;

import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {
    @Test
    public void freshInstallOpensTheAccountScreen() {
        assertEquals(Account_MainScreen.class, Host.launch().getClass());
    }
}
