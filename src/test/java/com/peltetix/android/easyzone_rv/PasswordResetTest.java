/*
 * Walks the lost-password screens for Alex. It asks for a code, fails once with a wrong one, then
 * resets with the mailed code. It lands on the device list signed in as Alex, with no further
 * screen started.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.peltetix.android.easyzone_rv.Accounts.AccountLostPasswordActivity;
import com.peltetix.android.easyzone_rv.Accounts.Account_LostP_emailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A forgotten password is reset with the mailed code, and the user is logged in once. */
@RunWith(HostRunner.class)
public class PasswordResetTest {
    @Test
    public void resetWithTheMailedCodeLogsIn() throws Exception {
        Activity accounts = Host.launch();
        User.tap(accounts, R.id.account_main_lost_password_btn);
        Activity ask = User.next(Account_LostP_emailActivity.class);
        User.type(ask, R.id.account_login_email_et, "alex@example.com");
        User.tap(ask, R.id.account_lost_p_btn);

        Activity reset = User.next(AccountLostPasswordActivity.class);
        User.waitFor(() -> "email sent".equals(ShadowToast.getTextOfLatestToast()));
        // The code is filed under the upper-case address, though the lower-case one was typed.
        String code = User.code("ALEX@EXAMPLE.COM");
        // A wrong code, one past the real one and kept to six digits: 004211 gives 004212, and
        // 999999 wraps to 000000.
        User.type(reset, R.id.account_lost_pword_con_number_et, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        User.type(reset, R.id.account_lost_new_password_et, "Trailer2025");
        User.tap(reset, R.id.account_lost_pword_next_btn);
        User.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: Invalid verification code provided"));
        // The failed attempt must leave the stored password unchanged.
        assertNotEquals("Trailer2025", EasyTouch_RV.mCurrentUser.Password);
        User.type(reset, R.id.account_lost_pword_con_number_et, code);
        User.tap(reset, R.id.account_lost_pword_next_btn);

        User.next(SelectControlActivity.class);
        assertEquals("ALEX@EXAMPLE.COM", EasyTouch_RV.mCurrentUser.eMail);
        // Nothing else was started after the device list, so the login happened once.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
