/*
 * Asks the user for a name for a newly added device and hands it back to the screen that launched
 * it. The device ID passed in is shown as the toolbar title. Done returns the typed text under
 * "deviceName" with RESULT_OK, while Cancel returns RESULT_CANCELED. Both buttons close the
 * screen.
 */
package com.peltetix.android.easyzone_rv.AddDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.peltetix.android.easyzone_rv.R;

public class EnterDeviceName extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays null when the intent has no extras, so the toolbar title is then set from null.
     */
    String mDeviceName;
    EditText mNewName;

    /////////////////////////////////////////////////////////////////////////////////////////
    // Initialization overrides.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_control_name);
        // Get the device name passed in; it is shown as the toolbar title.
        if(this.getIntent().getExtras() != null) {
            mDeviceName = this.getIntent().getExtras().getString("deviceID");
        }
        androidx.appcompat.widget.Toolbar myToolbar = findViewById(R.id.enter_control_name_tb);
        setSupportActionBar(myToolbar);

        // The menu is inflated straight into the toolbar here, and again through
        // onCreateOptionsMenu.
        myToolbar.inflateMenu(R.menu.bt_edit_ctrl_menu);
        myToolbar.setTitle(mDeviceName);

        // Set up listeners for buttons.
        findViewById(R.id.bt_edit_ctrl_cancel).setOnClickListener(this);
        // Both buttons report to onClick, which tells them apart by view id.
        findViewById(R.id.bt_edit_ctrl_done).setOnClickListener(this);

        mNewName = findViewById(R.id.enter_control_name_et);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bt_edit_ctrl_menu, menu);
        // Listeners are attached again after the action bar menu is inflated.
        findViewById(R.id.bt_edit_ctrl_cancel).setOnClickListener(this);
        findViewById(R.id.bt_edit_ctrl_done).setOnClickListener(this);
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // onClick handles the click events from this screen.
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        int buttonPressed  = v.getId();
        // Views with any other id are ignored, leaving the screen open.
        if(buttonPressed == R.id.bt_edit_ctrl_cancel) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else if(buttonPressed == R.id.bt_edit_ctrl_done) {
            Intent returnIntent = new Intent();
            // The text is returned as typed, with no trimming or empty check, so an empty name can
            // come back with RESULT_OK.
            returnIntent.putExtra("deviceName", mNewName.getEditableText().toString());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

}
