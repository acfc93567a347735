/*
 * Builds the settings menu as a fixed list of rows in a RecyclerView and reacts to taps through
 * onItemClick, which chooses the action by the row's position. The rows are, in order: a disabled
 * version label, the units toggle, a blank row, Add Device, Change Account, the help web page and
 * a connection status row. Actions exist only for positions 1, 3, 4 and 5. The units toggle
 * updates the app-wide EasyTouch_RV.mCelsius flag and saves it. Adding a device goes through
 * addDeviceResultLauncher, whose callback can close this screen with result code 4221.
 */
package com.peltetix.android.easyzone_rv.SelectSettings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;
import com.peltetix.android.easyzone_rv.AddDevice.AddNewDevice;
import com.peltetix.android.easyzone_rv.Control_Settings.SettingsListElement;
import com.peltetix.android.easyzone_rv.Control_Settings.SettingsRecyclerViewAdapter;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;

public class SelectSettings extends AppCompatActivity implements SettingsRecyclerViewAdapter.OnItemClickListener {

    Context mContext;

    ArrayList<SettingsListElement> SettingsItems = new ArrayList<>();
    SettingsRecyclerViewAdapter mAdapter;
    private EasyTouch_RV mEasyTouchApp;

//region ********************* called by system *************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_settings);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        mContext = this;

        SettingsListElement newListElement;
        // Row order matters, because onItemClick finds each action by its index in this list.
        SettingsItems.clear();
        String notConnected = "";

        newListElement = new SettingsListElement();
        newListElement.setName("Version: 1.1.1.38");
        // Disabled, so taps on this row are ignored.
        newListElement.setEnabled(false);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        // The label shows the current units flag; onItemClick later toggles by comparing the label
        // against these same strings.
        if (!EasyTouch_RV.mCelsius) {
            newListElement.setName(getString(R.string.units_us));
        } else {
            newListElement.setName(getString(R.string.units_metric));
        }
        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        newListElement.setName("");
        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        newListElement.setName("Add Device");
        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        newListElement.setName("Change Account");
        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        newListElement.setName("ThermoVendor Website Help");
        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);

        newListElement = new SettingsListElement();
        // Each flag that is false adds its tag. For example, if the IoT service is connected but
        // the other two flags are false, the row reads "AS IIC "; when all are connected it stays
        // blank.
        if (!EasyTouch_RV.mIoT_ServiceConnected) {
            notConnected = "IS ";
        }
        if (!EasyTouch_RV.mAWS_Service_Connected)
        {
            notConnected += "AS ";
        }

        if (!EasyTouch_RV.mIoT_IsConnected) {
            notConnected += "IIC ";
        }

        newListElement.setName(notConnected);


        newListElement.setEnabled(true);
        SettingsItems.add(newListElement);


        RecyclerView recyclerView = findViewById(R.id.settingsListElements);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(manager);
        mAdapter = new SettingsRecyclerViewAdapter(SettingsItems, this);
        recyclerView.setAdapter(mAdapter);


    }

//endregion


    // Here we process results coming back from other activities
    ActivityResultLauncher<Intent> addDeviceResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Disconnects on every return from AddNewDevice, whatever the result. Only
                // RESULT_OK with a ReturnToSelect extra also closes this screen with code 4221 for
                // its caller.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // we are coming back from adding a new device

                    mEasyTouchApp.Disconnect();

                    // the user may have asked to pick a thermostat to connect to !
                    if (result.getResultCode() == RESULT_OK) {

                        Intent data = result.getData();

                        // ReturnToSelect Thermostat option

                        if ((data != null) && data.hasExtra("ReturnToSelect")) {

                            Intent intent = new Intent();
                            setResult(4221, intent);
                            finish();
                        }
                    }
                }
            });

    /**
     * The position is an index into SettingsItems as built in onCreate; rows 2 and 6 are enabled
     * but have no branch, so tapping them does nothing.
     */
    public void onItemClick(TextView name, int position) {
        if (SettingsItems.get(position).getEnabled()) {
            if (position == 1) {
                // Decides from the row's current text rather than from mCelsius, then sets both so
                // they stay in step.
                if (name.getText().equals(getString(R.string.units_us))) {
                    name.setText(getString(R.string.units_metric));
                    EasyTouch_RV.mCelsius = true;
                } else {
                    name.setText(getString(R.string.units_us));
                    EasyTouch_RV.mCelsius = false;
                }
                // apply() writes the choice in the background so it persists across launches.
                getSharedPreferences("example.android.easyzone_rv", MODE_PRIVATE)
                        .edit()
                        .putBoolean("com.example.app.celsius", EasyTouch_RV.mCelsius)
                        .apply();
            } else if (position == 3) {
                // Clears the shared selection before AddNewDevice opens.
                EasyTouch_RV.mSelectedThing = null;
                Intent intent = new Intent(mContext, AddNewDevice.class);
                addDeviceResultLauncher.launch(intent);
            } else if (position == 4) {
                Intent intent = new Intent(this, Account_MainScreen.class);
                // On API 23 and below, the intent also gets FLAG_ACTIVITY_NEW_TASK.
                if (Build.VERSION.SDK_INT <= 23)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Closes this screen once the account screen has been started.
                onBackPressed();
            } else if (position == 5) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens the help page in whichever app handles ACTION_VIEW for web links.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.thermovendor.example/products_easytouch_rv_thermostat_touchscreen.cfm#EasyTouchRVIcons")));
            }
        }
    }

}
