/*
 * Reusable message panel with two text lines and up to two buttons. newInstance packs the texts,
 * button labels, visibility flags and a step number into the arguments Bundle, onCreate unpacks
 * them into fields, and onCreateView binds them to the layout. A tap on either button reports the
 * step number and which button was pressed to the host activity, which must implement
 * OnFragmentInteractionListener.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.peltetix.android.easyzone_rv.R;

public class message_fragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_TEXT1 = "text1";
    private static final String ARG_TEXT2 = "text2";
    private static final String ARG_BTN1 = "btntxt1";
    private static final String ARG_BTN2 = "btntxt2";
    private static final String ARG_BTN1_VIS = "showBtn1";
    private static final String ARG_BTN2_VIS = "showBtn2";
    private static final String ARG_STEP_NUM = "stepNumber";

    // attributes
    private String mText1;
    private String mText2;
    private String mLeftBtnText1;
    private String mRightBtnText2;
    private Boolean mShowButton1;
    private Boolean mShowButton2;

    private Integer mStepNumber;

    private OnFragmentInteractionListener mListener;

    public message_fragment() {
    }

    /**
     * showBtn1, showBtn2 and stepNumber are auto-unboxed by putBoolean and putInt, so passing null
     * for any of them throws NullPointerException.
     */
    public static message_fragment newInstance(String text1, String text2, String btntxt1, String btntxt2,
                                               Boolean showBtn1, Boolean showBtn2, Integer stepNumber) {
        message_fragment fragment = new message_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT1, text1);
        args.putString(ARG_TEXT2, text2);
        args.putString(ARG_BTN1, btntxt1);
        args.putString(ARG_BTN2, btntxt2);
        args.putBoolean(ARG_BTN1_VIS, showBtn1);
        args.putBoolean(ARG_BTN2_VIS, showBtn2);
        args.putInt(ARG_STEP_NUM, stepNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was built without arguments, every field stays null and the unboxing in
        // onCreateView then throws; newInstance always supplies arguments.
        if (getArguments() != null) {
            mText1 = getArguments().getString(ARG_TEXT1);
            mText2 = getArguments().getString(ARG_TEXT2);
            mLeftBtnText1 = getArguments().getString(ARG_BTN1);
            mRightBtnText2 = getArguments().getString(ARG_BTN2);
            // getBoolean and getInt fall back to false and 0 for missing keys, but newInstance
            // always sets them.
            mShowButton1 = getArguments().getBoolean(ARG_BTN1_VIS);
            mShowButton2 = getArguments().getBoolean(ARG_BTN2_VIS);
            mStepNumber = getArguments().getInt(ARG_STEP_NUM);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener, or attaching throws a
            // RuntimeException.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_message, container, false);

        TextView tv1 = (TextView) view.findViewById(R.id.message_tv1);
        tv1.setText(mText1);
        TextView tv2 = (TextView) view.findViewById(R.id.message_tv2);
        tv2.setText(mText2);

        Button leftBtn = (Button) view.findViewById(R.id.message_button_left);
        leftBtn.setText(mLeftBtnText1);
        // INVISIBLE keeps the hidden button's space, so the visible one stays in place.
        if (mShowButton1) {
            leftBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.INVISIBLE);
        }
        leftBtn.setOnClickListener((View v) -> {
            // The left button reports 1 and the right button 2. For example, newInstance(a, b,
            // "Yes", "No", true, false, 3) shows only "Yes", and tapping it calls
            // onLoginResponse(3, 1).
            mListener.onLoginResponse(mStepNumber, 1);
        });

        Button rightBtn = (Button) view.findViewById(R.id.message_button_right);
        rightBtn.setText(mRightBtnText2);
        if (mShowButton2) {
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            rightBtn.setVisibility(View.INVISIBLE);
        }
        rightBtn.setOnClickListener((View v) -> {
            mListener.onLoginResponse(mStepNumber, 2);
        });

        return view;
    }


    public interface OnFragmentInteractionListener {
        /**
         * step is the number given to newInstance, and response is 1 for the left button or 2 for
         * the right.
         */
        void onLoginResponse(Integer step, Integer response);
    }

}
