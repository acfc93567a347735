package com.peltetix.android.easyzone_rv.Controls.DeviceSpecific;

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

/**
 * Polls the selected zone for extra data every 4 seconds. Shows the outside air and coil
 * temperatures, the remote inside sensor flag and the supply voltage.
 */
public class Info_347_GE extends AppCompatActivity {

    private static final String LOG_TAG = Info_347_GE.class.getCanonicalName();

    private TextView mOutsideAirText_tv;
    private TextView mOutsideAirValue_tv;
    private TextView mInsideCoil_tv;
    private TextView mOutsideCoil_tv;
    private TextView mUsingInsideSensor_tv;
    private TextView mmVDC_tv;
    private EasyTouch_RV mEasyTouchApp;
    private boolean useRemoteInsideSensor;

    // JSON message handler vars
    private BroadcastReceiver mLocalBroadcastReceiver;
    private Handler mStatusHandler;

    // Watchdog variables
    // Used to detect missed status messages and automatically disconnect
    boolean mStatusRequested = false;
    boolean mStatusIgnore = false;
    private Integer mMissedStatusCount = 0;
    private final Handler mIgnoreStatusHandler = new Handler();

    private int mSelectedZone = 0;

    /*************************************************************
     * onCreate event fires before onStart(), Use for layout elements
     * View initialization, data(content) retrieval
     ************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_info_ge347 );

        mEasyTouchApp = (EasyTouch_RV) this.getApplicationContext();

        Intent myIntent = getIntent(); // gets the previously created intent
        // Zone 0 is used when the caller passes no zone.
        mSelectedZone = myIntent.getIntExtra("zone", 0);

        mOutsideAirValue_tv = findViewById(R.id.cm352_activity_action_tv);
        mOutsideAirText_tv = findViewById(R.id.tv_351_gas_override);
        // Shows "UPDATING" with the value hidden until the first ExtraData response is stored.
        mOutsideAirText_tv.setText("UPDATING");
        mOutsideAirText_tv.setTextColor(Color.RED);
        mOutsideAirValue_tv.setVisibility(View.INVISIBLE);

        mOutsideCoil_tv = findViewById(R.id.cm352_gas_assist_tv);
        mInsideCoil_tv = findViewById(R.id.ge347_inside_coil_tv);
        mUsingInsideSensor_tv = findViewById(R.id.cm352_remote_sens_tv);
        mmVDC_tv = findViewById(R.id.ge347_vdc_tv);



        final Button doneButton = (Button) findViewById(R.id.cm352_button_done);
        doneButton.setOnClickListener((View v) -> {
            mStatusHandler.removeCallbacks(statusRunnable);
            finish();
        });

        // Prepare to receive broadcast messages from service
        IntentFilter filter = new IntentFilter();
        filter.addAction("RECEIVED_JSON_MESSAGE");
        // Only RECEIVED_JSON_MESSAGE and APP_ENTERED_BACKGROUND are acted on. The other registered
        // actions are received and ignored.
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("APP_BT_JUST_CONNECTED");
        filter.addAction("BT_PASSWORD_RESPONSE");

        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Objects.equals(action, "RECEIVED_JSON_MESSAGE")) {
                    final String jsonString = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                    handleRXdata(jsonString);
                }
                else if (Objects.equals(action, "APP_ENTERED_BACKGROUND")) {
                    finish();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so responses are still handled while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter );
    }



    /*************************************************************
     * onBackPressed event gets caught. Removes any pending messages
     * and exits activity
     *************************************************************/
    @Override
    public void onBackPressed() {

        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);

        // exit activity
        super.finish();
    }

    /*************************************************************
     * onPause event happens when Activity becomes invisible
     * or when user leaves (Home, recent app, back...) Not necessarily
     * right before destruction.
     * Use for MPersistent Storage, Saving data, Heavy CPU tasks
     *************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused, but the pending flag is kept. If no reply came first, the
        // first tick after resuming counts as a miss.
        if (mStatusHandler != null)
            mStatusHandler.removeCallbacks(statusRunnable);
    }

    /*************************************************************
     * onResume event happens after immediately after onStart() event if
     * activity was previously sent to background. At that time onRestart
     * also gets fired
     *************************************************************/
    @Override
    public void onResume() {

        super.onResume();

        if (mStatusHandler == null )
            mStatusHandler = new Handler();

        // The first request goes out immediately. Later ones follow every 4 seconds from
        // sendExtraDataRequest.
        mStatusHandler.post(statusRunnable);
    }

    /*************************************************************
     * onSaveInstanceState data that needs to be restored if the process
     * is destroyed and restarted in the same task. Sequence is: user
     * engages activity, system destroys it, user navigates back to it.
     *************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /*************************************************************
     * onDestroy it can be called when finish() method is
     * called or when system needs to free resources.
     *************************************************************/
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

    //--------------------------------------
    // Update status
    //--------------------------------------

    private final Runnable statusRunnable = this::sendExtraDataRequest;

    /**************************************************************************
     * This method sets up an extra data request for the selected zone
     * and passes it to SendMessage to be transmitted. Also checks for
     * missed communications multiple times and finishes with a lost
     * connection result if needed.
     **************************************************************************/
    private void sendExtraDataRequest()
    {
        // Builds, for example, {"Type":"ExtraData","Zone":2}.
        String message = "{"+
                "\"Type\":\"ExtraData\"" +
                ",\"Zone\":" + mSelectedZone;

        message += "}";

        if(mStatusRequested)
        {
            // previous request got no response
            mMissedStatusCount++;

            // While mStatusIgnore is set, misses are still counted but not reported to the app.
            if (!mStatusIgnore) {
                // had a timeout
                mEasyTouchApp.MissedResponse();
            }
        }
        else
        {
            // start count over since new data arrived
            mMissedStatusCount = 0;
        }

        // Send message request then re-post handler to time out and repeat
        SendMessage(message);

        // The count reaches 4 after four unanswered ticks, about 16 s after the last reply. The
        // activity then ends with result code 4555 and Lost_Connection, after the current request
        // has already been sent.
        if (mStatusRequested && (mMissedStatusCount > 3))
        {
            Intent intent = new Intent();
            intent.putExtra("Lost_Connection", true);
            setResult(4555, intent);
            finish();
        }

        // Set after the checks so the next tick can tell whether a reply came in between.
        mStatusRequested = true;

        if(mStatusHandler == null)
            mStatusHandler = new Handler();

        // Clear callback variables to avoid queuing up commands
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 4000);

    }



    //-------------------------------------------------------------------
    // Ignore Status
    // Clears the ignore-status flag
    //-------------------------------------------------------------------

    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    /**************************************************************************
     * Method that transmits serialized string over WiFi or Bluetooth
     * to selected device
     **************************************************************************/
    private void SendMessage(String jsonString) {
        // handling message through service
        if (EasyTouch_RV.mConnectWifi) {

            // Wi-Fi is used whenever mConnectWifi is set, even if a Bluetooth service exists.
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, jsonString);

        } else if ((EasyTouch_RV.mBluetoothLeService != null) && (jsonString != null)) {

            EasyTouch_RV.mBluetoothLeService.writeJSON_BT(jsonString.getBytes());

        } else {
            // Also reached when the Bluetooth service is null, not only for a null message.
            Log.e(LOG_TAG, "null Tx message");
        }

    }





    /**************************************************************************
     * Method that handles receiving JSON message that was sent from
     * either WiFi or Bluetooth. Called from the local broadcast receiver.
     **************************************************************************/
    private void handleRXdata(String jsonString) {

        try {
            JSONObject jsonData = new JSONObject(jsonString);

            String type = jsonData.getString("Type");

            // Only Response messages change state. The other types are just logged.
            if (type.compareTo("Response") == 0) {

                String RT = jsonData.getString("RT");

                if (RT.compareTo("ExtraData") == 0) {
                    // Clearing the pending flag makes the next tick reset the miss count to 0.
                    mStatusRequested = false;
                    if (!mStatusIgnore) {
                        storeResponse(jsonData);
                    }

                } else if (RT.compareTo("OK") == 0) {

                    mStatusIgnore = false;
                    mStatusRequested = false;

                } else {

                    Log.i(LOG_TAG, "RT: " + RT);
                }

            } else if (type.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status");

            } else if (type.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule");
            } else if (type.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + type);
            }

        } catch (JSONException e) {
            // Malformed JSON, or a missing Type or RT, drops the message. The pending flag stays
            // set, so it counts as a miss.
            e.printStackTrace();
        }

    }

    private void storeResponse(JSONObject jsonObject) {

        try {
            if (jsonObject.has("Zone")) {
                jsonObject.getInt("Zone");
            }

            mOutsideAirText_tv.setText("Outside Air Sensor");
            mOutsideAirText_tv.setTextColor(Color.WHITE);
            mOutsideAirValue_tv.setVisibility(View.VISIBLE);

            if(jsonObject.has("SS")) {
                int status = jsonObject.getInt("SS");
                // Bit 0x02 of SS selects the remote inside sensor. If SS is absent, the previous
                // value is kept.
                useRemoteInsideSensor = (status & (short) 0x02) > 0;
            }


            if (useRemoteInsideSensor) {
               mUsingInsideSensor_tv.setVisibility(View.VISIBLE);
            } else {
                mUsingInsideSensor_tv.setVisibility(View.INVISIBLE);
            }


            if (jsonObject.has("OAT")) {
                int temperature = jsonObject.getInt("OAT");
                // 255 is tested before the range check because it also lies above 160. Other
                // values outside -60..160 show "Not Used".
                if (temperature == 255) {
                    mOutsideAirValue_tv.setText("Bad Sensor");
               } else if ((temperature < -60) || (temperature > 160)){
                    mOutsideAirValue_tv.setText("Not Used");
               }
                else {
                    mOutsideAirValue_tv.setText(GetTemperatureString(temperature));
                   }
            }
            else {
                mOutsideAirValue_tv.setText("Not Received");
            }

            if (jsonObject.has("InCoil")) {
                int temperature = jsonObject.getInt("InCoil");
                if (temperature == 255) {
                    mInsideCoil_tv.setText("Bad Sensor");
                } else if ((temperature < -60) || (temperature > 160)){
                    mInsideCoil_tv.setText("Not Used");
                }
                else {
                    mInsideCoil_tv.setText(GetTemperatureString(temperature));
                }
            }
            else {
                mInsideCoil_tv.setText("Not Received");
            }

            if (jsonObject.has("OutCoil")) {
                int temperature = jsonObject.getInt("OutCoil");
                if (temperature == 255) {
                    mOutsideCoil_tv.setText("Bad Sensor");
                } else if ((temperature < -60) || (temperature > 160)){
                    mOutsideCoil_tv.setText("Not Used");
                }
                else {
                    mOutsideCoil_tv.setText(GetTemperatureString(temperature));
                }
            }
            else {
                mOutsideCoil_tv.setText("Not Received");
            }

            if (jsonObject.has("VDC")) {
                // VDC comes in hundredths of a volt, e.g. 1320 becomes 13.2. Values outside 8–20 V
                // are shown as "Not Received".
                double voltage = jsonObject.getInt("VDC");
                voltage /= 100.0;
                if ( (voltage < 8.0) || (voltage > 20.0)) {
                    mmVDC_tv.setText("Not Received");
                } else {
                    mmVDC_tv.setText(String.valueOf(voltage));
                }
            }
            else {
                mmVDC_tv.setText("Not Received");
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Celsius here is a whole number truncated toward zero: 72 gives 200 / 9 = 22°C, and 20 gives
     * -60 / 9 = -6°C.
     */
    private String GetTemperatureString(Integer tempValue)
    {
        String tempString;

        if (EasyTouch_RV.mCelsius)
        {
            int degreesC = (tempValue - 32) * 5 / 9;
                    tempString = degreesC + "\u00B0C";
        }
        else
            tempString = tempValue + "\u00B0F";

        return tempString;
    }



}
