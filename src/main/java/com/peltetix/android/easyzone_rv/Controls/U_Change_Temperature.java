/*
 * Lets the user step one thermostat setpoint up or down, then hands all setpoints back to the
 * caller when Done is tapped. The caller passes these as intent extras: the mode, the changeCool
 * flag, the cool, heat, auto cool, auto heat and dry setpoints, and the cool and heat limits. The
 * mode picks which setpoint the arrows change and show. The five setpoints survive recreation,
 * while the mode, the flag and the limits are read again from the intent. Values stay in whole
 * Fahrenheit degrees; in Celsius display a press may move two Fahrenheit degrees so that the shown
 * Celsius number changes.
 */
package com.peltetix.android.easyzone_rv.Controls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

public class U_Change_Temperature extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = U_Change_Temperature.class.getName();
    // Mode constants
    private static final byte eModeOff              = 0x00;
    /**
     * Only cool, dry and the four auto codes get their own branches below; every other code, off
     * included, is handled as heat.
     */
    private static final byte eModeFanOnly          = 0x01;
    private static final byte eModeCool             = 0x02;
    private static final byte eModeHeat             = 0x03;
    private static final byte eModeFurnace          = 0x04;
    private static final byte eModeHeatPump         = 0x05;
    private static final byte eModeDry              = 0x06;
    private static final byte eModeHeatStrip        = 0x07;
    private static final byte eModeAuto             = 0x08;
    private static final byte eModeAutoHS           = 0x09;
    private static final byte eModeAutoHP           = 0x0A;
    private static final byte eModeAutoFurnace      = 0x0B;
    private static final byte eModeElectricHeat     = 0x0C;
    private static final byte eModeUndefined13      = 0x0D;
    private static final byte eModeUndefined14      = 0x0E;
    private static final byte eModeUndefined15      = 0x0F;

    Button mDone;
    ImageView mTempUp;
    ImageView mTempDown;

    TextView mSetPointTV;
    private int coolSP;
    private int heatSP;
    /**
     * Used only in the auto modes, where it picks whether the arrows move the auto cool or the
     * auto heat setpoint.
     */
    private boolean changeCool;
    private int drySP;
    private int autoCoolSP;
    private int autoHeatSP;
    /**
     * Wrap-around bounds; dry mode also uses the cool pair.
     */
    private int minCoolSP;
    private int maxCoolSP;
    private int minHeatSP;
    private int maxHeatSP;
    private int mode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uchange_temperature);

        mSetPointTV = findViewById(R.id.adj_set_point_tv);

        mDone = findViewById(R.id.adj_button_done);
        mDone.setOnClickListener(this);

        mTempUp = findViewById(R.id.uChangeTempUp);
        mTempUp.setOnClickListener(this);

        mTempDown = findViewById(R.id.uChangeTempDown);
        mTempDown.setOnClickListener(this);

        Intent intent = this.getIntent();

        // grab data from previous activity
        mode = intent.getIntExtra("mode",eModeOff);
        // These defaults apply when the caller leaves an extra out: 76 for cool, 72 for heat and
        // dry, and limits of 65 to 85.
        changeCool = intent.getBooleanExtra("changeCool",false);
        coolSP = intent.getIntExtra("coolSP", 76);
        heatSP = intent.getIntExtra("heatSP",72);

        autoCoolSP = intent.getIntExtra("ACSP",76);
        autoHeatSP = intent.getIntExtra("AHSP",72);
        drySP = intent.getIntExtra("drySP",72);

        minCoolSP = intent.getIntExtra("minCoolSP",65);
        maxCoolSP = intent.getIntExtra("maxCoolSP",85);
        minHeatSP = intent.getIntExtra("minHeatSP",65);
        maxHeatSP = intent.getIntExtra("maxHeatSP",85);

        // Read after the intent so that, after a rotation, the user's edits win over the values
        // first passed in.
        if (savedInstanceState != null) {
            coolSP = savedInstanceState.getInt("coolSP", coolSP);
            heatSP = savedInstanceState.getInt("heatSP", heatSP);
            autoCoolSP = savedInstanceState.getInt("ACSP", autoCoolSP);
            autoHeatSP = savedInstanceState.getInt("AHSP", autoHeatSP);
            drySP = savedInstanceState.getInt("drySP", drySP);
        }

        setTemperature();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("coolSP", coolSP);
        outState.putInt("heatSP", heatSP);
        outState.putInt("ACSP", autoCoolSP);
        outState.putInt("AHSP", autoHeatSP);
        outState.putInt("drySP", drySP);
    }

    /**
     * Shows the setpoint the mode selects; mode 0, the default when no mode is passed, shows
     * heatSP.
     */
    private void setTemperature(){
        switch (mode){
            case eModeCool:
                mSetPointTV.setText(GetTemperatureString(coolSP));
                break;
            case eModeDry:
                mSetPointTV.setText(GetTemperatureString(drySP));
                break;
            case eModeAuto:
            case eModeAutoFurnace:
            case eModeAutoHP:
            case eModeAutoHS:
                if (changeCool){
                    mSetPointTV.setText(GetTemperatureString(autoCoolSP));
                } else {
                    mSetPointTV.setText(GetTemperatureString(autoHeatSP));
                }
                break;
            default:
                mSetPointTV.setText(GetTemperatureString(heatSP));
                break;
        }
    }

    /**
     * Integer division truncates toward zero, so 75 gives 215/9 = 23°C and the fraction is
     * dropped, unlike the one-decimal text in the away-mode fragment.
     */
    private String GetTemperatureString(Integer rpoint){
        if (EasyTouch_RV.mCelsius) {
            int celsius = (rpoint - 32) * 5/9;
            return celsius + "\u00B0C";
        }else {
            return rpoint + "\u00B0F";
        }
    }

    /**
     * True when two Fahrenheit values truncate to the same whole Celsius number. Example: 72 and
     * 73 give 200/9 = 22 and 205/9 = 22, so true; 73 and 74 give 22 and 23, so false.
     */
    private boolean compareTempCelsius(Integer temp1, Integer temp2){
        // Added to compare temperature if SP changed by 1 degF, but doesn't change degC.
        return ((temp1-32)*5/9) == ((temp2-32)*5/9);
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.adj_button_done){
            // All five setpoints are returned whatever the mode, under the same keys the caller
            // sent.
            Intent intent=new Intent();
            intent.putExtra("coolSP",coolSP);
            intent.putExtra("heatSP",heatSP);
            intent.putExtra("ACSP",autoCoolSP);
            intent.putExtra("AHSP",autoHeatSP);
            intent.putExtra("drySP",drySP);

            setResult(RESULT_OK, intent);
            finish();
        }else if (viewId == R.id.uChangeTempUp){
            switch (mode){
                case eModeCool:{
                    // In Celsius, if one step would not change the shown value, an extra step is
                    // taken first. From 72, the two increments reach 74, shown as 23°C instead of
                    // staying at 22°C.
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(coolSP, coolSP+1)) {
                        coolSP = coolSP+1;
                    }

                    coolSP = coolSP+1;
                    // Passing the top wraps to the bottom: with limits of 65 to 85, 85 becomes 86
                    // and then 65.
                    if (coolSP > maxCoolSP){
                        coolSP= minCoolSP;
                    }
                    break;
                }
                case eModeDry:{
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(drySP, drySP+1)) {
                        drySP = drySP+1;
                    }

                    drySP = drySP+1;
                    // Dry mode is bounded by the cool limits, not the heat limits.
                    if (drySP > maxCoolSP){
                        drySP = minCoolSP;
                    }
                    break;
                }
                case eModeAuto:
                case eModeAutoFurnace:
                case eModeAutoHP:
                case eModeAutoHS:{
                    if (changeCool){
                        if (EasyTouch_RV.mCelsius && compareTempCelsius(autoCoolSP, autoCoolSP+1)) {
                            autoCoolSP = autoCoolSP + 1;
                        }

                        autoCoolSP = autoCoolSP+1;
                        // Auto cool wraps to two above auto heat rather than to the cool minimum,
                        // which is the lowest value that keeps the two-degree gap.
                        if (autoCoolSP > maxCoolSP){
                            autoCoolSP = autoHeatSP+2;
                        }
                    }else {
                        if (EasyTouch_RV.mCelsius && compareTempCelsius(autoHeatSP, autoHeatSP+1)) {
                            autoHeatSP = autoHeatSP + 1;
                        }

                        autoHeatSP = autoHeatSP+1;
                        if (autoHeatSP > maxHeatSP){
                            autoHeatSP = minHeatSP;
                        }else if (autoHeatSP > (autoCoolSP - 2) && autoCoolSP < maxCoolSP){
                            if (EasyTouch_RV.mCelsius && compareTempCelsius(autoCoolSP, autoCoolSP+1)) {
                                autoCoolSP = autoCoolSP + 1;
                            }

                            autoCoolSP = autoCoolSP+1;
                        }else if (autoHeatSP > (autoCoolSP - 2)){
                            autoHeatSP = minHeatSP;
                        }
                    }
                    break;
                }
                default:
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(heatSP, heatSP+1)) {
                        heatSP = heatSP+1;
                    }

                    heatSP = heatSP+1;
                    if (heatSP > maxHeatSP){
                        heatSP = minHeatSP;
                    }
                    break;
            }
            // The text is refreshed after every change, wraps included.
            setTemperature();

        }else if (viewId == R.id.uChangeTempDown){
            switch (mode){
                case eModeCool:{
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(coolSP, coolSP-1)) {
                        coolSP--;
                    }

                    coolSP=coolSP-1;
                    if (coolSP < minCoolSP){
                        coolSP = maxCoolSP;
                    }
                    break;
                }
                case eModeDry:{
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(drySP, drySP-1)) {
                        drySP--;
                    }

                    drySP=drySP-1;
                    if (drySP < minCoolSP){
                        drySP = maxCoolSP;
                    }
                    break;
                }
                case eModeAuto:
                case eModeAutoFurnace:
                case eModeAutoHP:
                case eModeAutoHS:{
                    if (changeCool){
                        if (EasyTouch_RV.mCelsius && compareTempCelsius(autoCoolSP, autoCoolSP-1)) {
                            autoCoolSP--;
                        }
                        autoCoolSP = autoCoolSP-1;
                        if (autoCoolSP < minCoolSP){
                            autoCoolSP = maxCoolSP;
                        }else if(autoCoolSP < (autoHeatSP + 2)&&autoHeatSP>minHeatSP){
                            if (EasyTouch_RV.mCelsius && compareTempCelsius(autoHeatSP, autoHeatSP-1)) {
                                autoHeatSP--;
                            }
                            autoHeatSP = autoHeatSP-1;
                        }
                        else if (autoCoolSP < (autoHeatSP + 2)){
                            autoCoolSP = maxCoolSP;
                        }
                    }else {
                        if (EasyTouch_RV.mCelsius && compareTempCelsius(autoHeatSP, autoHeatSP-1)) {
                            autoHeatSP--;
                        }

                        autoHeatSP=autoHeatSP-1;
                        // Auto heat below its minimum wraps to two below auto cool, which keeps
                        // the gap.
                        if (autoHeatSP < minHeatSP){
                            autoHeatSP = autoCoolSP-2;
                        }

                    }
                    break;
                }
                default:
                    // The same Celsius skip as going up, in the other direction.
                    if (EasyTouch_RV.mCelsius && compareTempCelsius(heatSP, heatSP-1)) {
                        heatSP--;
                    }

                    heatSP=heatSP-1;
                    if (heatSP < minHeatSP){
                        heatSP = maxHeatSP;
                    }
                    break;
            }
            setTemperature();
        }
    }
}
