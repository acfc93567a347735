/*
 * Collects the email address for a lost-password request, pre-filling it from
 * EasyTouch_RV.mCurrentUser when one is stored. On tap, the text is upper-cased and checked
 * against Android's email pattern; a valid address is passed as the "email" extra to
 * AccountLostPasswordActivity, and an invalid one only produces a toast.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

public class Account_LostP_emailActivity extends AppCompatActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lost_pemail);

        mContext = this;

        TextView mEmailText = (TextView)findViewById(R.id.account_login_email_et);
        if(EasyTouch_RV.mCurrentUser.eMail != null) {
            mEmailText.setText(EasyTouch_RV.mCurrentUser.eMail);
        }

        Button mSendLinkBtn = (Button)findViewById(R.id.account_lost_p_btn);
        mSendLinkBtn.setOnClickListener(view -> {
            String mEmailAddress1 = mEmailText.getText().toString().toUpperCase();
            if(!isValidEmail(mEmailAddress1)) {
                Toast.makeText(getApplicationContext(), "Must be a valid email address!", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(mContext, AccountLostPasswordActivity.class);
                if (Build.VERSION.SDK_INT <= 23) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The next screen reads the address under the "email" key.
                intent.putExtra("email", mEmailAddress1);
                mContext.startActivity(intent);
            }
        });
    }

    private static boolean isValidEmail(CharSequence target) {

        // An empty or null value fails before the pattern check; otherwise the whole text must
        // match Patterns.EMAIL_ADDRESS, not just a part of it.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());

    }
}
