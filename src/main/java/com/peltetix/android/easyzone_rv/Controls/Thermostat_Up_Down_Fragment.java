/*
 * Shows one setpoint string with up and down arrows and reports arrow taps to the host activity as
 * a step of +1 or -1 through OnFragmentInteractionListener. The fragment never changes the number
 * itself; the host sends new text back through setSetpoint. Values given to newInstance are kept
 * in fields and applied in onCreateView. setSetpoint does nothing before the views exist.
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

import com.peltetix.android.easyzone_rv.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class Thermostat_Up_Down_Fragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private ImageView mUpImgButton;
    private ImageView mDnImgButton;
    private TextView mSetpoint_tv;
    private TextView mSetpointInd_tv;
    /**
     * Visibility code from newInstance, a View constant such as View.VISIBLE, applied to the text,
     * the indicator and both arrows.
     */
    private Integer mVisibility;

    /**
     * Already formatted setpoint text; unlike the away-mode fragment, no unit conversion happens
     * here.
     */
    private String mSetpoint;
    public Thermostat_Up_Down_Fragment() {
        // Required empty public constructor
    }

    /**
     * method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment Thermostat_Up_Down_Fragment.
     */
    public static Thermostat_Up_Down_Fragment newInstance(String sp, Integer visibility) {
        Thermostat_Up_Down_Fragment fragment = new Thermostat_Up_Down_Fragment();
        fragment.mSetpoint = sp;
        fragment.mVisibility = visibility;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout fragView = (FrameLayout) inflater.inflate(R.layout.fragment_thermostat_up_down_fragment, container, false);

        mUpImgButton = fragView.findViewById(R.id.imgview_up_button);
        mDnImgButton = fragView.findViewById(R.id.imgview_dn_button);
        // Up sends 1 and down sends -1; the host decides what a step means.
        mUpImgButton.setOnClickListener(view -> mListener.onThermostatUpDownChange(1));
        mDnImgButton.setOnClickListener(view -> mListener.onThermostatUpDownChange(-1));

        mSetpoint_tv = fragView.findViewById(R.id.tv_lower_limit);
        mSetpointInd_tv = fragView.findViewById(R.id.rvlincd_setpoint_ind);

        // The saved visibility is applied only together with a non-null setpoint; without one, the
        // layout's own defaults stay.
        if (mSetpoint != null)
            setSetpoint(mSetpoint,mVisibility, Color.GRAY);

        return fragView;
    }

    /**
     * Visibility reaches the text, the indicator and both arrows, and colour reaches only the two
     * texts. The null check on the text view stands for the others too, since all of them are
     * found in the same onCreateView.
     */
    public void setSetpoint(String mSetpoint_string, Integer visibility, int color){
        if (mSetpoint_tv != null){
            mSetpoint_tv.setText(mSetpoint_string);
            mSetpoint_tv.setVisibility(visibility);
            mSetpoint_tv.setTextColor(color);
            mSetpointInd_tv.setVisibility(visibility);
            mSetpointInd_tv.setTextColor(color);

            mUpImgButton.setVisibility(visibility);
            mDnImgButton.setVisibility(visibility);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the listener throws, so a host that lacks the callback
        // fails at once.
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


    public interface OnFragmentInteractionListener {
        /**
         * This callback is use for communication with Thermostat Up Down Change fragment.
         * @param data the step of the pressed button, 1 for up and -1 for down.
         */
        void onThermostatUpDownChange(Integer data);
    }
}
