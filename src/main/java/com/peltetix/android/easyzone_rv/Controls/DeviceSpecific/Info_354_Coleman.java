/*
 * Shows extra status for one zone of a different control board, whose number arrives in the "zone"
 * intent extra, and refreshes it by polling. Each resume sends an ExtraData request over Wi-Fi or
 * Bluetooth LE and schedules a repeat every 10 s. Replies come back through a local broadcast into
 * handleRXdata, which clears the pending-request flag and passes the reply to storeResponse.
 * storeResponse decodes the SS bit field into sensor, gas relay, lockout, gas assist and high-heat
 * text. If four ticks in a row pass without a reply, the screen finishes with a lost-connection
 * result.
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

public class Info_354_Coleman extends AppCompatActivity {

    private static final String LOG_TAG = Info_354_Coleman.class.getCanonicalName();

    private Handler mStatusHandler;

    private Button mDoneBtn;

    private EasyTouch_RV mEasyTouchApp;

    /**
     * Set when a request goes out and cleared by an ExtraData or OK reply, so still being set on
     * the next tick means the last request went unanswered.
     */
    boolean mStatusRequested = false;
    /**
     * While set, missed replies are not reported and ExtraData replies are not displayed;
     * statusIgnoreRunnable clears it.
     */
    boolean mStatusIgnore = false;
    private Integer mMissedStatusCount = 0;

    private TextView mZone_tv;

    private int mSelectedZone354 = 0;

    private TextView mInternalSensor_tv;

    private TextView mGasHeatRelay_tv;
    private TextView mGasLockout_tv;
    private TextView mGasAssist_tv;
    private TextView mHighGas_tv;
    private int mInsideCoil;
    private int mOutsideCoil;

    /**
     * Only checked for null and never assigned here, so the removeCallbacks calls on it run only
     * if it is set elsewhere.
     */
    private Handler mIgnoreStatusHandler;

    private final Runnable statusRunnable = this::sendExtraDataRequest;
    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_coleman354);
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mInternalSensor_tv = findViewById(R.id.tv351_ambient_sensor);
        mGasLockout_tv = findViewById(R.id.tv351_inside_coil_sensor);
        mGasHeatRelay_tv = findViewById(R.id.tv351_outside_sensor);
        mGasAssist_tv = findViewById(R.id.tv_351_gas_override);
        mHighGas_tv = findViewById(R.id.tv351_defrost);
        mZone_tv = findViewById(R.id.tv354_zone);

        Intent theIntent = getIntent();
        mSelectedZone354 = theIntent.getIntExtra("zone", 0);

        mStatusHandler = new Handler();

        mDoneBtn = findViewById(R.id.btn351_done);
        mDoneBtn.setOnClickListener((View v) -> {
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
        if (mStatusHandler != null) mStatusHandler.removeCallbacks(statusRunnable);
        if (mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }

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
        // Replaces the handler on each resume; onPause has already removed the poll from the
        // previous one.
        mStatusHandler = new Handler();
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
     * Trace with no replies: the first call resets the count to 0, sends and sets the flag. The
     * calls at 10, 20, 30 and 40 s raise the count to 1 through 4, and at 4 the screen finishes
     * with result 4555. The request is still sent on that last tick.
     */
    private void sendExtraDataRequest() {
        String theJSON = "{\"Type\":\"ExtraData\",\"Zone\":" + mSelectedZone354;
        theJSON = theJSON + "}";
        if (mStatusRequested) {
            mMissedStatusCount++;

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

        // Removing before posting keeps one pending poll at a time.
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 10000);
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
     * Malformed JSON, or a missing Type or RT field, is caught and the message is dropped.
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
                int theZone = jObject.getInt("Zone");
                // The zone number is shown one-based, so a reply with Zone 0 shows "Zone: 1".
                String theZoneString = "Zone: " + ++theZone;
                mZone_tv.setText(theZoneString);
            }

            if (jObject.has("SS")) {
                int theSS = jObject.getInt("SS");

                boolean theInsideSensorState = (theSS & 0x200) > 0;
                if (theInsideSensorState) mInternalSensor_tv.setText("Sensor: Internal");
                else mInternalSensor_tv.setText("Sensor: Remote");

                boolean theGasHeatState = (theSS & 0x10) > 0;
                if (theGasHeatState) mGasHeatRelay_tv.setText("Gas relay: ON");
                else mGasHeatRelay_tv.setText("Gas relay: Off");

                boolean theGasLockoutState = (theSS & 0x08) > 0;
                if (theGasLockoutState) mGasLockout_tv.setText("Gas only lockout: ACTIVE");
                else mGasLockout_tv.setText("Gas lockout: Off");

                // Bit 0x04 means gas assist is available, and the same 0x10 bit that drives the
                // relay text then marks it active. For example SS 0x15 shows "Gas relay: ON", "Gas
                // assist: ACTIVE" and, because 0x01 is set and 0x80 is clear, "High heat:
                // inactive".
                if ((theSS & 0x04) == 0) {
                    mGasAssist_tv.setText("Gas assist: Off");
                } else {
                    boolean theGasAssistState = (theSS & 0x10) > 0;
                    if (theGasAssistState) mGasAssist_tv.setText("Gas assist: ACTIVE");
                    else mGasAssist_tv.setText("Gas assist: inactive");

                }

                // Bit 0x01 means high heat is available, and only then is bit 0x80 read as its
                // active state.
                if ((theSS & 0x01) == 0) {
                    mHighGas_tv.setText("High heat: not available");
                } else {
                    boolean theHighGasState = (theSS & 0x80) > 0;
                    if (theHighGasState) mHighGas_tv.setText("High heat: ACTIVE");
                    else mHighGas_tv.setText("High heat: inactive");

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
