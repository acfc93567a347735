/*
 * Follows a new account from the main account screen through the name and e-mail screens to the
 * confirmation screen, then reads the mailed code from the cloud's mail log. Each User.next waits
 * until the app starts the screen and brings that screen to the front, so the steps must run in
 * this order.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.peltetix.android.easyzone_rv.Accounts.AccountConfirmUserActivity;
import com.peltetix.android.easyzone_rv.Accounts.AccountEmailActivity;
import com.peltetix.android.easyzone_rv.Accounts.AccountUserNameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Sign up with names, e-mail and a password that keeps the rules; a code is mailed. */
@RunWith(HostRunner.class)
public class SignUpTest {
    @Test
    public void signUpMailsACodeAndAsksForIt() throws Exception {
        Activity accounts = Host.launch();
        User.tap(accounts, R.id.account_main_new_account_btn);
        Activity names = User.next(AccountUserNameActivity.class);
        User.type(names, R.id.account_delete_email_et, "Casey");
        User.type(names, R.id.account_delete_password_et, "Meadows");
        User.tap(names, R.id.account_delete_now_btn);

        Activity email = User.next(AccountEmailActivity.class);
        User.type(email, R.id.account_login_email_et, "casey@example.com");
        User.type(email, R.id.account_login_password_et, "camper2024");
        User.tap(email, R.id.account_login_next_btn);
        // The two passwords differ only in the case of the first letter, so the rejected one fails
        // for lacking a capital.
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        User.type(email, R.id.account_login_password_et, "Camper2024");
        User.tap(email, R.id.account_login_next_btn);

        Activity confirm = User.next(AccountConfirmUserActivity.class);
        // The address typed in lower case comes back upper-cased, and User.code must be given that
        // form, since it matches the address exactly.
        assertEquals("Email was sent to: CASEY@EXAMPLE.COM.", ((TextView) confirm.findViewById(R.id.account_lost_verify_tv)).getText().toString());
        assertEquals(6, User.code("CASEY@EXAMPLE.COM").length());
    }
}
