/*
 * Shows the address a verification code was sent to, and lets the user submit that code or ask for
 * a new one through the shared service binder on the application class. Button taps only start
 * requests. Their results come back later as local broadcasts, which the receiver handles while
 * the screen is resumed. A confirmed sign-up is saved to shared preferences, followed by a login
 * call and a move to the control selection screen. Failures and other outcomes are shown as
 * toasts.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;
import com.peltetix.android.easyzone_rv.SelectControlActivity;

import java.util.Objects;

public class AccountConfirmUserActivity extends AppCompatActivity {
    /**
     * Tag used by the receiver's default branch to log actions it has no case for.
     */
    static final String LOG_TAG = AccountConfirmUserActivity.class.getCanonicalName();

    /**
     * Assigned near the end of onCreate, after the listeners that read it are set. Those listeners
     * run only on a click, so the field is filled by then.
     */
    EditText mVerifyCode;
    /**
     * Disabled when tapped and enabled again only in onResume. onResume dereferences it, so it
     * relies on onCreate having already run.
     */
    Button mResend;


    private Context mContext;
    private EasyTouch_RV mEasyTouchApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_confirm_user);
        mContext = this;
        // The cast requires the manifest's application class to be EasyTouch_RV. The result is
        // used only as the context for toasts.
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();


        TextView mVerifyTV = findViewById(R.id.account_lost_verify_tv);
        // Reads the static current user, which must be set before this screen starts, or the eMail
        // access fails.
        mVerifyTV.setText("Email was sent to: " + EasyTouch_RV.mCurrentUser.eMail + ".");

        Button mVerifyNext = findViewById(R.id.account_lost_verify_next_btn);
        mVerifyNext.setOnClickListener(dynamo -> {
            // Requires at least five characters: "1234" shows the toast and "12345" is sent.
            // Content is not checked, so letters pass too.
            if (mVerifyCode.getText().toString().length() > 4) {
                // The outcome arrives later as a BA_COGNITO_SIGNUP broadcast, handled in the
                // receiver below.
                EasyTouch_RV.mAWS_Service_Binder.confirmUser(EasyTouch_RV.mCurrentUser.eMail, mVerifyCode.getText().toString());
            } else {
                Toast.makeText(mEasyTouchApp, "Please enter a valid number.", Toast.LENGTH_SHORT).show();
            }
        });


        mResend = findViewById(R.id.account_verify_resend_code_btn);
        mResend.setOnClickListener(resend -> {
            // Disabling blocks repeat requests. A resend response does not enable it again;
            // leaving and returning to the screen does.
            mResend.setEnabled(false);
            EasyTouch_RV.mAWS_Service_Binder.resendCode(EasyTouch_RV.mCurrentUser.eMail);
        });


        mVerifyCode = findViewById(R.id.account_lost_verify_et);
    }

    // Stop listening (unregister) for broadcast messages //
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has normally unregistered already by this point. Clearing the field marks the
        // receiver as released.
        if(mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
            mAWS_Receiver = null;
        }
    }


    // Stop listening (unregister) for broadcast messages //
    @Override
    protected void onPause() {
        super.onPause();
        if(mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
        }
    }

    // Start listening (register) for broadcast messages //
    @Override
    protected void onResume() {
        super.onResume();
        mResend.setEnabled(true);
        // Registering on every resume, and unregistering in onPause, means broadcasts sent while
        // the screen is hidden are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAWS_Receiver, getFilter());
    }

    /**
     * Several of these actions have no case in the receiver, so they only reach the default log
     * line.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BA_COGNITO_CONNECTED");
        filter.addAction("BA_COGNITO_SIGNUP");
        filter.addAction("DYNAMO_CREATED_NEW_USER");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SENT");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_FAIL");
        filter.addAction("AWS_SERVICE_RESEND_CODE_RESPONSE");
        return filter;
    }

    /**
     * Created during construction, so it exists before onCreate and before the first onResume
     * registers it.
     */
    private BroadcastReceiver mAWS_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Throws if a broadcast carries no action.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "BA_COGNITO_SIGNUP":
                    // Expects a nested "STATE" bundle that itself holds a "STATE" string. The
                    // comparisons below dereference both without a check.
                    Bundle mSignUp = intent.getBundleExtra("STATE");
                    String mState = mSignUp.getString("STATE");

                    if (mState.equals("CONFIRMED")) {
                        Intent activityIntent = new Intent(mContext, SelectControlActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is added only on API 23 and below. On later
                        // versions the activity context starts the screen in the current task.
                        if (Build.VERSION.SDK_INT <= 23) {
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // Saved in private mode under "account_details"/"state", so the confirmed
                        // status survives restarts.
                        EasyTouch_RV.AccountState = "confirmed";
                        SharedPreferences.Editor editor = getSharedPreferences("account_details", 0).edit();
                        editor.putString("state", EasyTouch_RV.AccountState);
                        editor.apply();
                        // Login is requested before the next screen opens. Its result comes back
                        // as BA_COGNITO_CONNECTED.
                        EasyTouch_RV.mAWS_Service_Binder.userLogin();
                        mContext.startActivity(activityIntent);
                    } else if (mState.equals("UNCONFIRMED")) {
                        // An email medium reopens this same screen. Any other medium toasts the
                        // destination. A null medium does nothing.
                        String mDest = mSignUp.getString("DESTINATION");
                        String mMedium = mSignUp.getString("MEDIUM");
                        if (mMedium != null) {
                            if (mMedium.contains("EMAIL")) {
                                Intent activityIntent = new Intent(mContext, AccountConfirmUserActivity.class);
                                if (Build.VERSION.SDK_INT <= 23) {
                                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                mContext.startActivity(activityIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), mDest, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (mState.equals("FAILED")) {
                        // Errors are classified by substring match on the message text, and the
                        // first matching branch wins.
                        String mMessage = mSignUp.getString("MESSAGE");
                        String mDestination = mSignUp.getString("DESTINATION");
                        if (mMessage != null) {
                            if (mMessage.contains("UserNotFoundException")) {
                                Toast.makeText(getApplicationContext(), "User not found. Try logging in again or create a new ID.", Toast.LENGTH_LONG).show();
                            } else if (mMessage.contains("CodeMismatchException")) {
                                Toast.makeText(getApplicationContext(), "Code sent is not valid. Try again or click resend code for a new code.", Toast.LENGTH_LONG).show();
                            } else if (mMessage.contains("An account with the given email already exists.")) {
                                // If the account already exists, a login is tried instead of
                                // showing an error.
                                EasyTouch_RV.mAWS_Service_Binder.userLogin();
                            } else if (mMessage.contains("Current status is CONFIRMED")) {
                                // Just ignore //
                            } else {
                                Toast.makeText(getApplicationContext(), mMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // With no message, the destination string is shown instead.
                            Toast.makeText(getApplicationContext(), mDestination, Toast.LENGTH_LONG).show();
                        }
                    } else if (mState.equals("EMAIL_EXISTS")) {
                        Toast.makeText(getApplicationContext(), "email already exists. Try resetting password.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Unknown confirmation error.", Toast.LENGTH_LONG).show();
                    }
                    break;

                case "BA_COGNITO_CONNECTED":
                    Bundle mConnection = intent.getBundleExtra("STATE");
                    String mConnReport = mConnection.getString("STATE");

                    // CONNECTED opens the control screen without writing the account state to
                    // preferences.
                    if (mConnReport.equals("CONNECTED")) {
                        Intent activityIntent = new Intent(mContext, SelectControlActivity.class);
                        if (Build.VERSION.SDK_INT <= 23) {
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        mContext.startActivity(activityIntent);
                    } else if (mConnReport.equals("CONNECTION FAILED")) {
                        String mExcep = mConnection.getString("Exception");
                        // These three failures are dropped without a toast. Any other exception
                        // text is shown as it stands. A missing "Exception" string would throw
                        // here.
                        if (mExcep.contains("Incorrect username or password") || mExcep.contains("User does not exist.") || mExcep.contains("host cannot be reached")) {
                            return;
                        }
                        Toast.makeText(getApplicationContext(), mExcep, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "AWS_SERVICE_RESEND_CODE_RESPONSE":
                    Bundle mStatus = intent.getBundleExtra("STATE");
                    String mEmailSent = mStatus.getString("email_sent");
                    String mEmailFailed = mStatus.getString("email_failed");

                    // A sent address takes priority over a failure message. If neither key is
                    // present, no toast is shown.
                    if (mEmailSent != null) {
                        Toast.makeText(getApplicationContext(), "eMail sent to: " + mEmailSent, Toast.LENGTH_LONG).show();
                    } else if (mEmailFailed != null) {
                        Toast.makeText(getApplicationContext(), "Error: " + mEmailFailed, Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    // Also reached by filtered actions such as DYNAMO_CREATED_NEW_USER and the
                    // password-reset actions.
                    Log.i(LOG_TAG, "Unhandled message received");
            }
        }
    };
}
