/*
 * Lists the user's saved thermostat devices from the shared thing array. Tapping one subscribes to
 * the device's topic, connects through the application object and opens a thermostat screen chosen
 * by firmware revision and serial-number prefix. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, handles account sign-in and sign-up results, password replies
 * from the device, device-list updates and Bluetooth adapter errors, mostly by showing toasts or
 * dialogs or opening account screens. Static fields on EasyTouch_RV carry the selected thing,
 * topic and service binders between this screen and the rest of the app. One result launcher
 * receives results from both the thermostat and settings screens.
 */
package com.peltetix.android.easyzone_rv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.models.nosql.Thing;
import com.peltetix.android.easyzone_rv.Accounts.AccountConfirmUserActivity;
import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Coleman_8000ZC_354;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Coleman_9000ZC_355;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Coleman_Two_Stage_356;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Dometic_359;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Dometic_CCC1_357;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Dometic_CCC2_350;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Dometic_SZ_351;
import com.peltetix.android.easyzone_rv.Controls.OldRev4.Furrion_353;
import com.peltetix.android.easyzone_rv.Controls.U_Thermostat;
import com.peltetix.android.easyzone_rv.SelectSettings.SelectSettings;

import java.util.Objects;

public class SelectControlActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
    private static final String LOG_TAG = SelectControlActivity.class.getSimpleName();
    /**
     * Result code a thermostat screen returns when it closes. On it, the launcher callback checks
     * the extras for a lost-connection or password error and then disconnects.
     */
    public static final int THERMOSTAT_ACTIVITY_RESULT_CODE = 4555;
    /**
     * Result code the settings screen returns. On it, the launcher callback only notifies the
     * adapter, so the list is redrawn from the thing array.
     */
    public static final int SETTINGS_REQUEST_CODE = 4221;
    /**
     * Set in onPause and cleared in onResume. sendToast reads it, so its toasts are dropped while
     * this screen is not in the foreground.
     */
    private Boolean mAppEnteredBackground = false;
    /**
     * The activity itself, kept so that anonymous listeners and the broadcast receiver can build
     * dialogs and intents without qualifying the outer class.
     */
    private Context mContext;

    /**
     * Topic subscribed when a device is tapped. onResume unsubscribes it and sets it back to null
     * when the user returns to this list, so this screen holds at most one subscription.
     */
    private String mSubscribedTopic;
    private ListView mListView;

    /**
     * Replaced on every RefreshControls call. The delete observer, rename dialog and broadcast
     * receiver all act on whichever instance is current.
     */
    SelectControlsAdapter mControlsAdapter;
    private BroadcastReceiver mLocalBroadcastReceiver;
    private EasyTouch_RV mEasyTouchApp;

    /**
     * Runs on every adapter data change and opens a delete confirmation when the adapter reports a
     * pressed row button with the delete flag set. The yes action calls notifyDataSetChanged
     * itself, so this observer runs again afterwards. Whether a dialog opens then depends on what
     * getButtonIndex and wasDeletePressed return at that moment.
     */
    DataSetObserver dsObserver  = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            // A negative index means no row button caused the change, so ordinary list refreshes
            // pass through without a dialog.
            int i = mControlsAdapter.getButtonIndex();
            if(i > -1){
                if(mControlsAdapter.wasDeletePressed()) {
                    new AlertDialog.Builder(mContext, R.style.AlertDialogTheme)
                            .setTitle("Delete entry")
                            .setMessage("Are you sure you want to delete this entry?")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // The index i is captured from the change that opened the dialog.
                                // Removal goes through the AWS service binder, and the adapter is
                                // then told to redraw from the thing array.
                                EasyTouch_RV.mAWS_Service_Binder.RemoveThing(i);
                                mControlsAdapter.notifyDataSetChanged();
                            })

                            // A null listener allows the button to dismiss the dialog and take no further action.
                            .setNegativeButton(android.R.string.no, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    };

    /**
     * Registered as a field initializer, because the activity result API requires registration
     * before the activity reaches the started state. ConnectToThing and onClick both launch
     * through it, so only the result code tells which screen returned.
     */
    ActivityResultLauncher<Intent> activityResultLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // The extras are checked in order, so if both keys are present only the
            // lost-connection dialog appears. Disconnect runs whether or not any data came back.
            if(result.getResultCode() == THERMOSTAT_ACTIVITY_RESULT_CODE) {
                // There are no request codes
                Intent data = result.getData();
                if(data != null){
                    if(data.hasExtra("Lost_Connection")){
                        showLostConnection();
                    }else if(data.hasExtra("Invalid Password")){
                        showInvalidPassword();
                    }
                }
                mEasyTouchApp.Disconnect();
            }else if(result.getResultCode() == SETTINGS_REQUEST_CODE){
                mControlsAdapter.notifyDataSetChanged();
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_control);
        // The Application object is cast to EasyTouch_RV. Connect and Disconnect are called on
        // this reference.
        mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
        mContext = this;

        Toolbar toolbar = findViewById(R.id.select_control_act_tb);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.select_control_toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Devices");

        // Any Bluetooth LE connection left over from a previous device is dropped whenever this
        // list is created.
        if(EasyTouch_RV.mBluetoothLeService != null) {
            EasyTouch_RV.mBluetoothLeService.disconnect();
        }

        mListView = findViewById(R.id.select_control_act_lv);
        mListView.setOnItemClickListener(this);
        mListView.setLongClickable(true);
        mListView.setOnItemLongClickListener(this);

        // Receives only the actions added in getFilter. An action without a matching branch below
        // is silently ignored.
        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Password replies are matched by substring. "Matched" is only logged, "Invalid"
                // produces a toast unless the screen is paused, and anything else is logged as
                // unknown.
                if(Objects.equals(intent.getAction(), "BT_PASSWORD_RESPONSE")){
                    String s = intent.getStringExtra("BT_PASSWORD_RESPONSE");
                    if(s != null){
                        if(s.contains("Matched")){
                            Log.d(LOG_TAG, "Matched");
                        }else if(s.contains("Invalid")){
                            sendToast("Invalid Password. Try resetting password on device.");
                        }else{
                            Log.i(LOG_TAG, "Unknown password response");
                        }
                    }
                }
                else if(Objects.equals(intent.getAction(), "DYNAMO_UPDATED")){
                    mControlsAdapter.notifyDataSetChanged();
                }
                // new account signup
                else if(Objects.equals(intent.getAction(), "BA_COGNITO_SIGNUP")) {

                    // Both the "STATE" bundle and its "STATE" string must be present, since
                    // neither is null-checked and a switch on a null string throws.
                    Bundle bundle = intent.getBundleExtra("STATE");

                    String state = bundle.getString("STATE");
                    switch (state) {
                        // UNCONFIRMED and CONFIRMED share one path. An email medium opens the
                        // confirm-user screen, any other medium shows the destination as a toast,
                        // and a null medium does nothing.
                        case "UNCONFIRMED":
                        case "CONFIRMED":
                            String destination = bundle.getString("DESTINATION");
                            String medium = bundle.getString("MEDIUM");
                            if(medium != null) {
                                if(medium.contains("EMAIL")) {
                                    Intent i = new Intent(mContext, AccountConfirmUserActivity.class);
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Needed for older devices
                                    }
                                    mContext.startActivity(i);
                                }else{
                                    Toast.makeText(getApplicationContext(), destination, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        // Known exception names in the message are turned into friendly toasts. An
                        // existing email triggers a login, an already-confirmed status stays
                        // silent, and a null message falls back to showing the destination.
                        case "FAILED":
                            String message = bundle.getString("MESSAGE");
                            destination = bundle.getString("DESTINATION");
                            if(message != null) {
                                if(message.contains("UserNotFoundException")){
                                    Toast.makeText(getApplicationContext(), "User not found. Try logging in again or create a new ID.", Toast.LENGTH_LONG).show();
                                }else if(message.contains("CodeMismatchException")){
                                    Toast.makeText(getApplicationContext(), "Code sent is not valid. Try again or click resend code for a new code.", Toast.LENGTH_LONG).show();
                                }
                                else if(message.contains("An account with the given email already exists.")){
                                    EasyTouch_RV.mAWS_Service_Binder.userLogin();
                                }else if(message.contains("Current status is CONFIRMED")){
                                    // already confirmed, nothing to report
                                }else {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }else
                                Toast.makeText(getApplicationContext(), destination, Toast.LENGTH_LONG).show();
                            break;

                        case "EMAIL_EXISTS":
                            Toast.makeText(getApplicationContext(), "email already exists. Try resetting password.", Toast.LENGTH_LONG).show();
                            break;

                        // Any state not listed above, including unexpected ones, opens the
                        // confirm-user screen.
                        default:
                            Intent i = new Intent(mContext, AccountConfirmUserActivity.class);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      // Needed for older devices
                            }
                            mContext.startActivity(i);
                            break;
                    }
                }
                else if(Objects.equals(intent.getAction(), "BA_COGNITO_CONNECTED")) {
                    // Same precondition as sign-up: the bundle and its "STATE" string must be
                    // non-null.
                    Bundle bundle = intent.getBundleExtra("STATE");

                    String state = bundle.getString("STATE");
                    // On CONNECTED the account state is written to the "account_details"
                    // preferences, so it survives a restart of the app.
                    if(state.equals("CONNECTED")){
                        EasyTouch_RV.AccountState = "confirmed";
                        SharedPreferences sharedPref = getSharedPreferences("account_details", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("state", EasyTouch_RV.AccountState);
                        editor.apply();

                    }else {
                        // Only "CONNECTION FAILED" is handled; any other non-connected state does
                        // nothing. The "Exception" string must be present, since contains is
                        // called on it directly.
                        if(state.equals("CONNECTION FAILED")){
                            String exception = bundle.getString("Exception");
                            if(exception.contains("Incorrect username or password")){
                                showBadPassword();
                            }else if(exception.contains("User is not confirmed")){
                                Intent i = new Intent(mContext, AccountConfirmUserActivity.class);
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      // Needed for older devices
                                }
                                mContext.startActivity(i);
                            }
                            else if(exception.contains("host cannot be reached")){
                                Toast.makeText(getApplicationContext(), "Server cannot be reached. Try again later.", Toast.LENGTH_LONG).show();
                            }
                            else if(exception.contains("Password attempts exceeded")){
                                Toast.makeText(getApplicationContext(), "Password attempts exceeded. Try again later.", Toast.LENGTH_LONG).show();
                            }
                            else{
                                // An unrecognized failure shows the raw exception text and opens
                                // the main account screen. It then calls onBackPressed, which here
                                // shows the end-program dialog rather than closing this screen.
                                Toast.makeText(getApplicationContext(), exception, Toast.LENGTH_LONG).show();
                                Intent i = new Intent(mContext, Account_MainScreen.class);
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      // Needed for older devices
                                }
                                mContext.startActivity(i);
                                onBackPressed();
                            }
                        }
                    }
                } else if(Objects.equals(intent.getAction(), "BT_ADAPTER_ERROR")){
                    ShowNoBluetoothMessage();
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // through the same manager reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, getFilter());
        RefreshControls();  // Needs EasyTouch_RV.mThingArray filled data
        // Login is requested only when the AWS service is bound and Cognito is not yet connected.
        // Its outcome arrives later as BA_COGNITO_CONNECTED at the receiver above.
        if(!EasyTouch_RV.mCognitoConnected && EasyTouch_RV.mAWS_Service_Connected)
            EasyTouch_RV.mAWS_Service_Binder.userLogin();
    }


    /**
     * Builds a new filter on each call. An action added here has an effect only if onReceive also
     * has a branch for it.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BA_COGNITO_CONNECTED");
        filter.addAction("BA_COGNITO_SIGNUP");
        filter.addAction("DYNAMO_CREATED_NEW_USER");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SENT");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS");
        filter.addAction("BA_COGNITO_PWD_FORGOT_EMAIL_FAIL");
        filter.addAction("AWS_SERVICE_RESEND_CODE_RESPONSE");
        filter.addAction("RECEIVED_JSON_MESSAGE");
        filter.addAction("BT_PASSWORD_RESPONSE");
        filter.addAction("DYNAMO_UPDATED");
        filter.addAction("BT_ADAPTER_ERROR");
        return filter;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_control_toolbar, menu);
        // The settings gear is found by id in the activity's views after the menu is inflated, and
        // its clicks go to onClick below.
        findViewById(R.id.select_settings).setOnClickListener(this);
        return true;
    }
    /**
     * The system back key therefore never finishes this activity directly.
     */
    @Override
    public void onBackPressed() {
        // Ask whether to end the program or move it to the background.
        showEndProgramMessage();
    }

    /**
     * Creates a fresh adapter over the shared thing array and then attaches the list listeners and
     * the delete observer. The observer is registered after the first notify, so that initial
     * notify does not reach dsObserver.
     */
    private void RefreshControls() {
        mControlsAdapter = new SelectControlsAdapter(mContext, EasyTouch_RV.mThingArray);
        mListView.setAdapter(mControlsAdapter);
        mControlsAdapter.notifyDataSetChanged();
        mListView.setOnItemClickListener(this);
        mListView.setLongClickable(true);
        mListView.setOnItemLongClickListener(this);
        mControlsAdapter.registerDataSetObserver(dsObserver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mThingArray directly, which relies on the adapter rows being in the
        // same order as the array.
        EasyTouch_RV.mSelectedThing = EasyTouch_RV.mThingArray.get(position);
        // The topic is Control_Type, a space, then Serial_number, for example "EasyTouch 3501234".
        // This is the same format subscribeToThing builds.
        EasyTouch_RV.mSelectedTopic = EasyTouch_RV.mSelectedThing.Control_Type + " " + EasyTouch_RV.mSelectedThing.Serial_number;
        subscribeToThing(EasyTouch_RV.mSelectedThing);  // Subscribes to the iot core topic
        ConnectToThing();
        // Set only after the thermostat screen has been launched, or after no launch if
        // ConnectToThing found no matching screen.
        EasyTouch_RV.mConnectWifi = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so it does not also fire onItemClick.
        showChangeNameMessage(position);
        return true;
    }
    /**
     * Short toast that is skipped while mAppEnteredBackground is true.
     */
    private void sendToast(String msg) {
        if(!mAppEnteredBackground){
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void ConnectToThing() {
        if(EasyTouch_RV.mSelectedThing != null) {
            mEasyTouchApp.Connect();

            // contains is used, so any control type whose text includes "EasyTouch" matches.
            if(EasyTouch_RV.mSelectedThing.Control_Type.contains("EasyTouch")) {
                if(checkForAboveRev6(EasyTouch_RV.mSelectedThing.FW_Rev)){
                    Intent easyTouchIntent = new Intent(this, U_Thermostat.class);
                    activityResultLaunch.launch(easyTouchIntent);
                }
                else{
                    if(EasyTouch_RV.mSelectedThing.Serial_number.startsWith("350")) {    // CCC2 thermostat
                        Intent easyTouchIntent = new Intent(this, Dometic_CCC2_350.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("351") || EasyTouch_RV.mSelectedThing.Serial_number.startsWith("352")) {
                        Intent easyTouchIntent = new Intent(this, Dometic_SZ_351.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("359")) {
                        Intent easyTouchIntent = new Intent(this, Dometic_359.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("354")) {
                        Intent easyTouchIntent = new Intent(this, Coleman_8000ZC_354.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("355")) {
                        Intent easyTouchIntent = new Intent(this, Coleman_9000ZC_355.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("356")) {
                        Intent easyTouchIntent = new Intent(this, Coleman_Two_Stage_356.class);
                        activityResultLaunch.launch(easyTouchIntent);

                    }
                    else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("357")) {
                        Intent easyTouchIntent = new Intent(this, Dometic_CCC1_357.class);
                        activityResultLaunch.launch(easyTouchIntent);

                    }
                    else if (EasyTouch_RV.mSelectedThing.Serial_number.startsWith("353")) {
                        Intent easyTouchIntent = new Intent(this, Furrion_353.class);
                        activityResultLaunch.launch(easyTouchIntent);
                    }else{
                        // With an unknown prefix no screen is launched, so the launcher callback
                        // that disconnects does not run for this attempt.
                        Log.e(LOG_TAG, "control serial number start not found error");
                    }
                }

            }else{
                Log.e(LOG_TAG, "Not an EasyTouch. Create a new item if needed.");
            }
        }
    }
    // True when the firmware revision is above 1.0.5.99
    private Boolean checkForAboveRev6(String FW_REV){

        String rev = "1.0.5.99";

        String[] revTokens = rev.split("\\.");
        String[] curTokens = FW_REV.split("\\.");

        if(Integer.parseInt(revTokens[0]) >= Integer.parseInt(curTokens[0])){
            if(Integer.parseInt(revTokens[0]) != Integer.parseInt(curTokens[0])
                    || Integer.parseInt(revTokens[1]) >= Integer.parseInt(curTokens[1])) {
                if(Integer.parseInt(revTokens[0]) != Integer.parseInt(curTokens[0])
                        || Integer.parseInt(revTokens[1]) != Integer.parseInt(curTokens[1])
                        || Integer.parseInt(revTokens[2]) >= Integer.parseInt(curTokens[2])) {
                    if(Integer.parseInt(revTokens[0]) != Integer.parseInt(curTokens[0])
                            || Integer.parseInt(revTokens[1]) != Integer.parseInt(curTokens[1])
                            || Integer.parseInt(revTokens[2]) != Integer.parseInt(curTokens[2])
                            || Integer.parseInt(revTokens[3]) >= Integer.parseInt(curTokens[3])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    @Override
    public void onClick(View view) {
        // Only the settings gear is handled. It launches through the shared launcher, so a
        // SETTINGS_REQUEST_CODE result refreshes the list.
        if(view.getId() == R.id.select_settings){
            Intent intent = new Intent(mContext, SelectSettings.class);
            activityResultLaunch.launch(intent);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        mAppEnteredBackground = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        mAppEnteredBackground = false;
        // When the user comes back from a thermostat screen, the topic subscribed on tap is
        // dropped. On the first start the topic is still null, so nothing is unsubscribed.
        if(mSubscribedTopic != null) {
            EasyTouch_RV.IoT_ServiceBinder.unsubscribe(mSubscribedTopic);
            mSubscribedTopic = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and nulls it, so a second pass through this method does
        // nothing.
        if(mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

    }
    /**
     * A failed subscription is only logged. The topic is stored either way, so onResume still
     * unsubscribes it.
     */
    private void subscribeToThing(Thing thing) {
        String topic = thing.Control_Type + " " + thing.Serial_number;
        boolean result = EasyTouch_RV.IoT_ServiceBinder.subscribeToTopic(topic);
        if(!result) {
            Log.e(LOG_TAG, "Not connected");
        }
        mSubscribedTopic = topic;

    }


    /**
     * Non-cancelable notice built from the prompt_bad_password layout. The OK button is coloured
     * inside the show listener because AlertDialog buttons can be fetched only once the dialog is
     * shown.
     */
    private void showBadPassword() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();
    }

    /**
     * Same pattern as showBadPassword, using the lost-connection layout with its texts as they
     * are.
     */
    private void showLostConnection() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_lost_connection, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();
    }
    /**
     * Reuses the lost-connection layout and overwrites its title and three lines with the password
     * message.
     */
    private void showInvalidPassword() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_lost_connection, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        TextView tv1 = (TextView) promptsView.findViewById(R.id.prompt_title);
        TextView tv2 = (TextView) promptsView.findViewById(R.id.prompt_line1_tv);
        TextView tv3 = (TextView) promptsView.findViewById(R.id.prompt_line2);
        TextView tv4 = (TextView) promptsView.findViewById(R.id.prompt_line3);

        tv1.setText("Invalid Password");
        tv2.setText("The device you have attempted to connect to has reported the password is not correct.");
        tv3.setText("Only one account can be used with a device.");
        tv4.setText("Reset the password from Bluetooth settings on the device to use a new password.");

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();
    }

    /**
     * Reuses the lost-connection layout and overwrites its four text views with instructions for
     * removing and re-adding the device.
     */
    private void showMissingMacMessage() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_lost_connection, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        TextView tv1 = (TextView) promptsView.findViewById(R.id.prompt_title);
        TextView tv2 = (TextView) promptsView.findViewById(R.id.prompt_line1_tv);
        TextView tv3 = (TextView) promptsView.findViewById(R.id.prompt_line2);
        TextView tv4 = (TextView) promptsView.findViewById(R.id.prompt_line3);

        tv1.setText("Connection Issue");
        tv2.setText("Part of the data required to make the connection is missing.");
        tv3.setText("Please remove the device using the garbage can then add it again from the settings screen.");
        tv4.setText("Use the gear icon at the top of the screen to access the settings screen. You must be near the thermostat to add it.");

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();
    }

    /**
     * Cancelable dialog that is shown on back press. Background moves the task behind other apps
     * and keeps it alive. OK closes the Bluetooth LE service if it exists, finishes every activity
     * in the task and ends the process.
     */
    private void showEndProgramMessage() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_end_program, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton("Background",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                moveTaskToBack(true);
                            }
                        })
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(EasyTouch_RV.mBluetoothLeService != null) {
                                    EasyTouch_RV.mBluetoothLeService.close();
                                }
                                finishAffinity();
                                System.exit(0);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
            Button okbtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();
    }

    /**
     * The flag defaults to true when it was never written, so the dialog keeps appearing until the
     * user ticks the box.
     */
    private void ShowNoBluetoothMessage() {
        SharedPreferences btMessagePref = getApplicationContext().getSharedPreferences("show_bt_message", 0);
        boolean showBTMessage;
        if (btMessagePref != null) {
            showBTMessage = btMessagePref.getBoolean("showBT_Message", true);
        } else {
            SharedPreferences sharedPref = getSharedPreferences("show_bt_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("showBT_Message", true);
            editor.apply();
            showBTMessage = true;
        }

        if(showBTMessage) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View promptsView = (View) inflater.inflate(R.layout.prompt_bluetooth_not_active, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
            alertDialogBuilder.setView(promptsView);

            // Each click immediately stores the inverse of the box, so unticking it again turns
            // the message back on.
            CheckBox showAgain = (CheckBox) promptsView.findViewById(R.id.bt_dont_show_message_again);
            showAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean bshow = !showAgain.isChecked();
                    SharedPreferences sharedPref = getSharedPreferences("show_bt_message", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("showBT_Message", bshow);
                    editor.apply();
                }
            });
            // Both buttons only close the dialog. The choice is not stored or acted on in this
            // method.
            alertDialogBuilder
                    .setCancelable(true)
                    .setNegativeButton("Enable Bluetooth",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton("Use WIFI only",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // the dialog closes on its own
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(dialog -> {
                // color the dialog buttons
                Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelbtn.setTextColor(Color.BLACK);
                Button okbtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okbtn.setTextColor(Color.BLACK);
            });

            // show it
            alertDialog.show();
        }
    }

    /**
     * Rename dialog built around the layout's own OK and Cancel buttons. Their listeners are
     * attached after show and refer to the created dialog and edit field.
     */
    private void showChangeNameMessage(int position) {
        Thing selected = EasyTouch_RV.mThingArray.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = (View) inflater.inflate(R.layout.prompt_edit_thing_name, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        alertDialogBuilder.setView(promptsView);

        EditText et = (EditText) promptsView.findViewById(R.id.editName_device_et);
        et.setText(selected.NameOrLocation);
        Button okBtn = (Button) promptsView.findViewById(R.id.editName_OK_btn);
        Button cancelBtn = (Button) promptsView.findViewById(R.id.editName_CancelBtn);


        alertDialogBuilder
                .setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            // color the dialog buttons
            Button cancelbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelbtn.setTextColor(Color.BLACK);
            Button okbtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okbtn.setTextColor(Color.BLACK);
        });

        // show it
        alertDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = et.getText().toString();
                // Names of two characters or fewer are ignored and the dialog stays open, so "RV"
                // is rejected and "Den" is accepted.
                if(text.length()>2) {
                    // selected is the object already held in the array, so removing it and
                    // inserting it back at the same index keeps its position. The adapter then
                    // redraws, and the account data is sent through the AWS binder.
                    selected.NameOrLocation = text;
                    EasyTouch_RV.mThingArray.remove(position);
                    EasyTouch_RV.mThingArray.add(position, selected);
                    alertDialog.cancel();
                    mControlsAdapter.notifyDataSetChanged();
                    EasyTouch_RV.mAWS_Service_Binder.UpdateAccountInfo();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without changing the name.
                alertDialog.cancel();
            }
        });

    }

}
