/*
 * Shows extra status for one zone (outside air temperature, defrost, electric heat override and
 * lockout, cycle delay, remote inside sensor) and polls the controller for it. onResume posts
 * statusRunnable, which sends an ExtraData JSON request over Wi-Fi or Bluetooth LE and reposts
 * itself every 4 seconds. Replies come back as local broadcasts, go through handleRXdata, and
 * storeResponse turns them into view text. The mStatusRequested flag is shared between sending and
 * receiving: it is set when a request goes out and cleared by a reply. If it is still set at the
 * next tick, the reply counts as missed, and after more than 3 misses the activity finishes with
 * result 4555.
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
import android.graphics.Color;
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

public class Info_350_DometicCCC_2 extends AppCompatActivity {
    private static final String LOG_TAG = Info_350_DometicCCC_2.class.getName();
    private EasyTouch_RV mEasyTouchApp;
    /**
     * Routes JSON replies to handleRXdata and closes the screen when the app goes to the
     * background; the other two registered actions have no branch here and are ignored.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                Info_350_DometicCCC_2.this.handleRXdata(intent.getStringExtra("RECEIVED_JSON_MESSAGE"));
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                Info_350_DometicCCC_2.this.finish();
            }
        }
    };
    private Handler mStatusHandler;
    /**
     * Set after every request and cleared by an ExtraData or OK reply, so still being true at the
     * next tick means the previous request went unanswered.
     */
    boolean mStatusRequested = false;
    /**
     * While true, missed replies do not call MissedResponse and ExtraData replies are not shown;
     * an OK reply or statusIgnoreRunnable clears it.
     */
    boolean mStatusIgnore = false;
    /**
     * Number of consecutive unanswered requests; reset to 0 whenever the previous request was
     * answered before the next tick.
     */
    private Integer mMissedStatusCount = 0;
    private final Handler mIgnoreStatusHandler = new Handler();
    private TextView mOutsideAirText_tv;
    private TextView mOutsideAirValue_tv;
    private TextView mCycleDelayValue_tv;
    private TextView mElectHeatOrValue_tv;
    private TextView mDefrostValue_tv;
    private TextView mEH_lockoutValue_tv;
    private TextView mEH_lockoutText_tv;
    private TextView mUsingInsideSensor_tv;
    private int mSelectedZone = 0;

    /**
     * Kept from the last reply, so a field missing from a later reply keeps its previous value on
     * screen.
     */
    private int mOutsideAir;
    private boolean defrostActive;
    private boolean useRemoteInsideSensor;
    private boolean ehOverrideAvailable;
    private boolean ehOverrideActive;
    private boolean ehLockoutActive;
    private boolean cycleDelay;

    /**
     * One fixed Runnable instance, so removeCallbacks can find and cancel the exact callback that
     * was posted.
     */
    private final Runnable statusRunnable = this::sendExtraDataRequest;

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_dometic_ccc2350);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        Intent extras = getIntent();
        // Zone defaults to 0 when the caller passes none; it is sent in every request.
        mSelectedZone = extras.getIntExtra("zone", 0);

        mOutsideAirValue_tv = findViewById(R.id.cm352_activity_action_tv);
        mOutsideAirText_tv = findViewById(R.id.tv_351_gas_override);
        // Placeholder shown until the first ExtraData reply reaches storeResponse.
        mOutsideAirText_tv.setText("UPDATING");
        mOutsideAirText_tv.setTextColor(Color.RED);
        mOutsideAirValue_tv.setVisibility(View.INVISIBLE);
        mCycleDelayValue_tv = findViewById(R.id.cm352_gas_assist_tv);
        mElectHeatOrValue_tv = findViewById(R.id.ge347_inside_coil_tv);
        mDefrostValue_tv = findViewById(R.id.dom350_defrost_value_tv);
        mEH_lockoutValue_tv = findViewById(R.id.dom350_eh_lo_value_tv);
        mEH_lockoutText_tv = findViewById(R.id.dom350_eh_lo_tv);
        mUsingInsideSensor_tv = findViewById(R.id.cm352_remote_sens_tv);
        Button doneBtn = findViewById(R.id.btn351_done);

        // mStatusHandler is created in onResume, which runs before the button can be tapped.
        doneBtn.setOnClickListener(view -> {
            // Stop the periodic status requests
            mStatusHandler.removeCallbacks(statusRunnable);
            finish();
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
            mStatusHandler.removeCallbacks(statusRunnable);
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

        // The handler is kept across pause and resume; post sends the first request at once
        // instead of after the 4 s delay.
        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            // Cleared so the null check skips any later unregister of the same receiver.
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
     * Each run sends one request, updates the missed-reply count, and schedules the next run, so
     * the loop continues until callbacks are removed.
     */
    private void sendExtraDataRequest() {
        // For zone 2 this builds {"Type":"ExtraData","Zone":2}.
        String jsonString = "{" +
                "\"Type\":\"ExtraData\"" +
                ",\"Zone\":" + mSelectedZone;
        jsonString += "}";
        // Keep track of how many times this message is sent
        if (mStatusRequested) {
            // Trace with no replies: tick 1 sets the flag with the count at 0, then ticks 2 to 5
            // raise it to 1, 2, 3 and 4.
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
        // Set after sending so that only the next tick, not this one, can count this request as
        // missed.
        mStatusRequested = true;
        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }
        // finish() does not return early, so this next tick is still queued; onPause and onDestroy
        // remove it.
        mStatusHandler.postDelayed(statusRunnable, 4000);
    }

    private void SendMessage(String Msg) {
        // Wi-Fi takes precedence; the null check on Msg guards only the Bluetooth path, and if
        // neither path applies an error is logged.
        if (mConnectWifi) {
            IoT_ServiceBinder.publishStringClick(mSelectedTopic, Msg);
        } else if ((mBluetoothLeService != null) && (Msg != null)) {
            mBluetoothLeService.writeJSON_BT(Msg.getBytes());
        } else Log.e(LOG_TAG, "null Tx message");
    }

    private void handleRXdata(String jsonstring) {
        try {
            // A missing Type or RT key throws JSONException, which is caught below, so no flags or
            // views change.
            JSONObject json = new JSONObject(jsonstring);
            String msgType = json.getString("Type");

            // compareTo equal to 0 is an exact, case-sensitive match.
            if (msgType.compareTo("Response") == 0) {
                String rt = json.getString("RT");

                if (rt.compareTo("ExtraData") == 0) {
                    // Got required response, turn off any missed response warnings
                    mStatusRequested = false;
                    if (!mStatusIgnore) {
                        storeResponse(json);
                    }
                } else if (rt.compareTo("OK") == 0) {
                    // An OK reply clears both the ignore and requested flags but does not update
                    // the display.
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
     * Decodes bit fields and the outside temperature into the cached fields, then sets each view's
     * text and visibility from them.
     */
    private void storeResponse(JSONObject json) {
        int status;

        try {
            if (json.has("Zone")) {
                json.getInt("Zone");
            }

            // The first stored reply replaces the red UPDATING placeholder.
            mOutsideAirText_tv.setText("Outside Air Sensor");
            mOutsideAirText_tv.setTextColor(Color.WHITE);
            mOutsideAirValue_tv.setVisibility(View.VISIBLE);

            // System status bit flags
            if (json.has("SS")) {
                // SS bits: 0x01 defrost, 0x02 remote inside sensor, 0x04 override available, 0x08
                // override active, 0x10 lockout; for example, SS=0x0C gives override available and
                // active.
                status = json.getInt("SS");
                defrostActive = (status & 0x01) > 0;
                useRemoteInsideSensor = (status & 0x02) > 0;
                ehOverrideAvailable = (status & 0x04) > 0;
                ehOverrideActive= (status & 0x08) > 0;
                ehLockoutActive = (status & 0x10) > 0;
            }

            if (useRemoteInsideSensor) mUsingInsideSensor_tv.setVisibility(View.VISIBLE);
            else mUsingInsideSensor_tv.setVisibility(View.INVISIBLE);

            if (json.has("Output")) {
                status = json.getInt("Output");
                // Only bit 0x20 of Output is used, for cycle delay.
                cycleDelay = (status & 0x20) > 0;
            }

            if (json.has("OAT")) mOutsideAir = json.getInt("OAT");

            // 0 becomes 254, which lies outside -60..160, so it shows "Not Used". 255 shows "Bad
            // Sensor" and hides the lockout views, but the lockout block below then sets their
            // visibility again from ehLockoutActive.
            if (mOutsideAir == 0) mOutsideAir = 254;
            if (mOutsideAir == 255) {
                mOutsideAirValue_tv.setText("Bad Sensor");
                mEH_lockoutText_tv.setVisibility(View.INVISIBLE);
                mEH_lockoutValue_tv.setVisibility(View.INVISIBLE);
            } else if ((mOutsideAir >= -60) && (mOutsideAir <= 160)) {
                mOutsideAirValue_tv.setText(GetTemperatureString(mOutsideAir));

                // Defrost text changes only when the outside reading is in range; with a bad
                // sensor the previous text stays.
                if (defrostActive) mDefrostValue_tv.setText("Active");
                else               mDefrostValue_tv.setText("Not Active");
            } else {
                mOutsideAirValue_tv.setText("Not Used");
                mDefrostValue_tv.setText("Not Used");
            }

            // Electric heat override lockout
            if (ehLockoutActive) {
                mEH_lockoutText_tv.setVisibility(View.VISIBLE);
                mEH_lockoutValue_tv.setVisibility(View.VISIBLE);
                mEH_lockoutValue_tv.setText("Active");
            } else {
                mEH_lockoutText_tv.setVisibility(View.INVISIBLE);
                mEH_lockoutValue_tv.setVisibility(View.INVISIBLE);
            }

            if (cycleDelay) mCycleDelayValue_tv.setText("Active");
            else mCycleDelayValue_tv.setText("Not Active");

            // Override state is shown only when the availability bit allows it; otherwise the text
            // is "Not Used".
            if (!ehOverrideAvailable) mElectHeatOrValue_tv.setText("Not Used");
            else {
                if (ehOverrideActive) mElectHeatOrValue_tv.setText("Active");
                else mElectHeatOrValue_tv.setText("Not Active");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    private String GetTemperatureString(Integer temperature) {
        String temperatureString;

        if (mCelsius) {
            // Integer division truncates toward zero: 75°F gives (43*5)/9 = 215/9 = 23°C, and 20°F
            // gives -60/9 = -6°C.
            temperatureString = ((((temperature - 32) * 5) / 9) + "\u00B0C");
        } else {
            temperatureString = temperature + "\u00B0F";
        }
        return (temperatureString);
    }
}
