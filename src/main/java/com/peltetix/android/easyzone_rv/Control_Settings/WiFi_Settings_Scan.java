/*
 * Lets the user pick a Wi-Fi network for the connected device, either from a scanned list or by
 * typing, and sends the network name and password to it. onCreate sends a scan request, and three
 * seconds later asks for results. Replies arrive as "RECEIVED_JSON_MESSAGE" local broadcasts;
 * handleRXdata either refills the spinner's list or schedules another request two seconds later.
 * Outgoing JSON goes through the IoT service binder when EasyTouch_RV.mConnectWifi is set, and
 * over Bluetooth LE otherwise. Saving, or the app going to the background, finishes the screen
 * with a "ReturnToSelect" result.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class WiFi_Settings_Scan extends AppCompatActivity {
    private final static String LOG_TAG = WiFi_Settings_Scan.class.getCanonicalName();


    private EditText mSSID, mPassword;
    private TextView mWIFI_Textview;

    /**
     * Backing list of the spinner adapter. It is changed in place and followed by
     * notifyDataSetChanged, and its first entry is always a placeholder.
     */
    private List<String> mFoundSSIDs;

    private ArrayAdapter<String> mSpinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_settings_scan);

        mSSID = findViewById(R.id.set_wifi_ssid);
        mPassword = findViewById(R.id.set_wifi_password);

        mWIFI_Textview = findViewById(R.id.WIFI_set_textView);

        Button done = findViewById(R.id.set_wifi_save);
        done.setOnClickListener(view -> {
            // Accepts 1 to 31 characters. On success the status text changes and the change is
            // sent, and backRunnable closes the screen two seconds later.
            if (mSSID.getText().toString().length() > 0 && mSSID.getText().toString().length() < 32) {
                mWIFI_Textview.setText("Device will now reset and connect.");
                SetChange(mSSID.getText().toString(), mPassword.getText().toString());
            }
            else
                Toast.makeText(getApplicationContext(), "SSID length must be more than 2 and less than 32",
                        Toast.LENGTH_LONG).show();
        });

        mFoundSSIDs = new ArrayList<>();
        mFoundSSIDs.add("Searching...");

        Spinner SSID_spinner = findViewById(R.id.found_ssid_spinner);
        mSpinnerAdapter = new ArrayAdapter<>(this,
                        R.layout.spinner_ssid_item, mFoundSSIDs);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_ssid_item);
        SSID_spinner.setAdapter(mSpinnerAdapter);

        SSID_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The placeholders "Searching..." and "Select" clear the SSID field rather than
                // being copied into it.
                String selected = mFoundSSIDs.get(i);
                if(selected.equals("Searching...") || selected.equals("Select"))
                    mSSID.setText("");
                else
                    mSSID.setText(mFoundSSIDs.get(i));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mSSID.setText("");
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("RECEIVED_JSON_MESSAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

        getSSID_List();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            // Nulling the field makes the null check above skip unregistering on any later call,
            // which is why the field is not final.
            mLocalBroadcastReceiver = null;
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Posted to the current thread's Handler, so finish runs on a later pass of the
                // message loop, outside this receiver callback.
                new Handler().post(backRunnable);
            }
            else
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String RxMessage = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(RxMessage);
            }
        }
    };

    private void getSSID_List() {

        // Sends action 0 now and action 1 after three seconds. Replies flagged START schedule
        // another action 1, and a reply with a count carries the list.
        requestSSID_List(0);
        new Handler().postDelayed(resultRunnable, 3000);
    }

    private void requestSSID_List(int action) {
        DriverManager.println("Action: "+action);
        Log.e(LOG_TAG,"Action: "+action);
        String TxMessage = "{\"Type\":\"Get SSIDs\", \"Action\":"+action+"}";
        SendMessage(TxMessage);
    }

    private void SetChange(String SSID, String PWD) {
        // For example, SSID Home and password a"b produce
        // {"Type":"Change","Changes":{"SSID":"Home","PWD":"a\"b"}}.
        String TxMessage = "{" +
                "\"Type\":\"Change\"," +
                "\"Changes\":{" +
                "\"SSID\":\""+escapeJson(SSID)+"\"" +
                ",\"PWD\":\""+escapeJson(PWD)+"\"" +
                "}}";
        SendMessage(TxMessage);
        // Finishes with the ReturnToSelect result two seconds after sending, whether or not the
        // device replies.
        new Handler().postDelayed(backRunnable, 2000);
    }

    // Escapes backslashes and quotes so user text cannot break the JSON message
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example a\"b becomes a\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private final Runnable resultRunnable = () -> requestSSID_List(1);

    private final Runnable backRunnable = () -> {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ReturnToSelect", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    };

    private void SendMessage(String TxMessage) {
        // Wi-Fi mode publishes to the selected IoT topic. Otherwise the text goes to the Bluetooth
        // LE service as bytes in the platform default charset, and with neither available the
        // message is only logged.
        if (EasyTouch_RV.mConnectWifi)
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, TxMessage);
        else if (EasyTouch_RV.mBluetoothLeService != null && TxMessage != null)
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(TxMessage.getBytes());
        else
            Log.e(LOG_TAG,"null Tx message");
    }


    private void handleRXdata(String message) {
        try {
            // A missing field or malformed text throws JSONException, which is caught below and
            // printed, so such messages are otherwise ignored.
            JSONObject receiveJSon = new JSONObject(message);

            final String Type = receiveJSon.getString("Type");

            if (Type.compareTo("Response") == 0) {
                String entry = receiveJSon.getString("RT");
                if (entry.compareTo("SSID") == 0)
                {
                    String SSID;

                    // Only SSID responses are handled, checked in the order RUNNING, count, START;
                    // RUNNING is only logged.
                    if (receiveJSon.has("RUNNING")) {
                        Log.e(LOG_TAG, "Running");
                    } else if (receiveJSon.has("count")) {
                        int count = receiveJSon.getInt("count");


                        if (count > 0) {
                            JSONObject allEntries = receiveJSon.getJSONObject("entries");


                            JSONArray jsonArray = allEntries.getJSONArray("SSIDs");

                            // The list is rebuilt with a "Select" placeholder first, followed by
                            // count entries read from entries.SSIDs; for example, count 2 with
                            // ["A","B"] gives Select, A, B.
                            mFoundSSIDs.clear();
                            mFoundSSIDs.add("Select");
                            for (int a = 0; a < count; a++) {
                                SSID = jsonArray.getString(a);
                                mFoundSSIDs.add(SSID);
                            }
                            mSpinnerAdapter.notifyDataSetChanged();


                        } else
                            Log.w(LOG_TAG, "SSID 'count' = 0 ");
                    } else if (receiveJSon.has("START")) {
                        // Asks again for results two seconds after a START reply.
                        new Handler().postDelayed(resultRunnable, 2000);
                    }
                }
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: "+Type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
