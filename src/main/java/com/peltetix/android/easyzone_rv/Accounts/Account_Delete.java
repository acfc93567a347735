/*
 * Screen for removing the signed-in account. It pre-fills the email and password fields from
 * EasyTouch_RV.mCurrentUser, and its delete button asks the shared AWS service binder to remove
 * the user's stored data and then the user itself. Results come back as local broadcasts, which
 * mAWS_Receiver handles only while the screen is in the foreground, because it is registered in
 * onResume and unregistered in onPause. A confirmed user deletion clears the local user settings
 * and closes the screen. The same receiver also turns sign-in, sign-up and resend-code broadcasts
 * into toasts or into launches of other screens.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;
import com.peltetix.android.easyzone_rv.SelectControlActivity;

import java.util.Objects;

public class Account_Delete extends AppCompatActivity implements View.OnClickListener {
    /**
     * The tag comes from AccountConfirmUserActivity's canonical name, so log lines written here
     * show up under that class's tag.
     */
    static final String LOG_TAG = AccountConfirmUserActivity.class.getCanonicalName();

    /**
     * Holds this activity; the broadcast receiver uses it to start other activities.
     */
    Context mContext;

    Button mDelete, mCancel;

    EditText mEmailAddress, mPassword;

    /**
     * The application object cast to EasyTouch_RV; it is used only to clear user settings after a
     * confirmed deletion.
     */
    private EasyTouch_RV mEasyTouchApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        mContext = this;
        // The cast holds only if the manifest declares EasyTouch_RV as the application class;
        // otherwise it throws ClassCastException when the screen opens.
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        mDelete = (Button)findViewById(R.id.account_delete_now_btn);
        mDelete.setOnClickListener(this);

        mCancel = (Button)findViewById(R.id.account_delete_cancel_btn);
        mCancel.setOnClickListener(view -> { // lambda
            finish();
        });

        mEmailAddress = (EditText)findViewById(R.id.account_delete_email_et);
        // Both fields are filled only when the stored value is non-null, so for a user without
        // saved credentials they keep whatever the layout supplies.
        if(EasyTouch_RV.mCurrentUser.eMail != null) {
            mEmailAddress.setText(EasyTouch_RV.mCurrentUser.eMail);
        }

        mPassword = (EditText)findViewById(R.id.account_delete_password_et);
        if(EasyTouch_RV.mCurrentUser.Password != null) {
            mPassword.setText(EasyTouch_RV.mCurrentUser.Password);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the delete button is routed here; the cancel button has its own lambda that just
        // finishes the activity.
        if (view.getId() == R.id.account_delete_now_btn) {

// Delete User on AWS
            EasyTouch_RV.mAWS_Service_Binder.DeleteDynamoData();
            // Both calls are fired back to back and return nothing here; the outcome is handled by
            // the receiver's BA_AWS_DELETE_DATA and BA_COGNITO_USER_DELETED cases, and only the
            // user deletion closes the screen.
            EasyTouch_RV.mAWS_Service_Binder.deleteUser();
        }
    }

    // BroadCast Receivers
    private BroadcastReceiver mAWS_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle dataBundle;

            // A broadcast with no action makes requireNonNull throw. Each case reads its data from
            // the Bundle stored under the "STATE" extra.
            switch (Objects.requireNonNull(intent.getAction())) {

// Resend Code -------------------------------------------------------------------------
                case "AWS_SERVICE_RESEND_CODE_RESPONSE":
                    dataBundle = intent.getBundleExtra("STATE");
                    String mEmailSentCode = dataBundle.getString("email_sent");
                    String mEmailFailureCode = dataBundle.getString("email_failed");
                    // The sent address takes priority; when neither key is present, no toast is
                    // shown.
                    if(mEmailSentCode != null) {
                        Toast.makeText(getApplicationContext(), "eMail sent to: " + mEmailSentCode, Toast.LENGTH_LONG).show();
                    } else if ((mEmailFailureCode != null)) {
                        Toast.makeText(getApplicationContext(), "Error: " + mEmailFailureCode, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "BA_COGNITO_USER_DELETED":
                    dataBundle = intent.getBundleExtra("STATE");
                    String userDeleted = dataBundle.getString("STATE");
                    String userDeletedError = dataBundle.getString("MESSAGE");
                    // The service answers CONFIRMED or FAILED. On success the local user settings
                    // are cleared and the screen closes; a failure shows its message.
                    if("CONFIRMED".equals(userDeleted)) {
                        Toast.makeText(getApplicationContext(), "USER Deleted ", Toast.LENGTH_LONG).show();
                        mEasyTouchApp.DeleteUserSettings();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + userDeletedError, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "BA_AWS_DELETE_DATA":
                    dataBundle = intent.getBundleExtra("STATE");
                    String deleteData = dataBundle.getString("RESULT");
                    // Only an exact "SUCCESS" gives feedback; any other result, or a missing one,
                    // passes silently.
                    if("SUCCESS".equals(deleteData)) {
                        Toast.makeText(getApplicationContext(), "DATA Deleted ", Toast.LENGTH_LONG).show();
                    }

                    break;

// Cognito connection results ----------------------------------------------------------

                case "BA_COGNITO_CONNECTED":
                    dataBundle = intent.getBundleExtra("STATE");
                    String connectedState = dataBundle.getString("STATE");
                    // "CONNECTED" opens SelectControlActivity. "CONNECTION FAILED" shows the
                    // exception text unless it contains one of the three listed messages. Any
                    // other state does nothing.
                    if(connectedState.equals("CONNECTED")) {
                        // User is logged in
                        // switch to SelectControlActivity to show interface
                        Intent intent2 = new Intent(mContext, SelectControlActivity.class);
                        // On SDK 23 and below, FLAG_ACTIVITY_NEW_TASK is added before the start;
                        // newer versions launch with no extra flags.
                        if(Build.VERSION.SDK_INT <= 23) {
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        mContext.startActivity(intent2);
                    } else if (connectedState.equals("CONNECTION FAILED")) {
                        String errorMessage = dataBundle.getString("Exception");
                        if((errorMessage.contains("Incorrect username or password")) ||
                                (errorMessage.contains("User does not exist.")) ||
                                (errorMessage.contains("host cannot be reached"))){
                            // Do not show Toast for these errors
                        } else {
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

// Cognito sign up results ----------------------------------------------------------
                case "BA_COGNITO_SIGNUP":
                    dataBundle = intent.getBundleExtra("STATE");
                    String confirmableState = dataBundle.getString("STATE");
                    // Branches on the sign-up state string: CONFIRMED, UNCONFIRMED, FAILED and
                    // EMAIL_EXISTS each get their own handling, and any other value shows a
                    // generic error toast.
                    if(confirmableState.equals("CONFIRMED")) {
                        // User is confirmed
                        // switch to SelectControlActivity to show interface
                        Intent intent2 = new Intent(mContext, SelectControlActivity.class);
                        if(Build.VERSION.SDK_INT <= 23) {
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        EasyTouch_RV.AccountState = "confirmed";
                        // Mode 0 is Context.MODE_PRIVATE. The "state" key in "account_details"
                        // records "confirmed" so the value outlives the process.
                        SharedPreferences accountPreferences = getSharedPreferences("account_details", 0);
                        SharedPreferences.Editor editor = accountPreferences.edit();
                        editor.putString("state", EasyTouch_RV.AccountState);
                        // apply writes to disk asynchronously, so the login and activity start
                        // below do not wait for the write.
                        editor.apply();

                        // The login is requested before SelectControlActivity starts; its result
                        // arrives later as a BA_COGNITO_CONNECTED broadcast handled above.
                        EasyTouch_RV.mAWS_Service_Binder.userLogin();

                        mContext.startActivity(intent2);
                    } else if(confirmableState.equals("UNCONFIRMED")) {
                        // get medium to determine that code was sent
                        // switch to confirm activity
                        String letter_sent = dataBundle.getString("DESTINATION");
                        String code_medium = dataBundle.getString("MEDIUM");
                        // With no MEDIUM value the UNCONFIRMED state is ignored. A medium
                        // containing "EMAIL" opens the confirm screen, and any other medium just
                        // shows the DESTINATION text.
                        if (code_medium != null) {
                            if (code_medium.contains("EMAIL")) {
                                // Email sent
                                // switch to ConfirmUser
                                Intent intent2 = new Intent(mContext, AccountConfirmUserActivity.class);
                                if (Build.VERSION.SDK_INT <= 23) {
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                mContext.startActivity(intent2);
                            } else {
                                // code sent by another medium
                                Toast.makeText(getApplicationContext(), letter_sent, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if(confirmableState.equals("FAILED")) {
                        String sign_up_error_msg = dataBundle.getString("MESSAGE");
                        String letter_sent = dataBundle.getString("DESTINATION");
                        // Known error texts are matched by substring. For example, a message
                        // containing "CodeMismatchException" gives the resend-code hint, while an
                        // existing-email message silently retries with userLogin.
                        if (sign_up_error_msg != null){
                            if (sign_up_error_msg.contains("UserNotFoundException")) {
                                Toast.makeText(getApplicationContext(), "User not found. Try logging in again or create a new ID.", Toast.LENGTH_LONG).show();
                            } else if (sign_up_error_msg.contains("CodeMismatchException")){
                                Toast.makeText(getApplicationContext(), "Code sent is not valid. Try again or click resend code for a new code.", Toast.LENGTH_LONG).show();
                            } else if (sign_up_error_msg.contains("An account with the given email already exists.")) {
                                // account exists - log user in
                                EasyTouch_RV.mAWS_Service_Binder.userLogin();
                            } else if(sign_up_error_msg.contains("Current status is CONFIRMED")) {
                                // already confirmed - nothing to show
                            } else {
                                Toast.makeText(getApplicationContext(), sign_up_error_msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Without an error message, the DESTINATION value is shown instead,
                            // and it may itself be null.
                            Toast.makeText(getApplicationContext(), letter_sent, Toast.LENGTH_LONG).show();
                        }
                    } else if(confirmableState.equals("EMAIL_EXISTS")) {

                        Toast.makeText(getApplicationContext(), "email already exists. Try resetting password.", Toast.LENGTH_LONG).show();

                    } else {

                        // some unknown error
                        Toast.makeText(getApplicationContext(), "Unknown confirmation error.", Toast.LENGTH_LONG).show();
                    }
                    break;

                // Registered actions with no case here, such as DYNAMO_CREATED_NEW_USER and the
                // three password-reset actions, only produce this log line.
                default:
                    Log.i(LOG_TAG, "Unhandled message received");
                    break;
            }
        }
    };

// Manage Receivers
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset to null keep a later call from unregistering the same
        // receiver twice.
        if (mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
            mAWS_Receiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means broadcasts sent while another screen covers this one are
        // never seen here.
        if (mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, matching the unregister in onPause, so the
        // receiver is attached only while the screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAWS_Receiver, getFilter());
    }

    private IntentFilter getFilter() {

        IntentFilter filter = new IntentFilter();

        // The filter decides which actions reach onReceive; an action missing here is never
        // delivered, even if a case exists for it.
        filter.addAction("BA_COGNITO_CONNECTED"); // connected state intents
        filter.addAction("BA_COGNITO_SIGNUP"); // registration state intents
        filter.addAction("DYNAMO_CREATED_NEW_USER");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SENT");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_FAIL");
        filter.addAction("AWS_SERVICE_RESEND_CODE_RESPONSE");
        filter.addAction("BA_AWS_DELETE_DATA");
        filter.addAction("BA_COGNITO_USER_DELETED");

        return filter;
    }
}
