/*
 * Runs the forgot-password screen. On creation it takes the email extra, uppercases it into the
 * shared current user and asks the service binder to start a password reset. Two text watchers
 * keep error flags for the new password and the six-digit confirmation number, and the Next button
 * checks those flags before entrySuccessful sends both values to the binder. Results arrive as
 * local broadcasts, registered in onResume and unregistered in onPause and onDestroy. On reset
 * success the new password is saved to preferences and a login starts, and a CONNECTED state marks
 * the account confirmed and opens SelectControlActivity.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountLostPasswordActivity extends AppCompatActivity {

    static final String LOG_TAG = AccountLostPasswordActivity.class.getName();
    private Context mContext;

    private EasyTouch_RV mEasyTouchApp;
    private EditText mConfirmationNum;
    private EditText mPassword;
    /**
     * Set only by the password watcher, so it stays false until the field is first edited; that is
     * why the Next handler also tests for an empty field.
     */
    private Boolean mPasswordError = false;
    /**
     * Follows the same rule as mPasswordError, for the confirmation number field.
     */
    private Boolean mConfirmNum_error = false;
    /**
     * Holds the password last submitted with a confirmation number; the reset-success case copies
     * it onto the current user and skips saving while it is null.
     */
    private String mNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lost_password);

        mContext = this;

        mPassword = findViewById(R.id.account_lost_new_password_et);
        mEasyTouchApp = (EasyTouch_RV) mContext.getApplicationContext();

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // For example, "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase
                // letter, and a 22-character password fails on length.
                if (PasswordIsInvalid(mPassword.getText().toString())) {

                    mPassword.setError("Password must have 8 to 20 characters including one uppercase letter, one lowercase letter, and one number.");
                    mPasswordError = true;
                } else {
                    mPasswordError = false;
                }
            }
        });

        mConfirmationNum = findViewById(R.id.account_lost_pword_con_number_et);
        mConfirmationNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // For example, "123456" clears the flag, while "12345" and "12a456" set it.
                if (!isValidConfirmationNumber(mConfirmationNum.getText().toString())) {
                    mConfirmationNum.setError("Invalid confirmation number");
                    mConfirmNum_error = true;
                } else {
                    mConfirmNum_error = false;
                }

            }
        });

        Button btn = findViewById(R.id.account_lost_pword_next_btn);
        btn.setOnClickListener(view -> {
            // A confirmation-number error is reported first, then a password error, then missing
            // input. The reset continues only when neither flag is set and both fields hold text.
            if (mConfirmNum_error || mPasswordError || mPassword.getText().length() <= 0
                    || mConfirmationNum.getText().length() <= 0) {
                if (mConfirmNum_error) {
                    Toast.makeText(mEasyTouchApp, "Incorrect confirmation number.", Toast.LENGTH_LONG).show();
                } else if (mPasswordError) {
                    Toast.makeText(mEasyTouchApp, "Incorrect password", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mEasyTouchApp, "Must enter password and confirmation", Toast.LENGTH_LONG).show();
                }

            } else {
                entrySuccessful();
            }
        });

        Intent callingIntent = getIntent();
        // Without this extra no reset request is made and the current user's email is left
        // unchanged.
        if (callingIntent.hasExtra("email")) {   //get our email from the calling activity
            String email = callingIntent.getStringExtra("email");
            // The email is stored and sent uppercased, and SaveSettings later writes it in the
            // same case.
            EasyTouch_RV.mCurrentUser.eMail = email.toUpperCase();
	        EasyTouch_RV.mAWS_Service_Binder.userForgotPassword(email.toUpperCase());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check is needed because onDestroy clears the receiver after unregistering it.
        if (mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts are only handled while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAWS_Receiver, getFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAWS_Receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
            mAWS_Receiver = null;
        }
    }


    private void entrySuccessful() {

        // Repeats the button's flag check, so a call made while a field is flagged sends nothing.
        if (mPasswordError || mConfirmNum_error) {
            return;

        }
        String confirmationNumber = mConfirmationNum.getText().toString();
        String password = mPassword.getText().toString();
        // Kept so the success broadcast saves the password that was actually submitted, not
        // whatever the field holds later.
        mNewPassword = password;
        mPassword.setText(password);

        EasyTouch_RV.mAWS_Service_Binder.userForgotPasswordContinue(confirmationNumber, password);
    }

    private void SaveSettings() {

        // Nothing is written without a current user. Each value goes through its own editor and is
        // applied asynchronously.
        if (EasyTouch_RV.mCurrentUser == null)
            return;

        {
            //save password credentials
            SharedPreferences userDetail = mContext.getSharedPreferences("user_details", Context.MODE_PRIVATE);
            userDetail.edit().putString("password", EasyTouch_RV.mCurrentUser.Password).apply();
            userDetail.edit().putString("email", EasyTouch_RV.mCurrentUser.eMail.toUpperCase()).apply();
        }
    }

    /**
     * The first character comes from the listed class and .{7,20} allows any characters after it.
     * For example, "!Abcdef1" is the '!' plus 7 more characters with a lowercase letter, an
     * uppercase letter and a digit, so it matches and the method returns false.
     */
    private static boolean PasswordIsInvalid(String passwordToValidate) {
        // 8 to 21 characters, at least one lowercase letter, one uppercase letter and one digit;
        // the first character may also be a special character
        String regex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d!@#$%^&*()\\-=+{}|?>.<,:;~`].{7,20}$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(passwordToValidate);

        return !matcher.matches();
    }


    /**
     * Requires exactly six characters, all of them digits. An empty string fails the length test.
     */
    private static boolean isValidConfirmationNumber(CharSequence target) {
        return (target.length() == 6 && TextUtils.isDigitsOnly(target));
    }

	/**
	 * The sign-up, new-user, resend-code and forgot-email-sent-with-no-case actions not matched by
	 * a case in the receiver reach its default branch and are only logged.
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

	private BroadcastReceiver mAWS_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// requireNonNull throws for a broadcast that has no action before the switch is
			// reached.
			switch (Objects.requireNonNull(intent.getAction())) {
				case "BA_COGNITO_CONNECTED": {

					// The status is a string stored under STATE inside a bundle extra also named
					// STATE. Statuses other than CONNECTED and CONNECTION FAILED are ignored.
					Bundle extras = intent.getBundleExtra("STATE");
					String status = extras.getString("STATE");
					if (status.equals("CONNECTED")) {
						EasyTouch_RV.AccountState = "confirmed";
						// Records the confirmed state in the account_details preferences, a
						// separate file from the user_details file that SaveSettings writes.
						SharedPreferences user_data = AccountLostPasswordActivity.this.getSharedPreferences("account_details", MODE_PRIVATE);
						SharedPreferences.Editor editor = user_data.edit();
						editor.putString("state", EasyTouch_RV.AccountState);
						editor.apply();

						Intent SelectControlActivity = new Intent(mContext, SelectControlActivity.class);
						// On API level 23 and below the intent also gets FLAG_ACTIVITY_NEW_TASK.
						if (Build.VERSION.SDK_INT <= 23){
							SelectControlActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						mContext.startActivity(SelectControlActivity);

					} else if (status.equals("CONNECTION FAILED") ) {
						String message = extras.getString("Exception");

						// The exception message is matched by substring in order, so the first
						// matching phrase decides the response. Any other text is shown unchanged.
						if (message.contains("Incorrect username or password")) {
							Toast.makeText(getApplicationContext(), "Incorrect username or password.", Toast.LENGTH_LONG).show();
							findViewById(R.id.account_login_next_btn).setEnabled(true);

						} else if (message.contains("User is not confirmed")) {
							Intent AccountConfirmUserActivity = new Intent(mContext, AccountConfirmUserActivity.class);
							if (Build.VERSION.SDK_INT <= 23){
								AccountConfirmUserActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							mContext.startActivity(AccountConfirmUserActivity);

						} else if (message.contains("host cannot be reached")) {
							Toast.makeText(getApplicationContext(), "Server cannot be reached. Try again later.", Toast.LENGTH_LONG).show();

						} else {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}

					}
					break;
				}

				case "BA_COGNITO_PWD_FORGOT_EMAIL_SENT": {
					Toast.makeText(mContext,"email sent", Toast.LENGTH_SHORT).show();
					break;
				}

				case "BA_COGNITO_PWD_FORGOT_EMAIL_FAIL": {
					String error = intent.getStringExtra("Error");
					// Known error texts are checked in order, and each returns after showing its
					// own message. An unknown text is shown with an "Error: " prefix, and a
					// missing error shows nothing.
					if (error != null) {
						if (error.contains("Cannot reset password for the user as there is no registered/verified email or phone_number")) {
							Toast.makeText(mContext, "User not registered. Create new user or re-enter email address.", Toast.LENGTH_LONG).show();
							return;

						} if (error.contains("Attempt limit exceeded, please try after some time.")) {
							Toast.makeText(mContext, "Attempt limit exceeded, please try after some time.", Toast.LENGTH_LONG).show();
							return;

						} if (error.contains("UserNotFoundException")) {
							Toast.makeText(mContext, "Email address was not found. Create new account or try again.", Toast.LENGTH_LONG).show();
							return;
						}

						Toast.makeText(mContext, "Error: " + error, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case "BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS": {
					Toast.makeText(mContext, "Change Successful", Toast.LENGTH_SHORT).show();
					// The password is saved only if one was submitted on this screen. The login
					// request is sent either way.
					if (mNewPassword != null) {
						EasyTouch_RV.mCurrentUser.Password = mNewPassword;
						SaveSettings();
					}
					EasyTouch_RV.mAWS_Service_Binder.userLogin();
					break;
				}

				default: {
					Log.i(LOG_TAG, "Unhandled message received");
					break;
				}
			}    //end switch
		}    //end onReceive Method
	};    //end BroadcastReceiver

}    //end Class
