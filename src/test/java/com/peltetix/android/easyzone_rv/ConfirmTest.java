/*
 * Takes an unconfirmed sign-in through the confirmation screen. A wrong code must give the
 * invalid-code toast, and Resend must report the mail with a masked address. The code that
 * User.code gives for the account then leads to the device list, with AccountState set to
 * confirmed. Each screen is got with User.next before its fields are used.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.peltetix.android.easyzone_rv.Accounts.AccountConfirmUserActivity;
import com.peltetix.android.easyzone_rv.Accounts.AccountLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** An unconfirmed account is confirmed with the mailed code, after a wrong code and a resend. */
@RunWith(HostRunner.class)
public class ConfirmTest {
    @Test
    public void confirmWithTheMailedCode() throws Exception {
        Activity accounts = Host.launch();
        User.tap(accounts, R.id.account_main_login_btn);
        Activity login = User.next(AccountLoginActivity.class);
        User.type(login, R.id.account_login_email_et, "sam@example.com");
        User.type(login, R.id.account_login_password_et, "Camper2024");
        User.tap(login, R.id.account_login_btn);

        Activity confirm = User.next(AccountConfirmUserActivity.class);
        // 123456 serves as a wrong code; only the code read back through User.code is expected to
        // pass.
        User.type(confirm, R.id.account_lost_verify_et, "123456");
        User.tap(confirm, R.id.account_lost_verify_next_btn);
        User.waitFor(() -> "Code sent is not valid. Try again or click resend code for a new code.".equals(ShadowToast.getTextOfLatestToast()));
        User.tap(confirm, R.id.account_verify_resend_code_btn);
        User.waitFor(() -> "eMail sent to: S***@E***".equals(ShadowToast.getTextOfLatestToast()));
        // User.code is asked with the upper-case form of the account name.
        User.type(confirm, R.id.account_lost_verify_et, User.code("SAM@EXAMPLE.COM"));
        User.tap(confirm, R.id.account_lost_verify_next_btn);

        // Reaching the device list is the first sign that confirmation succeeded.
        User.next(SelectControlActivity.class);
        assertEquals("confirmed", EasyTouch_RV.AccountState);
    }
}
