/*
 * Shows a live info screen for one zone, polling every 10 seconds with an ExtraData JSON request
 * for the zone index taken from the launching intent. Each reply's SS field is decoded into the
 * ambient sensor source and the electric heat state, and its OS field into the cycle state.
 * Requests leave through SendMessage, over the IoT topic when mConnectWifi is set and over
 * Bluetooth LE otherwise. Local broadcasts carry replies into handleRXdata and storeResponse. The
 * pending-request flag and missed counter link sending and receiving, and four unanswered cycles
 * in a row close the screen with a lost-connection result.
 */
package com.peltetix.android.easyzone_rv.Controls.DeviceSpecific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Info_356_Coleman extends AppCompatActivity {

    private final static String LOG_TAG = Info_354_Coleman.class.getCanonicalName();

    private Button mDoneBtn;

    private Handler mStatusHandler;
    private Handler mIgnoreStatusHandler;
    /**
     * Boxed zone index, defaulting to 0 when the "zone" extra is missing; string concatenation
     * writes it as a plain number in each request.
     */
    private Integer mSelectedZone356;


    private EasyTouch_RV mEasyTouchApp;

    private TextView mInternalSensor_tv;
    private TextView mCycle_tv;
    private TextView mEH_state_tv;
    private TextView mZone_tv;

    /**
     * True from each send until an ExtraData or OK response arrives; the next send reads it to
     * detect an unanswered request.
     */
    boolean mStatusRequested = false;
    /**
     * Suppresses display of ExtraData replies and reporting of missed cycles while set; cleared by
     * an OK response or statusIgnoreRunnable.
     */
    boolean mStatusIgnore = false;
    /**
     * Run length of consecutive sends that found the previous request still pending.
     */
    private Integer mMissedStatusCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info356_coleman);


        //Get application references
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();


        //Get information text view references
        mZone_tv = (TextView) findViewById(R.id.i356_zones);
        mInternalSensor_tv = (TextView) findViewById(R.id.i356_ambient_sensor_tv);
        mCycle_tv = (TextView) findViewById(R.id.i356_cycle_state_tv);
        mEH_state_tv = (TextView) findViewById(R.id.i356_electric_heat_tv);


        Intent thisIntent = getIntent();
        mSelectedZone356 = thisIntent.getIntExtra("zone", 0);

        // Bound to the main looper, so the polling runnable and view updates share the UI thread.
        mStatusHandler = new Handler();

        // Done button. Return to the previous screen
        mDoneBtn = findViewById(R.id.btn351_done);
        mDoneBtn.setOnClickListener(view -> {
            finish();

        });

        // Register LocalBroadcast receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");
        // Stays registered until onDestroy, so replies are still processed while paused; only the
        // first two actions are acted on in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);



    }

    @Override
    public void onBackPressed() {
        //stop handler
        if (mStatusHandler != null) {
            // Removing the pending request first keeps a final request from going out after the
            // user leaves.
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

        if (mStatusHandler != null) {
            // mStatusRequested survives the pause, so an outstanding request is counted as missed
            // by the first send after resume.
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //initialize mStatusHandler member
        mStatusHandler = new Handler();

        //add callback
        mStatusHandler.post(statusRunnable);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister LocalBroadcast receiver
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            // Cleared so a repeated teardown does not unregister again.
            mLocalBroadcastReceiver = null;
        }

        // Stop the repetitive status requests
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
        if (mIgnoreStatusHandler != null)
            mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Calls sendExtraDataRequest, which reposts this same runnable 10 seconds later.
     */
    private final Runnable statusRunnable = () -> {
        sendExtraDataRequest();
    };

    private final Runnable statusIgnoreRunnable = () -> {
        mStatusIgnore = false;
    };

    //Request status from main app
    private void sendExtraDataRequest() {

        String message;
        // Zone 0 yields {"Type":"ExtraData","Zone":0}.
        message = "{\"Type\":\"ExtraData\"" + ",\"Zone\":" + mSelectedZone356;

        message = message + "}";

        //counter for communication error
        if (mStatusRequested)
            mMissedStatusCount++;
        else {
            // The previous request was answered, so the streak resets.
            mMissedStatusCount = 0;
        }

        //check communication counter
        if (mStatusRequested && !mStatusIgnore)
            mEasyTouchApp.MissedResponse();

        // Sent before the streak check below, so the message still goes out on the closing cycle.
        SendMessage(message);

        if (mStatusRequested) {
            // With no replies, sends one to five give counts 0 to 4, and the fifth closes the
            // screen about 40 seconds after the first unanswered request.
            if (mMissedStatusCount > 3) {
                // Return to the main app and return lost connection parameter
                Intent intent = new Intent();
                intent.putExtra("Lost_Connection", true);
                // The caller receives result code 4555 with Lost_Connection set to true.
                setResult(4555, intent);
                finish();
            }
        }

        //set mark for missed response counter
        mStatusRequested = true;

        // Repeat status requests every 10 seconds
        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }
        // Prevents a second copy from being queued when onResume has already posted the runnable.
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 10000);
    }

    private void SendMessage(String message){

        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        }else{
            if (EasyTouch_RV.mBluetoothLeService != null && message != null) {
                // A null BLE service drops the message after logging, yet the request is still
                // marked pending and later counts as missed.
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            }else{
                Log.e(LOG_TAG, "null Tx message");
            }

        }
    }

    //Handle received message
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data;
            // Null-tolerant comparison of the broadcast action.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                data = intent.getStringExtra("RECEIVED_JSON_MESSAGE");

                handleRXdata(data);

            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Closing here triggers onDestroy, which unregisters the receiver and removes the
                // poll.
                finish();

            }
        }
    };

    private void handleRXdata(String rx_message) {

        try {
            JSONObject jObject = new JSONObject(rx_message);
            // A missing Type or RT key throws JSONException and drops the reply, leaving the
            // request pending.
            String type = jObject.getString("Type");
            if (type.compareTo("Response") == 0) {
                //parse the response
                String RT = jObject.getString("RT");
                if (RT.compareTo("ExtraData") == 0) {
                    //store zone data
                    mStatusRequested = false;
                    if (!mStatusIgnore) {
                        storeResponse(jObject);
                    }
                } else {
                    if (RT.compareTo("OK") == 0) {
                        mStatusIgnore = false;
                        mStatusRequested = false;
                    } else {
                        Log.i(LOG_TAG, "RT: " + RT);
                    }
                }

            } else  if (type.compareTo("Get Status") == 0) {

                //MA main application is requesting status data
                Log.v(LOG_TAG, "status");
            }else if (type.compareTo("Get Schedule") == 0){
                //MA main application requests schedule information
                Log.v(LOG_TAG, "schedule");
            }else if (type.compareTo("Change") == 0){
                // These message types are logged only.
                Log.v(LOG_TAG, "change");
            }else {
                Log.i(LOG_TAG, "Undefined Rx message: " + type);
            }
        } catch (JSONException e) {
            // Unparseable input leaves the pending flag set, so it feeds the missed streak.
            e.printStackTrace();
        }
    }

    private void storeResponse(JSONObject jObject) {
        try {

            String zoneValue;
            Integer iValue;



            if (jObject.has("Zone")) {

                // Converts the 0-based zone for display, so 1 shows as "Zone: 2".
                zoneValue = "Zone: " + (1 + jObject.getInt("Zone"));
                mZone_tv.setText(zoneValue);
            }

            // Device status (SS - System State)
            if (jObject.has("SS")) {
                iValue = jObject.getInt("SS");

                // Bit 0x10 selects the internal ambient sensor; SS = 0x12 shows Internal, and its
                // bit 2 gives "Electric Heat: LOCKOUT".
                if ((iValue & 0x10) > 0)
                    mInternalSensor_tv.setText("Air Sensor: Internal");
                else
                    mInternalSensor_tv.setText("Air Sensor: Remote");


                // Bits are tested in order 1, 2, 4, 8 and the first set one wins, so SS = 3 shows
                // Active, not LOCKOUT; if none is set, the state is Off.
                if ((iValue & 1) > 0)
                    mEH_state_tv.setText("Electric Heat: Active");
                else if ((iValue & 2) > 0)
                        mEH_state_tv.setText("Electric Heat: LOCKOUT");
                else if ((iValue & 4) > 0)
                            mEH_state_tv.setText("Electric Heat: Disabled");
                    else if ((iValue & 8) > 0)
                                mEH_state_tv.setText("Electric Heat: Inactive");
                        else
                            mEH_state_tv.setText("Electric Heat: Off");


            }

            // Cycle state (OS)
            if (jObject.has("OS")) {
                iValue = jObject.getInt("OS");

                // Priority order is 0x2, 0x4, 0x40, 0x1, so OS = 6 shows Cooling and OS = 0x41
                // shows Starting Soon, not Active.
                if ((iValue & 0x2) > 0)
                    mCycle_tv.setText("Cycle: Cooling");
                else if ((iValue & 0x4) > 0)
                        mCycle_tv.setText("Cycle: Heating");
                    else if ((iValue & 0x40) > 0)
                            mCycle_tv.setText("Cycle: Starting Soon");
                        else if ((iValue & 0x1) > 0)
                                mCycle_tv.setText("Cycle: Active");
                            else
                                mCycle_tv.setText("Cycle: Off");
            }

        } catch (JSONException e) {
            // Keys already processed keep their new text; the rest keep their previous text.
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }
    }


    /**
     * With mCelsius set, 68°F gives (36*5)/9 = 20 and shows "20°C"; any fraction is truncated
     * toward zero, and otherwise the value is shown unchanged with °F.
     */
    private String GetTemperatureString(Integer iValue){
        String temp_string;
        int temp;

        if (EasyTouch_RV.mCelsius){
            temp = (iValue - 32) * 5 / 9;
            temp_string = temp + "\u00B0C";
        }
        else{
            temp_string = iValue + "\u00B0F";
        }
        return temp_string;
    }
}
