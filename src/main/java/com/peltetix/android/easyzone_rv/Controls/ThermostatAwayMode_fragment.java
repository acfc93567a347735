/*
 * Shows the away-mode upper and lower temperature limits with an up and a down arrow for each, and
 * reports every tap to the hosting activity as a string tag through OnFragmentInteractionListener.
 * The host must implement that interface or attaching fails. The listener is stored in onAttach
 * and cleared in onDetach. Limits given to newInstance are kept in fields and drawn once the view
 * exists. Later values arrive through SetAwayUL and SetAwayLL, which do nothing until onCreateView
 * has run. Temperatures arrive as whole Fahrenheit degrees and are converted for display when the
 * app-wide Celsius flag is set.
 */
package com.peltetix.android.easyzone_rv.Controls;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class ThermostatAwayMode_fragment extends Fragment implements View.OnClickListener{

    /**
     * Host activity, set in onAttach and cleared in onDetach; every arrow and text tap is reported
     * through it.
     */
    private OnFragmentInteractionListener mListener;
    private TextView mUpperLimit_tv;
    private TextView mLowerLimit_tv;
    private ImageView mUpperUp_btn;
    private ImageView mUpperDown_btn;
    private ImageView mLowerUp_btn;
    private ImageView mLowerDown_btn;
    private TextView upperText;
    private TextView lowerText;

    /**
     * Limits handed to newInstance, in whole degrees Fahrenheit; they are used only to draw the
     * first values in onCreateView.
     */
    private Integer ULimit;
    private Integer Llimit;


    public ThermostatAwayMode_fragment() {
        // Required empty public constructor
    }

    /**
     * method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment ThermostatAwayMode_fragment.
     */
    public static ThermostatAwayMode_fragment newInstance(Integer LL, Integer HL) {
        ThermostatAwayMode_fragment fragment = new ThermostatAwayMode_fragment();
        fragment.Llimit = LL;
        fragment.ULimit = HL;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout fragView = (FrameLayout) inflater.inflate(R.layout.fragment_thermostat_away_mode, container, false);
        mUpperLimit_tv = fragView.findViewById(R.id.tv_upper_limit);
        mLowerLimit_tv = fragView.findViewById(R.id.tv_lower_limit);
        mUpperUp_btn = fragView.findViewById(R.id.iv_upper_up);
        upperText = fragView.findViewById(R.id.tv_upper_text);
        lowerText = fragView.findViewById(R.id.tv_lower_text);
        // Each arrow reports its own tag: high_up, high_down, low_up or low_down. The fragment
        // leaves the numbers unchanged; new values come only through SetAwayUL and SetAwayLL.
        mUpperUp_btn.setOnClickListener(view -> mListener.onAwayModeButtonPress("high_up"));
        mUpperDown_btn = fragView.findViewById(R.id.iv_upper_dn);
        mUpperDown_btn.setOnClickListener(view -> mListener.onAwayModeButtonPress("high_down"));
        mLowerUp_btn = fragView.findViewById(R.id.iv_lower_up);
        mLowerUp_btn.setOnClickListener(view -> mListener.onAwayModeButtonPress("low_up"));
        mLowerDown_btn = fragView.findViewById(R.id.iv_lower_dn);
        mLowerDown_btn.setOnClickListener(view -> mListener.onAwayModeButtonPress("low_down"));

        // Both limit values and both labels share onClick, so a tap on any of the four reports the
        // same temp_indicator tag.
        fragView.findViewById(R.id.tv_upper_limit).setOnClickListener(this);
        fragView.findViewById(R.id.tv_lower_limit).setOnClickListener(this);
        fragView.findViewById(R.id.tv_upper_text).setOnClickListener(this);
        fragView.findViewById(R.id.tv_lower_text).setOnClickListener(this);

        // Only the upper limit is tested; when it is set, both limits are drawn visible and in
        // gray.
        if (ULimit != null){
            SetAwayUL(ULimit, View.VISIBLE, Color.GRAY);
            SetAwayLL(Llimit, View.VISIBLE, Color.GRAY);
        }
        return fragView;
    }

    /**
     * Shows or hides the upper limit text together with its two arrows and its label. The colour
     * goes to both texts but not to the arrows. Before onCreateView the text view is still null
     * and the call is ignored.
     */
    public void SetAwayUL(Integer temperature, Integer visibility, Integer color){
        if (mUpperLimit_tv != null) {
            mUpperLimit_tv.setText(GetTemperatureString(temperature));
            mUpperLimit_tv.setVisibility(visibility);
            mUpperLimit_tv.setTextColor(color);
            mUpperUp_btn.setVisibility(visibility);
            mUpperDown_btn.setVisibility(visibility);
            upperText.setVisibility(visibility);
            upperText.setTextColor(color);
        }
    }
    public void SetAwayLL(Integer temperature, Integer visibility, Integer color) {
        if (mLowerLimit_tv != null) {
            mLowerLimit_tv.setText(GetTemperatureString(temperature));
            mLowerLimit_tv.setVisibility(visibility);
            mLowerLimit_tv.setTextColor(color);
            mLowerUp_btn.setVisibility(visibility);
            mLowerDown_btn.setVisibility(visibility);
            lowerText.setVisibility(visibility);
            lowerText.setTextColor(color);
        }
    }


    /**
     * Turns a whole Fahrenheit number into display text. For Celsius, the integer product
     * (rpoint-32)*5 is divided by 9.0, so the fraction is kept and shown to one decimal: 75 gives
     * 215/9.0 = 23.89, shown as 23.9°C. Otherwise it prints 75°F. Locale.getDefault can change the
     * decimal separator.
     */
    private String GetTemperatureString(Integer rpoint){

        if (EasyTouch_RV.mCelsius) {
            double celsius = (rpoint-32)*5/9.0;
            return String.format(Locale.getDefault(), "%.1f\u00B0C", celsius) ;
        }else
            return String.format(Locale.getDefault(), "%d\u00B0F",rpoint);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context throws at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        //Call the callback function.
        mListener.onAwayModeButtonPress("temp_indicator");
    }


    public interface OnFragmentInteractionListener {
        /**
         * This callback is use for communication with Thermostat Away Mode Constraints fragment.
         * @param data a string passed in to identify the press button in this fragment to the calling activity.
         */
        void onAwayModeButtonPress(String data);
    }
}
