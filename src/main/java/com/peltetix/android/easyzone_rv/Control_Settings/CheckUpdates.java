/*
 * Shows a firmware update check for the selected device and, if the user agrees, sends the device
 * an update command. On create it registers a local broadcast receiver and asks the service binder
 * for update data keyed by the first three characters of the serial. The reply broadcast carries a
 * Bundle that CheckForUpdate or CheckForBetaUpdate compares with the device's firmware revision,
 * storing the outcome in mBtnIndex and drawing it through setMessage. onClick reads mBtnIndex to
 * pick what each of the two buttons does, and SendMessage sends the prepared JSON over Wi-Fi or
 * Bluetooth LE.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.Objects;

public class CheckUpdates extends AppCompatActivity implements Button.OnClickListener {

    private static final String LOG_TAG = CheckUpdates.class.getCanonicalName();

    /**
     * First three characters of the selected device's serial, kept so the beta lookup from button
     * two can reuse it.
     */
    private String modelNumber;
    /**
     * Revision offered by the last comparison that found an update, shown in the message text.
     */
    private String newUpdate;
    /**
     * JSON update command built when a comparison finds a newer revision; button one sends it in
     * states 0 and 3.
     */
    private String mUpdateRequest;
    /**
     * Screen state shared by setMessage and onClick: 0 regular update offered, 1 no regular
     * update, 2 update sent, 3 beta update offered, 4 data missing, 6 no beta update.
     */
    private int mBtnIndex = 0;


    private Context           mContext;
    private Bundle            mUpdateData;


    /**
     * Two message lines and two buttons whose text and visibility setMessage rewrites for each
     * state.
     */
    TextView update_text1, update_text2;
    Button        update_button1, update_button2;

    @Override
    protected void onCreate(Bundle savedInstanceState) { //creates page

        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_updates);

        mContext = CheckUpdates.this;

        // get the views from the layout file
        update_text1 = findViewById(R.id.update_text1);
        update_text1.setText("Checking for updates");

        update_text2 = findViewById(R.id.update_text2);
        update_text2.setText("Please wait...");
        update_text2.setVisibility(View.INVISIBLE);

        update_button1 = findViewById(R.id.update_button1);
        // Both buttons start hidden, so nothing can be tapped until a reply broadcast has set a
        // state.
        update_button1.setVisibility(View.INVISIBLE);
        update_button1.setOnClickListener(this);

        update_button2 = findViewById(R.id.update_button2);
        update_button2.setVisibility(View.INVISIBLE);
        update_button2.setOnClickListener(this);

        // define what activity broadcast is interested in
        IntentFilter filter = new IntentFilter();
        // APP_ENTERED_BACKGROUND closes the screen, and the other two actions carry the regular
        // and the beta update data.
        filter.addAction("APP_ENTERED_BACKGROUND");
        filter.addAction("BA_DYNAMO_UPDATES");
        filter.addAction("BA_BETA_DYNAMO_UPDATES");

        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

        // Needs a selected device whose serial has at least three characters, or substring throws.
        // The receiver is registered above before this request so the reply broadcast can be
        // received.
        modelNumber = EasyTouch_RV.mSelectedThing.Serial_number.substring(0,3);
        EasyTouch_RV.mAWS_Service_Binder.readDynamoUpdateInfo(modelNumber);

        mBtnIndex = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister BroadcastReceiver
        if( mLocalBroadcastReceiver != null ){
            LocalBroadcastManager.getInstance(this).unregisterReceiver( mLocalBroadcastReceiver );
            // Nulling the field makes the null check above skip unregistering a second time.
            mLocalBroadcastReceiver = null;
        }

    }

    /**
     * Finishes with RESULT_OK and a ReturnToSelect flag so the launching activity can go back to
     * its selection screen; used when the app goes to the background and after an update has been
     * sent.
     */
    private void ExitToSelect() {
        Intent intent = new Intent();
        intent.putExtra("ReturnToSelect", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    //This is the Broadcast Receiver for this activity
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // requireNonNull throws if the broadcast has no action. Both update branches store the
            // Bundle first because the check methods read it from mUpdateData.
            if ("BA_DYNAMO_UPDATES".equals(Objects.requireNonNull(action))) {
                mUpdateData = intent.getBundleExtra("UPDATE");
                CheckForUpdate();
            } else if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")){
                ExitToSelect();
            } else if("BA_BETA_DYNAMO_UPDATES".equals(Objects.requireNonNull(action))){
                mUpdateData = intent.getBundleExtra("UPDATE");
                CheckForBetaUpdate();
            }
        }
    };

    private void CheckForUpdate() {

        // Needs both the reply Bundle and a known device revision; without either, state 4 shows
        // an error with only a Back button.
        if(mUpdateData != null && EasyTouch_RV.mSelectedThing.FW_Rev != null){

            String Type;
            String Action;
            String PortNum;
            String RevCheckMode;
            String Revision;
            String WebServer;
            String WebURL;
            String[] splitRev;
            String[] splitTSRev;

            Type            = mUpdateData.getString("DeviceType");
            Action          = mUpdateData.getString("Action");
            PortNum         = mUpdateData.getString("Port");
            RevCheckMode    = mUpdateData.getString("RevCheckMode");
            Revision        = mUpdateData.getString("Revision");
            WebServer       = mUpdateData.getString("WebServer");
            WebURL          = mUpdateData.getString("WebURL");


            // Both revisions are split on dots; each part that is compared must parse as an
            // integer.
            splitRev = Revision.split("\\.");
            splitTSRev = EasyTouch_RV.mSelectedThing.FW_Rev.split("\\.");

            if(Integer.parseInt(splitRev[0]) > Integer.parseInt(splitTSRev[0]) || Integer.parseInt(splitTSRev[0])==99 ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1]) > Integer.parseInt(splitTSRev[1])) ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1])== Integer.parseInt(splitTSRev[1]) && Integer.parseInt(splitRev[2]) > Integer.parseInt(splitTSRev[2])) ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1])== Integer.parseInt(splitTSRev[1]) && Integer.parseInt(splitRev[2])==Integer.parseInt(splitTSRev[2]) && Integer.parseInt(splitRev[3]) > Integer.parseInt(splitTSRev[3]))){

                // Builds the command as JSON by string concatenation, copying device type, action,
                // revision, check mode, server, URL and port from the Bundle and the full serial
                // from the selected device; SerialCheckMode is fixed to Match.
                mUpdateRequest = "{\"Type\":\"UPDATE\", \"Action\":\"" + Action + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Device Type\":\"" + Type + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Serial\":\"" + EasyTouch_RV.mSelectedThing.Serial_number + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Revision\":\"" + Revision + "\", ";
                mUpdateRequest = mUpdateRequest + "\"RevCheckMode\":\"" + RevCheckMode + "\",";
                mUpdateRequest = mUpdateRequest + "\"SerialCheckMode\":\"Match\", ";
                mUpdateRequest = mUpdateRequest + "\"Web Server\":\"" + WebServer + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Web URL\":\"" + WebURL + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Port\":\"" + PortNum + "\"}";

                newUpdate = Revision;

                // In state 0, button one sends the command and button two cancels.
                mBtnIndex = 0;
                setMessage(0);

            }else{
                // In state 1, button one goes back and button two starts a beta lookup.
                mBtnIndex = 1;
                setMessage(1);
            }

        }else{
            mBtnIndex = 4;
            setMessage(4);
        }
    }

    @Override
    public void onClick(View v) { //top button = yes proceed, bottom button = no I don't
        // Each button's effect depends on mBtnIndex; a state with no branch here does nothing for
        // that button. Button two has no branch in states 2, 4 and 6, where setMessage hides it.
        int id = v.getId();

        if (id == R.id.update_button1) {
            if(mBtnIndex == 0){
                // Moving to state 2 right after sending means a second tap on button one exits
                // instead of sending again.
                SendMessage(mUpdateRequest);
                mBtnIndex = 2;
                setMessage(2);
            }else if(mBtnIndex == 1){
                onBackPressed();
            }else if(mBtnIndex == 2){
                ExitToSelect();
            }else if(mBtnIndex == 3){
                SendMessage(mUpdateRequest);
                mBtnIndex = 2;
                setMessage(2);
            }else if(mBtnIndex == 4){
                onBackPressed();
            }else if(mBtnIndex == 6){
                onBackPressed();
            }

        } else if (id == R.id.update_button2) {
            if(mBtnIndex == 0){
                onBackPressed();
            }else if(mBtnIndex == 1){
                // Requests beta data; the reply arrives as BA_BETA_DYNAMO_UPDATES and goes to
                // CheckForBetaUpdate, and state 1 stays on screen until then.
                EasyTouch_RV.mAWS_Service_Binder.readDynamoBetaUpdateInfo(modelNumber);
            }else if(mBtnIndex == 3){
                onBackPressed();
            }
        }
    }


    private void SendMessage(String output){
        // Over Wi-Fi the string is published to the selected device's topic; otherwise it goes
        // over Bluetooth LE as the bytes from getBytes, which uses the platform default charset.
        if(EasyTouch_RV.mConnectWifi){

            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, output);

        }else{
            // A missing Bluetooth service or a null message is only logged, and nothing is sent.
            if ((EasyTouch_RV.mBluetoothLeService == null) || (output == null)) {
                Log.e(LOG_TAG, "null Tx message");
            } else {
                byte[] TxBytes;
                TxBytes = output.getBytes();
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(TxBytes);
            }
        }
    }

    /**
     * Redraws both text lines and both buttons for one state code; the codes match the mBtnIndex
     * values, and any other value leaves the views as they are.
     */
    private void setMessage(int msg) {
        if (msg == 0) {
            update_text1.setText("Update is available.");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("Revision: " + EasyTouch_RV.mSelectedThing.FW_Rev + " can be updated to: " + newUpdate);
            update_text2.setVisibility(View.VISIBLE);

            update_button1.setText("Update Now");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("Cancel");
            update_button2.setVisibility(View.VISIBLE);
        } else if (msg == 1) {
            update_text1.setText("No updates found");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("");
            update_text2.setVisibility(View.INVISIBLE);

            update_button1.setText("Back");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("Beta Updates");
            update_button2.setVisibility(View.VISIBLE);
        } else if (msg == 2) {
            update_text1.setText("Update has been sent.");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("Your device will now reset after the update is complete. This app will disconnect from the device during the process");
            update_text2.setVisibility(View.VISIBLE);

            update_button1.setText("Back");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("");
            update_button2.setVisibility(View.INVISIBLE);
        } else if (msg == 3) {
            // The beta state adds a warning about beta software to the first line, and its buttons
            // work like state 0.
            update_text1.setText("Update is available. A Beta update is software that is being tested " +
                    "for release by users working with Acme Controls. While these updates are " +
                    "available for download, they may not be completely bug free and could " +
                    "render the thermostat inoperative. We recommend most users update only " +
                    "to the regular production version. If you are having trouble, please " +
                    "contact help@acme-controls.example for assistance.");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("Revision: " + EasyTouch_RV.mSelectedThing.FW_Rev + " can be updated to: " + newUpdate);
            update_text2.setVisibility(View.VISIBLE);

            update_button1.setText("Update Now");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("Cancel");
            update_button2.setVisibility(View.VISIBLE);
        } else if (msg == 4) {
            update_text1.setText("Error found in updates.");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("Contact Acme Controls");
            update_text2.setVisibility(View.VISIBLE);

            update_button1.setText("Back");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("");
            update_button2.setVisibility(View.INVISIBLE);
        } else if (msg == 5) {
            update_text1.setText("Checking...");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("");
            update_text2.setVisibility(View.INVISIBLE);

            update_button1.setText("");
            update_button1.setVisibility(View.INVISIBLE);

            update_button2.setText("");
            update_button2.setVisibility(View.INVISIBLE);
        } else if (msg == 6) {
            update_text1.setText("No updates found");
            update_text1.setVisibility(View.VISIBLE);

            update_text2.setText("");
            update_text2.setVisibility(View.INVISIBLE);

            update_button1.setText("Back");
            update_button1.setVisibility(View.VISIBLE);

            update_button2.setText("");
            update_button2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same checks, comparison and command as CheckForUpdate, applied to the beta Bundle, but the
     * result is state 3 or state 6.
     */
    private void CheckForBetaUpdate() {

        if(mUpdateData != null && EasyTouch_RV.mSelectedThing.FW_Rev != null){
            String Type;
            String Action;
            String PortNum;
            String RevCheckMode;
            String Revision;
            String WebServer;
            String WebURL;
            String[] splitRev;
            String[] splitTSRev;

            Type            = mUpdateData.getString("DeviceType");
            Action          = mUpdateData.getString("Action");
            PortNum         = mUpdateData.getString("Port");
            RevCheckMode    = mUpdateData.getString("RevCheckMode");
            Revision        = mUpdateData.getString("Revision");
            WebServer       = mUpdateData.getString("WebServer");
            WebURL          = mUpdateData.getString("WebURL");

            splitRev = Revision.split("\\.");
            splitTSRev = EasyTouch_RV.mSelectedThing.FW_Rev.split("\\.");

            if(Integer.parseInt(splitRev[0]) > Integer.parseInt(splitTSRev[0]) || Integer.parseInt(splitRev[0])==99 ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1]) > Integer.parseInt(splitTSRev[1])) ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1])== Integer.parseInt(splitTSRev[1]) && Integer.parseInt(splitRev[2]) > Integer.parseInt(splitTSRev[2])) ||
                    (Integer.parseInt(splitRev[0]) == Integer.parseInt(splitTSRev[0]) && Integer.parseInt(splitRev[1])== Integer.parseInt(splitTSRev[1]) && Integer.parseInt(splitRev[2])==Integer.parseInt(splitTSRev[2]) && Integer.parseInt(splitRev[3]) > Integer.parseInt(splitTSRev[3]))){

                mUpdateRequest = "{\"Type\":\"UPDATE\", \"Action\":\"" + Action + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Device Type\":\"" + Type + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Serial\":\"" + EasyTouch_RV.mSelectedThing.Serial_number + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Revision\":\"" + Revision + "\", ";
                mUpdateRequest = mUpdateRequest + "\"RevCheckMode\":\"" + RevCheckMode + "\",";
                mUpdateRequest = mUpdateRequest + "\"SerialCheckMode\":\"Match\", ";
                mUpdateRequest = mUpdateRequest + "\"Web Server\":\"" + WebServer + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Web URL\":\"" + WebURL + "\", ";
                mUpdateRequest = mUpdateRequest + "\"Port\":\"" + PortNum + "\"}";

                update_text2.setText("Revision: " + EasyTouch_RV.mSelectedThing.FW_Rev + " can be updated to: " + Revision);

                newUpdate = Revision;

                // State 3 sends with button one and cancels with button two, as state 0 does.
                mBtnIndex = 3;
                setMessage(3);
            }else{
                // State 6 leaves only Back, so another beta lookup cannot be started from this
                // screen.
                mBtnIndex = 6;
                setMessage(6);
            }

        }else{
            mBtnIndex = 4;
            setMessage(4);
        }
    }
}
