/*
 * Lets the user edit one scheduled event (a packed time word, lower and upper temperature limits,
 * a mode value and a zone bitmask) and returns the edited values as the activity result. onCreate
 * reads the values from the "bundledData" extra and then fills the views. Each handler called from
 * onClick changes the fields it owns and redraws whatever depends on them. Time, mode and zones
 * are bit-packed ints held in fields that all the handlers share, and mode stepping is limited to
 * the modes that all selected zones allow. Save returns the fields in a bundle under the same
 * keys, while a local "APP_ENTERED_BACKGROUND" broadcast ends the screen with an "ExitToSelect"
 * result instead.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.Mode_Class;
import com.peltetix.android.easyzone_rv.R;

import java.util.Objects;

public class Schedule_Event_Edit extends AppCompatActivity implements View.OnClickListener {
    static final String LOG_TAG = Schedule_Event_Edit.class.getName();

    /**
     * Packed schedule time, laid out as described above setTime; 128 is only the disabled flag
     * (bit 7), so without incoming data the event starts disabled at 12:00 AM.
     */
    int mTime = 128;
    /**
     * Whole degrees Fahrenheit; the up/down handlers wrap them so the limits stay within 40..90
     * with the upper at least 2 above the lower, provided the incoming values already meet this.
     */
    int mTempLow = 70, mTempUp = 80;
    /**
     * Low nibble is the mode number; bits 4 and up carry zone bits (see setModeAndZone).
     */
    int mModeValue;
    /**
     * Replaced by the incoming validModes array; entry n is a bitmask of the modes that zone n
     * allows (bit m set means mode m), and getAvailableModes reads it for n = 1..4.
     */
    int[] mValidModes = new int[6];
    /**
     * Bit i set means zone i+1 exists; only bits 0-3 are used.
     */
    int mValidZones = 0;
    int mIndexInSet = 0, mSelectedDay = 0;
    /**
     * Zones picked for this event, with the same bit layout as mValidZones; showAvailableZones
     * trims it to the valid zones.
     */
    int mSelectedZones = 0;
    Boolean mAquaMode = false;

    Context mContext;

    TextView mHours, mMinutes, mAmPm;
    TextView mUpperTempLimit, mLowerTempLimit;
    TextView mUpperTempText, mLowerTempText;
    ImageView mUpperTempUp, mUpperTempDn;
    ImageView mLowerTempUp, mLowerTempDn;
    TextView mZone1, mZone2, mZone3, mZone4;
    LinearLayout mZoneLayout;
    TextView mModeName;
    ImageView mModeImage;
    Button mSaveButton;
    CheckBox mEnabled;
    LinearLayout mModeLayout;
    LinearLayout mUpperUpDn, mUpperTemperatureLayout;
    LinearLayout mLowerTemperatureLayout, mLowerUpDn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_event_edit);

        mContext = this;
        mHours = findViewById(R.id.tv_hours);
        mHours.setOnClickListener(this);
        mMinutes = findViewById(R.id.tv_minutes);
        mMinutes.setOnClickListener(this);
        mAmPm = findViewById(R.id.tv_am_pm);
        mAmPm.setOnClickListener(this);
        mUpperTempLimit = findViewById(R.id.tv_upper_limit);
        mLowerTempLimit = findViewById(R.id.tv_lower_limit);
        mUpperTempText = findViewById(R.id.tv_upper_text);
        mLowerTempText = findViewById(R.id.tv_lower_text);
        mUpperUpDn = findViewById(R.id.ll_upper_adjust);
        mUpperTemperatureLayout = findViewById(R.id.ll_upper_temperature);
        mLowerTemperatureLayout = findViewById(R.id.lower_limit_layout);
        mLowerUpDn = findViewById(R.id.ll_lower_up_down);
        mUpperTempUp = findViewById(R.id.iv_upper_up);
        mUpperTempUp.setOnClickListener(this);
        mUpperTempDn = findViewById(R.id.iv_upper_dn);
        mUpperTempDn.setOnClickListener(this);
        mLowerTempUp = findViewById(R.id.iv_lower_up);
        mLowerTempUp.setOnClickListener(this);
        mLowerTempDn = findViewById(R.id.iv_lower_dn);
        mLowerTempDn.setOnClickListener(this);
        mZone1 = findViewById(R.id.tv_zone1);
        mZone2 = findViewById(R.id.tv_zone2);
        mZone3 = findViewById(R.id.tv_zone3);
        mZone4 = findViewById(R.id.tv_zone4);
        mZoneLayout = findViewById(R.id.ll_zone_layout);
        mZoneLayout.setOnClickListener(this);
        mModeImage = findViewById(R.id.iv_mode);
        mModeName = findViewById(R.id.mode_name);
        mModeLayout = findViewById(R.id.mode_layout);
        mModeLayout.setOnClickListener(this);
        mSaveButton = findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);
        mEnabled = findViewById(R.id.cb_enabled);
        mEnabled.setOnClickListener(this);

        Intent intent = getIntent();

        // Without the extra, the fields keep their defaults and no view is filled in.
        if (intent.hasExtra("bundledData")) {
            Bundle extras = intent.getBundleExtra("bundledData");
            mTime = extras.getInt("time");
            mTempLow = extras.getInt("temperatureL");
            mTempUp = extras.getInt("temperatureU");
            mModeValue = extras.getInt("mode");
            mSelectedZones = extras.getInt("selected_zones");
            // getIntArray gives null if the key is absent, and getAvailableModes later reads
            // entries 1..4, so the sender must supply at least five entries.
            mValidModes = extras.getIntArray("validModes");
            mValidZones = extras.getInt("validZones");
            mIndexInSet = extras.getInt("indexInSet");
            mSelectedDay = extras.getInt("selectedDay");
            // Views are filled only after all fields are read: setModeAndZone needs mValidZones,
            // and showAvailableZones runs after it so its red/green colours and hidden invalid
            // zones replace the green/gray set there.
            setTime(mTime);
            setTemperature();
            setModeAndZone(mModeValue);
            showAvailableZones();
            setEnabled();
            mAquaMode = extras.getBoolean("aquaMode");
        } else {
            Log.w(LOG_TAG, "I been bundle napped!!!!!!!!!!!!!!!!!!");
        }
        // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
        // activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("APP_ENTERED_BACKGROUND");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Counts the set bits among the four zone bits, e.g. mValidZones 0b1010 gives 2.
     */
    private int getValidZoneCount() {
        int count = 0;
        for (int index = 0; index < 4; index++) {
            if ((mValidZones >> index & 0x01) > 0) {
                count += 1;
            }
        }
        return count;
    }

    private void setTemperature() {
        mUpperTempLimit.setText(getTemperature(mTempUp));
        mLowerTempLimit.setText(getTemperature(mTempLow));
    }

    /**
     * With only one valid zone, the zone strip is hidden and that zone's bit is ORed into bits 4-7
     * of the mModeValue field (not the parameter), e.g. mValidZones 0b0100 with mode 3 gives 0x43.
     */
    private void setModeAndZone(int modeValue) {
        Mode_Class mode_class = new Mode_Class();
        mModeImage.setImageResource(mode_class.getModeImage(modeValue));
        mModeName.setText(mode_class.getModeName(modeValue, false));
        if(getValidZoneCount() == 1) { //only one zone to display so hide it
            mZoneLayout.setVisibility(View.INVISIBLE);
            mZoneLayout.setEnabled(false);
            mModeValue |= (mValidZones<<4); //put the single valid zone into the mode's zone bits
        } else {
            mZoneLayout.setVisibility(View.VISIBLE);
            mZoneLayout.setEnabled(true);
        }
        // Selected zones turn green and the others gray; showAvailableZones uses red instead for
        // unselected zones.
        if ((mSelectedZones & 0x01) > 0) {
            mZone1.setTextColor(Color.GREEN);
        } else {
            mZone1.setTextColor(Color.GRAY);
        }
        if ((mSelectedZones & 0x02) > 0) {
            mZone2.setTextColor(Color.GREEN);
        } else {
            mZone2.setTextColor(Color.GRAY);
        }
        if ((mSelectedZones & 0x04) > 0) {
            mZone3.setTextColor(Color.GREEN);
        } else {
            mZone3.setTextColor(Color.GRAY);
        }
        if ((mSelectedZones & 0x08) > 0) {
            mZone4.setTextColor(Color.GREEN);
        } else {
            mZone4.setTextColor(Color.GRAY);
        }

        // When Mode_Class doesn't ask for two set points, the mode number alone decides: 1 hides
        // both limits, 2 shows only the upper, and any other shows only the lower. INVISIBLE keeps
        // each row's space in the layout.
        if (mode_class.showTwoSetPoints(modeValue)) {
            mUpperUpDn.setVisibility(View.VISIBLE);
            mUpperTemperatureLayout.setVisibility(View.VISIBLE);
            mLowerUpDn.setVisibility(View.VISIBLE);
            mLowerTemperatureLayout.setVisibility(View.VISIBLE);
        } else {
            int value = modeValue & 0xF;
            if (value == 1) {
                mLowerUpDn.setVisibility(View.INVISIBLE);
                mLowerTemperatureLayout.setVisibility(View.INVISIBLE);
                mUpperUpDn.setVisibility(View.INVISIBLE);
                mUpperTemperatureLayout.setVisibility(View.INVISIBLE);
            } else if (value == 2) {
                mLowerUpDn.setVisibility(View.INVISIBLE);
                mLowerTemperatureLayout.setVisibility(View.INVISIBLE);
                mUpperUpDn.setVisibility(View.VISIBLE);
                mUpperTemperatureLayout.setVisibility(View.VISIBLE);
            } else {
                mLowerUpDn.setVisibility(View.VISIBLE);
                mLowerTemperatureLayout.setVisibility(View.VISIBLE);
                mUpperUpDn.setVisibility(View.INVISIBLE);
                mUpperTemperatureLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Converts to Celsius in tenths, truncating before the divide by 10, e.g. 70 F: 38 * 50 / 9 =
     * 211.1, cut to 211, shown as 21.1°C; Fahrenheit is shown as the whole number.
     */
    private String getTemperature(int temperatureF) {
        if (EasyTouch_RV.mCelsius) {
            int temperatureC = (int) ((temperatureF - 32.0) * 50.0 / 9.0);
            double tempC = temperatureC / 10.0;
            return tempC + "\u00B0C";
        } else {
            return temperatureF + "\u00B0F";
        }
    }

    // time bits: 0-1 quarter hour, 2-6 hour of day, 7 disabled flag
    private void setTime(int time) {
        String[] mStringValues = {"00", "15", "30", "45"};
        // E.g. time 58 (0b0111010): hours = 14 and quarter = 2, so the views read "2", ":30", "
        // PM".
        int timeHours = ((time >> 2) & 0x1F);
        int minutes = (time & 0x03);
        // The disabled flag wins: the hour and quarter stay in mTime but are not shown.
        if ((time & 0x80) > 0) {
            mHours.setText("");
            mMinutes.setText("Disabled");
            mAmPm.setText("");
        } else if (timeHours == 0) {
            mHours.setText(String.valueOf(12));
            mMinutes.setText(":" + mStringValues[minutes]);
            mAmPm.setText(" AM");
        } else if (timeHours == 12) {
            mHours.setText(String.valueOf(timeHours));
            mMinutes.setText(":" + mStringValues[minutes]);
            mAmPm.setText(" PM");
        } else if (timeHours > 12) {
            timeHours = timeHours - 12;
            mHours.setText(String.valueOf(timeHours));
            mMinutes.setText(":" + mStringValues[minutes]);
            mAmPm.setText(" PM");
        } else {
            mHours.setText(String.valueOf(timeHours));
            mMinutes.setText(":" + mStringValues[minutes]);
            mAmPm.setText(" AM");
        }
    }

    @Override
    public void onClick(View v) {
        // Within onClick, only the save button sets a result; every other id only changes fields
        // and redraws.
        int id = v.getId();
        if (id == R.id.iv_upper_up) {
            changeUpperTemperature(1);

        } else if (id == R.id.iv_upper_dn) {
            changeUpperTemperature(-1);

        } else if (id == R.id.iv_lower_up) {
            changeLowerTemperature(1);

        } else if (id == R.id.iv_lower_dn) {
            changeLowerTemperature(-1);

        } else if (id == R.id.mode_layout) {
            incrementMode();

        } else if (id == R.id.ll_zone_layout) {
            showZoneSelection();

        } else if (id == R.id.tv_hours) {
            incrementHours();

        } else if (id == R.id.tv_minutes) {
            incrementMinutes();

        } else if (id == R.id.tv_am_pm) {
            changeAmPm();

        } else if (id == R.id.save_button) {
            // Returns the edited fields under the keys they came in with; indexInSet and
            // selectedDay pass through unchanged, while validModes, validZones and aquaMode are
            // not sent back.
            Intent returnIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("time", mTime);
            extras.putInt("temperatureL", mTempLow);
            extras.putInt("temperatureU", mTempUp);
            extras.putInt("mode", mModeValue);
            extras.putInt("selected_zones", mSelectedZones);
            extras.putInt("indexInSet", mIndexInSet);
            extras.putInt("selectedDay", mSelectedDay);
            returnIntent.putExtra("bundledData", extras);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (id == R.id.cb_enabled) {
            changeEnabled();

        }

    }

    /**
     * Zones missing from mValidZones become INVISIBLE, which keeps the strip's spacing; each
     * existing zone is green when selected and red otherwise.
     */
    private void showAvailableZones() {
        mSelectedZones &= mValidZones; //get rid of any inconsistencies

        if ((mValidZones & 0x1) > 0) {
            mZone1.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x01) > 0) {
                mZone1.setTextColor(Color.GREEN);
            } else {
                mZone1.setTextColor(Color.RED);
            }
        } else {
            mZone1.setVisibility(View.INVISIBLE);
        }
        if ((mValidZones & 0x02) > 0) {
            mZone2.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x02) > 0)
                mZone2.setTextColor(Color.GREEN);
            else
                mZone2.setTextColor(Color.RED);
        } else {
            mZone2.setVisibility(View.INVISIBLE);
        }
        if ((mValidZones & 0x04) > 0) {
            mZone3.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x04) > 0) {
                mZone3.setTextColor(Color.GREEN);
            } else {
                mZone3.setTextColor(Color.RED);
            }
        } else {
            mZone3.setVisibility(View.INVISIBLE);
        }
        if ((mValidZones & 0x08) > 0) {
            mZone4.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x08) > 0) {
                mZone4.setTextColor(Color.GREEN);
            } else {
                mZone4.setTextColor(Color.RED);
            }
        } else {
            mZone4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flips bit 7, then redraws both the time and the checkbox, because setTime shows "Disabled"
     * while the flag is set.
     */
    private void changeEnabled() {
        if ((mTime & 0x80) > 0) {
            mTime &= ~0x80;
        } else {
            mTime |= 0x80;
        }
        setTime(mTime);
        setEnabled();
    }

    /**
     * Keeps the checkbox text and tick in step with bit 7 of mTime; each time handler calls it
     * after changing mTime.
     */
    private void setEnabled() {
        if ((mTime & 0x80) > 0) {
            mEnabled.setText("Disabled");
            mEnabled.setChecked(false);
        } else {
            mEnabled.setText("Enabled");
            mEnabled.setChecked(true);
        }
    }

    /**
     * While the event is disabled, the first tap only clears the flag so the stored time shows
     * again. Later taps step the hour, wrapping 23 to 0 and keeping the quarter, e.g. 23:15 (93)
     * becomes 0:15 (1), shown as 12:15 AM.
     */
    private void incrementHours() {
        int minutes = (mTime & 0x03);
        int timeHours = ((mTime & 0x7F) >> 2);
        int offOn = (mTime & 0x80);

        if (offOn > 0) {
            offOn = 0;
        } else {
            timeHours++;
            if (timeHours > 23) {
                timeHours = 0;
            }
        }
        mTime = offOn | (minutes) | (timeHours << 2);
        setTime(mTime);
        setEnabled();
    }

    /**
     * Steps the quarter hour and wraps 45 back to 00 without carrying into the hour, e.g. 59
     * (14:45) becomes 56 (14:00); a disabled event is only re-enabled.
     */
    private void incrementMinutes() {
        int offOn = (mTime & 0x80);
        int minutes = (mTime & 0x03) + 1;
        // Masking with 0xFC keeps the hour bits in place, so the rebuild needs no shift.
        int timeHours = ((mTime & 0xFC));
        if (offOn > 0) {
            mTime = (mTime & ~0x80); //clear the disabled bit
        } else {
            mTime = offOn | (timeHours) | (minutes & 0x03); //keep hours, increment minutes
        }
        setTime(mTime);
        setEnabled();
    }

    /**
     * Moves the hour by 12 in either direction and keeps the quarter, e.g. hour 0 (12 AM) becomes
     * 12 (12 PM) and 14 becomes 2; a disabled event is only re-enabled.
     */
    private void changeAmPm() {
        int offOn = (mTime & 0x80);
        if (offOn > 0) {
            mTime = (mTime & ~0x80); //clear the disabled bit
        } else {
            int minutes = (mTime & 0x03);
            int timeHours = ((mTime & 0x7F) >> 2);
            if (timeHours > 11) {
                timeHours -= 12;
            } else {
                timeHours += 12;
            }
            mTime = offOn | (timeHours << 2) | minutes; //keep minutes, switch hours between AM and PM
        }
        setTime(mTime);
        setEnabled();
    }

    /**
     * Keeps the upper limit in low+2..90. Above 90 it wraps to low+2. If it falls under low+2, the
     * lower limit is pushed down one so the gap stays 2; once the lower is at 40, the upper wraps
     * to 90 instead. E.g. low 70 up 72, step down: up 71, low 69. Low 40 up 42, step down: up 90.
     */
    private void changeUpperTemperature(int increment) {
        mTempUp = mTempUp + increment;
        if (mTempUp > 90) {
            mTempUp = mTempLow + 2;
        } else {
            if (mTempUp < (mTempLow + 2)) {
                if (mTempLow > 40) {
                    mTempLow--;
                } else {
                    mTempUp = 90;
                }
            }
        }
        setTemperature();
    }

    /**
     * Mirrors changeUpperTemperature. Rising past up-2 pushes the upper limit up one; once the
     * upper is at 90, the lower wraps to 40 instead. Dropping under 40 wraps to up-2. E.g. low 88
     * up 90, step up: low 40. Low 40 up 80, step down: low 78.
     */
    private void changeLowerTemperature(int increment) {
        mTempLow = mTempLow + increment;
        if (mTempLow > (mTempUp - 2)) {
            if (mTempUp < 90) {
                mTempUp++;
            } else {
                mTempLow = 40;
            }
        } else {
            if (mTempLow < 40) {
                mTempLow = mTempUp - 2;
            }
        }
        setTemperature();
    }

    /**
     * Moves to the next mode above the current one that getAvailableModes allows, wrapping to the
     * lowest allowed mode; the zone bits in bits 4-7 are kept.
     */
    private void incrementMode() {
        int index = (mModeValue & 0xF0);
        int value = (mModeValue & 0x0F);
        // Shifted so that bit 0 is the current mode; each loop step shifts once more and tests the
        // mode i steps above the current one.
        int availableModes = (getAvailableModes() >> value);

        for (int i = 1; i < 17; i++) {
            availableModes = availableModes >> 1;
            if ((availableModes & 0x01) > 0) {
                value = value + i;
                break;
            }
            // Past the highest allowed mode, the loop restarts from the full mask shifted left
            // once, so the next shift tests mode 0, and value = -i-1 makes value + (i+1) equal 0.
            // E.g. mask 0x0A, current 3: step 1 empties it and sets value -2, step 2 tests mode 0
            // (clear), and step 3 finds mode 1, value = -2 + 3 = 1.
            if (availableModes == 0) {
                availableModes = (getAvailableModes() << 1);
                value = -i - 1;
            }
        }
        // setModeAndZone redraws and, with a single valid zone, ORs its bit into mModeValue again.
        mModeValue = value | index;
        setModeAndZone(mModeValue);
    }

    /**
     * The result starts from the first selected zone's mask, or with no zone selected from the first
     * zone whose mask is not zero. Then the masks of the selected zones are ANDed in. An empty
     * result falls back to 0x02 (mode 1), so this never returns 0.
     */
    private int getAvailableModes() {
        int result = 0;
        int zoneIndex = mSelectedZones;
        // E.g. selected 0b0110 with mValidModes[2] = 0x0E and mValidModes[3] = 0x06: at i=1 zone 2
        // is the first selected zone, so result = 0x0E, ANDed with itself; at i=2 it is ANDed with
        // 0x06, giving 0x06.
        for (int i = 0; i < 4; i++) {
            boolean selected = (zoneIndex & (0x01 << i)) > 0;
            if (result == 0 && (selected ? (zoneIndex & ((0x01 << i) - 1)) == 0 : zoneIndex == 0)) {
                // Entry i+1 belongs to zone i+1, so entry 0 of mValidModes is never read here.
                result = mValidModes[i + 1];
            }
            if (selected) {
                result &= mValidModes[i + 1];
            }
        }
        if (result == 0) result = 0x02;
        return result;
    }

    /**
     * Ends the screen with a result carrying only the ExitToSelect flag and no event data; the
     * code is still RESULT_OK, so the result code alone doesn't tell it apart from a save.
     */
    private void ExitToSelect() {
        Intent reply = new Intent();
        reply.putExtra("ExitToSelect", true);
        setResult(RESULT_OK, reply);
        finish();
    }

    /**
     * Each button flips its zone's bit in mSelectedZones as soon as it is tapped, and buttons for
     * zones missing from mValidZones are hidden. The dialog can't be cancelled, so OK is the only
     * way out, and it redraws the zone strip from the new selection.
     */
    private void showZoneSelection() {
        LayoutInflater inflater2 = LayoutInflater.from(mContext);
        @SuppressLint("InflateParams") View prompt_select_zones = inflater2.inflate(R.layout.prompt_select_zones, null);
        AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        alertdialogBuilder.setView(prompt_select_zones);

        Button button = prompt_select_zones.findViewById(R.id.sz_prompt_btn1);
        if((mValidZones & 0x01) == 0) button.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x01) > 0) {
            button.setText("Zone 1 Enabled");
            button.setTextColor(Color.GREEN);
        } else {
            button.setText("Zone 1 Disabled");
            button.setTextColor(Color.RED);
        }
        button.setOnClickListener(view -> {
            if ((mSelectedZones & 0x01) > 0) {
                mSelectedZones = mSelectedZones & ~0x01;
                button.setText("Zone 1 Disabled");
                button.setTextColor(Color.RED);
            } else {
                mSelectedZones |= 0x01;
                button.setText("Zone 1 Enabled");
                button.setTextColor(Color.GREEN);
            }
        });
        Button button2 = prompt_select_zones.findViewById(R.id.sz_prompt_btn2);
        if((mValidZones & 0x02) == 0) button2.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x02) > 0) {
            button2.setText("Zone 2 Enabled");
            button2.setTextColor(Color.GREEN);
        } else {
            button2.setText("Zone 2 Disabled");
            button2.setTextColor(Color.RED);
        }
        button2.setOnClickListener(view -> {
            if ((mSelectedZones & 0x02) > 0) {
                mSelectedZones = mSelectedZones & ~0x02;
                button2.setText("Zone 2 Disabled");
                button2.setTextColor(Color.RED);
            } else {
                mSelectedZones |= 0x02;
                button2.setText("Zone 2 Enabled");
                button2.setTextColor(Color.GREEN);
            }
        });
        // Zone 3 (bit 0x04) uses the button found by this id, and zone 4 (bit 0x08) the next one.
        Button button3 = prompt_select_zones.findViewById(R.id.pmpt_loc_send_btn);
        if((mValidZones & 0x04) == 0) button3.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x04) > 0) {
            button3.setText("Zone 3 Enabled");
            button3.setTextColor(Color.GREEN);
        } else {
            button3.setText("Zone 3 Disabled");
            button3.setTextColor(Color.RED);
        }
        button3.setOnClickListener(view -> {
            if ((mSelectedZones & 0x04) > 0) {
                mSelectedZones = mSelectedZones & ~0x04;
                button3.setText("Zone 3 Disabled");
                button3.setTextColor(Color.RED);
            } else {
                mSelectedZones |= 0x04;
                button3.setText("Zone 3 Enabled");
                button3.setTextColor(Color.GREEN);
            }
        });
        Button button4 = prompt_select_zones.findViewById(R.id.pmpt_loc_cancel_btn);
        if((mValidZones & 0x08) == 0) button4.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x08) > 0) {
            button4.setText("Zone 4 Enabled");
            button4.setTextColor(Color.GREEN);
        } else {
            button4.setText("Zone 4 Disabled");
            button4.setTextColor(Color.RED);
        }
        button4.setOnClickListener(view -> {
            if ((mSelectedZones & 0x08) > 0) {
                mSelectedZones = mSelectedZones & ~0x08;
                button4.setText("Zone 4 Disabled");
                button4.setTextColor(Color.RED);
            } else {
                mSelectedZones |= 0x08;
                button4.setText("Zone 4 Enabled");
                button4.setTextColor(Color.GREEN);
            }
        });

        alertdialogBuilder.setCancelable(false).setPositiveButton("OK",
                (dialog, id) -> {
                    // Going through showAvailableZones also drops any selected bit for a zone not
                    // in mValidZones.
                    showAvailableZones();
                    dialog.dismiss();
                });

        final AlertDialog alert = alertdialogBuilder.create();
        alert.setOnShowListener(
                dialog -> alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(Color.BLACK)
        );
        alert.show();
    }

    /**
     * A background broadcast ends the editor through ExitToSelect, without returning the edited
     * values.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };
}
