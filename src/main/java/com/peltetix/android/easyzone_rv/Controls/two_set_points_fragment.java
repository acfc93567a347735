/*
 * Shows two temperature limits, an upper one taken from the cool limit and a lower one from the
 * heat limit, each with up and down arrows, and reports every tap to the host activity as a fixed
 * string tag. The host must implement OnFragmentInteractionListener, which onAttach checks. The
 * limits are set through newInstance and drawn grey when the view is built, and the host can
 * redraw either row later through SetAwayUL and SetAwayLL.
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

public class two_set_points_fragment  extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;

    private Integer mHeatLimit;
    private Integer mCoolLimit;

    private TextView mUpperLimit_tv;
    private TextView mLowerLimit_tv;
    private ImageView mUpperUp_btn;
    private ImageView mUpperDown_btn;
    private ImageView mLowerUp_btn;
    private ImageView mLowerDown_btn;
    private TextView upperText;
    private TextView lowerText;

    /**
     * Stores the limits in fields; onCreateView draws them only when the cool limit is non-null.
     */
    public static two_set_points_fragment newInstance(Integer mHeatLimit, Integer mCoolLimit)
    {
        two_set_points_fragment fragment = new two_set_points_fragment();
        fragment.mHeatLimit = mHeatLimit;
        fragment.mCoolLimit = mCoolLimit;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout =
            (FrameLayout) inflater.inflate( R.layout.fragment_two_set_points, container,false );

        mUpperLimit_tv = layout.findViewById(R.id.tv_upper_limit);
        mLowerLimit_tv = layout.findViewById(R.id.tv_lower_limit);

        mUpperUp_btn = layout.findViewById(R.id.iv_upper_up);
        upperText = layout.findViewById(R.id.tv_upper_text);
        lowerText = layout.findViewById(R.id.tv_lower_text);
        // Each arrow sends its own tag ("high_up", "high_down", "low_up", "low_down"), which
        // assumes onAttach has already set mListener.
        mUpperUp_btn.setOnClickListener((View v) -> {
            mListener.onAwayModeButtonPress("high_up");
        });

        mUpperDown_btn = layout.findViewById(R.id.iv_upper_dn);
        mUpperDown_btn.setOnClickListener((View v) -> {
            mListener.onAwayModeButtonPress("high_down");
        });

        mLowerUp_btn = layout.findViewById(R.id.iv_lower_up);
        mLowerUp_btn.setOnClickListener((View v) -> {
            mListener.onAwayModeButtonPress("low_up");
        });

        mLowerDown_btn = layout.findViewById(R.id.iv_lower_dn);
        mLowerDown_btn.setOnClickListener((View v) -> {
            mListener.onAwayModeButtonPress("low_down");
        });

        // The two values and their two labels all route to onClick, so a tap on any of them sends
        // the same "temp_indicator" tag.
        layout.findViewById(R.id.tv_upper_limit).setOnClickListener( this );
        layout.findViewById(R.id.tv_lower_limit).setOnClickListener( this );
        layout.findViewById(R.id.tv_upper_text).setOnClickListener( this );
        layout.findViewById(R.id.tv_lower_text).setOnClickListener( this );

        // Only the cool limit is checked here; the heat limit is passed to SetAwayLL unchecked.
        if (mCoolLimit != null)
        {
            SetAwayUL(mCoolLimit, View.VISIBLE, Color.GRAY);
            SetAwayLL(mHeatLimit, View.VISIBLE, Color.GRAY);
        }

        return layout;
    }

    /**
     * Does nothing until onCreateView has set the views, so calling it earlier is ignored. visible
     * takes a View visibility constant and is applied to the value, both arrows and the label
     * together; color is an ARGB int applied to the value and the label.
     */
    public void SetAwayUL(Integer coolLimit, Integer visible, Integer color)
    {
        if (mUpperLimit_tv != null) {
            mUpperLimit_tv.setText(GetTemperatureString(coolLimit));
            mUpperLimit_tv.setVisibility(visible);
            mUpperLimit_tv.setTextColor(color);
            mUpperUp_btn.setVisibility(visible);
            mUpperDown_btn.setVisibility(visible);
            upperText.setVisibility(visible);
            upperText.setTextColor(color);
        }
    }

    public void SetAwayLL(Integer heatLimit, Integer visible, Integer color)
    {
        if (mLowerLimit_tv != null) {
            mLowerLimit_tv.setText(GetTemperatureString(heatLimit));
            mLowerLimit_tv.setVisibility(visible);
            mLowerLimit_tv.setTextColor(color);
            mLowerUp_btn.setVisibility(visible);
            mLowerDown_btn.setVisibility(visible);
            lowerText.setVisibility(visible);
            lowerText.setTextColor(color);
        }
    }

    /**
     * Limits arrive in Fahrenheit. In Celsius mode, 72 gives (72 - 32) * 5.0 / 9.0 = 22.22, which
     * is shown as "22.2°C" with one decimal. The default locale may use a comma as the decimal
     * separator. Fahrenheit values are shown as whole numbers, such as "72°F".
     */
    private String GetTemperatureString(Integer tempValue)
    {
        String tempString;

        if (EasyTouch_RV.mCelsius)
        {
            double degreesC;

            degreesC = (double)(tempValue - 32) * 5.0 / 9.0;
            tempString = String.format(Locale.getDefault(),"%.1f%s", degreesC, "\u00B0C");
        }
        else
            tempString = String.format(Locale.getDefault(),"%d%s", tempValue, "\u00B0F");

        return tempString;
    }

    /**
     * Throws if the host context does not implement the listener, so a wrong host fails at attach
     * time and not on the first tap.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context
                + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the reference to the host so the detached fragment does not keep the activity alive.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onAwayModeButtonPress(String sender);
    };

    @Override
    public void onClick(View v) {
        mListener.onAwayModeButtonPress("temp_indicator");
    }
}
