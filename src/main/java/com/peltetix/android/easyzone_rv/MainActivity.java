/*
 * Shows an animated splash screen, then checks runtime permissions and the Bluetooth state before
 * opening the next screen. onCreate starts the logo animations and schedules permission checks on
 * a main-thread Handler, and a shared one-shot flag lets only the first check go on. Once every
 * permission is held, changeToNextActivity picks one of four outcomes from the Bluetooth adapter
 * state and the application's AccountState: the control screen, the account screen, or one of two
 * Bluetooth dialogs. While a request is pending, onRequestPermissionsResult resumes the same path
 * after the user answers. A denied Bluetooth or location permission leads to a dialog that opens
 * settings and ends the process.
 */
package com.peltetix.android.easyzone_rv;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peltetix.android.easyzone_rv.Accounts.Account_MainScreen;
import com.peltetix.android.easyzone_rv.Accounts.SplashFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements SplashFragment.OnFragmentInteractionListener {
    private Context mContext;
    Animation logoFromLeft, logoFromRight, logoFromTop, fadeIn1, fadeIn2, fadeIn3;
    BluetoothAdapter mBluetoothAdapter;
    private EasyTouch_RV mEasyTouchApp;

    /**
     * The request code passed to requestPermissions and checked in onRequestPermissionsResult, so
     * this request's answer can be told apart from any other.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1982;

    ImageView splashChip;
    ImageView splashAir;
    ImageView splashMicro;

    /**
     * It is created while the activity is constructed on the UI thread, so it posts to the main
     * looper and its delayed runnables may touch views; onDestroy clears it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Required by SplashFragment.OnFragmentInteractionListener; this activity does nothing here.
     */
    @Override
    public void onLoginScreenFinished() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        // The Application object is cast to EasyTouch_RV, whose mAWS_Service_Connected and
        // AccountState fields steer the navigation below.
        mEasyTouchApp = ((EasyTouch_RV) getApplicationContext());

        setContentView(R.layout.fragment_splash);
        mContext  = this;

        splashChip = (ImageView) findViewById(R.id.splash_chip_imgv);
        // The chip and air images start hidden and are revealed by delayed posts, while the micro
        // image is visible from the start and slides in.
        splashChip.setVisibility(View.INVISIBLE);
        splashMicro = (ImageView) findViewById(R.id.splash_micro_imgv);
        splashAir = (ImageView) findViewById(R.id.splash_air_imgv);
        splashAir.setVisibility(View.INVISIBLE);


        logoFromLeft = AnimationUtils.loadAnimation(this.mContext, R.anim.fromtopcorner);
        logoFromRight = AnimationUtils.loadAnimation(this.mContext, R.anim.frombottomcorner);
        logoFromTop = AnimationUtils.loadAnimation(this.mContext, R.anim.fromtopdown);
        fadeIn1 = AnimationUtils.loadAnimation(this.mContext, R.anim.fade_in);
        fadeIn2 = AnimationUtils.loadAnimation(this.mContext, R.anim.fade_in);
        fadeIn3 = AnimationUtils.loadAnimation(this.mContext, R.anim.fade_in);

        splashMicro.setAnimation(logoFromTop);

        // The air image fades in at 1200 ms in both connection states, but the permission check
        // scheduled below fires at 1000 ms, so navigation may start before this fade.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashAir.setVisibility(View.VISIBLE);
                splashAir.setAnimation(fadeIn2);
            }
        }, 1200);
        // An AtomicBoolean is used instead of a local boolean because the anonymous Runnables can
        // capture only effectively final locals, yet they must flip a flag they share. All of them
        // run on the main thread, and getAndSet makes the test and the claim a single step.
        AtomicBoolean leaveEarly = new AtomicBoolean(false);
        // When the service is already connected, the permission check runs at once and the flag is
        // claimed, so no delayed check repeats it.
        if (mEasyTouchApp.mAWS_Service_Connected)
        {
            checkPermAndNext();
            leaveEarly.set(true);
        }
        else
        {
            // The chip image fades in only when the service is not connected, also at 1200 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashChip.setVisibility(View.VISIBLE);
                    splashChip.setAnimation(fadeIn3);
                }
            }, 1200);
        }
        // After the connected path above, leaveEarly is already true, so this test fails. In both
        // states the else branch posts a permission check that runs 1000 ms later. The first
        // check to run sets leaveEarly; the later ones, and all of them after the connected path,
        // do nothing.
        if (!leaveEarly.get() && mEasyTouchApp.mAWS_Service_Connected) {
            checkPermAndNext();
            leaveEarly.set(true);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    if (!leaveEarly.getAndSet(true) && checkAndRequestPermissions()) {
                        changeToNextActivity();
                    }
                }
            }, 1000);
        }
        if (!leaveEarly.get() && mEasyTouchApp.mAWS_Service_Connected) {
            checkPermAndNext();
            leaveEarly.set(true);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    if (!leaveEarly.getAndSet(true) && checkAndRequestPermissions()) {
                        changeToNextActivity();
                    }
                }
            }, 1000);
        }
        if (!leaveEarly.get() && mEasyTouchApp.mAWS_Service_Connected) {
            checkPermAndNext();
            leaveEarly.set(true);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    if (!leaveEarly.getAndSet(true) && checkAndRequestPermissions()) {
                        changeToNextActivity();
                    }
                }
            }, 1000);
        }
        if (!leaveEarly.get() && mEasyTouchApp.mAWS_Service_Connected) {
            checkPermAndNext();
            leaveEarly.set(true);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    if (!leaveEarly.getAndSet(true) && checkAndRequestPermissions()) {
                        changeToNextActivity();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // The null token drops every pending splash and permission runnable, so none runs against
        // a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Moves on only when every permission is already held; otherwise a permission request or a
     * dialog has taken over.
     */
    private void checkPermAndNext() {
        if (checkAndRequestPermissions()) {
            changeToNextActivity();
        }
    }

    /**
     * mContext is this activity. On API 23 (M) and below the new screen starts in a new task, and
     * the splash activity is not finished here.
     */
    private void StartSelectControlActivity() {
        Intent i = new Intent(mContext, SelectControlActivity.class);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(i);
    }

    /**
     * Follows the same launch rules as StartSelectControlActivity, but opens Account_MainScreen.
     */
    private void StartUserNameActivity() {
        Intent i = new Intent(this, Account_MainScreen.class);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(i);

    }

    /**
     * Picks one of four outcomes from two tests. If the adapter is missing or off, a confirmed
     * account gets the optional no-Bluetooth message and any other account gets the
     * enable-Bluetooth dialog. If the adapter is on, a confirmed account goes to
     * SelectControlActivity and any other to Account_MainScreen. If the Bluetooth system service
     * is null, nothing happens and the splash stays on screen.
     */
    private void changeToNextActivity()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != bluetoothManager) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // A device with no Bluetooth hardware has a null adapter and is treated like one with
            // Bluetooth switched off.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                if (mEasyTouchApp.AccountState.equals("confirmed")) {
                    ShowNoBluetoothMessage();
                }
                else{
                    showEnableBluetoothDialog();
                }
            } else {
                if (mEasyTouchApp.AccountState.equals("confirmed")) {
                    StartSelectControlActivity();
                }
                else {
                    StartUserNameActivity();
                }
            }
        }
    }

    /**
     * Reads the show_bt_message preference (default true) to decide whether to prompt. Once the
     * user ticks the box the preference holds false, and this method goes straight to
     * SelectControlActivity.
     */
    private void ShowNoBluetoothMessage() {
        boolean boolBTShowMessage = true;
        SharedPreferences btMessagePrefs = getApplicationContext().getSharedPreferences("show_bt_message", MODE_PRIVATE);
        if (btMessagePrefs != null) {
            boolBTShowMessage = btMessagePrefs.getBoolean("showBT_Message", true);
        } else {

            SharedPreferences.Editor editor = getSharedPreferences("show_bt_message", MODE_PRIVATE).edit();
            editor.putBoolean("showBT_Message", true);
            editor.apply();
            boolBTShowMessage = true;
        }

        if (boolBTShowMessage) {
            View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_bluetooth_not_active, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
            builder.setView(promptView);

            CheckBox dontShow = (CheckBox) promptView.findViewById(R.id.bt_dont_show_message_again);
            dontShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saves the inverse of the box on every click, so unticking it before closing
                    // brings the prompt back next time.
                    boolean boolBTShowMessage = !dontShow.isChecked();
                    SharedPreferences.Editor editor = getSharedPreferences("show_bt_message", MODE_PRIVATE).edit();
                    editor.putBoolean("showBT_Message", boolBTShowMessage);
                    editor.apply();
                }
            });


            // The dialog can be dismissed with back or an outside touch, which starts nothing and
            // leaves the splash on screen.
            builder.setCancelable(true)
                    .setNegativeButton("Enable Bluetooth", (dialog, id) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                        // Opens the Bluetooth settings, then finishes and ends the process, so the
                        // next launch starts a fresh process.
                        finish();
                        System.exit(0);
                    })
                    .setPositiveButton("Use WIFI only", (dialog, id) -> {
                        StartSelectControlActivity();
                    });


            final AlertDialog dialog = builder.create();
            // Button colors are set in the show listener because getButton returns the buttons
            // only once the dialog has been shown.
            dialog.setOnShowListener(dialog1 -> {
                Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextColor(Color.BLACK);

                Button btnPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextColor(Color.BLACK);
            });

            dialog.show();
        }
        else
        {
            StartSelectControlActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code fall through untouched.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Walks the results in the order they were requested, and the first denied Bluetooth
            // scan/connect or location permission decides the dialog and stops the walk; other
            // denied permissions are passed over. For example, permissions [ACCESS_FINE_LOCATION,
            // BLUETOOTH_SCAN] with results [DENIED, DENIED] show the location dialog, because
            // location comes first.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // granted, check the next one
                }
                else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN) || permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT))
                    {

                        showDenyBluetoothPermission();
                        return;
                    }
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        showDenyLocationPermission();
                        return;
                    }
                } else {
                    // unknown result, stop here
                    return;
                }
            }

            // Reached only when no Bluetooth or location permission was denied; the application's
            // CheckBluetoothBinding runs, then the same navigation the splash timer would have
            // done.
            mEasyTouchApp.CheckBluetoothBinding();
            changeToNextActivity();

        }
    }


    /**
     * Returns true only when nothing is missing. Otherwise it either shows the
     * Bluetooth-permission dialog or sends a permission request, and returns false, leaving
     * navigation to the dialog or to onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        // Remembers whether the permissions were asked for before
        SharedPreferences permState = getSharedPreferences("hasAskedForPermissions",
                MODE_PRIVATE);
        boolean BTPermFirstAsk=false;
        if (permState != null) {
            // The flag is read before it is set, so BTPermFirstAsk is false on the very first call
            // ever and true on every call after.
            BTPermFirstAsk = permState.getBoolean("askedPermissions", false);
            if (BTPermFirstAsk == false) {
                SharedPreferences.Editor editor = getSharedPreferences("hasAskedForPermissions", MODE_PRIVATE).edit();
                editor.putBoolean("askedPermissions", true);
                editor.apply();
            }
        }

        int locationPermissionFineCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermissionCoarseCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        int INTERNET = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int ACCESS_NETWORK_STATE = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

        int BLUETOOTH = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int BLUETOOTH_ADMIN = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
        // -1 is PackageManager.PERMISSION_DENIED. Below API 31 (S) these keep that value, but
        // every later use of them is gated on S.
        int BLUETOOTH_SCAN = -1;
        int BLUETOOTH_CONNECT = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BLUETOOTH_SCAN = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            BLUETOOTH_CONNECT = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        }

        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean AlreadyShownBTPermissionPopup;
        // True on API 31 and above when scan or connect is still denied and permissions were asked
        // for on an earlier call. For example, a first launch on API 33 with nothing granted gives
        // false (the flag was false) and a request is sent; if the user denies scan, the next
        // launch gives true.
        AlreadyShownBTPermissionPopup = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (BLUETOOTH_SCAN == -1 || BLUETOOTH_CONNECT==  -1)  &&  BTPermFirstAsk);
        if (AlreadyShownBTPermissionPopup)
        {
            // asked before and the Bluetooth permissions are still denied
            showDenyBluetoothPermission();
        }

        // Every permission not yet granted goes on the list in this fixed order, which is also the
        // order onRequestPermissionsResult walks.
        if (locationPermissionFineCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (locationPermissionCoarseCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (INTERNET != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (ACCESS_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (BLUETOOTH != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }
        if (BLUETOOTH_ADMIN != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (BLUETOOTH_SCAN !=PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (BLUETOOTH_CONNECT !=PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }



        // AlreadyShownBTPermissionPopup already requires BTPermFirstAsk, so this returns false
        // exactly when the dialog above was shown, before any request is made.
        if (BTPermFirstAsk  && AlreadyShownBTPermissionPopup)
        {
            //already declined the popup, just silently say no.
            return false;
        }
        // The answer arrives later in onRequestPermissionsResult under
        // REQUEST_ID_MULTIPLE_PERMISSIONS, so false here means "wait", not "denied".
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * A non-cancelable prompt with one button, which opens the system Bluetooth settings and ends
     * the process, so the only way past it is leaving the app.
     */
    private void showEnableBluetoothDialog() {

        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_enable_bluetooth, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        builder.setView(promptView);

        builder.setCancelable(false)
                .setNegativeButton("OK", (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                    finish();
                    System.exit(0);
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setTextColor(Color.BLACK);
        });

        dialog.show();

    }

    /**
     * Shown for denied Bluetooth scan/connect permissions. It is non-cancelable, and its button
     * opens this app's details page in system settings, where permissions can be granted, then
     * ends the process.
     */
    private void showDenyBluetoothPermission() {
        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_need_bt_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        builder.setView(promptView);

        builder.setCancelable(false)
                .setNegativeButton("OK", (dialog, id) -> {
                    // Open the app's settings page and quit
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package URI built from getPackageName points the settings screen at this
                    // app's own page.
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                    finish();
                    System.exit(0);
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setTextColor(Color.BLACK);
        });

        dialog.show();
    }


    /**
     * Same flow as the Bluetooth-permission dialog, but with the location layout.
     */
    private void showDenyLocationPermission() {
        View promptView = LayoutInflater.from(mContext).inflate(R.layout.prompt_need_location_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.LostConnectionTheme);
        builder.setView(promptView);

        builder.setCancelable(false)
                .setNegativeButton("OK", (dialog, id) -> {
                    // Open the app's settings page and quit
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                    finish();
                    System.exit(0);
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setTextColor(Color.BLACK);
        });

        dialog.show();
    }

}
