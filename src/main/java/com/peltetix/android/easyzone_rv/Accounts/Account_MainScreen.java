/*
 * Entry hub for account actions, with buttons that open the login, new-account, lost-password and
 * delete-account screens. Each launch adds FLAG_ACTIVITY_NEW_TASK only on SDK 23 and below. The
 * Bluetooth-only button stays hidden, and back presses are ignored, so the user leaves this screen
 * only through one of the launched screens.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.peltetix.android.easyzone_rv.R;

public class Account_MainScreen extends AppCompatActivity {
    /**
     * The log tag is taken from AccountConfirmUserActivity, not from this class.
     */
    static final String LOG_TAG = AccountConfirmUserActivity.class.getCanonicalName();

    Button mLoginBtn, mNewAccountBtn, mLostPasswordBtn, mBluetoothBtn, mDeleteAccountBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_main_screen);

        mLoginBtn = (Button)findViewById(R.id.account_main_login_btn);
        mLoginBtn.setOnClickListener(view -> { // lambda
            Intent intent = new Intent(this, AccountLoginActivity.class);
            // The same SDK check is repeated for every button; on newer versions the activity
            // starts in the current task with no extra flags.
            if(Build.VERSION.SDK_INT <= 23) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        });

        mNewAccountBtn = (Button)findViewById(R.id.account_main_new_account_btn);
        mNewAccountBtn.setOnClickListener(view -> { // lambda here
            Intent intent = new Intent(this, AccountUserNameActivity.class);
            if(Build.VERSION.SDK_INT <= 23) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        });

        mLostPasswordBtn = (Button)findViewById(R.id.account_main_lost_password_btn);
        mLostPasswordBtn.setOnClickListener(view -> { // lambda - if lost password, go to change password page
            Intent intent = new Intent(this, Account_LostP_emailActivity.class);
            if(Build.VERSION.SDK_INT <= 23) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        });

        mDeleteAccountBtn = (Button)findViewById(R.id.account_main_delete_account_btn);
        mDeleteAccountBtn.setOnClickListener(view -> { // lambda here
            Intent intent = new Intent(this, Account_Delete.class);
            if(Build.VERSION.SDK_INT <= 23) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        });

        mBluetoothBtn = (Button)findViewById(R.id.account_main_bluetooth_only_btn);
        // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it and
        // blocking taps.
        mBluetoothBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaving the body empty and not calling super means a back press does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // back navigation disabled on this screen
    }
}
