/*
 * Collects a display name for a control that another screen has chosen. It reads the "deviceID"
 * extra and shows it as the toolbar title. Done returns that ID unchanged together with the typed
 * name as extras, under RESULT_OK. Cancel also returns RESULT_OK, but with an Intent that carries
 * no extras.
 */
package com.peltetix.android.easyzone_rv.AddControl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.peltetix.android.easyzone_rv.R;

public class EnterControlName extends AppCompatActivity implements  View.OnClickListener {
    private static final String LOG_TAG = EnterControlName.class.getName();

    EditText mNewName;
    String mDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_control_name);
        // Without caller extras, mDeviceName stays null, and Done then sends null back as
        // "deviceID".
        if (getIntent().getExtras() != null)
            mDeviceName = getIntent().getExtras().getString("deviceID");
        Toolbar myToolbar = findViewById(R.id.enter_control_name_tb);
        setSupportActionBar(myToolbar);
        myToolbar.inflateMenu(R.menu.bt_edit_ctrl_menu);

        myToolbar.setTitle(mDeviceName);

        findViewById(R.id.bt_edit_ctrl_cancel).setOnClickListener(this);
        findViewById(R.id.bt_edit_ctrl_done).setOnClickListener(this);
        mNewName = findViewById(R.id.enter_control_name_et);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bt_edit_ctrl_menu, menu);
        findViewById(R.id.bt_edit_ctrl_cancel).setOnClickListener(this);
        findViewById(R.id.bt_edit_ctrl_done).setOnClickListener(this);
        return true;
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        // Only Done breaks out of the switch to build the result below; Cancel and any other view
        // return early.
        switch ((view.getId())) {
            case R.id.bt_edit_ctrl_done:         // Done pressed, send the new name back to the caller
                break;
            case R.id.bt_edit_ctrl_cancel:
                // Cancel reports success but adds no extras, so a caller that checks for extras
                // sees nothing to save.
                this.setResult(Activity.RESULT_OK, new Intent());
                finish();

                return;
            default:
                return;
        }
        // Pass the name and device ID back to the caller. No changes were made to the device ID
        Intent extras = new Intent();         // Make a new Intent
        extras.putExtra("deviceID",mDeviceName);
        // The name is passed as typed, even when empty. The caller splits the untouched ID into
        // type and a nine-character serial.
        extras.putExtra("deviceName", (mNewName.getEditableText()).toString());

        this.setResult(Activity.RESULT_OK, extras);
        finish();
    }
}
