/*
 * Deletes a signed-in account from the settings. The test waits for the cloud connection, goes
 * from settings to the account screen and on to the delete screen, and confirms the delete. It
 * then checks the toast and the cleared local user. Finally it tries to log in again with the same
 * name and password, which must be refused.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.Accounts.AccountLoginActivity;
import com.peltetix.android.easyzone_rv.Accounts.Account_Delete;
import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;
import com.peltetix.android.easyzone_rv.SelectSettings.SelectSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A logged-in user deletes the account from the settings; it is gone from the cloud and the phone. */
@RunWith(HostRunner.class)
@Config(application = DeleteAccountTest.Kim.class)
public class DeleteAccountTest {
    /**
     * Application started from Returning with this account's name, so the test begins as that
     * returning account.
     */
    public static class Kim extends Returning {
        public Kim() {
            super("KIM@EXAMPLE.COM");
        }
    }

    @Test
    public void deleteRemovesTheAccount() {
        Activity devices = Host.launch();
        // The settings button alone is not enough; mCognitoConnected must also be set before the
        // delete path is used.
        User.waitFor(() -> EasyTouch_RV.mCognitoConnected && devices.findViewById(R.id.select_settings) != null);
        User.tap(devices, R.id.select_settings);
        Activity settings = User.next(SelectSettings.class);
        // The RecyclerView's rows exist only after layout, so the fifth child is waited for before
        // it is clicked; index 4 opens the account screen.
        User.waitFor(() -> ((RecyclerView) settings.findViewById(R.id.settingsListElements)).getChildCount() > 4);
        ((RecyclerView) settings.findViewById(R.id.settingsListElements)).getChildAt(4).performClick();
        Activity accounts = User.next(Account_MainScreen.class);
        User.tap(accounts, R.id.account_main_delete_account_btn);
        Activity delete = User.next(Account_Delete.class);
        User.tap(delete, R.id.account_delete_now_btn);
        // The delete screen finishing marks the end of the delete before the results are checked.
        User.waitFor(delete::isFinishing);
        assertTrue(ShadowToast.showedToast("USER Deleted "));
        // The phone's stored user has its address cleared.
        assertEquals(null, EasyTouch_RV.mCurrentUser.eMail);

        User.tap(accounts, R.id.account_main_login_btn);
        Activity login = User.next(AccountLoginActivity.class);
        User.type(login, R.id.account_login_email_et, "kim@example.com");
        User.type(login, R.id.account_login_password_et, "Camper2024");
        User.tap(login, R.id.account_login_btn);
        // The same login must now fail with Incorrect user name, which shows that the account is
        // gone from the cloud.
        assertEquals("Incorrect user name", User.dialog(null));
    }
}
