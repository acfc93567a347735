/*
 * Shows controller status for a zone (inside coil and outside air temperatures, sensor source, gas
 * override and defrost) and polls for it every 6 seconds. onResume posts statusRunnable, which
 * sends an ExtraData request over Wi-Fi or Bluetooth LE and reposts itself. Replies come back as
 * local broadcasts to handleRXdata, and ExtraData replies reach storeResponse, which writes view
 * text directly. mStatusRequested links sending and receiving: a request still unanswered at the
 * next tick counts as missed, and after more than 3 misses the activity finishes with result 4555.
 * The zone sent is mSelectedZone351, which stays 0 in this code.
 */
package com.peltetix.android.easyzone_rv.Controls.DeviceSpecific;

import static com.peltetix.android.easyzone_rv.EasyTouch_RV.IoT_ServiceBinder;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mBluetoothLeService;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mCelsius;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mConnectWifi;
import static com.peltetix.android.easyzone_rv.EasyTouch_RV.mSelectedTopic;

import android.annotation.SuppressLint;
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

public class Info_351_DometicSZ extends AppCompatActivity {
    private static final String LOG_TAG = Info_351_DometicSZ.class.getName();
    private EasyTouch_RV mEasyTouchApp;
    /**
     * Sends JSON replies to handleRXdata and finishes on background entry; the other two
     * registered actions fall through with no effect.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                Info_351_DometicSZ.this.handleRXdata(intent.getStringExtra("RECEIVED_JSON_MESSAGE"));
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                Info_351_DometicSZ.this.finish();
            }
        }
    };
    private Handler mStatusHandler;
    private Button mDoneBtn;
    private TextView mInternalSensor_tv;
    private TextView mInsideCoil_tv;
    private TextView mOutsideAir_tv;
    private TextView mZone_tv;
    private TextView mGasOverride_tv;
    private TextView mDefrost_tv;
    private Handler mIgnoreStatusHandler;
    /**
     * Set when a request is sent and cleared by an ExtraData or OK reply; still being true at the
     * next tick marks a missed reply.
     */
    boolean mStatusRequested = false;
    /**
     * While true, misses skip MissedResponse and ExtraData replies are not shown; an OK reply
     * clears it.
     */
    boolean mStatusIgnore = false;
    /**
     * Consecutive unanswered requests; reset to 0 when the previous one was answered.
     */
    private Integer mMissedStatusCount = 0;
    private int mSelectedZone351 = 0;

    /**
     * A single Runnable instance lets removeCallbacks cancel exactly what was posted.
     */
    private final Runnable statusRunnable = this::sendExtraDataRequest;

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info351_dometic_sz);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        mInternalSensor_tv = findViewById(R.id.tv351_ambient_sensor);
        mInsideCoil_tv = findViewById(R.id.tv351_inside_coil_sensor);
        mOutsideAir_tv = findViewById(R.id.tv351_outside_sensor);
        mGasOverride_tv = findViewById(R.id.tv_351_gas_override);
        mDefrost_tv = findViewById(R.id.tv351_defrost);

        // onResume replaces this handler, so the posts that matter are made on the handler created
        // there.
        mStatusHandler = new Handler();

        mDoneBtn = findViewById(R.id.btn351_done);

        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing triggers onPause and onDestroy, which remove the queued request.
                finish();
            }
        });

        final IntentFilter mIntentFilter = new IntentFilter();

        mIntentFilter.addAction("RECEIVED_JSON_MESSAGE");
        mIntentFilter.addAction("APP_ENTERED_BACKGROUND");
        mIntentFilter.addAction("APP_BT_JUST_CONNECTED");
        mIntentFilter.addAction("BT_PASSWORD_RESPONSE");

        LocalBroadcastManager.getInstance(this).
                registerReceiver(mLocalBroadcastReceiver, mIntentFilter);
    }

    @SuppressLint("GestureBackNavigation")
    @Override
    public void onBackPressed() {
        // Stop the periodic status requests
        if (mStatusHandler != null) {
            // Callbacks are removed before finishing so no request is sent from a closing screen.
            mStatusHandler.removeCallbacks(statusRunnable);
        }
        if (mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop the periodic status requests
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume gets a fresh Handler; onPause has already removed the callback from the
        // previous one.
        mStatusHandler = new Handler();
        // The first request goes out at once.
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
        // Stop the periodic status requests
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(statusRunnable);
        }
        if  (mIgnoreStatusHandler != null) {
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sends one request, tracks missed replies, and schedules the next run after 6 s.
     */
    private void sendExtraDataRequest() {
        // Zone 0 gives {"Type":"ExtraData","Zone":0}.
        String jsonString = "{" +
                "\"Type\":\"ExtraData\"" +
                ",\"Zone\":" + mSelectedZone351;
        jsonString += "}";
        // Keep track of how many times this message is sent
        if (mStatusRequested) {
            // With no replies the count goes 1, 2, 3, 4 on ticks 2 to 5 after the first tick sets
            // the flag.
            mMissedStatusCount += 1;
            if (!mStatusIgnore) {
                mEasyTouchApp.MissedResponse();
            }
        } else {
            mMissedStatusCount = 0;
        }

        SendMessage(jsonString);

        if (mStatusRequested) {
            // Give up after more than 3 missed responses
            if (mMissedStatusCount > 3) {
                Intent data = new Intent();
                // Pass a boolean back to the calling intent
                data.putExtra("Lost_Connection", true);
                // Pass a result code back as well
                setResult(4555, data);
                // Close the activity and return to what called it
                finish();
            }
        }
        // Set after sending so this request is judged only at the next tick.
        mStatusRequested = true;
        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }
        // Removing first keeps at most one request queued on mStatusHandler, since this runs from
        // onResume and the timer.
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 6000);
    }

    private void SendMessage(String Msg) {
        // Wi-Fi wins when connected; otherwise Bluetooth is used if the service exists, else an
        // error is logged.
        if (mConnectWifi) {
            IoT_ServiceBinder.publishStringClick(mSelectedTopic, Msg);
        } else if ((mBluetoothLeService != null) && (Msg != null)) {
            mBluetoothLeService.writeJSON_BT(Msg.getBytes());
        } else Log.e(LOG_TAG, "null Tx message");
    }

    private void handleRXdata(String jsonstring) {
        try {
            // A malformed string or a missing Type or RT throws JSONException; it is printed and
            // nothing else changes.
            JSONObject json = new JSONObject(jsonstring);
            String msgType = json.getString("Type");

            if (msgType.compareTo("Response") == 0) {
                String rt = json.getString("RT");

                if (rt.compareTo("ExtraData") == 0) {
                    // Got required response, turn off any missed response warnings
                    mStatusRequested = false;
                    if (!mStatusIgnore) {
                        storeResponse(json);
                    }
                } else if (rt.compareTo("OK") == 0) {
                    // OK clears both flags without touching the views.
                    mStatusIgnore = false;
                    mStatusRequested = false;
                } else {
                    Log.i(LOG_TAG, "RT: " + rt);
                }
            } else if (msgType.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");
            } else if (msgType.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (msgType.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + msgType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each block runs only when its key is present, so an absent key leaves that view's previous
     * text.
     */
    private void storeResponse(JSONObject json) {
        int     ambientTemp;
        boolean   useRemote;
        int     status;
        boolean gasAssistEnabled;
        boolean   overrideActive;
        boolean   hadLockout;
        boolean   inDefrost;

        try {
            if (json.has("FS")) {
                ambientTemp = json.getInt("FS");
                // 0 is mapped to 255, which is outside -60..160, so it shows "Not Connected" like
                // any other out-of-range value.
                if (ambientTemp == 0) ambientTemp = 255;
                if ((ambientTemp >= -60) && (ambientTemp <= 160)) mInsideCoil_tv.setText("Inside Coil Sensor:" + GetTemperatureString(ambientTemp));
                else                                              mInsideCoil_tv.setText("Inside Coil Sensor: Not Connected");
            }

            if (json.has("OAT")) {
                ambientTemp = json.getInt("OAT");
                if (ambientTemp == 0) ambientTemp = 255;
                if ((ambientTemp >= -60) && (ambientTemp <= 160)) mOutsideAir_tv.setText("Outside Air Sensor:" + GetTemperatureString(ambientTemp));
                else                                              mOutsideAir_tv.setText("Outside Air Sensor: Not Connected");
            }

            // Defaults to disabled when GCE is absent, so the gas text reads "Disabled" unless a
            // lockout is reported.
            gasAssistEnabled = false;
            if (json.has("GCE")) {
                status = json.getInt("GCE");
                gasAssistEnabled = (status & 0x01) > 0;
            }

            if (json.has("SS")) {
                status        = json.getInt("SS");
                // Remote sensor is bit 0x200; override active is 0x01; lockout is 0x02.
                useRemote     = (status & 0x200) > 0;
                overrideActive = (status & 0x01) > 0;
                hadLockout     = (status & 0x02) > 0;
                inDefrost     = (status & 0x02) > 0;

                if (useRemote) mInternalSensor_tv.setText("Sensor: Remote");
                else           mInternalSensor_tv.setText("Sensor: INTERNAL");

                // Priority is lockout, then disabled, then active. For example, SS=0x201 with
                // GCE=1 shows Remote and "ACTIVE", while the same SS with no GCE shows "Disabled".
                if      (hadLockout)      mGasOverride_tv.setText("Gas Override: LOCKOUT ACTIVE");
                else if (!gasAssistEnabled) mGasOverride_tv.setText("Gas Override: Disabled");
                else if (overrideActive)    mGasOverride_tv.setText("Gas Override: ACTIVE");
                else                        mGasOverride_tv.setText("Gas Override: Inactive");

                if (inDefrost) mDefrost_tv.setText("Defrost: ACTIVE");
                else           mDefrost_tv.setText("Defrost: Inactive");
            }
        } catch (JSONException e) {
            // requireNonNull throws if the exception carries no message.
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));

        }
    }

    private String GetTemperatureString(Integer temperature) {
        String temperatureString;

        if (mCelsius) {
            // Truncating integer math: 70°F gives 190/9 = 21°C.
            temperatureString = ((((temperature - 32) * 5) / 9) + "\u00B0C");
        } else {
            temperatureString = temperature + "\u00B0F";
        }
        return (temperatureString);
    }
}
