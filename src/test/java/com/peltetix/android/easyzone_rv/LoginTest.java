/*
 * Drives the account screens through four logins: wrong password, unknown user, an account sent to
 * confirmation, then a good login that reaches the device list. Each attempt fills both fields and
 * taps login through logIn.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.peltetix.android.easyzone_rv.Accounts.AccountConfirmUserActivity;
import com.peltetix.android.easyzone_rv.Accounts.AccountLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Log in from the account screen; the stand-in checks the password by SRP. */
@RunWith(HostRunner.class)
public class LoginTest {
    @Test
    public void logInChecksTheUserAndPassword() {
        Activity accounts = Host.launch();
        User.tap(accounts, R.id.account_main_login_btn);
        Activity login = User.next(AccountLoginActivity.class);

        logIn(login, "LEE@EXAMPLE.COM", "Camper2025");
        // Known user, wrong password: the message does not say which of the two was wrong.
        assertEquals("Incorrect user name or password.", User.dialog(null));
        logIn(login, "NOBODY@EXAMPLE.COM", "Camper2024");
        assertEquals("Incorrect user name", User.dialog(ShadowDialog.getLatestDialog()));
        logIn(login, "DANA@EXAMPLE.COM", "Camper2024");
        // Dana's correct password leads to the confirm screen rather than the device list.
        User.next(AccountConfirmUserActivity.class);

        // Starts again from the account screen that was launched first.
        User.tap(accounts, R.id.account_main_login_btn);
        login = User.next(AccountLoginActivity.class);
        logIn(login, "LEE@EXAMPLE.COM", "Camper2024");
        User.next(SelectControlActivity.class);
    }

    private static void logIn(Activity login, String email, String password) {
        User.type(login, R.id.account_login_email_et, email);
        User.type(login, R.id.account_login_password_et, password);
        User.tap(login, R.id.account_login_btn);
    }
}
