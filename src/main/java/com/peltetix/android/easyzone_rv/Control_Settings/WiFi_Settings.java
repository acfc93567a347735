/*
 * Collects a network name and password, sends them to the unit as one Change message, then closes
 * with a ReturnToSelect result. The save button checks the name length, escapes both strings into
 * the JSON, and sends it by Wi-Fi publishing or over Bluetooth LE, as the shared EasyTouch_RV
 * flags select. backRunnable does the closing, either 3 s after a send or right away when the app
 * reports going to the background.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.Objects;

public class WiFi_Settings extends AppCompatActivity {

    /*
    Sends the SSID and password to the unit, which then resets and connects.
    * {"Type":"Change","Changes":{"SSID":"ExampleNet","PWD":"example-password"}}
    */
    static final String LOG_TAG = WiFi_Settings.class.getName();
    private EditText mSSID;
    private EditText mPassword;
    private TextView mWIFI_Textview;
    /**
     * Shared exit path, which reports ReturnToSelect as true to the caller and finishes.
     */
    final private Runnable backRunnable = () -> {
        Intent unit_intent = new Intent();
        unit_intent.putExtra("ReturnToSelect", true);
        setResult(RESULT_OK, unit_intent);
        finish();
    };
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Posting instead of calling directly defers the finish until after the receiver
                // returns.
                Handler NetHandler = new Handler();
                NetHandler.post(backRunnable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi__settings);
        mSSID = findViewById(R.id.set_wifi_ssid);
        mPassword = findViewById(R.id.set_wifi_password);
        mWIFI_Textview = findViewById(R.id.WIFI_set_textView);
        Button saveB = findViewById(R.id.set_wifi_save);
        saveB.setOnClickListener(v -> {
            // Accepts names of 3 to 31 characters. The password is not checked and may be empty.
            if ((mSSID.getText().toString().length() > 2) && (mSSID.getText().toString().length() < 32)) {
                mWIFI_Textview.setText("Device will now reset and connect.");
                SetChange(mSSID.getText().toString(), mPassword.getText().toString());
            }else{
                Toast.makeText(getApplicationContext(), "SSID length must be more than 2 and less than 32", Toast.LENGTH_LONG).show();
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_ENTERED_BACKGROUND");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    // escape characters that would break the JSON string
    private static String escapeJson(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. The input a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void SetChange(String ssid, String pwd)
    {
        // With the name Home and the password pw, the message is {"Type":"Change",
        // "Changes":{"SSID":"Home","PWD":"pw"}}.
        StringBuilder sb = new StringBuilder("{\"Type\":\"Change\", \"Changes\":{\"SSID\":\"" + escapeJson(ssid) + '"');
        sb.append(",\"PWD\":\"" + escapeJson(pwd) + "\"}}");
        SendMessage(sb.toString());
        Handler NetHandler = new Handler();
        // needed to allow time to send the command then exit
        NetHandler.postDelayed(backRunnable, 3000);
    }
    private void SendMessage(String message){
        // In Wi-Fi mode the message is published to the selected topic. Otherwise it is written as
        // default-charset bytes over Bluetooth LE, and only logged when the service or the message
        // is null.
        if (EasyTouch_RV.mConnectWifi) { // wifi mode
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        } else {
            if (EasyTouch_RV.mBluetoothLeService != null && message != null) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            }else{
                Log.e(LOG_TAG,"null Tx message");
            }
        }
    }
}
