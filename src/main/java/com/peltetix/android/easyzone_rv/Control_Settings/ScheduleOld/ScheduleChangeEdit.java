/*
 * Edits one schedule entry's start time and temperature with number pickers and hands the edited
 * values back to the launching activity. The packed time arrives in the "time" extra and is
 * unpacked into the hour, AM/PM and quarter-hour pickers in onCreate. On every picker change,
 * onValueChange repacks it into mTime, and the temperature listener keeps mTemperature current in
 * the same way. Save returns all five extras with RESULT_OK, and Cancel finishes without setting a
 * result. A local "APP_ENTERED_BACKGROUND" broadcast ends the screen with an "ExitToSelect" flag
 * instead.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleOld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.Objects;

public class ScheduleChangeEdit extends AppCompatActivity implements NumberPicker.OnValueChangeListener {
    /**
     * These values are copied from the launching intent and echoed back on save; index, zone and
     * indexInList are never altered here, only passed through.
     */
    private Integer mTime, mTemperature, mIndex, mZone, mIndexInList;

    private NumberPicker mHourPicker, mMinutePicker, mMeridianPicker, mTemperaturePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule__change__edit);

        // The time unpacking below unboxes mTime, so the launching intent is expected to supply
        // these extras.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mTime =  extras.getInt("time");
            mTemperature =  extras.getInt("temperature");
            mIndex =  extras.getInt("index");
            mZone =  extras.getInt("zone");
            mIndexInList =  extras.getInt("indexInList", 0);
        }
        Button button =  findViewById(R.id.scheduleBtnSave);
        button.setOnClickListener(view -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("time",mTime);
            returnIntent.putExtra("temperature", mTemperature);
            returnIntent.putExtra("index", mIndex);
            returnIntent.putExtra("zone", mZone);
            returnIntent.putExtra("indexInList",mIndexInList);
            setResult(RESULT_OK,returnIntent);
            finish();
        });
        Button button2 =  findViewById(R.id.scheduleBtnCancel);
        button2.setOnClickListener(view -> {
            finish();
        });


        mMeridianPicker =  findViewById(R.id.schedule_change_am_pm);
        mMeridianPicker.setMinValue(0);
        mMeridianPicker.setMaxValue(1);
        mMeridianPicker.setDisplayedValues(new String[]{"AM","PM"});
        mMeridianPicker.setValue(0);
        mMeridianPicker.setOnValueChangedListener(this);

        mHourPicker =  findViewById(R.id.schedule_change_hour);
        mHourPicker.setMinValue(1);
        // Value 13 is the extra "Disabled" slot after hours 1 to 12; onValueChange treats any hour
        // above 12 as disabled.
        mHourPicker.setMaxValue(13);
        mHourPicker.setDisplayedValues(new String[]{"1","2","3","4","5","6","7","8","9","10","11","12","Disabled"});
        mHourPicker.setOnValueChangedListener(this);

        // invert the old calculated time
        int temp = mTime&0x7F;
        // The time packs bit 7 as a disabled flag, bits 2 to 6 as the hour of day and bits 0 to 1
        // as the quarter-hour; for example 57 gives hour 57>>2 = 14, shown as 2 PM, and minute
        // index 57&3 = 1, shown as 15.
        temp = temp>>2;
        // The disabled bit is checked first, so it wins over any hour value; hours 24 to 31, which
        // the 5-bit field can hold, also fall through to Disabled at the last branch.
        if((mTime&0x80) > 0)
            mHourPicker.setValue(13); // disabled
        else if(temp == 0) // 12AM
            mHourPicker.setValue(12);
        else if(temp < 12) // 1-11 AM
            mHourPicker.setValue(temp);
        else if(temp == 12) { // 12PM
            mHourPicker.setValue(temp);
            // The meridian picker starts at AM, so only the PM branches need to change it.
            mMeridianPicker.setValue(1);
        }
        else if(temp<24) { // 1-11-PM
            mHourPicker.setValue(temp - 12);
            mMeridianPicker.setValue(1);
        }
        else
            mHourPicker.setValue(13); // disabled

        mMinutePicker =  findViewById(R.id.schedule_change_minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(3);
        mMinutePicker.setDisplayedValues(new String[]{"00","15","30","45"});
        // The low two bits index the 00/15/30/45 labels directly.
        mMinutePicker.setValue(mTime&0x03); // invert calculated time
        mMinutePicker.setOnValueChangedListener(this);

        mTemperaturePicker = findViewById(R.id.schedule_change_temperature);
        if(EasyTouch_RV.mCelsius) {
            mTemperaturePicker.setMinValue(1);
            mTemperaturePicker.setMaxValue(46);
            mTemperaturePicker.setDisplayedValues(new String[]{
                    "7.2", "7.7", "8.3", "8.8", "9.4", "10.0", "10.5", "11.1", "11.6", "12.2",
                    "12.7", "13.3", "13.8", "14.4", "15.0", "15.5", "16.1", "16.6", "17.2", "17.7",
                    "18.3", "18.8", "19.4", "20.0", "20.5", "21.1", "21.6", "22.2", "22.7", "23.3",
                    "23.8", "24.4", "25.0", "25.5", "26.1", "26.6", "27.2", "27.7", "28.3", "28.8",
                    "29.4", "30.0", "30.5", "31.1", "31.6", "32.2"});
            // In Celsius mode the picker holds the stored value minus 44, so stored values stay in
            // the same 45 to 90 range as the other mode and only the labels change; for example a
            // stored 72 becomes picker value 28, which shows the 28th label.
            mTemperaturePicker.setValue(mTemperature - 44);
        }
        else {
            mTemperaturePicker.setMinValue(45);
            mTemperaturePicker.setMaxValue(90);
            mTemperaturePicker.setValue(mTemperature);
        }
        // Adds the 44 offset back, so mTemperature is saved in the 45 to 90 range whichever unit
        // is displayed.
        mTemperaturePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if(EasyTouch_RV.mCelsius)
                mTemperature = 44+mTemperaturePicker.getValue();
            else
                mTemperature = mTemperaturePicker.getValue();
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_ENTERED_BACKGROUND");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
    }

    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND"))
                ExitToSelect();
        }
    };

    /**
     * Returns RESULT_OK with only the "ExitToSelect" flag, so the caller can tell this apart from
     * a save, which carries the entry extras instead.
     */
    private void ExitToSelect() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ExitToSelect", true);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

        if(numberPicker.getId() == R.id.schedule_change_am_pm
                || numberPicker.getId() == R.id.schedule_change_hour) {
            // Clears bit 7 so a disabled entry can be re-enabled; when Disabled is chosen again,
            // the flag is set back on top of the remaining bits, which keeps the old hour and
            // minute.
            if(mTime > 127)// ensure disabled bit is cleared before checking time
              mTime -= 128;

            // Enabled times are rebuilt whole as hour<<2 plus the minute index, with 12 AM as hour
            // 0 and 12 PM as 48 (12<<2); for example 3 PM at :45 gives (15<<2)+3 = 63.
            if(mHourPicker.getValue() > 12) // disabled is hour 13
              mTime |= 128;
            else if(mMeridianPicker.getValue() == 0 && mHourPicker.getValue() == 12)
                // 12AM
                mTime = mMinutePicker.getValue();
            else if(mMeridianPicker.getValue() == 1 && mHourPicker.getValue() == 12)
                // 12PM
                mTime = 48 + mMinutePicker.getValue();
            else if(mMeridianPicker.getValue() == 0) // 1 - 11AM
                mTime = (mHourPicker.getValue() << 2) + mMinutePicker.getValue();
            else // 1- 11PM
                mTime = ((mHourPicker.getValue()+12) << 2) + mMinutePicker.getValue();

        }
        else if(numberPicker.getId() == R.id.schedule_change_minute){
            // A minute change swaps only the low two bits and keeps the hour and the disabled
            // flag; for example 57 with :45 chosen becomes 57-1+3 = 59.
            int temp = mTime.intValue() & 0x03;
            mTime -= temp;
            mTime += mMinutePicker.getValue();
        }
    }
}
