/*
 * Shows an editor screen for one schedule event (time, enable flag, mode, zones, two setpoints and
 * fan setting) and returns the edited values to the caller. onCreate reads the stored per-zone
 * configuration into mConfig first, then loads the event from the "bundledData" extra and paints
 * every control from it. Each click handler changes one packed field and repaints from the shared
 * fields. Mode choices, setpoint limits and fan choices all come from the selected or first usable
 * zones in mConfig. Save checks the fan setting against the mode and returns the same bundle keys
 * with RESULT_OK; a background broadcast instead returns only an "ExitToSelect" flag.
 */
package com.peltetix.android.easyzone_rv.Control_Settings.ScheduleRev6;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltetix.android.easyzone_rv.Control_Settings.schedule_with_mode.Schedule_Event_Edit;
import com.peltetix.android.easyzone_rv.Controls.U_ThermostatConfiguration;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.Mode_Class;
import com.peltetix.android.easyzone_rv.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule_Event_Edit6 extends AppCompatActivity implements View.OnClickListener {

    Context mContext;
    static final String LOG_TAG = Schedule_Event_Edit.class.getCanonicalName();
    /**
     * These bits are read both from a zone's fan configuration value for a mode and from
     * mFanSpeed. In both, the low nibble holds a speed: in the configuration it is the maximum
     * manual speed, and in mFanSpeed it is the chosen speed.
     */
    private final static int eFanConfigFixedSpeed = 0x10;
    private final static int eFanConfigAllowOff = 0x20;
    private final static int eFanConfigAllowManualAuto = 0x40;
    private final static int eFanConfigAllowFullAuto = 0x80;

    CheckBox mEnabled;
    TextView mAmPm, mHours, mMinutes;
    TextView mUpperTempLimit, mLowerTempLimit, mUpperTempText, mLowerTempText, mZone1, mZone2, mZone3, mZone4, mModeName;
    ImageView mUpperTempUp, mUpperTempDn, mLowerTempUp, mLowerTempDn, mModeImage, fanIV;
    Button mSaveButton;
    LinearLayout mZoneLayout, mModeLayout, mUpperTemperatureLayout, mLowerTemperatureLayout, mUpperUpDn, mLowerUpDn;
    TextView fanTV;

    private final ArrayList<U_ThermostatConfiguration> mConfig = new ArrayList<>();

    /**
     * Packed event time, the same layout that setTime decodes; the default 0x80 has only the
     * disabled bit set, so an event opened without a bundle shows as disabled.
     */
    int mTime = 0x80;
    int mTempLow = 70;
    int mTempUp = 80;
    /**
     * mIndexInSet and mSelectedDay are not used here; they are only carried through from the
     * incoming bundle to the saved result so the caller can place the entry.
     */
    int mIndexInSet = 0;
    int mSelectedDay = 0;
    int mSelectedZones = 0; //  this is a bit map to hold the zones that are selected.
    /**
     * The low nibble indexes the 16-entry mode and fan arrays of a zone configuration;
     * incrementMode keeps the high nibble unchanged.
     */
    int mModeValue;
    /**
     * 0 means off, 1 to 15 a manual speed, 0x40 plus a speed means auto with that speed cap, and
     * 0x80 means full auto, as setFanState displays them.
     */
    int mFanSpeed = 0;
    /**
     * Set by showAvailableZones and read by setModeAndZone, so showAvailableZones must run before
     * setModeAndZone.
     */
    int availableZoneCount = 0;
    boolean mAquaMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_event_edit6);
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
        mModeName =  findViewById(R.id.mode_name);

        mModeLayout = findViewById(R.id.mode_layout);
        mModeLayout.setOnClickListener(this);

        mSaveButton = findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);

        mEnabled = findViewById(R.id.cb_enabled);
        mEnabled.setOnClickListener(this);

        fanIV = findViewById(R.id.ase_fan_iv);
        fanTV = findViewById(R.id.ase_fan_tv);
        View view = findViewById(R.id.ase_fan_ll);
        view.setOnClickListener(this);

        // The configuration must be loaded before the bundle is applied, because every set method
        // below indexes mConfig at positions 0 to 3.
        LoadConfigurationFromPreferences();

        Intent i = getIntent();
        if (i.hasExtra("bundledData"))
        {
            Bundle data = i.getBundleExtra("bundledData");
            mTime = data.getInt("time");
            mTempLow = data.getInt("temperatureL");
            mTempUp = data.getInt("temperatureU");
            mModeValue = data.getInt("mode");
            mSelectedZones = data.getInt("selected_zones");
            mIndexInSet = data.getInt("indexInSet");
            mSelectedDay = data.getInt("selectedDay");
            mFanSpeed = data.getInt("fanSpeed");
            mAquaMode = data.getBoolean("aquaMode");

            // showAvailableZones runs twice: first to count zones for setModeAndZone, then again
            // because setModeAndZone may force-select the sole zone and repaint zone colours gray,
            // which the second pass repaints in green and red.
            setTime(mTime);
            setTemperature();
            showAvailableZones();
            setModeAndZone(mModeValue);
            showAvailableZones();
            setEnabled();
            setFanState();
        }
        else
            Log.w(LOG_TAG, "I've been bundle napped!!!!!!!!!!!!!!!!!!");

        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_ENTERED_BACKGROUND");

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
    }

    private void LoadConfigurationFromPreferences()
    {
        mConfig.clear();

        Context context = getApplicationContext();
        // Preferences are keyed by the selected device's serial number, so each device keeps its
        // own zone configuration.
        SharedPreferences sharedPreferences = context.getSharedPreferences(EasyTouch_RV.mSelectedThing.Serial_number, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String configurationReceived = sharedPreferences.getString("configuration","");
            // With no stored configuration only placeholders are added below. The other methods
            // expect four entries, one per zone, in zone order.
            if (!Objects.equals(configurationReceived, "")) {
                for (int i=0; i<4; i++) {
                    try
                    {
                        // Each zone entry is itself a JSON string inside the stored object under
                        // "zone0" to "zone3"; a zone whose parse fails is skipped and not added.
                        JSONObject obj = new JSONObject(configurationReceived);
                        String zone = obj.getString("zone"+i);
                        getConfigurationZoneFromJSON(zone);

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
        // Missing zones are filled with placeholders that have no modes.
        while (mConfig.size() < 4) {
            // For example, with two zones parsed, this adds "{"Zone":2}" and then "{"Zone":3}",
            // which take the no-modes branch of getConfigurationZoneFromJSON.
            getConfigurationZoneFromJSON("{\"Zone\":" + mConfig.size() + "}");
        }
    }

    /**
     * Parses one zone object and appends a configuration to mConfig; on a JSONException nothing is
     * appended, which the padding loop in LoadConfigurationFromPreferences relies on to fill up to
     * four entries.
     */
    private void getConfigurationZoneFromJSON(String Zone){
        JSONObject jsonObj;
        JSONArray jsonSPL;
        U_ThermostatConfiguration config;

        try
        {
            jsonObj = new JSONObject(Zone);
            config = new U_ThermostatConfiguration();

            config.setZone(jsonObj.getInt("Zone"));

            // Only zones that carry "MAV" get real data; without it the zone counts as unusable
            // everywhere because its available-mode mask is 0.
            if (jsonObj.has("MAV"))
            {
                config.setAvailableModes(jsonObj.getInt("MAV"));
                jsonSPL = jsonObj.getJSONArray("SPL");
                int spl[] = new int[jsonSPL.length()];
                for (int i=0;i<jsonSPL.length();i++){
                    spl[i] = jsonSPL.getInt(i);
                }
                // The "SPL" array is read in the order minimum cool, maximum cool, minimum heat,
                // maximum heat.
                config.setMinCoolSP(spl[0]);
                config.setMaxCoolSP(spl[1]);
                config.setMinHeatSP(spl[2]);
                config.setMaxHeatSP(spl[3]);

                JSONArray mod = jsonObj.getJSONArray("MA");

                JSONArray fan = jsonObj.getJSONArray("FA");

                int[] m = new int[16];
                int[] f = new int[16];

                // Exactly 16 entries are read from "MA" and "FA"; a shorter array throws
                // JSONException and the zone is dropped.
                for (int i = 0; i < 16; ++i) {
                    m[i] = mod.getInt(i);
                    f[i] = fan.getInt(i);
                }
                config.setModeArray(m);
                config.setFanArray(f);

            }
            else
            {
                int[] m = new int[16];
                int[] f = new int[16];

                // Placeholder zones get no modes, all-zero fan entries and all four limits at 72.
                config.setAvailableModes(0);
                config.setModeArray(m);
                config.setFanArray(f);
                config.setMinCoolSP(72);
                config.setMaxCoolSP(72);
                config.setMinHeatSP(72);
                config.setMaxHeatSP(72);
            }

            mConfig.add(config);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts zones whose available-mode mask is non-zero; assumes mConfig holds four entries.
     */
    private int getValidZoneCount() {
        int count = 0;
        for (int i=0;i<4;i++) {
            if (mConfig.get(i).getAvailableModes() > 0) count++;
        }
        return count;
    }

    /**
     * Builds a bit mask with bit i set for each usable zone i; for example usable zones 0 and 2
     * give 0b0101, which is 5.
     */
    private int getValidZones() {
        int zone = 0;
        for (int i=0;i<4;i++) {
            if (mConfig.get(i).getAvailableModes() > 0) zone |= (1 << i);
        }
        return zone;
    }

    private void setTemperature()
    {
        mUpperTempLimit.setText(getTemperature(mTempUp));
        mLowerTempLimit.setText(getTemperature(mTempLow));
    }

    /**
     * Paints the mode icon and name, handles the single-zone case, colours the zone labels and
     * shows or hides the two setpoint controls for the mode.
     */
    private void setModeAndZone(int mode)
    {
        Mode_Class m = new Mode_Class();
        m.setAquaMode(mAquaMode);

        // With more than one usable zone, mode 0 is looked up as mode 16, so Mode_Class can give
        // it a different icon and name.
        if (availableZoneCount>1 && mode == 0) {
            mModeImage.setImageResource(m.getModeImage(mode+16));
            mModeName.setText(m.getModeName(mode+16,true));
        }
        else {
            mModeImage.setImageResource(m.getModeImage(mode));
            mModeName.setText(m.getModeName(mode,true));
        }

        // When only one zone is usable the zone picker is hidden and that zone is forced into the
        // selection, so the event never saves with no zone on a single-zone system.
        if (getValidZoneCount() == 1) {
            mZoneLayout.setVisibility(View.INVISIBLE);
            mZoneLayout.setEnabled(false);
            if (mConfig.get(0).getAvailableModes() > 0) mSelectedZones |= 0x01;
            else if (mConfig.get(1).getAvailableModes() > 0) mSelectedZones |= 0x02;
            else if (mConfig.get(2).getAvailableModes() > 0) mSelectedZones |= 0x04;
            else if (mConfig.get(3).getAvailableModes() > 0) mSelectedZones |= 0x08;

        } else {
            mZoneLayout.setVisibility(View.VISIBLE);
            mZoneLayout.setEnabled(true);
        }

        if ((mSelectedZones & 0x01) > 0)
            mZone1.setTextColor(Color.GREEN);
        else
            mZone1.setTextColor(Color.GRAY);

        if ((mSelectedZones & 0x02) > 0)
            mZone2.setTextColor(Color.GREEN);
        else
            mZone2.setTextColor(Color.GRAY);

        if ((mSelectedZones & 0x04) > 0)
            mZone3.setTextColor(Color.GREEN);
        else
            mZone3.setTextColor(Color.GRAY);

        if ((mSelectedZones & 0x08) > 0)
            mZone4.setTextColor(Color.GREEN);
        else
            mZone4.setTextColor(Color.GRAY);

        // Otherwise the low nibble decides: mode 1 shows no setpoint, mode 2 only the upper one,
        // and every other mode only the lower one.
        if (m.showTwoSetPoints(mode)) {
            mUpperUpDn.setVisibility(View.VISIBLE);
            mUpperTemperatureLayout.setVisibility(View.VISIBLE);

            mLowerUpDn.setVisibility(View.VISIBLE);
            mLowerTemperatureLayout.setVisibility(View.VISIBLE);
        }
        else {
            mode = mode & 0x0f;
            if (mode == 1) { // Hide both
                mLowerUpDn.setVisibility(View.INVISIBLE);
                mLowerTemperatureLayout.setVisibility(View.INVISIBLE);

                mUpperUpDn.setVisibility(View.INVISIBLE);
                mUpperTemperatureLayout.setVisibility(View.INVISIBLE);

            } else if (mode == 2) {  // Show upper
                mLowerUpDn.setVisibility(View.INVISIBLE);
                mLowerTemperatureLayout.setVisibility(View.INVISIBLE);

                mUpperUpDn.setVisibility(View.VISIBLE);
                mUpperTemperatureLayout.setVisibility(View.VISIBLE);

            } else {  // hide upper, show lower
                mLowerUpDn.setVisibility(View.VISIBLE);
                mLowerTemperatureLayout.setVisibility(View.VISIBLE);

                mUpperUpDn.setVisibility(View.INVISIBLE);
                mUpperTemperatureLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Temperatures are always kept in Fahrenheit and converted only for display with integer
     * division, so 75 gives (43 * 5) / 9 = 23 and shows "23°C".
     */
    private String getTemperature(int itemp)
    {
        if (EasyTouch_RV.mCelsius)
            return ((itemp - 32) * 5 / 9) + "\u00B0C";
        else
            return String.valueOf(itemp) + "\u00B0F";
    }

    // packetTime: bit 7 = disabled, bits 2-6 = hour (0-23), bits 0-1 = quarter hour
    private void setTime(int packetTime)
    {
        // Index 0 to 3 from the low two bits maps to these quarter-hour labels.
        String[] minuteStops = {"00", "15", "30", "45"};

        // For example 0x35 gives hours (53 >> 2) & 0x1f = 13 and quarter 1, which shows "1", ":15"
        // and " PM".
        int hours   = (packetTime >> 2) & 0x1f;
        int minutes = packetTime & 0x03;
        int enabled = packetTime & 0x80;

        if (enabled > 0) {
            mHours.setText("");
            mMinutes.setText("Disabled");
            mAmPm.setText("");
        }
        else if (hours==0) {
            mHours.setText(String.valueOf(12));
            String mm = ":" + minuteStops[minutes];
            mMinutes.setText(mm);
            mAmPm.setText(" AM");
        }
        else if (hours==12) {
            mHours.setText(String.valueOf(hours));
            String mm = ":" + minuteStops[minutes];
            mMinutes.setText(mm);
            mAmPm.setText(" PM");
        }
        else if (hours>12) {
            hours -= 12;
            mHours.setText(String.valueOf(hours));
            String mm = ":" + minuteStops[minutes];
            mMinutes.setText(mm);
            mAmPm.setText(" PM");
        }
        else {
            mHours.setText(String.valueOf(hours));
            String mm = ":" + minuteStops[minutes];
            mMinutes.setText(mm);
            mAmPm.setText(" AM");
        }
    }

    /**
     * Routes every registered view to its handler by view id; the fan row is matched by its layout
     * id, not by the image or text inside it.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.iv_upper_up)
            changeUpperTemperature(1);
        else if (v.getId() == R.id.iv_upper_dn)
            changeUpperTemperature(-1);
        else if (v.getId() == R.id.iv_lower_up)
            changeLowerTemperature(1);
        else if (v.getId() == R.id.iv_lower_dn)
            changeLowerTemperature(-1);
        else if (v.getId() == R.id.mode_layout)
            incrementMode();
        else if (v.getId() == R.id.ll_zone_layout)
            showZoneSelection();
        else if (v.getId() == R.id.tv_hours)
            incrementHours();
        else if (v.getId() == R.id.tv_minutes)
            incrementMinutes();
        else if (v.getId() == R.id.tv_am_pm)
            changeAmPm();
        else if (v.getId() == R.id.save_button)
            saveEntry();
        else if (v.getId() == R.id.cb_enabled)
            changeEnabled();
        else if (v.getId() == R.id.ase_fan_ll)
            incrementFan();
    }

    /**
     * Returns the edited values under the same keys onCreate read, apart from "aquaMode", and
     * closes the screen; an invalid fan setting keeps the screen open with a dialog.
     */
    private void saveEntry()
    {
        if (isFanSettingValid()) {
            Intent i = new Intent();
            Bundle data = new Bundle();
            data.putInt("time", mTime);
            data.putInt("temperatureL", mTempLow);
            data.putInt("temperatureU", mTempUp);
            data.putInt("mode", mModeValue);
            data.putInt("selected_zones", mSelectedZones);
            data.putInt("indexInSet", mIndexInSet);
            data.putInt("selectedDay", mSelectedDay);
            data.putInt("fanSpeed", mFanSpeed);
            i.putExtra("bundledData", data);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else {
            ShowBadFanSelectionMessage();
        }
    }

    /**
     * Accepts a fan value if any one rule passes for the current mode's fan configuration; with no
     * zone selected every value is accepted.
     */
    private boolean isFanSettingValid()
    {
        int mode = mModeValue & 0x0f;
        int fanConfig = getFanConfig(mode);
        boolean flag = (mSelectedZones == 0);
        if (!flag) {
            // Full auto passes only if the configuration allows it and mFanSpeed is exactly 0x80.
            if ((fanConfig & eFanConfigAllowFullAuto) > 0) {
                if (mFanSpeed == eFanConfigAllowFullAuto) flag = true;
            }
            int fanSpeed = mFanSpeed & 0x0f;
            int fanMax = fanConfig & 0x0f;
            // With configuration 0x63 (off allowed, auto-with-speed allowed, maximum 3), mFanSpeed
            // 0x42 passes here with speed 2.
            if ((fanConfig & eFanConfigAllowManualAuto) > 0) {
                if (fanSpeed <= fanMax && fanSpeed != 0) flag = true;
            }
            // Any speed from 1 to the configured maximum passes when the 0x40 bit is clear.
            if ((mFanSpeed & eFanConfigAllowManualAuto) == 0 && fanSpeed <= fanMax && fanSpeed != 0) flag = true;
            // Off passes only when mFanSpeed is exactly 0 and the configuration has the allow-off
            // bit.
            if ((fanConfig & eFanConfigAllowOff)!= 0) {
                if (mFanSpeed == 0) flag = true;
            }
        }
        return flag;
    }

    /**
     * Reuses a generic prompt layout with three text views and fills it with the fan message.
     */
    private void ShowBadFanSelectionMessage()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.prompt_bad_password, null);
        AlertDialog.Builder b = new AlertDialog.Builder(mContext,R.style.LostConnectionTheme);
        b.setView(view);

        TextView prompt_title = view.findViewById(R.id.prompt_title);
        TextView prompt_line1_tv = view.findViewById(R.id.prompt_line1_tv);
        TextView prompt_line2 = view.findViewById(R.id.prompt_line2);
        prompt_title.setText("Incorrect Fan Setting");
        prompt_line1_tv.setText("The fan selected is not valid for this mode.");
        prompt_line2.setText("Please select a different setting.");

        b
            .setCancelable(true)
            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

        AlertDialog a = b.create();
        a.setOnShowListener(dialog -> {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        });
        a.show();
    }

    /**
     * Drops selected zones that are not usable, counts usable zones into availableZoneCount and
     * shows each usable zone label in green if selected or red if not; unusable zone labels are
     * hidden.
     */
    private void showAvailableZones()
    {
        availableZoneCount = 0;
        // Masking with the valid zones means a bundle or dialog selection of an unusable zone is
        // silently removed.
        mSelectedZones &= getValidZones();

        if (mConfig.get(0).getAvailableModes() > 0) {
            availableZoneCount++;
            mZone1.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x01) > 0) mZone1.setTextColor(Color.GREEN);
            else mZone1.setTextColor(Color.RED);
        }
        else mZone1.setVisibility(View.INVISIBLE);

        if (mConfig.get(1).getAvailableModes() > 0) {
            availableZoneCount++;
            mZone2.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x02) > 0) mZone2.setTextColor(Color.GREEN);
            else mZone2.setTextColor(Color.RED);
        }
        else mZone2.setVisibility(View.INVISIBLE);

        if (mConfig.get(2).getAvailableModes() > 0) {
            availableZoneCount++;
            mZone3.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x04) > 0) mZone3.setTextColor(Color.GREEN);
            else mZone3.setTextColor(Color.RED);
        }
        else mZone3.setVisibility(View.INVISIBLE);

        if (mConfig.get(3).getAvailableModes() > 0) {
            availableZoneCount++;
            mZone4.setVisibility(View.VISIBLE);
            if ((mSelectedZones & 0x08) > 0) mZone4.setTextColor(Color.GREEN);
            else mZone4.setTextColor(Color.RED);
        }
        else mZone4.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles only the disabled bit, keeping the stored hour and quarter so they reappear when
     * enabled again.
     */
    private void changeEnabled()
    {
        if ((mTime & 0x80) > 0) mTime &= ~0x80;
        else mTime |= 0x80;

        setTime(mTime);
        setEnabled();
    }

    /**
     * Keeps the checkbox and its label in step with the disabled bit of mTime; every time handler
     * calls it after setTime.
     */
    private void setEnabled()
    {
        if ((mTime & 0x80) > 0) {
            mEnabled.setText("Disabled");
            mEnabled.setChecked(false);
        }
        else {
            mEnabled.setText("Enabled");
            mEnabled.setChecked(true);
        }
    }

    /**
     * When disabled, the first tap only re-enables the event at its stored time; later taps
     * advance the hour, wrapping 23 to 0.
     */
    private void incrementHours()
    {
        int minute = mTime & 0x03;
        // Masking with 0x7f before the shift keeps the disabled bit out of the hour.
        int hours  = (mTime & 0x7f) >> 2;
        int enabled = mTime & 0x80;

        if (enabled > 0)
            enabled = 0;
        else {
            hours++;
            if (hours > 23)
                hours = 0;
        }

        mTime = (hours << 2) | minute | enabled;
        setTime(mTime);
        setEnabled();
    }

    private void incrementMinutes()
    {
        // Like the hour tap, a tap while disabled only re-enables; otherwise the quarter advances
        // and wraps from 45 back to 00 without changing the hour.
        if ((mTime & 0x80) > 0)
            mTime &= ~0x80;
        else
        {
            int minute = mTime & 0x03;
            // This branch only runs when bit 7 is clear, so 0xfc here keeps just the hour bits.
            int hours  = mTime & 0xfc;
            minute++;
            minute &= 0x03;
            mTime = hours | minute;
        }

        setTime(mTime);
        setEnabled();
    }

    /**
     * Switches AM and PM by moving the hour 12 up or down, for example 9 becomes 21 and 21 becomes
     * 9; a tap while disabled only re-enables.
     */
    private void changeAmPm()
    {
        if ((mTime & 0x80) > 0)
            mTime &= ~0x80;
        else
        {
            int minute = mTime & 0x03;
            int hours  = (mTime & 0x7f) >> 2;
            // Always 0 in this branch, since the disabled case was handled above.
            int enabled = mTime & 0x80;

            if (hours > 11)
                hours -= 12;
            else
                hours += 12;

            mTime = (hours << 2) | enabled | minute;
        }

        setTime(mTime);
        setEnabled();
    }

    /*
        This function adjusts the upper temperature slider and when necessary pushes the lower temperature slider
        if the upper is equal or less than the lower temperature slider.
     */

    private void changeUpperTemperature(int increment)
    {
        // In Celsius display, a one-degree Fahrenheit step can leave the shown value unchanged, so
        // an extra step is taken first; for example 70 and 71 both show 21°C, so a tap from 70
        // goes to 72, which shows 22°C.
        if (compareCelsius(mTempUp, mTempUp + increment))
            mTempUp += increment;

        mTempUp += increment; //increment the temperature point

        // The upper setpoint stays within the first usable zone's cool limits and wraps at either end.
        // Going past the top, it restarts at whichever is higher: the minimum, or 2°F above the
        // lower setpoint.
        if (mTempUp > getLimitConfig().getMaxCoolSP()) {   // reset from final to the first
            // For example with limits 65 to 85 and lower 70, stepping up from 85 gives 86, which
            // restarts at 72.
            if (mTempLow + 2 > getLimitConfig().getMinCoolSP())
                mTempUp = mTempLow + 2;
            else
                mTempUp = getLimitConfig().getMinCoolSP();
        }
        else if (mTempUp < getLimitConfig().getMinCoolSP()) // if less than the lower limit then go to max value
            mTempUp = getLimitConfig().getMaxCoolSP();
        else if (mTempUp < mTempLow + 2) {
            if (mTempLow > getLimitConfig().getMinCoolSP()) {
                if (compareCelsius(mTempLow, mTempLow + increment))
                    mTempLow += increment;

                mTempLow--;
            }
            else
                mTempUp = getLimitConfig().getMaxCoolSP();
        }

        // Limits come from getLimitConfig, the first usable zone, not from the selected zones.
        setTemperature();
    }

    /**
     * Steps the lower setpoint with the same Celsius double-step rule and keeps it at least 2
     * below the upper one.
     */
    private void changeLowerTemperature(int increment)
    {
        if (compareCelsius(mTempLow, mTempLow + increment))
            mTempLow += increment;

        mTempLow += increment;
        // When the lower setpoint comes within 2 of the upper one, the upper one is raised by two,
        // or three when the first extra degree would not change the Celsius display; if the upper
        // one is already at the maximum heat limit, the lower one wraps to the minimum heat limit.
        if (mTempLow > mTempUp - 2) {
            if (mTempUp < getLimitConfig().getMaxHeatSP()) {
                mTempUp++;
                if (compareCelsius(mTempUp - 1, mTempUp))
                    mTempUp++;
                mTempUp++;
            }
            else
                mTempLow = getLimitConfig().getMinHeatSP();
        }
        else if (mTempLow < getLimitConfig().getMinHeatSP())
            mTempLow = mTempUp - 2;

        setTemperature();
    }

    /**
     * True only in Celsius display when both Fahrenheit values convert to the same whole Celsius
     * degree; in Fahrenheit display it is always false, so no extra step is taken.
     */
    private boolean compareCelsius(int fahrenheit0, int fahrenheit1) {
        if (!EasyTouch_RV.mCelsius) return false;
        else return ((fahrenheit0 - 32) * 5 / 9) ==
                ((fahrenheit1 - 32) * 5 / 9);
    }

    /**
     * Cycles the fan through the values the mode's fan configuration allows: manual speeds 1 to
     * the maximum, then auto with speeds 1 to the maximum, then full auto, then off. With
     * configuration 0x63, starting at 0, the cycle is 1, 2, 3, 0x41, 0x42, 0x43, 0, 1.
     */
    private void incrementFan()
    {
        int mode = mModeValue & 0x0f;
        int fanConfig = getFanConfig(mode);

        // A 0x10 bit can only come from the incoming bundle, since the mask at the end of this
        // method clears it; such a value jumps to the maximum manual speed.
        if ((mFanSpeed & eFanConfigFixedSpeed) > 0) {
            mFanSpeed = (fanConfig & 0x0f);

        }
        else if ((mFanSpeed & eFanConfigAllowFullAuto) > 0) {
            if ((fanConfig & eFanConfigAllowOff) > 0)
                mFanSpeed = 0;
            else
                mFanSpeed = 1;
        }
        else if ((mFanSpeed & eFanConfigAllowManualAuto) > 0) {
            if ((mFanSpeed & 0x0f) < (fanConfig & 0x0f)) {
                mFanSpeed += 1;
            }
            else {
                if ((fanConfig & eFanConfigAllowFullAuto) > 0)
                    mFanSpeed = eFanConfigAllowFullAuto;
                else if ((fanConfig & eFanConfigAllowOff) > 0)
                    mFanSpeed = 0;
                else
                    mFanSpeed = 1;
            }
        }
        else {
            if ((mFanSpeed & 0x0f) < (fanConfig & 0x0f)) {
                mFanSpeed += 1;
            }
            else {
                if ((fanConfig & eFanConfigAllowManualAuto) > 0)
                    mFanSpeed = eFanConfigAllowManualAuto+1;
                else if ((fanConfig & eFanConfigAllowFullAuto) > 0)
                    mFanSpeed = eFanConfigAllowFullAuto;
                else if ((fanConfig & eFanConfigAllowOff) > 0)
                    mFanSpeed = 0;
                else
                    mFanSpeed = 1;
            }
        }
        // Clears the 0x10 and 0x20 bits so only a speed, the 0x40 bit or the 0x80 bit remain.
        mFanSpeed &= 0xcf;
        setFanState();
    }

    /**
     * Shows full auto or off with fixed icons; for any speed it draws a 70 by 70 bitmap with the
     * fan icon scaled to 50 by 50 at offset 10 and an arc showing speed over the configured
     * maximum.
     */
    private void setFanState() {
        if ((mFanSpeed & eFanConfigAllowFullAuto) > 0) {
            fanTV.setText(getString(R.string.tfrag_fan_full_auto));
            fanIV.setImageResource(R.drawable.fan_auto);
        }
        else if ((mFanSpeed & 0x0f) == 0) {
            fanTV.setText(getString(R.string.det_fan_off));
            fanIV.setImageResource(R.drawable.fan_off_clear_bkgnd);
        }
        else {
            Bitmap bitmap;
            if ((mFanSpeed & eFanConfigAllowManualAuto) > 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_auto);
                fanTV.setText(getString(R.string.tfrag_fan_auto));
            }
            else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fanonly_mode_white);
                fanTV.setText(getString(R.string.tfrag_fan_manual));
            }
            int mode = mModeValue & 0x0f;
            int fanConfig = getFanConfig(mode);

            int manualSpeedMax = fanConfig & 0x0f;
            int manualSpeed = mFanSpeed & 0x0f;
            // The arc spans 270 degrees at full speed and starts at 135 degrees; for example speed
            // 2 of a maximum of 3 sweeps 180 degrees.
            float sweepAngle = ((float) manualSpeed / (float) manualSpeedMax) * 270;
            Bitmap mutableBitmap = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint arcPaint = new Paint();
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(4);
            arcPaint.setColor(Color.rgb(100, 150, 255));
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            RectF rect = new RectF(5,5,65,65);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(50f/(float)width,50f/(float)height);
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            canvas.drawBitmap(b, (float) 10, (float) 10, paint);
            canvas.drawArc(rect,135, sweepAngle,false,arcPaint);
            fanIV.setImageBitmap(mutableBitmap);

            // Only the decoded source bitmap is recycled; the scaled copy has been drawn into
            // mutableBitmap, which the image view keeps.
            bitmap.recycle();
        }
    }

    /**
     * Looks up the fan configuration for a mode in the first usable zone, ignoring which zones are
     * selected; returns 0 when no zone is usable.
     */
    private int getFanConfig(int mode) {
        int configuration = 0;
        for (int i=0;i<4;i++) {
            if (mConfig.get(i).getAvailableModes() > 0) {
                configuration = mConfig.get(i).getFanArray()[mode];
                break;
            }
        }
        return configuration;
    }

    /**
     * Returns the first usable zone, or zone 0 when none is usable; that zone is then a
     * placeholder with all limits at 72.
     */
    private U_ThermostatConfiguration getLimitConfig() {
        for (int i=0;i<4;i++) {
            if (mConfig.get(i).getAvailableModes() > 0) return mConfig.get(i);
        }
        return mConfig.get(0);
    }

    /**
     * Moves to the next mode whose bit is set in the selected zones' shared mode mask, wrapping
     * from the highest set bit back to the lowest, and keeps the high nibble of mModeValue.
     */
    private void incrementMode()
    {
        int temp;
        int baseMode = mModeValue & 0xf0;
        int index = mModeValue & 0x0f;
        int modes = getAvailableModes();

        if (modes > 0) {
            // For example with mask 0b1010 and index 1, temp becomes 0b101; at i = 2 the shifted
            // bit is set, so the index becomes 3.
            temp = modes >> index;
            for (int i=1;i<17;i++) {
                temp >>= 1;
                if ((temp & 0x01) > 0) {
                    index += i;
                    break;
                }
                else if (temp==0) {
                    // wrap around and restart the search from mode 0
                    temp = getAvailableModes() << 1;
                    // Wrap example with mask 0b1010 and index 3: temp reaches 0 at i = 1, so temp
                    // becomes 0b10100 and index -2; at i = 3 temp is 0b101, so the index becomes
                    // -2 + 3 = 1, the lowest available mode.
                    index = -i - 1;
                }
            }
            mModeValue = baseMode | index;
            setModeAndZone(mModeValue);
        }
        else {
            Toast.makeText(getApplicationContext(), "Please select at least one zone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the modes common to all selected zones; the lowest selected zone sets the start
     * value and each higher one is ANDed in. For example zones with masks 0b0111 and 0b0101 give
     * 0b0101.
     */
    private int getAvailableModes() {
        int result = 0;
        // With nothing selected and exactly one usable zone, that zone is selected here as a side
        // effect; with several zones and nothing selected the result stays 0 and incrementMode
        // shows a toast.
        if (mSelectedZones == 0) {
            if (getValidZoneCount() == 1)
                mSelectedZones = getValidZones();
        }
        for (int i=0;i<4;i++) {
            // The first test is true only for the lowest set bit, since it requires all lower
            // selection bits to be clear.
            if ((mSelectedZones & ((1<<i) - 1)) == 0 && (mSelectedZones & (1<<i)) > 0)
                result = mConfig.get(i).getAvailableModes();
            else if ((mSelectedZones & (1<<i)) > 0)
                result &=  mConfig.get(i).getAvailableModes();
        }
        return result;
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Closes this editor with only the "ExitToSelect" flag whenever the app broadcasts that it
     * went to the background.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "APP_ENTERED_BACKGROUND")) {
                ExitToSelect();
            }
        }
    };

    /**
     * The result carries no event data, so the caller can tell this exit apart from a save by the
     * flag alone.
     */
    private void ExitToSelect()
    {
        Intent intent = new Intent();
        intent.putExtra("ExitToSelect",true);
        setResult(RESULT_OK,intent);

        finish();
    }

    /**
     * Opens a dialog with one toggle button per zone, hides buttons for unusable zones and flips
     * the zone bits in mSelectedZones as each button is pressed.
     */
    private void showZoneSelection()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.prompt_select_zones, null);
        AlertDialog.Builder b = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        b.setView(view);
        Button b1 = view.findViewById(R.id.sz_prompt_btn1);
        if (mConfig.get(0).getAvailableModes() == 0)
            b1.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x01) > 0) {
            b1.setText("Zone 1 Enabled");
            b1.setTextColor(Color.GREEN);
        }
        else {
            b1.setText("Zone 1 Disabled");
            b1.setTextColor(Color.RED);
        }
        // Each press changes mSelectedZones at once, so the change persists whether or not OK is
        // pressed afterwards.
        b1.setOnClickListener(v -> {
            if ((mSelectedZones & 0x01) > 0) {
                mSelectedZones &= ~0x01;
                b1.setText("Zone 1 Disabled");
                b1.setTextColor(Color.RED);
            } else {
                mSelectedZones |= 0x01;
                b1.setText("Zone 1 Enabled");
                b1.setTextColor(Color.GREEN);
            }
        });
        Button b2 = view.findViewById(R.id.sz_prompt_btn2);
        if (mConfig.get(1).getAvailableModes() == 0)
            b2.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x02) > 0) {
            b2.setText("Zone 2 Enabled");
            b2.setTextColor(Color.GREEN);
        }
        else {
            b2.setText("Zone 2 Disabled");
            b2.setTextColor(Color.RED);
        }
        b2.setOnClickListener(v -> {
            if ((mSelectedZones & 0x02) > 0) {
                mSelectedZones &= ~0x02;
                b2.setText("Zone 2 Disabled");
                b2.setTextColor(Color.RED);
            }
            else {
                mSelectedZones |= 0x02;
                b2.setText("Zone 2 Enabled");
                b2.setTextColor(Color.GREEN);
            }
        });
        // This button holds the third zone and the next one holds the fourth, despite their view
        // ids.
        Button b3 = view.findViewById(R.id.pmpt_loc_send_btn);
        if (mConfig.get(2).getAvailableModes() == 0)
            b3.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x04) > 0) {
            b3.setText("Zone 3 Enabled");
            b3.setTextColor(Color.GREEN);
        }
        else {
            b3.setText("Zone 3 Disabled");
            b3.setTextColor(Color.RED);
        }
        b3.setOnClickListener(v -> {
            if ((mSelectedZones & 0x04) > 0) {
                mSelectedZones &= ~0x04;
                b3.setText("Zone 3 Disabled");
                b3.setTextColor(Color.RED);
            }
            else {
                mSelectedZones |= 0x04;
                b3.setText("Zone 3 Enabled");
                b3.setTextColor(Color.GREEN);
            }
        });
        Button b4 = view.findViewById(R.id.pmpt_loc_cancel_btn);
        if (mConfig.get(3).getAvailableModes() == 0)
            b4.setVisibility(View.INVISIBLE);
        if ((mSelectedZones & 0x08) > 0) {
            b4.setText("Zone 4 Enabled");
            b4.setTextColor(Color.GREEN);
        }
        else {
            b4.setText("Zone 4 Disabled");
            b4.setTextColor(Color.RED);
        }
        b4.setOnClickListener(v -> {
            if ((mSelectedZones & 0x08) > 0) {
                mSelectedZones &= ~0x08;
                b4.setText("Zone 4 Disabled");
                b4.setTextColor(Color.RED);
            }
            else {
                mSelectedZones |= 0x08;
                b4.setText("Zone 4 Enabled");
                b4.setTextColor(Color.GREEN);
            }
        });
        // The dialog cannot be cancelled, so OK is the only way out, and it runs
        // showAvailableZones to drop unusable zones and repaint the zone labels.
        b
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {

                    showAvailableZones();
                    dialog.dismiss();
                });

        AlertDialog a = b.create();
        a.setOnShowListener(dialog -> {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        });
        a.show();
    }
}
