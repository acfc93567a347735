/*
 * Shows extra zone status for one thermostat zone, whose number arrives in the "zone" intent
 * extra, and refreshes it by polling. Each time the screen resumes, an ExtraData request is sent
 * over Wi-Fi or Bluetooth LE and a repeat is scheduled every 4 s. Replies arrive through a local
 * broadcast, are parsed in handleRXdata and shown by storeResponse. The mStatusRequested flag ties
 * the two sides together: it is set when a request goes out and cleared by a reply. Four
 * unanswered ticks in a row end the screen with a lost-connection result.
 */
package com.peltetix.android.easyzone_rv.Controls.DeviceSpecific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Info_352_359 extends AppCompatActivity {

    private static final String LOG_TAG = Info_352_359.class.getCanonicalName();

    private Handler mStatusHandler;

    private EasyTouch_RV mEasyTouchApp;

    /**
     * Set when a request is sent and cleared by an ExtraData or OK reply, so still being set on
     * the next tick means the last request went unanswered.
     */
    boolean mStatusRequested = false;
    /**
     * While set, missed replies are not reported to the application and ExtraData replies are not
     * displayed; statusIgnoreRunnable clears it.
     */
    boolean mStatusIgnore = false;
    /**
     * Counts consecutive unanswered ticks and is reset to 0 on the first tick after any reply.
     */
    private Integer mMissedStatusCount = 0;
    private final Handler mIgnoreStatusHandler = new Handler();

    private int mSelectedZone = 0;

    private TextView mActivity;
    private TextView mGasAssist;
    private TextView mSensorLocation;

    private final Runnable statusRunnable = this::sendExtraDataRequest;
    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info352359);
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        Intent theIntent = getIntent();
        mSelectedZone = theIntent.getIntExtra("zone", 0);
        mActivity = findViewById(R.id.cm352_activity_action_tv);

        mGasAssist = findViewById(R.id.cm352_gas_assist_tv);

        mSensorLocation = findViewById(R.id.cm352_remote_sens_tv);

        Button button = findViewById(R.id.cm352_button_done);
        // Removes the pending poll before finishing so no request is sent after the user leaves.
        button.setOnClickListener((View v) -> {
            mStatusHandler.removeCallbacks(statusRunnable);
            finish();
        });

        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("RECEIVED_JSON_MESSAGE");
        theFilter.addAction("APP_ENTERED_BACKGROUND");
        theFilter.addAction("APP_BT_JUST_CONNECTED");
        theFilter.addAction("BT_PASSWORD_RESPONSE");

        // Registered here and removed only in onDestroy, so replies received while paused still
        // update the views.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, theFilter);

    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass, and stops polling first.
        if (mStatusHandler != null) mStatusHandler.removeCallbacks(statusRunnable);
        finish();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStatusHandler == null) mStatusHandler = new Handler();
        // Starts polling at once, and sendExtraDataRequest then reschedules itself, so each resume
        // restarts the 4 s cycle.
        mStatusHandler.post(statusRunnable);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }

        if (mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Trace with no replies: the first call sees mStatusRequested false, resets the count to 0,
     * sends and sets the flag. The calls at 4, 8, 12 and 16 s raise the count to 1 through 4, and
     * at 4 the screen finishes with result 4555. The request is still sent on the tick that gives
     * up.
     */
    private void sendExtraDataRequest() {
        String theJSON = "{\"Type\":\"ExtraData\",\"Zone\":" + mSelectedZone;
        theJSON = theJSON + "}";
        if (mStatusRequested) {
            mMissedStatusCount++;

            // Each missed tick is reported to the application unless replies are being ignored.
            if (!mStatusIgnore) mEasyTouchApp.MissedResponse();
        } else {
            mMissedStatusCount = 0;
        }

        SendMessage(theJSON);
        if (mStatusRequested && mMissedStatusCount > 3) {
            Intent theIntent = new Intent();
            theIntent.putExtra("Lost_Connection", true);
            // result code telling the caller that the connection was lost
            setResult(4555, theIntent);
            finish();
        }

        mStatusRequested = true;

        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }

        // Removing before posting keeps exactly one pending poll, even when a tick is triggered
        // early by onResume.
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 4000);
    }

    private void SendMessage(final String theJSON_Tx_message) {
        // Wi-Fi mode publishes to the selected IoT topic. Otherwise the string is sent as bytes
        // over BLE, and it is only logged and dropped when the BLE service or the message is null.
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, theJSON_Tx_message);
        } else if (EasyTouch_RV.mBluetoothLeService == null || theJSON_Tx_message == null) {
            Log.e(LOG_TAG, "null Tx message");
        } else {
            byte[] theTx_message = theJSON_Tx_message.getBytes();
            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(theTx_message);
        }

    }

    /**
     * Malformed JSON, or a missing Type or RT field, ends in the catch and the message is dropped.
     */
    private void handleRXdata(String theJSONString) {
        try {
            final JSONObject jObject = new JSONObject(theJSONString);
            final String theType = jObject.getString("Type");

            if (theType.compareTo("Response") == 0) {
                String theRT = jObject.getString("RT");
                if (theRT.compareTo("ExtraData") == 0) {
                    mStatusRequested = false;

                    if (!mStatusIgnore) {
                        storeResponse(jObject);
                    }

                } else if (theRT.compareTo("OK") == 0) {
                    // An OK reply clears both flags, so it also counts as an answer to the pending
                    // poll.
                    mStatusIgnore = false;
                    mStatusRequested = false;

                } else {
                    Log.i(LOG_TAG, "RT: " + theRT);
                }

            } else if (theType.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (theType.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (theType.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + theType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only these two actions are acted on; the other two actions in the filter are
            // received and ignored.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                final String TheJSONMessage = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(TheJSONMessage);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                finish();
            }
        }
    };

    private void storeResponse(JSONObject jObject) {
        try {
            if (jObject.has("Zone")) {
                jObject.getInt("Zone");
            }

            // Stays 0 when OS is absent, so the gas-assist bits read from it below are then off
            // and only SS bit 0x20 can show "Enabled".
            int theOS = 0;
            if (jObject.has("OS")) {
                theOS = jObject.getInt("OS");
                boolean theOnBit = (theOS & 0x40) > 0;
                boolean cooling = (theOS & 0x02) > 0;
                boolean theActiveBit = (theOS & 0x01) > 0;
                boolean theReverseAcBit = (theOS & 0x04) > 0;
                // Bits are checked in priority order: 0x04, then 0x02, 0x40, 0x01. For example OS
                // 0x43 shows "Cooling" because 0x04 is clear and 0x02 wins over 0x40 and 0x01.
                if (theReverseAcBit) {
                    mActivity.setText("Heating");
                } else if (cooling) {
                    mActivity.setText("Cooling");
                } else if (theOnBit) {
                    mActivity.setText("Start Delay");
                } else if (theActiveBit) {
                    mActivity.setText("Active");
                } else {
                    mActivity.setText("Standby");
                }
            }

            if (jObject.has("SS")) {
                int theSS = jObject.getInt("SS");

                boolean theRemoteSensorState = (theSS & 0x10) > 0;
                if (theRemoteSensorState) {
                    mSensorLocation.setText("Sensor: Internal");
                } else {
                    mSensorLocation.setText("Sensor: Remote");
                }

                boolean theGasAssistState = (theOS & 0x08) > 0;
                boolean theGasOnlyLockoutState = (theOS & 0x10) > 0;
                boolean theGasAssistEnabledState = (theSS & 0x20) > 0;
                // The lockout bit takes precedence over active assist, which takes precedence over
                // the enabled flag in SS.
                if (theGasOnlyLockoutState) {
                    mGasAssist.setText("Electric Heat Lockout: Active");
                } else if (theGasAssistState) {
                    mGasAssist.setText("Gas Assist: Active");
                } else if (theGasAssistEnabledState) {
                    mGasAssist.setText("Gas Assist: Enabled");
                } else {
                    mGasAssist.setText("Gas Assist: Off");
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }

    }

    private String GetTemperatureString(Integer temp) {
        String theTempString;

        if (EasyTouch_RV.mCelsius) {
            // Integer arithmetic truncates toward zero: 75 gives 215/9 = 23°C, and 20 gives -60/9
            // = -6°C.
            int theTempC = ((temp - 32) * 5) / 9;
            theTempString = theTempC + "°C";
        } else {
            theTempString = temp + "°F";
        }

        return theTempString;

    }

}
