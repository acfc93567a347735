/*
 * Runs the account login screen: it prefills email and password from the app's current user,
 * checks both fields as the user types, and on a valid submit stores the credentials in the
 * current user and in preferences, then asks the app's AWS service binder to log out and log in.
 * The outcome comes back as local broadcasts, which mAWS_Receiver turns into navigation, persisted
 * account state, dialogs or toasts. The receiver is registered in onResume and unregistered in
 * onPause and onDestroy, so results that arrive while the screen is paused are not handled here.
 * The login button stays disabled from submit until a failed-connection broadcast or an error
 * dialog enables it again.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;
import com.peltetix.android.easyzone_rv.SelectControlActivity;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener, but only the login button is dispatched through onClick; the
 * show-password button uses a lambda.
 */
public class AccountLoginActivity extends AppCompatActivity implements View.OnClickListener {

	static final String LOG_TAG = AccountConfirmUserActivity.class.getCanonicalName();
	private EasyTouch_RV mEasyTouchApp;
	private Context mContext;

	private EditText mPassword, mEmailAddress;

	/**
	 * Both flags start false and are set only by the text watchers. The prefilled text is set
	 * before the watchers are attached, so a prefilled value counts as valid until the user edits
	 * it.
	 */
	private Boolean mPassword_error = false, mEmailAddress_error = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);

		mContext = this;

		mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

		mEmailAddress = findViewById(R.id.account_login_email_et);
		if(EasyTouch_RV.mCurrentUser.eMail != null)
			mEmailAddress.setText(EasyTouch_RV.mCurrentUser.eMail);
		mEmailAddress.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The address is uppercased before it is checked, the same form onClick and
				// SaveSettings store.
				String eMail = mEmailAddress.getText().toString().toUpperCase();

				if (!isValidEmail(eMail)) {
					mEmailAddress.setError("Must be a valid email address");
					mEmailAddress_error = true;
				} else
					mEmailAddress_error = false;
			}
		});

		mPassword = findViewById(R.id.account_login_password_et);
		if(EasyTouch_RV.mCurrentUser.Password != null)
			mPassword.setText(EasyTouch_RV.mCurrentUser.Password);
		mPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String password = mPassword.getText().toString();

				if (PasswordIsInvalid(password)) {
					mPassword_error = true;
					mPassword.setError("Password must have eight characters including one uppercase letter, " +
							"one lowercase letter, and one number.");
				} else
					mPassword_error = false;
			}
		});

		Button show_password_btn = findViewById(R.id.show_password_btn);
		show_password_btn.setOnClickListener(view -> {

			// Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the class bits do
			// not affect the comparison. A hidden field becomes visible and any other variation
			// becomes hidden, so each tap flips the state.
			if ((mPassword.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}

		});


		Button btnLogin = findViewById(R.id.account_login_btn);
		btnLogin.setOnClickListener(this);


	}


	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.account_login_btn) {
			// The empty-length checks are needed because the flags stay false for fields never
			// edited. The else-if chain reports empty fields first, then a bad email, and
			// otherwise a bad password.
			if (!mEmailAddress_error && !mPassword_error &&
					(mEmailAddress.getText().length() > 0) && (mPassword.getText().length() > 0)) {
				EasyTouch_RV.mCurrentUser.eMail = mEmailAddress.getText().toString().toUpperCase();


				EasyTouch_RV.mCurrentUser.Password = mPassword.getText().toString();

				SaveSettings();

				// The button stays disabled until the receiver handles a failed connection or one
				// of the dialog helpers runs. Its state is not restored by a success or by any
				// other broadcast.
				findViewById(R.id.account_login_btn).setEnabled(false);
				// Both calls return before the result is known; the outcome arrives later as a
				// BA_COGNITO_CONNECTED broadcast.
				EasyTouch_RV.mAWS_Service_Binder.userLogOut();
				EasyTouch_RV.mAWS_Service_Binder.userLogin();

			} else if (((mEmailAddress.getText().length() == 0) || (mPassword.getText().length() == 0))) {
				Toast.makeText(mEasyTouchApp, "eMail and password must be entered.", Toast.LENGTH_LONG).show();

			} else if (mEmailAddress_error) {
				Toast.makeText(mEasyTouchApp, "Incorrect eMail address.", Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(mEasyTouchApp, "Incorrect password", Toast.LENGTH_LONG).show();

			}

		}
	}


	/**
	 * Writes the current user's password and uppercased email to the private "user_details"
	 * preferences, using two separate edits that are each applied asynchronously.
	 */
	private void SaveSettings() {

		if (EasyTouch_RV.mCurrentUser != null) {

			SharedPreferences SP = getSharedPreferences("user_details", MODE_PRIVATE);
            SP.edit().putString("password", EasyTouch_RV.mCurrentUser.Password).apply();
            SP.edit().putString("email", EasyTouch_RV.mCurrentUser.eMail.toUpperCase()).apply();

		}

	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		if(mAWS_Receiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);
			mAWS_Receiver = null;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mAWS_Receiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mAWS_Receiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers on every resume to pair with the unregister in onPause. The filter comes from
		// getFilter, so only those actions reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mAWS_Receiver, getFilter());

	}


	/**
	 * Dispatches on the intent action with an arrow switch, so cases never fall through. A null
	 * action throws from requireNonNull. Actions in the filter without a case here, such as
	 * DYNAMO_CREATED_NEW_USER and the password-forgot ones, reach only the default log line.
	 */
	private BroadcastReceiver mAWS_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			switch (Objects.requireNonNull(intent.getAction())) {
				case "BA_COGNITO_CONNECTED" -> {

					Bundle AWS_Service_state = intent.getBundleExtra("STATE");
					String cognito_state = AWS_Service_state.getString("STATE");
					// States other than "CONNECTED" and "CONNECTION FAILED" are ignored, and the
					// login button stays disabled.
					if (cognito_state.equals("CONNECTED")) {

						// The confirmed state is kept in the app-wide field and persisted under
						// "state" in "account_details" before moving on to SelectControlActivity.
						EasyTouch_RV.AccountState = "confirmed";
						SharedPreferences SP = getSharedPreferences("account_details", MODE_PRIVATE);
						SharedPreferences.Editor ed_acct_state = SP.edit();
						ed_acct_state.putString("state", EasyTouch_RV.AccountState);
						ed_acct_state.apply();

						Intent next = new Intent(mContext, SelectControlActivity.class);
						// On API level 23 and below the intent also gets FLAG_ACTIVITY_NEW_TASK;
						// the same check is repeated before each startActivity in this receiver.
						if (Build.VERSION.SDK_INT <= 23)
							next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(next);

					} else if (cognito_state.equals("CONNECTION FAILED")) {

						findViewById(R.id.account_login_btn).setEnabled(true);
						String exception = AWS_Service_state.getString("Exception");

						// These are substring matches tested in order, so the first phrase found
						// in the exception text decides the outcome. An unmatched message is shown
						// raw in a toast, and an unconfirmed user is sent to
						// AccountConfirmUserActivity.
						if (exception.contains("Incorrect username or password")) {
							showIncorrectUserNameOrPassword();
						} else if (exception.contains("User does not exist.")) {
							showInvalidUserName();
						} else if (exception.contains("host cannot be reached")) {
							showHostCannotBeReached();
						} else if (exception.contains("User is not confirmed")) {
							Intent next = new Intent(mContext, AccountConfirmUserActivity.class);
							if (Build.VERSION.SDK_INT <= 23)
								next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(next);

						} else {

							Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_LONG).show();
						}
					}
				}
				case "BA_COGNITO_SIGNUP" -> {
					Bundle AWS_Service_state = intent.getBundleExtra("STATE");

					String cognito_state = AWS_Service_state.getString("STATE");

					if (cognito_state.equals("CONFIRMED")) {

						Intent next = new Intent(mContext, SelectControlActivity.class);
						if (Build.VERSION.SDK_INT <= 23)
							next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// A confirmed sign-up starts a login through the binder and then opens
						// SelectControlActivity without waiting for the login result.
						EasyTouch_RV.mAWS_Service_Binder.userLogin();
						mContext.startActivity(next);

					} else if (cognito_state.equals("FAILED")) {
						String exception = AWS_Service_state.getString("MESSAGE");
						String cognito_destination = AWS_Service_state.getString("DESTINATION");

						// When a MESSAGE is present, the known exception names become friendly
						// toasts. An existing-email message starts a login instead, and a message
						// containing "Current status is CONFIRMED" is not shown. With no MESSAGE,
						// the DESTINATION value is toasted instead.
						if (exception != null) {
							if (exception.contains("UserNotFoundException")) {
								Toast.makeText(getApplicationContext(), "User not found. Try logging in again or create a new ID.", Toast.LENGTH_LONG).show();
							} else if (exception.contains("CodeMismatchException")) {
								Toast.makeText(getApplicationContext(), "Code sent is not valid. Try again or click resend code for a new code.", Toast.LENGTH_LONG).show();
							} else if (exception.contains("An account with the given email already exists.")) {
								EasyTouch_RV.mAWS_Service_Binder.userLogin();
							} else if (!exception.contains("Current status is CONFIRMED")) {

								Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), cognito_destination, Toast.LENGTH_LONG).show();
						}
					} else if (cognito_state.equals("EMAIL_EXISTS")) {
						Toast.makeText(getApplicationContext(), "email already exists. Try resetting password.", Toast.LENGTH_LONG).show();

					} else
						Toast.makeText(getApplicationContext(), "Unknown confirmation error.", Toast.LENGTH_LONG).show();
				}
				case "AWS_SERVICE_RESEND_CODE_RESPONSE" -> {
					Bundle AWS_Service_state = intent.getBundleExtra("STATE");

					String cognito_email_sent = AWS_Service_state.getString("email_sent");
					String cognito_email_failed = AWS_Service_state.getString("email_failed");

					// A sent address takes precedence over a failure; if both extras are null,
					// nothing is shown.
					if (cognito_email_sent != null) {

						Toast.makeText(getApplicationContext(), "eMail sent to: " + cognito_email_sent, Toast.LENGTH_LONG).show();

					} else if (cognito_email_failed != null) {
						Toast.makeText(getApplicationContext(), "Error: " + cognito_email_failed, Toast.LENGTH_LONG).show();
					}

				}
				default -> Log.i(LOG_TAG, "Unhandled message received");
			}

		}
	};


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
	 * Empty or null text is rejected before the platform email pattern is applied.
	 */
	private static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Returns true when the password does NOT match. The first-character class plus .{7,20} allows
	 * 8 to 21 characters in total. For example, "Abcdefg1" has 'A' as the first character plus
	 * seven more, and it meets all three lookaheads, so the result is false (valid). "abcdefg1"
	 * has no uppercase letter, so the result is true.
	 */
	private static boolean PasswordIsInvalid(String password) {

		//Password condition checked here must allow:
		//1. minimum length - 8 characters.
		//2. at least one upper case and lower case char.
		//3. at least one digit.
		//4. Can include special characters but one is not required.

		return !Pattern.compile("^" +
				"(?=.*[a-z])" +         //at least 1 lower case
				"(?=.*[A-Z])" +         //at least 1 upper case
				"(?=.*\\d)" +           //at least 1 digit
				"[a-zA-Z\\d!@#$%^&*()\\-=+{}|?>.<,:;~`]" +    //first character: letter, digit or special character
				".{7,20}" +             //at least 8 characters
				"$").matcher(password).matches();
	}


	/**
	 * Re-enables the login button and shows a non-cancelable dialog from the shared prompt layout
	 * with its default text. The OK button only dismisses it.
	 */
	private void showIncorrectUserNameOrPassword(){

		findViewById(R.id.account_login_btn).setEnabled(true);

		View dialog_layout;

		LayoutInflater li = LayoutInflater.from(mContext);
		dialog_layout = li.inflate(R.layout.prompt_incorrect_user_name_or_password, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
		alertDialogBuilder.setView(dialog_layout);

		alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton("OK",
						(dialog, id) -> dialog.cancel());

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// The negative button is recolored in the show listener because the dialog's buttons can
		// be fetched only once it is showing.
		alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK));
		// show it

		alertDialog.show();

	}

	/**
	 * Uses the same layout as showIncorrectUserNameOrPassword, but replaces the first prompt line
	 * with an incorrect-user-name message.
	 */
	private void showInvalidUserName(){

		findViewById(R.id.account_login_btn).setEnabled(true);

		View dialog_layout;

		LayoutInflater li = LayoutInflater.from(mContext);
		dialog_layout = li.inflate(R.layout.prompt_incorrect_user_name_or_password, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
		alertDialogBuilder.setView(dialog_layout);
		TextView tv = dialog_layout.findViewById(R.id.prompt_line1_tv);
		tv.setText("Incorrect user name");

		alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton("OK",
						(dialog, id) -> dialog.cancel());

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK));
		// show it

		alertDialog.show();

	}

	/**
	 * Uses the same shared layout with both prompt lines replaced, pointing the user at their
	 * internet connection, and re-enables the login button first like the other dialogs.
	 */
	private void showHostCannotBeReached(){

		findViewById(R.id.account_login_btn).setEnabled(true);

		View dialog_layout;

		LayoutInflater li = LayoutInflater.from(mContext);
		dialog_layout = li.inflate(R.layout.prompt_incorrect_user_name_or_password, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
		alertDialogBuilder.setView(dialog_layout);
		TextView tv = dialog_layout.findViewById(R.id.prompt_line1_tv);
		tv.setText("Host cannot be reached.");
		TextView tv2 = dialog_layout.findViewById(R.id.prompt_line2);
		tv2.setText("Please verify you have a good internet connection.");

		alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton("OK",
						(dialog, id) -> dialog.cancel());

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK));
		// show it

		alertDialog.show();

	}


}
