/*
 * Lets the user adjust upper and lower alert limits and turn push alerts on or off, sending each
 * change to the unit and handing the final values back to the launching activity. Starting values
 * come from the launching intent's extras. Each button press or switch toggle goes through
 * sendCommand, which stores the setting in a pending list and restarts a 500 ms timer. When the
 * timer fires, change_runnable joins the pending settings into one Change message, and SendMessage
 * writes it over the IoT service or Bluetooth LE, as the shared EasyTouch_RV flags select. Back
 * returns the limits and flag as a result, while a background broadcast returns only a request to
 * go back to selection.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class Notifications extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = Notifications.class.getName();
    private SwitchMaterial mSwitch;
    private TextView mUpperLimit_tv;
    private TextView mLowerLimit_tv;
    private Integer mLowerLimit;
    private Integer mUpperLimit;
    private Boolean mEnabled;
    private Handler mIgnoreStatusHandler;
    private Handler mChangeHandler;
    private Boolean mStatusIgnore = false;
    /**
     * Pending setting fragments, each a JSON key-value pair such as "alertUL":91. An entry is
     * replaced rather than duplicated when the same setting changes again before the batch is
     * sent.
     */
    private final ArrayList<String> mChanges = new ArrayList<>();
    /**
     * Leaves the screen with the ReturnToSelect result when the app announces it went to the
     * background. It is registered in onCreate and dropped in onDestroy.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };

    final private Runnable statusIgnoreRunnable = () -> {
        // stop ignoring status messages
        mStatusIgnore = false;
    };
    final private Runnable change_runnable = () -> {
        // Every message puts zone 0 ahead of the pending settings. With one pending entry
        // "alertUL":91 the result is {"Type": "Change","Changes": {"zone": 0,"alertUL":91}}.
        StringBuilder sb = new StringBuilder("{\"Type\": \"Change\",\"Changes\": {\"zone\": 0,");
        for (String val: mChanges) {
            sb.append(val).append(",");
        }
        // Drops the final comma, whether it follows the last setting or, with nothing pending, the
        // zone entry.
        sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        sb.append("}}");
        // Clearing here makes the next press start a fresh batch.
        mChanges.clear();
        SendMessage(sb.toString());
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Intent Unit_intent = getIntent();
        // Limits are whole degrees Fahrenheit, defaulting to 40 and 100 when the caller passes
        // none.
        mLowerLimit = Unit_intent.getIntExtra("NotifyLowLimit",40);
        mUpperLimit = Unit_intent.getIntExtra("NotifyHighLimit",100);
        mEnabled = Unit_intent.getBooleanExtra("NotifyEnabled",false);

        // Created in onCreate on the main thread, so the debounced send runs on the same thread as
        // the button handlers that fill mChanges.
        mChangeHandler = new Handler();
        mUpperLimit_tv = findViewById(R.id.notification_setpoint_high_tv);
        mUpperLimit_tv.setText(GetTemperatureString(mUpperLimit));
        mLowerLimit_tv = findViewById(R.id.notification_setpoint_low_tv);
        mLowerLimit_tv.setText(GetTemperatureString(mLowerLimit));

        ImageButton ub = findViewById(R.id.notification_setpoint_high_up);
        ub.setOnClickListener(v -> pressedUpperUp());

        ImageButton db = findViewById(R.id.notification_setpoint_high_down);
        db.setOnClickListener(v -> pressedUpperDn());

        ub = findViewById(R.id.notification_setpoint_low_up);
        ub.setOnClickListener(v -> pressedLowerUp());

        db = findViewById(R.id.notification_setpoint_low_down);
        db.setOnClickListener(v -> pressedLowerDn());
        mSwitch = findViewById(R.id.notifications_switch);
        // The initial state is applied before the listener is attached, so opening the screen
        // sends no push command.
        mSwitch.setChecked(mEnabled);
        mSwitch.setOnCheckedChangeListener(this);
        mIgnoreStatusHandler = new Handler();
        if (mEnabled){
            mSwitch.setText("Enabled");
        }else{
            mSwitch.setText("Disabled");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_ENTERED_BACKGROUND");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
    }
    private void ExitToSelect()
    {
        Intent unit_intent = new Intent();
        unit_intent.putExtra("ReturnToSelect", true);
        setResult(RESULT_OK, unit_intent);
        finish();
    }
    @Override
    public void onCheckedChanged(CompoundButton unusedButton, boolean isChecked) {
        String txt = "\"push\": ";
        if (isChecked) {
            mSwitch.setText("Enabled");
            mEnabled = true;
            txt += "1";
        } else {
            mSwitch.setText("Disabled");
            mEnabled = false;
            txt += "0";
        }
        sendCommand("push", txt);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        Intent unit_intent = new Intent();
        // Hands the edited limits and flag back under the same extra names the screen was opened
        // with.
        unit_intent.putExtra("NotifyLowLimit", mLowerLimit);
        unit_intent.putExtra("NotifyHighLimit", mUpperLimit);
        unit_intent.putExtra("NotifyEnabled", mEnabled);
        setResult(RESULT_OK, unit_intent);
        finish();
    }

    // Upper limit up
    private void pressedUpperUp()
    {
        mUpperLimit++;
        // Going past 110 wraps to two above the lower limit. With lower 40, pressing up at 110
        // gives 111, which becomes 42.
        if (mUpperLimit > 110) mUpperLimit =  (mLowerLimit +2);
        sendCommand("alertUL", "\"alertUL\":" + mUpperLimit);
        // update display
        mUpperLimit_tv.setText(GetTemperatureString(mUpperLimit));
    }

    // Upper limit dn
    private void pressedUpperDn()
    {
        mUpperLimit--;
        // Going below lower+2 wraps to 110, so the upper limit stays at least two degrees above
        // the lower one.
        if (mUpperLimit < (mLowerLimit+2)) mUpperLimit = 110;
        sendCommand("alertUL", "\"alertUL\":" + mUpperLimit);
        mUpperLimit_tv.setText(GetTemperatureString(mUpperLimit));
    }

    // Lower limit up
    private void pressedLowerUp()
    {
        mLowerLimit++;
        // Going past upper-2 wraps to 40. With upper 100, pressing up at 98 gives 99, which
        // exceeds 98, so it becomes 40.
        if (mLowerLimit > (mUpperLimit -2)) mLowerLimit = 40;
        sendCommand("alertLL", "\"alertLL\":" + mLowerLimit);
        // update display
        mLowerLimit_tv.setText(GetTemperatureString(mLowerLimit));
    }

    // Lower limit dn
    private void pressedLowerDn()
    {
        mLowerLimit--;
        // Going below 40 wraps to two under the upper limit, which keeps the two-degree gap from
        // this side as well.
        if (mLowerLimit < 40) mLowerLimit = (mUpperLimit-2);
        sendCommand("alertLL", "\"alertLL\":" + mLowerLimit);
        mLowerLimit_tv.setText(GetTemperatureString(mLowerLimit));
    }

    /**
     * Raises mStatusIgnore and clears it 3000 ms after the latest call. Removing the pending
     * callback first restarts the window instead of stacking several clears.
     */
    private void StartIgnoreStatus(){
        mIgnoreStatusHandler.removeCallbacks(statusIgnoreRunnable);
        mStatusIgnore = true;
        mIgnoreStatusHandler.postDelayed(statusIgnoreRunnable, 3000);
    }
    /**
     * name is matched as a substring of the pending entries, so a pending entry for the same
     * setting is swapped for the new value. The 500 ms timer restarts on every call, so quick
     * repeated presses go out as one message with the last values.
     */
    private void sendCommand(String name, String setting)
    {
        StartIgnoreStatus();
        boolean found = false;
        //Pattern found for previous setting. Update it and send new update.
        ArrayList<String> temp = (ArrayList<String>)mChanges.clone();
        for (String val : temp) {
            if (val.contains(name)) {
                mChanges.remove(val);
                mChanges.add(setting);
                found = true;
            }
        }
        if (!found) {
            mChanges.add(setting);
        }
        mChangeHandler.removeCallbacks(change_runnable);
        mChangeHandler.postDelayed(change_runnable, 500);
    }
    private String GetTemperatureString(Integer v) {
        String val_str;
        if (EasyTouch_RV.mCelsius) {
            // The subtraction and the multiplication by 5 are integer math, and the division by
            // 9.0 gives the fraction. For 100, 68*5=340 and 340/9.0=37.78, shown as 37.8°C with
            // the default locale's decimal mark.
            double c_val = (v - 32) * 5 / 9.0;
            val_str = String.format(Locale.getDefault(), "%.1f°C", c_val);
        } else {
            val_str = String.format(Locale.getDefault(), "%d°F", v);
        }
        return val_str;
    }
    private void SendMessage(String message){

        // In Wi-Fi mode the message is published to the selected topic. Otherwise it is written as
        // bytes in the platform default charset over Bluetooth LE, and only logged if the service
        // or the message is null.
        if (EasyTouch_RV.mConnectWifi) { // wifi mode
            EasyTouch_RV.IoT_ServiceBinder.publishStringClick(EasyTouch_RV.mSelectedTopic, message);
        } else {
            if (EasyTouch_RV.mBluetoothLeService != null && message != null) {
                EasyTouch_RV.mBluetoothLeService.writeJSON_BT(message.getBytes());
            }else{
                Log.e(LOG_TAG,"null Tx message");
            }
        }
    }
}
