package com.peltetix.android.easyzone_rv;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen for choosing Bluetooth or Wi-Fi. Both paths reuse one SelectControlActivity intent
 * and set the shared EasyTouch_RV.mConnectWifi flag before starting it.
 */
public class SelectBtWifiActivity extends AppCompatActivity
{
	static final String LOG_TAG = MainActivity.class.getCanonicalName();

	private static final int REQUEST_ENABLE_BT = 1026;

	private EasyTouch_RV mEasyTouchApp;

	private Intent mSelectControlIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Edge-to-edge is enabled before super.onCreate so the window is set up before the content
		// view is attached.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_bt_wifi);

		// retrieve the global application class and create the select control intent
		mEasyTouchApp = (EasyTouch_RV) getApplicationContext();
		// This intent is built once and reused by every button, so flags added later stay on it.
		// addFlags only ORs bits in, so repeated clicks add nothing new.
		mSelectControlIntent = new Intent(this, SelectControlActivity.class);


		ImageButton btn = findViewById(R.id.bt_wifi_select_bluetooth_ibtn);
		btn.setOnClickListener(view -> {
			// set the intent to connect via bluetooth
			BluetoothManager bluetoothManager = (BluetoothManager)
					getSystemService(Context.BLUETOOTH_SERVICE);
			// Stays null when the system has no Bluetooth service, which is reported the same way
			// as a missing adapter.
			BluetoothAdapter mBluetoothAdapter = null;
			if (bluetoothManager != null)  mBluetoothAdapter = bluetoothManager.getAdapter();

			// check phone has bluetooth
			if (mBluetoothAdapter == null) {
				Toast.makeText(SelectBtWifiActivity.this, "Bluetooth is not supported on this device.",
						Toast.LENGTH_LONG).show();
			}
			else {
				// check if bluetooth is enabled
				if (mBluetoothAdapter.isEnabled()) {
					// bluetooth enabled
					EasyTouch_RV.mBluetoothLeService.initialize();

					// For API level 23 and below add the flag - Intent.FLAG_ACTIVITY_NEW_TASK
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
						mSelectControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// always use bluetooth from this screen
					EasyTouch_RV.mConnectWifi = false;

					// The flag is set before the start so the next screen sees Bluetooth chosen
					// even if Wi-Fi was picked earlier.
					startActivity(mSelectControlIntent);
				} else {
					// Bluetooth is not enabled.
					// Ask user to enable it
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// Bluetooth is off, so the system enable prompt opens. Its result goes to
					// onActivityResult below under REQUEST_ENABLE_BT.
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}
		});

		btn = findViewById(R.id.bt_wifi_select_wifi_ibtn);
		btn.setOnClickListener(view -> {
			// set the intent to connect via wifi
			// For API level 23 and below add the flag - Intent.FLAG_ACTIVITY_NEW_TASK
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
				mSelectControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// always use wifi from this screen
			EasyTouch_RV.mConnectWifi = true;

			// Wi-Fi needs no adapter check, so this path starts the next screen directly.
			startActivity(mSelectControlIntent);
		});

		btn = findViewById(R.id.bt_wi_select_main_help_btn);
		btn.setOnClickListener(view -> {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("https://www.vendor.example/products_easytouch_rv_thermostat_touchscreen.cfm#EasyTouchRVIcons"));
			startActivity(browserIntent);
		});

	}

	/**
	 * The empty body means back does nothing on this screen.
	 */
	@Override
	public void onBackPressed()
	{
	    // Disable the back button
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// result of the request to enable Bluetooth
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == REQUEST_ENABLE_BT) {
			if(resultCode == Activity.RESULT_CANCELED)
			{
				// User chose not to enable Bluetooth.
				Toast.makeText(SelectBtWifiActivity.this, "Bluetooth will not be available unless enabled.", Toast.LENGTH_LONG).show();
			}
			else
			{
				// For API level 23 and below add the flag - Intent.FLAG_ACTIVITY_NEW_TASK
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
					mSelectControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Sets both the extra and the static flag to Bluetooth.
				mSelectControlIntent.putExtra("ConnectWifi", false);
				EasyTouch_RV.mConnectWifi = false;
				startActivity(mSelectControlIntent);
			}
		}
	}
}
