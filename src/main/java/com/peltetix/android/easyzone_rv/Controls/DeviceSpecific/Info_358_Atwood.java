/*
 * Shows live diagnostic readings from the connected thermostat by polling it for an ExtraData
 * message every five seconds while the screen is in front. onResume starts the loop with
 * sendExtraDataRequest. That method sends through SendMessage over Wi-Fi or Bluetooth and
 * reschedules itself. Replies come back as local broadcasts that handleRXdata parses, and
 * storeResponse writes each sensor into its TextView. mStatusRequested links the two halves: it is
 * set when a request goes out and cleared when a reply arrives, so a poll that finds it still set
 * counts as a missed reply.
 */
package com.peltetix.android.easyzone_rv.Controls.DeviceSpecific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

public class Info_358_Atwood extends AppCompatActivity {

    private static final String LOG_TAG = Info_358_Atwood.class.getCanonicalName();

    private EasyTouch_RV    mEasyTouchApp;

    // status polling variables
    boolean                 mStatusRequested = false;
    /**
     * When true, missed replies are not reported and ExtraData replies are not displayed; an OK
     * response or statusIgnoreRunnable sets it back to false.
     */
    boolean                 mStatusIgnore = false;
    private Handler         mStatusHandler;
    private Handler         mIgnoreStatusHandler;
    /**
     * Counts consecutive polls that found the previous request unanswered; it resets to 0 as soon
     * as a poll finds that a reply came in.
     */
    private Integer         mMissedStatusCount = 0;
    private TextView        mUseInsideSensor_tv,mFaceplateTemperature_tv,mRoomSensor_tv,mInsideCoil_tv,mOutsideCoil_tv, mOAT_tv;
    /**
     * Each run sends one request and posts itself again, so a single post keeps the polling loop
     * going until its callbacks are removed.
     */
    private final Runnable statusRunnable = this::sendExtraDataRequest;
    private final Runnable statusIgnoreRunnable = () -> mStatusIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_atwood358);

        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();

        mUseInsideSensor_tv = findViewById(R.id.i356_zones);
        mFaceplateTemperature_tv = findViewById(R.id.i356_ambient_sensor_tv);
        mRoomSensor_tv = findViewById(R.id.i356_cycle_state_tv);
        mInsideCoil_tv = findViewById(R.id.i356_electric_heat_tv);
        mOutsideCoil_tv = findViewById(R.id.i358_outside_coil_tv);
        mOAT_tv = findViewById(R.id.i358_outside_air_tv);

        mStatusHandler = new Handler();

        final Button done_bt;
        done_bt = findViewById(R.id.btn351_done);
        done_bt.setOnClickListener(v -> finish());

        // Build an intent filter for the messages we care about
        IntentFilter local_filter = new IntentFilter();
        // Replies from the thermostat arrive under this action, with the raw JSON text in an extra
        // of the same name.
        local_filter.addAction("RECEIVED_JSON_MESSAGE");				// some general messages from the main app
        local_filter.addAction("APP_ENTERED_BACKGROUND");
        local_filter.addAction("APP_BT_JUST_CONNECTED");
        local_filter.addAction("BT_PASSWORD_RESPONSE");

        // Register for local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, local_filter);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mStatusHandler != null) {
            // Stops polling while the screen is not in front, so no requests go out and no misses
            // are counted in the background.
            mStatusHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared so the first poll after returning is not counted as a miss left over from before
        // the pause.
        mStatusRequested = false;
        mStatusHandler = new Handler();
        // Posting with no delay sends the first request at once; later requests follow every 5000
        // ms.
        mStatusHandler.post(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister the local broadcast receiver
        if(mLocalBroadcastReceiver != null) {
            // Unregistering and nulling the receiver keeps later broadcasts from reaching
            // handleRXdata once the activity is destroyed.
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
    public void onSaveInstanceState(@NonNull Bundle bundle){
        super.onSaveInstanceState(bundle);
    }


    private void sendExtraDataRequest(){
        // Still set means no ExtraData or OK reply has arrived since the last request.
        if (mStatusRequested) {
            mMissedStatusCount++;
            if (!mStatusIgnore) {
                mEasyTouchApp.MissedResponse();
                Log.e(LOG_TAG,"missed response info_358");
            }
        } else {
            mMissedStatusCount = 0;
        }
        // Always asks for zone 0; the request is sent even on the poll that is about to close the
        // screen.
        String status_request = "{\"Type\":\"ExtraData\",\"Zone\":" + 0 + "}";

        SendMessage(status_request);
        // Example: a request at 0 s goes unanswered, and the polls at 5, 10 and 15 s raise the
        // count to 1, 2 and 3. The poll at 20 s makes it 4, so the screen finishes with result
        // code 4555 and the Lost_Connection extra for the caller.
        if (mStatusRequested && mMissedStatusCount >3){
            Intent intent = new Intent();
            intent.putExtra("Lost_Connection",true);
            setResult(4555,intent);
            finish();
        }
        mStatusRequested = true;

        if (mStatusHandler == null) {
            mStatusHandler = new Handler();
        }
        // Removing first keeps at most one pending poll, even when this method runs outside the
        // handler loop.
        mStatusHandler.removeCallbacks(statusRunnable);
        mStatusHandler.postDelayed(statusRunnable, 5000 );
    }
    //region Broadcast receiver
    // Handler for messages from the main app
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Objects.equals also handles an intent that has no action without throwing.
            if (Objects.equals(intent.getAction(), "RECEIVED_JSON_MESSAGE")) {
                String rxdata_string = intent.getStringExtra("RECEIVED_JSON_MESSAGE");
                handleRXdata(rxdata_string);
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                // Closes this screen when the app goes to the background.
                finish();
            }
        }
    };
    //endregion
    private void SendMessage(String message) {

        Log.d(LOG_TAG, "info 358 Send message called");
        // Wi-Fi takes priority: when mConnectWifi is set, the message is published to the selected
        // topic and Bluetooth is not tried.
        if (EasyTouch_RV.mConnectWifi) {
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        }
        else if ((EasyTouch_RV.mBluetoothLeService != null) && (message != null)) {
                // getBytes() encodes the JSON text with the platform default charset.
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
        } else {
            Log.e(LOG_TAG, "null Tx message");
        }
    }


    private void handleRXdata(String message) {

        try {
            JSONObject Register_Response = new JSONObject(message);
            String messageType = Register_Response.getString("Type");

            // Only Response messages change state; the other known types are logged and otherwise
            // ignored.
            if (messageType.compareTo("Response") == 0) {
                String responseType = Register_Response.getString("RT");
                if (responseType.compareTo("ExtraData") == 0) {
                    // Any ExtraData reply counts as an answer, even when mStatusIgnore keeps it
                    // from being displayed.
                    mStatusRequested = false;
                    if(!mStatusIgnore) {
                        storeResponse(Register_Response);
                    }
                } else if (responseType.compareTo("OK") == 0) {
                    // An OK reply ends the ignore period and also counts as an answer to the
                    // pending poll.
                    mStatusIgnore = false;
                    mStatusRequested = false;
                } else {
                    Log.i(LOG_TAG, "RT: " + responseType);
                }
            } else if (messageType.compareTo("ExtraData") == 0) {
                Log.v(LOG_TAG, "ExtraData requested ");
            } else if (messageType.compareTo("Get Status") == 0) {
                Log.v(LOG_TAG, "status requested");
            } else if (messageType.compareTo("Get Schedule") == 0) {
                Log.v(LOG_TAG, "schedule requested");
            } else if (messageType.compareTo("Change") == 0) {
                Log.v(LOG_TAG, "change requested");
            } else {
                Log.i(LOG_TAG, "Undefined Rx message: " + messageType);
            }

        } catch (JSONException e) {
            // Malformed JSON, or a missing Type or RT field, ends up here with the flags
            // unchanged, so the pending poll can still be counted as a miss.
            e.printStackTrace();
        }
    }

    private void storeResponse(JSONObject messageRx){
        try {
            Log.e(LOG_TAG,"response stored Info_358");
            // Any value above 0 shows INTERNAL, 0 or less shows REMOTE, and a missing key shows
            // Not Valid.
            if(messageRx.has("useFPS")) {
                mUseInsideSensor_tv.setTextColor(Color.WHITE);
                int useFPS = messageRx.getInt("useFPS");
                if (useFPS > 0){
                    mUseInsideSensor_tv.setText("Ambient Sensor: INTERNAL");
                } else {
                    mUseInsideSensor_tv.setText("Ambient Sensor: REMOTE");
                }
            } else {
                mUseInsideSensor_tv.setText("Ambient Sensor: Not Valid");
            }
            if(messageRx.has("fPlate")) {
                int fPlate = messageRx.getInt("fPlate");
                // Every temperature field follows the same rule: a value of 200 or more, or a
                // missing key, shows Not Valid, and a value below 200 is formatted by
                // GetTemperatureString.
                if(fPlate < 200) {
                    mFaceplateTemperature_tv.setText("Face Plate: " + GetTemperatureString(fPlate));
                }
                else {
                    mFaceplateTemperature_tv.setText("Face Plate: Not Valid");
                }
            } else {
                mFaceplateTemperature_tv.setText("Face Plate: Not Valid");
            }
            if(messageRx.has("RMSen")) {
                int RMSen = messageRx.getInt("RMSen");
                if(RMSen < 200) {
                    mRoomSensor_tv.setText("Room Sensor: " + GetTemperatureString(RMSen));
                }
                else {
                    mRoomSensor_tv.setText("Room Sensor: Not Valid");
                }
            } else {
                mRoomSensor_tv.setText("Room Sensor: Not Valid");
            }
            if(messageRx.has("InCoil")) {
                int InCoil = messageRx.getInt("InCoil");
                if(InCoil < 200) {
                    mInsideCoil_tv.setText("Inside Coil: " + GetTemperatureString(InCoil));
                }
                else {
                    mInsideCoil_tv.setText("Inside Coil: Not Valid");
                }
            } else {
                mInsideCoil_tv.setText("Inside Coil: Not Valid");
            }
            if(messageRx.has("OutCoil")) {
                int OutCoil = messageRx.getInt("OutCoil");
                if(OutCoil< 200) {
                    mOutsideCoil_tv.setText("Outside Coil: " + GetTemperatureString(OutCoil));
                }
                else {
                    mOutsideCoil_tv.setText("Outside Coil: Not Valid");
                }
            } else {
                mOutsideCoil_tv.setText("Outside Coil: Not Valid");
            }
            if(messageRx.has("OAT")) {
                int OAT = messageRx.getInt("OAT");
                if(OAT < 200) {
                    mOAT_tv.setText("Outside Air: " + GetTemperatureString(OAT));
                }
                else {
                    mOAT_tv.setText("Outside Air: Not Valid");
                }
            } else {
                mOAT_tv.setText("Outside Air: Not Valid");
            }

            if(messageRx.has("Output")) {
                int Output = messageRx.getInt("Output");
            }

        }catch(JSONException e){
            // A non-numeric field makes getInt throw, which skips every view after it, so those
            // views keep their previous text.
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    private String GetTemperatureString(int temperature) {
        String wholemessage;
        if (EasyTouch_RV.mCelsius) {
            // The input is treated as Fahrenheit, and integer division truncates toward zero: 75
            // gives 43 * 5 / 9 = 215 / 9 = 23 °C, and 0 gives -160 / 9 = -17 °C.
            temperature = (temperature - 32) * 5 / 9;
            wholemessage = temperature + "\u00B0C";
        } else {
            wholemessage = temperature + "\u00B0F";
        }
        return wholemessage;
    }

}
