package com.peltetix.android.easyzone_rv.AWS;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.peltetix.android.easyzone_rv.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// AWS REGIONS
// US EAST 2 = Ohio = us-east-2
// US EAST 1 = North Virginia = us-east-1
// US WEST 1 = North California = us-west-1
// US WEST 2 = Oregon  = us-west-2
// ASIA PACIFIC 1 = Mumbai = ap-south-1
// ASIA PACIFIC 2 = Seoul = ap-northeast-2
// ASIA PACIFIC 3 = Singhapore = ap-southeast-1
// ASIA PACIFIC 4 = Tokyo = ap-northeast-1
// CA CENTRAL 1 = Canada = ca-central-1
// EU CENTRAL 1 = Frankfurt = eu-central-1
// EU WEST 1 = Ireland = eu-west-1
// EU WEST 2 = London = eu-west-2
// SA EAST = Sao Paulo = sa-east-1

public class IoT_Service extends Service
{
	static final String LOG_TAG = IoT_Service.class.getCanonicalName();

	/**
	 * Action and extra name for connection-state broadcasts. The "connected" boolean carries the
	 * state.
	 */
	public static final String IOT_CONNECTED_TO_PHONE = "IOT_CONNECTED_TO_PHONE";

	public class MyBinder extends Binder  {
		public IoT_Service getService() { return IoT_Service.this; }
	}

	private final IBinder mBinder = new MyBinder( );
	/**
	 * Guards publish, subscribe and unsubscribe. Those calls do nothing while this is false.
	 */
	private boolean mMqttManagerConnected = false;

	private CognitoCachingCredentialsProvider credentialsProvider;
	public AWSIotMqttManager mqttManager;  // device manager

	// Filename of KeyStore file on the filesystem
	private String keystoreName;
	// Password for the private key in the KeyStore
	private String keystorePassword;
	// keystore location on device
	private String keystorePath;
	// Certificate and key aliases in the KeyStore
	private String certificateId;

	private KeyStore clientKeyStore = null;

	Intent  mIntent;

	@Override
	public IBinder onBind(Intent intent) {

		// set class global intent from activity
		if ( intent != null ) mIntent = intent;

		return mBinder;
	}

	public IoT_Service() {
	}

	@Override
	public void onCreate() {

	}

	/**
	 * The bundle must hold all three token strings under the app_*_token resource keys. The ID
	 * token becomes the login for the Cognito identity pool.
	 */
	public void connectIoT_Client(final Bundle  mBundle) {
		// get the user tokens from AWS Authentication
		final CognitoIdToken idToken = new CognitoIdToken(mBundle.getString(getString(R.string.app_id_token)));
		final CognitoAccessToken accessToken = new CognitoAccessToken(mBundle.getString(getString(R.string.app_access_token)));
		final CognitoRefreshToken refreshToken = new CognitoRefreshToken(mBundle.getString(getString(R.string.app_refresh_token)));

		// set credential provider
		final String COGNITO_POOL_ID = getResources().getString(R.string.cognito_identity_pool);
		Regions regions = Regions.fromName(getResources().getString(R.string.cognito_region));
		credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), COGNITO_POOL_ID, regions);
		CognitoUserSession userSession = new CognitoUserSession(idToken, accessToken, refreshToken);

		Map<String, String> logins = new HashMap<>();

		// provider key for the Cognito User Pool
		logins.put(getString(R.string.cognito_user_pool_id), userSession.getIdToken().getJWTToken());
		credentialsProvider.setLogins(logins);

		// initialize the AWS IoT Client
		initIoTClient();
	}

	// initialize IoT Client
	// create data storage, set call back, and create AWS Mqtt Manager Using them
	public void initIoTClient() {

		// MQTT Client ID is required and must be unique per device.
		String clientId = UUID.randomUUID().toString();

		// Initialize the AWS IoT MQTT Client
		mqttManager = new AWSIotMqttManager(clientId, getString(R.string.aws_iot_endpoint));

		// Must be set before the connect below, because connectMQTT reuses this manager.
		mqttManager.setCredentialsProvider(credentialsProvider);

		// Set keepalive to 30 seconds
		// Time between pings sent to the server
		mqttManager.setKeepAlive(30);

		// set last will message.
		AWSIotMqttLastWillAndTestament lwt = new AWSIotMqttLastWillAndTestament("my/lwt/topic",
				"Android client lost connection", AWSIotMqttQos.QOS0);
		mqttManager.setMqttLastWillAndTestament(lwt);

		// Filename of KeyStore file on the filesystem
		keystorePath = getFilesDir().getPath();
		// The keystore file, alias and password must match those used when the certificate is
		// saved below. Otherwise the next start cannot find it and creates another certificate.
		keystoreName = "iot_keystore";
		// Password for the private key in the KeyStore
		keystorePassword = "password";
		// Certificate and key aliases in the KeyStore
		certificateId = "default";

		// If the keystore and alias already exist, the service connects at once and no new
		// certificate is created.
		try {
			// check if keystore exists and contains a public/private key pair already
			if (!AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)) {
				Log.i(LOG_TAG, "Keystore " + keystorePath + "/" + keystoreName + " not found.");
			}
			else {
				if (!AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath,
						keystoreName, keystorePassword)) {
					Log.i(LOG_TAG, "Key/cert " + certificateId + " not found in keystore.");
				}
				else {
					// checks and loads the public and private keys
					Log.i(LOG_TAG, "Certificate " + certificateId + " found in keystore - using for MQTT.");
					clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId, keystorePath,
							keystoreName, keystorePassword);

					// Runs connectMQTT on the UI thread.
					ThreadUtils.runOnUiThread(this::connectMQTT);
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "An error occurred retrieving cert/key from keystore.", e);
		}

		// Test if the keystore is loaded yet
		if (clientKeyStore == null) {
			Log.i(LOG_TAG, "Cert/key was not found in keystore - creating new key and certificate.");

			// Create a new private key and certificate for new devices.
			// This call creates the new certs in the IoT cloud
			new Handler().postDelayed(() -> new Thread(() -> {
				try {
					AWSIotClient mIotAndroidClient = new AWSIotClient(credentialsProvider);
					// The certificate is always created in us-east-1, whatever cognito_region is
					// set to.
					mIotAndroidClient.setRegion(Region.getRegion(Regions.US_EAST_1));

					CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
					createKeysAndCertificateRequest.setSetAsActive(true);
					final CreateKeysAndCertificateResult createKeysAndCertificateResult;
					createKeysAndCertificateResult = mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest);

					Log.i(LOG_TAG, "Cert ID: " + createKeysAndCertificateResult.getCertificateId() + " created.");

					// attach a policy to the newly created certificate.
					// This flow assumes the policy was already created in
					// AWS IoT and we are now just attaching it to the certificate.
					AttachPolicyRequest policyAttachRequest = new AttachPolicyRequest();
					policyAttachRequest.setPolicyName(getString(R.string.aws_iot_policy_name));
					policyAttachRequest.setTarget(createKeysAndCertificateResult.getCertificateArn());
					mIotAndroidClient.attachPolicy(policyAttachRequest);

					// The certificate is saved only after the policy is attached, so a failed
					// attach leaves nothing stored and the next start creates a new certificate.
					AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateId,
							createKeysAndCertificateResult.getCertificatePem(),
							createKeysAndCertificateResult.getKeyPair().getPrivateKey(),
							keystorePath, keystoreName, keystorePassword);

					// Load keystore from file into memory to pass on connection
					clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
							keystorePath, keystoreName, keystorePassword);

					ThreadUtils.runOnUiThread(this::connectMQTT);

				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception occurred when generating new private key and certificate.", e);
				}
			}).start(), 2000);
		}
	}


	private void connectMQTT() {
		try {
			mqttManager.connect(clientKeyStore, (status, throwable) -> {
				if (throwable != null) {
					mMqttManagerConnected = false;
					// Disconnected
					Intent disconnectedIntent = new Intent(IOT_CONNECTED_TO_PHONE);
					disconnectedIntent.putExtra("connected", false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(disconnectedIntent);
					return;
				}
				// Status values are matched by their string names: "Connected", "Connecting" and
				// "Reconnecting".
				if (String.valueOf(status).equals("Connected")) {
					mMqttManagerConnected = true;
					// Connected Intent
					Intent connectedIntent = new Intent(IOT_CONNECTED_TO_PHONE);
					connectedIntent.putExtra("connected", true);
					LocalBroadcastManager.getInstance(this).sendBroadcast(connectedIntent);
					return;
				}
				else {
					// Transient states are only logged. No broadcast is sent and the connected
					// flag is left unchanged.
					if ( (String.valueOf(status).equals("Connecting")) || // Connecting
							(String.valueOf(status).equals("Reconnecting")) ){ // Reconnecting
						Log.d(LOG_TAG, "Status = " + String.valueOf(status));
						return;
					}
				}
				// Any other status counts as a disconnect and clears the flag.
				Intent disconnectedIntent = new Intent(IOT_CONNECTED_TO_PHONE);
				mMqttManagerConnected = false;
				disconnectedIntent.putExtra("connected", false);
				LocalBroadcastManager.getInstance(this).sendBroadcast(disconnectedIntent);
			});
		} catch (final Exception e) {
			Log.e(LOG_TAG, "Connection error.", e);
			Intent disconnectedIntent = new Intent(IOT_CONNECTED_TO_PHONE);
			disconnectedIntent.putExtra("connected", false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(disconnectedIntent);
			mMqttManagerConnected = false;
		}
	}

	// disconnect from MQTT broker
	public void disconnectMqttManager() {
		try {
			// disconnect MQTT
			if (mqttManager != null) {
				// The flag is cleared before disconnecting so no publish or subscribe starts
				// during teardown.
				mMqttManagerConnected = false;
				mqttManager.disconnect();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Disconnect error.", e);
		}
	}

	public void unsubscribe(String topic)
	{
		// no topic given return
		if (topic != null)
		{
			try {
				// unsubscribe to topic
				if ((mqttManager != null) && mMqttManagerConnected)
					mqttManager.unsubscribeTopic(topic);
			}
			catch (Exception e) {
				Log.w(LOG_TAG, "unsubscribe Error.", e);
			}
		}
	}

	// publish string from android app, return true if published
	public boolean publishStringClick(String topic, String pubMessage)
	{
		boolean published = false;

		try {
			// publish message to topic
			if ((mqttManager != null) && mMqttManagerConnected) {
				mqttManager.publishString(pubMessage, topic, AWSIotMqttQos.QOS0);
				published = true;
			}
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "Publish error.", e);
		}

		return published;
	}

	// subscribe to a given topic, return false if not connected
	public boolean subscribeToTopic(String sub_topic) {
		// The result reflects only the connection check. A subscribe exception is logged and true
		// is still returned.
		boolean connected = false;

		if ((mqttManager != null) && mMqttManagerConnected) {
			try {
				mqttManager.subscribeToTopic(sub_topic, AWSIotMqttQos.QOS0,
							(topic, data) 	-> ThreadUtils.runOnUiThread(   // default call back for all subscribed topics
								()  	-> sendStringToActivity(new String(data, StandardCharsets.UTF_8))) );
			} catch (Exception e) {
				Log.w(LOG_TAG, "Subscription error.", e);
			}
			connected = true;
		}

		return(connected);
	}

	private void  sendStringToActivity(String jsonMessage)
	{
		// Send intent to the activity to update UI
		Intent dataAvailableIntent = new Intent("RECEIVED_JSON_MESSAGE");
		dataAvailableIntent.putExtra("RECEIVED_JSON_MESSAGE", jsonMessage);

		// Broadcast
		LocalBroadcastManager.getInstance(this).sendBroadcast(dataAvailableIntent);
	}

}
