/*
 * Collects the user's first and last name, prefilled from the shared current user, and keeps each
 * within 2 to 20 characters through text watchers that set error flags. The Next button, handled
 * in onClick, rejects empty or flagged fields with a toast. Otherwise onNamePressedNext stores
 * both names on the current user, writes them to the user_details preferences and opens
 * AccountEmailActivity.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.peltetix.android.easyzone_rv.AWS.User_Class;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

public class AccountUserNameActivity extends AppCompatActivity implements View.OnClickListener{

	private EditText mFirstName;
	private EditText mLastName;
	private Context mContext;
	/**
	 * Set by the first-name watcher and read in onClick. The last-name flag below follows the same
	 * rule.
	 */
	private Boolean mFirstName_error;
	private Boolean mLastName_error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_user_name);

		mContext = this;
		mFirstName_error = false;
		mLastName_error = false;

		Button btn = findViewById(R.id.account_delete_now_btn);
		btn.setOnClickListener(this);

		mFirstName = findViewById(R.id.account_delete_email_et);
		// The prefill runs before the watcher below is attached, so the flag reflects only later
		// edits.
		if (EasyTouch_RV.mCurrentUser.UserName != null)
			mFirstName.setText(EasyTouch_RV.mCurrentUser.UserName);

		mFirstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				String fName = mFirstName.getText().toString();
				// For example, "Jo" (2 characters) clears the flag, while "J" or a 21-character
				// name sets it.
				if (fName.length() > 20 || fName.length() < 2){

					mFirstName.setError("Must be 2-20 characters");
					mFirstName_error = true;
				} else {
					mFirstName_error = false;
				}
			}
		});
		mLastName = findViewById(R.id.account_delete_password_et);
		if (EasyTouch_RV.mCurrentUser.FamilyName != null)
			mLastName.setText(EasyTouch_RV.mCurrentUser.FamilyName);

		mLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				String lName = mLastName.getText().toString();
				if (lName.length() > 20 || lName.length() < 2){

					mLastName.setError("Must be 2-20 characters");
					mLastName_error = true;
				} else {
					mLastName_error = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Empty fields are reported before the flags, and the first-name error before the
		// last-name error. For example, a first name "J" with a valid last name gives "Please
		// enter a first name."
		if (mFirstName_error || mLastName_error || mFirstName.getText().length() <= 0
				|| mLastName.getText().length() <= 0) {

			if (mFirstName.getText().length() == 0 || mLastName.getText().length() == 0){
				Toast.makeText(mContext,"Please enter first and last name.", Toast.LENGTH_SHORT).show();
			} else if (mFirstName_error){
				Toast.makeText(mContext,"Please enter a first name.", Toast.LENGTH_SHORT).show();
			} else{
				Toast.makeText(mContext,"Please enter a last name.", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		onNamePressedNext(mFirstName.getText().toString(), mLastName.getText().toString());
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	public void onNamePressedNext(String UserName, String LastName){
		// A new User_Class is created when none exists, so the names below always have a user to
		// attach to.
		if (EasyTouch_RV.mCurrentUser == null) {
			EasyTouch_RV.mCurrentUser = new User_Class();
		}

		EasyTouch_RV.mCurrentUser.UserName = UserName;
		EasyTouch_RV.mCurrentUser.FamilyName = LastName;

		//save user credentials
		SaveSettings();

		Intent AccountEmailActivity = new Intent(this,AccountEmailActivity.class);
		// On API level 23 and below the intent also gets FLAG_ACTIVITY_NEW_TASK.
		if (Build.VERSION.SDK_INT <= 23){
			AccountEmailActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(AccountEmailActivity);
	}

	private void SaveSettings(){

		// Nothing is written without a current user. Each name goes through its own editor and is
		// applied asynchronously.
		if (EasyTouch_RV.mCurrentUser == null) return;

		{
			SharedPreferences userDetail = mContext.getSharedPreferences("user_details", MODE_PRIVATE);
			userDetail.edit().putString("userName", EasyTouch_RV.mCurrentUser.UserName).apply();
			userDetail.edit().putString("familyName", EasyTouch_RV.mCurrentUser.FamilyName).apply();
		}
	}
}
