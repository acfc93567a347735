/*
 * Splash animation shown before login. When its view is created, the microphone image slides in at
 * once, and the air and chip images stay hidden until a 1.2-second delay, after which they appear
 * with fade-ins. Five seconds after the view is created, the host activity is told through
 * onLoginScreenFinished. All delayed work runs on one Handler and is cancelled in onDestroyView,
 * and onAttach refuses any host that does not implement the listener.
 */
package com.peltetix.android.easyzone_rv.Accounts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.peltetix.android.easyzone_rv.R;

public class SplashFragment extends Fragment {

    ImageView splashMicro, splashAir, splashChip;

    CoordinatorLayout mLayout;

    Animation logoFromLeft, logoFromRight, logoFromTop, fadeIn1, fadeIn2, fadeIn3;

    // mContext is given from onAttach. This is the same context as from the Activity.
    private Context mContext;

    /**
     * The host activity, set in onAttach; the five-second callback reports to it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created with the looper of the thread that builds the fragment, so the posted tasks run on
     * that thread.
     */
    private final Handler mHandler = new Handler();

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_splash, container, false);

        splashChip = (ImageView)mLayout.findViewById(R.id.splash_chip_imgv);
        // Both the chip and air images start invisible and are revealed by the delayed tasks
        // below.
        splashChip.setVisibility(View.INVISIBLE);
        splashMicro = (ImageView)mLayout.findViewById(R.id.splash_micro_imgv);
        splashAir = (ImageView)mLayout.findViewById(R.id.splash_air_imgv);
        splashAir.setVisibility(View.INVISIBLE);

        // mContext must already be set here, which holds because onAttach runs before
        // onCreateView.
        logoFromLeft = AnimationUtils.loadAnimation(mContext, R.anim.fromtopcorner);
        logoFromRight = AnimationUtils.loadAnimation(mContext, R.anim.frombottomcorner);
        logoFromTop = AnimationUtils.loadAnimation(mContext, R.anim.fromtopdown);
        fadeIn1 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        fadeIn2 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        fadeIn3 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

        splashMicro.setAnimation(logoFromTop);
        // Both reveal tasks use the same 1200 ms delay, so the air and chip images fade in
        // together.
        mHandler.postDelayed(() -> {
            splashAir.setVisibility(View.VISIBLE);
            splashAir.setAnimation(fadeIn2);
        }, 1200);
        mHandler.postDelayed(() -> {
            splashChip.setVisibility(View.VISIBLE);
            splashChip.setAnimation(fadeIn3);
        }, 1200);

        // After 5000 ms the host moves on from the splash; this fires only if the view still
        // exists by then.
        mHandler.postDelayed(() -> mListener.onLoginScreenFinished(), 5000);

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending task, so after the view is destroyed no delayed
        // reveal touches the views and the host is not notified.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Any host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " " + "must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void onLoginScreenFinished();
    }
}
