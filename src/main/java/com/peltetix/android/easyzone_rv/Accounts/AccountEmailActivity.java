/*
 * Collects an email and password, checks them as the user types, and on the next button stores
 * them in the shared current user and in the "user_details" preferences before asking the AWS
 * service binder to log out and start authentication. The lost-password button instead sends the
 * upper-cased email to the binder's forgot-password call. Outcomes arrive as local broadcasts, and
 * the receiver turns them into toasts, preference writes, or moves to the control selection, user
 * confirmation or lost-password screens. Each button is disabled when pressed and enabled again on
 * resume or after a recoverable failure.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;
import com.peltetix.android.easyzone_rv.SelectControlActivity;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Handles its own button clicks, so onClick tells the two buttons apart by view id.
 */
public class AccountEmailActivity extends AppCompatActivity implements View.OnClickListener {

    static final String LOG_TAG = AccountEmailActivity.class.getName();
    /**
     * The application object, cast in onCreate; used only as the context for toasts raised from
     * onClick.
     */
    private EasyTouch_RV mEasyTouchApp;
    private EditText mEmailAddress;
    private EditText mPassword;
    /**
     * Set by the text watchers and read by onClick; both start false and change only on an edit,
     * so a prefilled value counts as valid until the user types in that field.
     */
    private Boolean mEmailAddress_error = false, mPassword_error = false;
    /**
     * The activity itself, kept so the anonymous receiver can start activities and show toasts
     * from this screen.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the window draws behind the system bars from the first
        // layout pass.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_email);
        mContext = this;
        // The cast assumes the manifest makes this application class the app's Application.
        mEasyTouchApp = (EasyTouch_RV) this.getApplicationContext();

        findViewById(R.id.account_login_next_btn).setOnClickListener(this);
        findViewById(R.id.account_login_lost_pwd_btn2).setOnClickListener(this);

        // We start with the current email
        mEmailAddress = findViewById(R.id.account_login_email_et);
        // Prefill comes from the shared current user, which is set elsewhere; the watcher is added
        // afterwards, so this setText does not run validation.
        if (EasyTouch_RV.mCurrentUser.eMail != null) {
            mEmailAddress.setText(EasyTouch_RV.mCurrentUser.eMail);
        }
        // Revalidates the whole field after every edit and keeps mEmailAddress_error in step with
        // what is shown.
        mEmailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is upper-cased first, the same form that is stored and sent to the
                // service, so the check matches what will be used.
                if(!isValidEmail(mEmailAddress.getText().toString().toUpperCase())) {
                    mEmailAddress.setError("Must be a valid email address");
                    mEmailAddress_error = true;

                } else {
                    mEmailAddress_error = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Starting with current password
        mPassword = findViewById(R.id.account_login_password_et);
        // Same prefill rule as the email: a stored password appears without being validated.
        if (EasyTouch_RV.mCurrentUser.Password != null) {
            mPassword.setText(EasyTouch_RV.mCurrentUser.Password);
        }
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // PasswordIsInvalid returns true on a failed match, so a true result here sets the
                // error and the flag.
                if(PasswordIsInvalid(mPassword.getText().toString())) {
                    mPassword.setError("Password must have eight characters including one uppercase letter, one lowercase letter, and one number.");
                    mPassword_error = true;

                } else {
                    mPassword_error = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.account_login_next_btn) {
                // All four conditions must hold; the length checks catch empty fields, which pass
                // the flag test when they were never edited.
                if(!mEmailAddress_error && !mPassword_error && mEmailAddress.getText().length() > 0 && mPassword.getText().length() > 0) {
                    EasyTouch_RV.mCurrentUser.eMail = mEmailAddress.getText().toString().toUpperCase();
                    EasyTouch_RV.mCurrentUser.Password = mPassword.getText().toString();
                    SaveSettings();

                    // Stays disabled until onResume or a failed connection broadcast enables it
                    // again, so repeated taps cannot start a second authentication.
                    findViewById(R.id.account_login_next_btn).setEnabled(false);  // Only one request

                    // We arrive with user possibly logged in, so, we want to log them out first.
                    // Then we want to start the authentication process with AWS.
                    // This process may have server issues and we will get notifications of that.
                    EasyTouch_RV.mAWS_Service_Binder.userLogOut();
                    // The result is not returned here; it arrives later as a BA_COGNITO_CONNECTED
                    // or BA_COGNITO_SIGNUP broadcast handled by mAWS_Receiver.
                    EasyTouch_RV.mAWS_Service_Binder.StartAuthentication(EasyTouch_RV.mCurrentUser);

                } else if (mEmailAddress.getText().length() == 0 || mPassword.getText().length() == 0) {
                    // Empty fields are reported before either error flag, so an empty email field
                    // gets this message rather than the address error.
                    Toast.makeText(mEasyTouchApp, "eMail and password must be entered.",Toast.LENGTH_LONG).show();

                } else if (mEmailAddress_error) {
                        Toast.makeText(mEasyTouchApp, "Incorrect eMail address.", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(mEasyTouchApp, "Incorrect password", Toast.LENGTH_LONG).show();

        } else if (id == R.id.account_login_lost_pwd_btn2) {
                // Only the email flag is checked, because a password reset needs no password.
                if(!mEmailAddress_error) {
                    findViewById(R.id.account_login_lost_pwd_btn2).setEnabled(false);  // Only one request per screen visit
                    EasyTouch_RV.mCurrentUser.eMail = mEmailAddress.getText().toString().toUpperCase();
                    EasyTouch_RV.mAWS_Service_Binder.userLogOut();
                    // The reply arrives as one of the BA_COGNITO_PWD_FORGOT_EMAIL broadcasts.
                    EasyTouch_RV.mAWS_Service_Binder.userForgotPassword(mEmailAddress.getText().toString().toUpperCase());
                } else
                    Toast.makeText(mEasyTouchApp, "Incorrect eMail address.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Nulls the field after unregistering, so a later call cannot register this receiver
        // again.
        if(mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
            mAWS_Receiver = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The field is kept here, unlike in onDestroy, so onResume can register the same receiver
        // again; broadcasts sent while the screen is paused are not delivered to it.
        if(mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registration is tied to the resumed state, so only the screen in front reacts to service
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAWS_Receiver, getFilter());
        // Returning to the screen enables both buttons, for example after coming back from the
        // confirm or lost-password screen.
        findViewById(R.id.account_login_lost_pwd_btn2).setEnabled(true);  // Only one request per screen visit
        findViewById(R.id.account_login_next_btn).setEnabled(true);       // Only one request
    }

    private static boolean isValidEmail(CharSequence target) {
        // An empty or null value is rejected before the platform email pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private static boolean PasswordIsInvalid(String passwordhere)
    {
        // Three lookaheads require a lowercase letter, an uppercase letter and a digit; then one
        // character from the listed set and 7 to 20 of any characters, so the length is 8 to 21.
        // For example "Abcdefg1" has 8 characters and matches, while "Abc1" is too short and
        // fails.
        String RegularExpPass = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d!@#$%^&*()\\-=+{}|?>.<,:;~`].{7,20}$";
        Pattern pat = Pattern.compile(RegularExpPass);
        // Negated, so true means the password is rejected.
        return !pat.matcher(passwordhere).matches();
    }

    private void SaveSettings()
    {
        if (EasyTouch_RV.mCurrentUser != null) {
            // Callers set mCurrentUser.eMail before calling, and the email is upper-cased again
            // when written.
            SharedPreferences settings = getSharedPreferences("user_details", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Copy data from mCurrentUser to preferences
            editor.putString("password", EasyTouch_RV.mCurrentUser.Password) .apply();
            editor.putString("email", EasyTouch_RV.mCurrentUser.eMail.toUpperCase()) .apply();
        }
    }

    /****************************************************************************************************************
     * Define what responses we are interested in
    ****************************************************************************************************************/
    private BroadcastReceiver mAWS_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action throws here; any action in the filter without its own
            // case, such as DYNAMO_CREATED_NEW_USER, reaches the default branch.
            switch (Objects.requireNonNull(intent.getAction())) {

                case "BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS":
                    Toast.makeText(mContext, "Change Successful", Toast.LENGTH_SHORT).show();
                    break;

                case "BA_COGNITO_PWD_FORGOT_EMAIL_FAIL": // error
                    // Failure text is matched by substring against known service messages; a null
                    // extra shows nothing.
                    String str = intent.getStringExtra( "Error");
                    if(str != null) {
                        if (str.contains("Cannot reset password for the user as there is no registered/verified email or phone_number")) {
                            Toast.makeText(mContext, "User not registered. Create new user or re-enter email address.", Toast.LENGTH_LONG).show();

                        } else if (str.contains("Attempt limit exceeded, please try after some time.")) {
                            Toast.makeText(mContext, "Attempt limit exceeded, please try after some time.", Toast.LENGTH_LONG).show();

                        } else if (str.contains("UserNotFoundException")) {
                            Toast.makeText(mContext, "Email address was not found. Create new account or try again.", Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(mContext, "Error: " + str, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case "BA_COGNITO_PWD_FORGOT_EMAIL_SENT": // Next step.
                    // Opened through the result launcher so the lost-password screen can return
                    // the confirmation and the new password.
                    Intent intent2 = new Intent(mContext, AccountLostPasswordActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is added on API 23 and lower.
                    if (Build.VERSION.SDK_INT <= 23) {
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    activityResultLaunch.launch(intent2);
                    break;

                case "BA_COGNITO_CONNECTED": // The important one.
                    // The outcome is a "STATE" string inside a "STATE" bundle extra; states other
                    // than the two tested are ignored.
                    Bundle extras = intent.getBundleExtra("STATE");
                    String state = extras.getString("STATE");
                    if(state.equals("CONNECTED")) {
                        EasyTouch_RV.AccountState = "confirmed";
                        // Persisting "confirmed" under "account_details" keeps the account state
                        // beyond this process, alongside the static field.
                        SharedPreferences settings = getSharedPreferences("account_details", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("state", EasyTouch_RV.AccountState);
                        editor.apply();

                        // Go to SelectControlActivity
                        Intent intent1 = new Intent(mContext, SelectControlActivity.class);
                        if (Build.VERSION.SDK_INT <= 23)
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent1);

                    } else if (state.equals("CONNECTION FAILED")) {
                        String sException = extras.getString("Exception");

                        // For this message and for the unreachable-host and generic branches the
                        // next button is enabled again so the user can retry; the unconfirmed
                        // branch leaves that to onResume.
                        if (sException.contains("Incorrect username or password")) {
                            Toast.makeText(getApplicationContext(), "Incorrect username or password.", Toast.LENGTH_LONG).show();
                            findViewById(R.id.account_login_next_btn).setEnabled(true);

                        } else if (sException.contains("User is not confirmed")) {

                            Intent intent1 = new Intent(mContext, AccountConfirmUserActivity.class);
                            if (Build.VERSION.SDK_INT <= 23) {
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            mContext.startActivity(intent1);

                        } else if (sException.contains("host cannot be reached")) {
                            Toast.makeText(getApplicationContext(), "Server cannot be reached. Try again later.", Toast.LENGTH_LONG).show();
                            findViewById(R.id.account_login_next_btn).setEnabled(true);

                        } else {
                            Toast.makeText(getApplicationContext(), sException, Toast.LENGTH_LONG).show();
                            findViewById(R.id.account_login_next_btn).setEnabled(true);
                        }
                    }
                    break;

                case "BA_COGNITO_SIGNUP":
                    Bundle extras2 = intent.getBundleExtra("STATE");
                    // The same "STATE" bundle layout as the connection broadcast, reusing the
                    // state variable declared above.
                    state = extras2.getString("STATE");
                    switch (state)
                    {
                        case "EMAIL_EXISTS":
                            Toast.makeText(getApplicationContext(), "email already exists. Try resetting password.", Toast.LENGTH_LONG).show();
                            break;

                        case "CONFIRMED":
                            // After asking for a login, control falls through into the UNCONFIRMED
                            // handling, so a confirmed user still gets the destination handling.
                            EasyTouch_RV.mAWS_Service_Binder.userLogin();
                            // Continues with the same destination handling as an unconfirmed user
                        case "UNCONFIRMED":
                            String destination = extras2.getString("DESTINATION");
                            String medium = extras2.getString("MEDIUM");
                            // A missing medium leaves the inner switch with nothing shown and no
                            // navigation.
                            if(medium == null) {
                                break;
                            }

                            if (medium.contains("EMAIL")) {
                                Intent intent3 = new Intent(mContext, AccountConfirmUserActivity.class);
                                if (Build.VERSION.SDK_INT <= 23) {
                                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                mContext.startActivity(intent3);
                            } else
                                Toast.makeText(getApplicationContext(), destination, Toast.LENGTH_LONG).show();
                            break;

                        case "FAILED":
                            // Each early return below exits onReceive, skipping the button
                            // re-enable at the end, so those cases leave the next button as it
                            // was.
                            String sException = extras2.getString("MESSAGE");
                            destination = extras2.getString("DESTINATION");

                            if(sException != null) {
                                if (sException.contains("UserNotFoundException")) {
                                    Toast.makeText(getApplicationContext(), "User not found. Try logging in again or create a new ID.", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                if (sException.contains("CodeMismatchException")) {
                                    Toast.makeText(getApplicationContext(), "Code sent is not valid. Try again or click resend code for a new code.", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                if (sException.contains("An account with the given email already exists.")) {
                                    EasyTouch_RV.mAWS_Service_Binder.userLogin();
                                    return;
                                }

                                if (sException.contains("Current status is CONFIRMED")) {
                                    return;
                                }

                                Toast.makeText(getApplicationContext(), sException, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), destination, Toast.LENGTH_LONG).show();
                            }
                            // Reached only when the message matched none of the four returning
                            // cases, or when no message was sent.
                            findViewById(R.id.account_login_next_btn).setEnabled(true);
                            break;

                        default:
                            // Any state not named above is treated as needing confirmation.
                            Intent intent1 = new Intent(mContext, AccountConfirmUserActivity.class);  // Take user to confirm screen
                            if (Build.VERSION.SDK_INT <= 23) {
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            mContext.startActivity(intent1);
                            break;
                    }
                    break;

                case "AWS_SERVICE_RESEND_CODE_RESPONSE":
                    Bundle bundle = intent.getBundleExtra("STATE");
                    // A sent address takes priority; if both extras are null nothing is shown.
                    String sEmailSent = bundle.getString("email_sent");
                    String sEmailFailed = bundle.getString("email_failed");
                    if (sEmailSent != null) {
                        Toast.makeText(getApplicationContext(), "eMail sent to: " + sEmailSent, Toast.LENGTH_LONG).show();
                    } else if (sEmailFailed != null) {
                        Toast.makeText(getApplicationContext(), "Error: " + sEmailFailed, Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    // Actions in the filter without a case here are only logged.
                    Log.i(LOG_TAG, "Unhandled message received");
                    break;
            }
        }
    };

    /****************************************************************************************************************
     * Actions this screen listens for from the AWS service.
    ****************************************************************************************************************/
    private IntentFilter getFilter() {
        // Must list every action the receiver handles; an action missing here is never delivered
        // to it.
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
     * Compared with the result code in the launcher callback and with the request code in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_PASSWORD_LOST_CONFIRM = 3500;

    /**
     * Registered in a field initializer, during construction, so it is in place before the
     * activity is started, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activityResultLaunch = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Reacts only when the lost-password screen finishes with a result code equal
                    // to this constant; any other result, including a cancel, is ignored.
                    if (result.getResultCode() == REQUEST_CODE_PASSWORD_LOST_CONFIRM) {
                        // There are no request codes
                        Intent data = result.getData();
                        // With data, the new password is stored on the user, shown, saved to
                        // preferences and passed on with the confirmation so the service can
                        // finish the reset.
                        if(data != null) {
                            String confirmation = data.getStringExtra("confirmation");
                            String password = data.getStringExtra("password");
                            EasyTouch_RV.mCurrentUser.Password = password;
                            mPassword.setText(password);
                            // Save password to preferences too.
                            SaveSettings();

                            EasyTouch_RV.mAWS_Service_Binder.userForgotPasswordContinue(confirmation, password);
                        }
                        // Runs for the matching result code even when no data came back.
                        mEasyTouchApp.Disconnect();
                    }
                }
            });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results delivered with request code 3500 and RESULT_OK, applying the same steps
        // as the launcher callback except the disconnect.
        if(requestCode == REQUEST_CODE_PASSWORD_LOST_CONFIRM) {
            if(resultCode == RESULT_OK) {
                String confirmation = data.getStringExtra("confirmation");
                String password = data.getStringExtra("password");
                EasyTouch_RV.mCurrentUser.Password = password;
                mPassword.setText(password);
                // Save password to preferences too.
                SaveSettings();

                EasyTouch_RV.mAWS_Service_Binder.userForgotPasswordContinue(confirmation, password);
            }
        }
    }
}
