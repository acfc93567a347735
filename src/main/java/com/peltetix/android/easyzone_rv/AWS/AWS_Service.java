/*
 * Bound Android service that signs users into an AWS Cognito user pool, turns the session into
 * Cognito identity credentials for a DynamoDB mapper, and keeps each user's account row in sync
 * with both DynamoDB and local SharedPreferences. The row holds the user's names, a JSON list of
 * Things and a JSON push list. Clients bind to get the service instance, call its public methods
 * for sign-up, confirmation, login, password reset and Thing edits, and receive results later as
 * LocalBroadcastManager intents whose actions are the public string constants. onBind must run
 * before any Cognito call because it initializes AWSMobileClient and creates userPool. A
 * successful login must come before the DynamoDB methods because only the authentication success
 * callback builds dynamoDBMapper and parses the ID token. The Thing list lives in the shared
 * static EasyTouch_RV.mThingArray: edits change that array first, then rebuild the JSON from it
 * for both stores.
 */
package com.peltetix.android.easyzone_rv.AWS;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.UserStateListener;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.cognitoauth.util.JWTParser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.AccountAccessDO;
import com.amazonaws.models.nosql.DynamoBetaUpdates;
import com.amazonaws.models.nosql.DynamoUpdates;
import com.amazonaws.models.nosql.Thing;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.peltetix.android.easyzone_rv.EasyTouch_RV;
import com.peltetix.android.easyzone_rv.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWS_Service extends Service {

    /**
     * Log tag is the class's canonical name, so every log line here can be filtered together.
     */
    static final String LOG_TAG = AWS_Service.class.getCanonicalName();
    /**
     * Set true only at the end of a successful login and false on login failure; public so a bound
     * client can poll it.
     */
    public Boolean mConnected = false;
    /**
     * Rebuilt on every successful login from the identity pool id and region string resources.
     */
    CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Null until the first successful login. UpdateAccountInfo checks for null, but the other
     * DynamoDB methods use it on their worker threads and fall into their catch blocks if it is
     * still null.
     */
    DynamoDBMapper dynamoDBMapper;
    /**
     * Session from the most recent successful sign-in.
     */
    CognitoUserSession mUserSession;
    /**
     * Same binder instance is returned on every bind.
     */
    public final IBinder mBinder_aws = new AWS_Service.AWS_Binder();
    /**
     * In-memory copy of the user's DynamoDB account row. It is replaced by readAccountInfo,
     * writeEmptyAccountInfo and UpdateAccountInfo, and DeleteDynamoData deletes whatever row it
     * currently holds.
     */
    AccountAccessDO AccountInfo = new AccountAccessDO();
    /**
     * Last release row loaded by readDynamoUpdateInfo; keeps its default instance until a row is
     * found.
     */
    public DynamoUpdates Updates = new DynamoUpdates();
    /**
     * Last beta row loaded by readDynamoBetaUpdateInfo; keeps its default instance until a row is
     * found.
     */
    public DynamoBetaUpdates BetaUpdates = new DynamoBetaUpdates();
    /**
     * Set true by the state listener on every signed-out state, and set back to false only in
     * login success when AWSMobileClient reports signed in.
     */
    public Boolean mUserIsSignedOut = false;
    /**
     * Starts as an empty PushDevices list. It is overwritten by the stored value on each account
     * read (which can be null) or by UpdatePushList, and is written into the row on every save.
     */
    private String mPushList = "{\"PushDevices\":[]}";
    /**
     * Holds fields parsed from the ID token. Its email is the DynamoDB key for the account row, so
     * it must be filled by login success before any account read or write.
     */
    ID_Token_Class ID_Token_Info;
    /**
     * Guard so only one account read thread runs at a time; it is cleared on both the success and
     * the exception path.
     */
    Boolean readAccountActive = false;

    /**
     * Created in onBind, or lazily by the state listener through SetUserPool; every user lookup,
     * sign-up and forgot-password call goes through it.
     */
    private CognitoUserPool userPool;
    /**
     * Reused across sign-ups; StartAuthentication adds name, family name and email to it before
     * each request.
     */
    private CognitoUserAttributes userAttributes;
    /**
     * Stored by getResetCode, so userForgotPasswordContinue works only after
     * BA_COGNITO_PWD_FORGOT_EMAIL_SENT has been broadcast.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    /**
     * Set by userLogin. deleteUser and the delete success callback use it, so a login attempt must
     * have happened first.
     */
    private CognitoUser mCognitoUser;

    /**
     * Broadcast actions; receivers register for these values and read the extras under the key
     * each sender passes.
     */
    public static final String AWS_SERVICE_RESEND_CODE_RESPONSE = "AWS_SERVICE_RESEND_CODE_RESPONSE";
    public static final String BA_COGNITO_CONNECTED = "BA_COGNITO_CONNECTED";
    public static final String BA_COGNITO_SIGNUP = "BA_COGNITO_SIGNUP";
    public static final String BA_COGNITO_PWD_FORGOT_EMAIL_SENT = "BA_COGNITO_PWD_FORGOT_EMAIL_SENT";
    public static final String BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS = "BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS";
    public static final String BA_COGNITO_PWD_FORGOT_EMAIL_FAIL = "BA_COGNITO_PWD_FORGOT_EMAIL_FAIL";

    public static final String DYNAMO_CREATED_NEW_USER = "DYNAMO_CREATED_NEW_USER";
    public static final String DYNAMO_UPDATED = "DYNAMO_UPDATED";
    public static final String BA_DYNAMO_UPDATES = "BA_DYNAMO_UPDATES";
    public static final String BA_BETA_DYNAMO_UPDATES = "BA_BETA_DYNAMO_UPDATES";
    /**
     * The action value differs from the constant name, so receivers must register with the
     * constant, not a literal of its name.
     */
    public static final String AWS_DELETE_DATA = "BA_AWS_DELETE_DATA";
    public static final String BA_COGNITO_USER_DELETED = "BA_COGNITO_USER_DELETED";
    public static final String BA_PUSH_TOKENS = "BA_PUSH_TOKENS";

    //---------inner BinderClass
    public class AWS_Binder extends Binder {
        /**
         * Returns the outer service so an in-process bound client can call its public methods
         * directly.
         */
        public AWS_Service getService() {
            return AWS_Service.this;
        }
    }

    //xxxxxxxxxxxxxxxxxxxxxxxxxxxxx callbacks xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    VerificationHandler resendVerificationHandler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
            // Both outcomes use the same action and the "STATE" extra; the receiver tells them
            // apart by whether the bundle holds "email_sent" or "email_failed".
            String email_destination = verificationCodeDeliveryMedium.getDestination();
            Bundle bd = new Bundle();
            bd.putString("email_sent", email_destination);
            sendBundleToActivity(AWS_SERVICE_RESEND_CODE_RESPONSE,"STATE", bd);
        }

        @Override
        public void onFailure(Exception exception) {
            String err = exception.getLocalizedMessage();
            Bundle bd = new Bundle();
            bd.putString("email_failed",err);
            sendBundleToActivity(AWS_SERVICE_RESEND_CODE_RESPONSE,"STATE", bd);
        }
    };

    /**
     * Handles both steps of a password reset: getResetCode after the code is sent, then onSuccess
     * or onFailure after userForgotPasswordContinue submits it.
     */
    ForgotPasswordHandler forgotPasswordhandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            Log.d(LOG_TAG, "success");
            sendStringToActivity(BA_COGNITO_PWD_FORGOT_EMAIL_SUCCESS,null,null);
        }
        @Override
        public void getResetCode(ForgotPasswordContinuation continuation) {
            Log.d(LOG_TAG,"success");
            // Kept so the code and new password typed later by the user can resume this same reset
            // flow.
            forgotPasswordContinuation = continuation;
            sendStringToActivity(BA_COGNITO_PWD_FORGOT_EMAIL_SENT,"Destination",continuation.getParameters().getDestination());
        }
        @Override
        public void onFailure(Exception exception) {
            // Objects.requireNonNull throws NullPointerException if the exception carries no
            // message. The rate-limit case sends a fixed text; every other failure sends the raw
            // message.
            if (Objects.requireNonNull(exception.getMessage()).contains("Attempt limit exceeded, please try after some time.")) {
                sendStringToActivity(BA_COGNITO_PWD_FORGOT_EMAIL_FAIL,"Error","Attempt limit exceeded, please try after some time.");
            }else if (exception.getMessage().contains("failed")) {
                sendStringToActivity(BA_COGNITO_PWD_FORGOT_EMAIL_FAIL,"Error",exception.getMessage());
            }else {
                sendStringToActivity(BA_COGNITO_PWD_FORGOT_EMAIL_FAIL,"Error",exception.getMessage());
            }
        }
    };

    //---------------delete user ----------
    GenericHandler deleteUserCallback = new GenericHandler() {
        @Override
        public void onSuccess() {
            // User was successfully deleted.
            Bundle bd = new Bundle();
            // Success sends STATE CONFIRMED with an empty MESSAGE, then signs the deleted user out
            // of the cached session.
            bd.putString("STATE","CONFIRMED");
            bd.putString("MESSAGE","");
            sendBundleToActivity(BA_COGNITO_USER_DELETED,"STATE", bd);
            mCognitoUser.signOut();
        }
        @Override
        public void onFailure(Exception exception) {
            Bundle bd = new Bundle();
            // Failure sends STATE FAILED with the exception message under the same action as
            // success.
            bd.putString("STATE","FAILED");
            bd.putString("MESSAGE",exception.getMessage());
            sendBundleToActivity(BA_COGNITO_USER_DELETED,"STATE", bd);
        }
    };

    //---------------user login______________________________________ onSuccess___________________________________
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // Login success: stores the session, builds identity credentials and the DynamoDB mapper,
        // broadcasts the tokens, then starts the account read. The order matters because
        // readAccountInfo needs both the mapper and the parsed ID token.
        @Override   //   this is how a User logs in.
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // Sign-in was successful, cognitoUserSession will contain tokens for the user.
            mUserSession = cognitoUserSession;
            /*________________________COGNITO CREDENTIALS________________*/
            String cognitoIdentityPoolId = getResources().getString(R.string.cognito_identity_pool);
            // Region is looked up by its name string, such as a value of the form used by
            // Regions.fromName.
            Regions cognitoRegion = Regions.fromName(getResources().getString(R.string.cognito_region));
            credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), cognitoIdentityPoolId, cognitoRegion);
            // Populate the Cognito Credentials Provider with the current session details
            String userPoolId = getString(R.string.cognito_user_pool_id);
            Map<String, String> logins = new HashMap<>();
            // The identity pool exchanges the ID token found under this key for AWS credentials,
            // which the DynamoDB client below then uses.
            logins.put(userPoolId, cognitoUserSession.getIdToken().getJWTToken());

            credentialsProvider.setLogins(logins);

            AWSMobileClient mClient = AWSMobileClient.getInstance();
            // Registers the same state listener that initializeAWSMobileClient already added, so
            // sign-out events keep updating the flags.
            mClient.addUserStateListener(mStateListener);

            // UpdateAccountInfo saves to DynamoDB only while this static flag is true.
            EasyTouch_RV.mCognitoState = true;

            // mUserIsSignedOut is cleared only when AWSMobileClient itself reports signed in;
            // otherwise it keeps its last value.
            if( mClient.isSignedIn() ) {
                mUserIsSignedOut = false;
            }
            AWSConfiguration awsConfig = mClient.getConfiguration();
            // Every mapper call signs its requests with the identity pool credentials built above.
            AmazonDynamoDBClient dynamoDb = new AmazonDynamoDBClient(credentialsProvider);


            dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(dynamoDb)
                    .awsConfiguration(awsConfig)
                    .build();

            // Carries the access, ID and refresh tokens under keys taken from string resources,
            // plus STATE CONNECTED, in one BA_COGNITO_CONNECTED broadcast.
            final Bundle Access_Tokens = new Bundle();
            Access_Tokens.putString(getString(R.string.app_access_token), cognitoUserSession.getAccessToken().getJWTToken());
            Access_Tokens.putString(getString(R.string.app_id_token), cognitoUserSession.getIdToken().getJWTToken());
            Access_Tokens.putString(getString(R.string.app_refresh_token), cognitoUserSession.getRefreshToken().getToken());
            // Fills ID_Token_Info from the token payload before readAccountInfo, which keys its
            // load on the email parsed here.
            ID_Token_Info.getTokenParse(JWTParser.getPayload(cognitoUserSession.getIdToken().getJWTToken()));
            Access_Tokens.putString("STATE", "CONNECTED");
            sendBundleToActivity(BA_COGNITO_CONNECTED, "STATE", Access_Tokens);
            mConnected = true;
            // Runs on its own thread, so this callback returns before any account data is known.
            readAccountInfo();//getting user data
        }
        // The password comes from the static current user rather than a parameter, so
        // EasyTouch_RV.mCurrentUser.Password must be set before userLogin; continueTask resumes
        // the sign-in, which ends in onSuccess or onFailure.
        @Override  //  username and password are needed from the User
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            // The API needs user sign-in credentials to continue
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, EasyTouch_RV.mCurrentUser.Password, null);
            // Pass the user sign-in credentials to the continuation
            authenticationContinuation.setAuthenticationDetails(authenticationDetails);
            // Allow the sign-in to continue
            authenticationContinuation.continueTask();
        }
        // Only logs; the continuation is not resumed, so an MFA-enabled account does not finish
        // signing in here.
        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            Log.e(LOG_TAG, "Should never get here");
        }
        // Only logs; the challenge continuation is not resumed either.
        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            Log.e(LOG_TAG, "Should never get here");
        }
        @Override
        public void onFailure(Exception exception) {
            // Maps known substrings of the exception text to readable messages, with the first
            // match winning; for example, text containing "Unable to resolve host" yields the
            // offline message. Unmatched errors pass through their raw toString.
            Bundle bd = new Bundle();
            bd.putString("STATE","CONNECTION FAILED");
            if (exception.toString().contains("Unable to resolve host")) {
                bd.putString("Exception","Authentication Error: Device is not connected to the internet or the host cannot be reached.");
            }else if (exception.toString().contains("Unable to unmarshall error response (Unable to parse JSON String.). ")) {
                bd.putString("Exception","Authentication Error: WiFi Server is not online or is giving invalid response. Please wait a few minutes and try again if connecting to WiFi.");
            }else if (exception.toString().contains("Unable to execute HTTP request: timeout")) {
                bd.putString("Exception","Authentication Error: WiFi Server connection is timing out. Please wait a few minutes and try again if connecting to WiFi.");
            }else if (exception.toString().contains("failed to connect to cognito")) {
                bd.putString("Exception","Authentication Error: Cannot connect to server.");
            }else if (exception.toString().contains("NotAuthorizedException: Incorrect username or password")) {
                bd.putString("Exception","Incorrect username or password");
            }else {
                bd.putString("Exception", exception.toString());
            }
            sendBundleToActivity(BA_COGNITO_CONNECTED,"STATE", bd);
            // Sent under the same action as success, so receivers must check STATE for CONNECTED
            // or CONNECTION FAILED.
            mConnected = false;
        }
    };

//---------------user signup----------
    SignUpHandler signUpCallback = new SignUpHandler() {
        // Unconfirmed users get the code delivery details so the UI can ask for the code and call
        // confirmUser. Already-confirmed users first get mCurrentUser.eMail set from the returned
        // user id, then CONFIRMED is broadcast and userLogin runs with that email.
        @Override
        public void onSuccess(CognitoUser cognitoUser, SignUpResult signUpResult) {
            // Check signUpConfirmationState to see if the user is already confirmed
            if (!signUpResult.isUserConfirmed()) {
                // Destination, medium and attribute come from the code delivery details of the
                // sign-up result.
                Bundle bd = new Bundle();
                bd.putString("STATE","UNCONFIRMED");
                bd.putString("DESTINATION",signUpResult.getCodeDeliveryDetails().getDestination());
                bd.putString("MEDIUM",signUpResult.getCodeDeliveryDetails().getDeliveryMedium());
                bd.putString("ATTRIBUTE",signUpResult.getCodeDeliveryDetails().getAttributeName());
                sendBundleToActivity(BA_COGNITO_SIGNUP,"STATE", bd);
            }else {
                // Sign-up was successful
                // The user is already confirmed
                EasyTouch_RV.mCurrentUser.eMail = cognitoUser.getUserId();
                Bundle bd = new Bundle();
                bd.putString("STATE","CONFIRMED");
                sendBundleToActivity(BA_COGNITO_SIGNUP,"STATE", bd);
                // Login uses the stored password, so it works here only when mCurrentUser.Password
                // still holds the one used to sign up.
                userLogin();
            }
        }
        @Override
        public void onFailure(Exception exception) {
            // Failure reuses BA_COGNITO_SIGNUP with STATE FAILED, so receivers check STATE for
            // UNCONFIRMED, CONFIRMED or FAILED.
            Bundle bd = new Bundle();
            bd.putString("STATE","FAILED");
            bd.putString("MESSAGE",exception.getMessage());
            sendBundleToActivity(BA_COGNITO_SIGNUP,"STATE", bd);
        }
    };

    //---------------user confirmation callback ----------
    GenericHandler confirmationCallback = new GenericHandler() {
        // After confirmation it logs straight in, using the email and password already stored on
        // EasyTouch_RV.mCurrentUser.
        @Override
        public void onSuccess() {
            // The user has been confirmed
            Bundle bd = new Bundle();
            bd.putString("STATE","CONFIRMED");
            sendBundleToActivity(BA_COGNITO_SIGNUP,"STATE", bd);
            userLogin();

        }
        @Override
        public void onFailure(Exception exception) {
            // User confirmation failed. Check exception for the cause.
            Bundle bd = new Bundle();
            // Confirmation failures share the sign-up action, with STATE FAILED and the exception
            // message.
            bd.putString("STATE","FAILED");
            bd.putString("MESSAGE",exception.getMessage());
            sendBundleToActivity(BA_COGNITO_SIGNUP,"STATE", bd);
        }
    };
//xxxxxxxxxxxxxxxxxxxxxxxxxx___________________USER STATE LISTENER_____________xxxxxxxxxxxxxx
    private final UserStateListener mStateListener = new UserStateListener() {
        @Override
        public void onUserStateChanged(UserStateDetails details) {
            // Maps each AWSMobileClient user state onto the static mCognitoState and the
            // mUserIsSignedOut flag.
            switch (details.getUserState()) {
                case GUEST:
                    Log.i("AuthQuickStart", "user is in guest mode");
                    EasyTouch_RV.mCognitoState = false;
                    break;
                case SIGNED_OUT:
                    mUserIsSignedOut = true;
                    Log.i("AuthQuickStart", "user is signed out");
                    EasyTouch_RV.mCognitoState = false;
                    break;
                case SIGNED_IN:
                    Log.i("AuthQuickStart", "user is signed in");
                    EasyTouch_RV.mCognitoState = true;
                    break;
                case SIGNED_OUT_USER_POOLS_TOKENS_INVALID:
                    // The listener is registered in initializeAWSMobileClient before onBind
                    // creates userPool, so it can fire while userPool is still null; SetUserPool
                    // fills it then.
                    if (userPool == null) {
                        SetUserPool();
                    }
                    mUserIsSignedOut = true;
                    Log.i("AuthQuickStart", "need to login again");
                    EasyTouch_RV.mCognitoState = false;
                    break;
                case SIGNED_OUT_FEDERATED_TOKENS_INVALID:
                    if (userPool == null) {
                        SetUserPool();
                    }
                    mUserIsSignedOut = true;
                    Log.i("AuthQuickStart", "user logged in via federation, but currently needs new tokens");
                    EasyTouch_RV.mCognitoState = false;
                    break;
                // Unlisted states only log, leaving both flags unchanged.
                default:
                    Log.e("AuthQuickStart", "unsupported");
            }
        }
    };
//xxxxxxxxxxxxxx __________________ onCreate_________________________  xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    @Override
    public void onCreate() {
        // Setup is deferred to onBind, so an unbound instance has no user pool or token holder.
        super.onCreate();
    }

//xxxxxxxxxxxxxxxxxxxxxxxxxxxx   ON BIND  xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    @Override
    public IBinder onBind(Intent intent) {
        // Blocks until AWSMobileClient finishes initializing, then builds the user pool from the
        // string resources.
        initializeAWSMobileClient();
        String userPoolId = getResources().getString(R.string.user_pool_id);
        String cognitoAppClientId = getResources().getString(R.string.cognito_client_id);
        String cognitoAppClientSecret = getResources().getString(R.string.cognito_client_secret);
        Regions cognitoRegion = Regions.fromName(getResources().getString(R.string.cognito_region));

        // Each bind replaces the pool, the sign-up attributes and the token holder with fresh
        // instances.
        userPool = new CognitoUserPool(getApplicationContext(), userPoolId, cognitoAppClientId, cognitoAppClientSecret, cognitoRegion);
        userAttributes = new CognitoUserAttributes();
        ID_Token_Info = new ID_Token_Class();

        return mBinder_aws;
    }

    /**
     * Same pool setup as onBind without client initialization; used when a tokens-invalid state
     * arrives with no pool.
     */
    private void SetUserPool() {
        String userPoolId = getResources().getString(R.string.user_pool_id);
        String cognitoAppClientId = getResources().getString(R.string.cognito_client_id);
        String cognitoAppClientSecret = getResources().getString(R.string.cognito_client_secret);
        Regions cognitoRegion = Regions.fromName(getResources().getString(R.string.cognito_region));

        userPool = new CognitoUserPool(getApplicationContext(), userPoolId, cognitoAppClientId, cognitoAppClientSecret, cognitoRegion);
        userAttributes = new CognitoUserAttributes();
        ID_Token_Info = new ID_Token_Class();
    }

    private void initializeAWSMobileClient() {
        AWSMobileClient client = AWSMobileClient.getInstance();
        // Count of one: both onResult and onError count down, so the wait below ends whether
        // initialization succeeded or failed.
        CountDownLatch latch = new CountDownLatch(1);
        AWSMobileClient.getInstance().initialize(getApplicationContext(), new Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails userStateDetails) {
                Log.i("INIT", "onResult: " + userStateDetails.getUserState());
                latch.countDown();
            }
            @Override
            public void onError(final Exception e) {
                Log.e("INIT", "Initialization error.", e);
                latch.countDown();
            }
        });
        // wait until the client has finished initializing
        try {
            // The calling thread blocks here until a callback runs.
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the method stops waiting and still adds the listener.
            e.printStackTrace();
        }
        // Registered after initialization so later sign-in and sign-out changes update the flags.
        client.addUserStateListener(mStateListener);
    }
//xxxxxxxxxxxxxxxxxxxxxxxxxxxx___________________________xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
//----------------- user forgot password
  public void userForgotPassword(String email) {
      // First step of a reset: Cognito sends a code and forgotPasswordhandler.getResetCode is
      // called.
      CognitoUser cognitoUser = userPool.getUser(email);
      // Call the forgot password callback
      cognitoUser.forgotPasswordInBackground(forgotPasswordhandler);
    }

//----------------- resend code
    public void resendCode(String email) {
        // Outcome comes back through resendVerificationHandler as
        // AWS_SERVICE_RESEND_CODE_RESPONSE.
        CognitoUser cognitoUser = userPool.getUser(email);
        // Resend the sign-up confirmation code
        cognitoUser.resendConfirmationCodeInBackground(resendVerificationHandler);
    }

    //----------------- user forgot password continue
    public void userForgotPasswordContinue(String verificationCode, String newPassword) {
        // Uses the continuation saved by getResetCode; the final result arrives at
        // forgotPasswordhandler's onSuccess or onFailure.
        forgotPasswordContinuation.setPassword(newPassword);
        forgotPasswordContinuation.setVerificationCode(verificationCode);
        forgotPasswordContinuation.continueTask();
    }
//---------------- Login Command
    public void userLogin() {
        // An empty email sends a CONNECTION FAILED broadcast without any network call.
        if (!EasyTouch_RV.mCurrentUser.eMail.isEmpty()) {
            mCognitoUser = userPool.getUser(EasyTouch_RV.mCurrentUser.eMail);
            // Signing out first clears cached tokens, so getSessionInBackground authenticates with
            // the stored password instead of reusing an old session.
            mCognitoUser.signOut();
            mCognitoUser.getSessionInBackground(authenticationHandler);
        }else{
            Bundle bd = new Bundle();
            bd.putString("STATE","CONNECTION FAILED");
            bd.putString("Exception","Please create an account to log in");
            sendBundleToActivity(BA_COGNITO_CONNECTED,"STATE", bd);
        }
    }

    public void deleteUser() {
       // Needs mCognitoUser set by an earlier userLogin; the result comes back as
       // BA_COGNITO_USER_DELETED.
       mCognitoUser.deleteUserInBackground(deleteUserCallback);
    }

    public void userLogOut() {
        // Without an earlier login attempt there is no user to sign out, so this does nothing.
        if (mCognitoUser != null) {
            mCognitoUser.signOut();
        }
    }
//---------------- Signup / Create account
    public void StartAuthentication( User_Class uc) {
        // The email is both an attribute and the pool username; the result arrives at
        // signUpCallback.
        userAttributes.addAttribute("name",uc.UserName);
        userAttributes.addAttribute("family_name",uc.FamilyName);
        userAttributes.addAttribute("email",uc.eMail);
        // Sign up the user
        userPool.signUpInBackground(uc.eMail, uc.Password, userAttributes, null, signUpCallback);
    }
//---------------- Confirmation_Code for Signup
    public void confirmUser( String eMail_, String verificationcode) {

        // A false second argument means an alias already in use is not forced onto this user; the
        // result goes to confirmationCallback.
        CognitoUser cognitoUser = userPool.getUser(eMail_);
        // Pass the confirmation code from the user
        cognitoUser.confirmSignUpInBackground(verificationcode, false, confirmationCallback);
    }
//xxxxxxxxxxxxxxxxxxxxxxxxxxx ______________ DYNAMO METHODS _____________xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    public void readAccountInfo() {  // customer account access
        // A call made while a read is running is dropped rather than queued.
        if (!readAccountActive) {
            readAccountActive = true;
            new Thread(() -> {
                try {
                    // Loads the row keyed by the email parsed from the ID token; a null result
                    // means the user has no row yet.
                    final AccountAccessDO aado = dynamoDBMapper.load(AccountAccessDO.class, AWS_Service.this.ID_Token_Info._email);
                    // A found row replaces AccountInfo and feeds names, Things and push tokens; a
                    // missing row gets a fresh empty one written by writeEmptyAccountInfo.
                    if (aado != null) {
                        AccountInfo = aado;
                        // Stored names are applied only when the local user name is empty, so
                        // names entered on the device win over the row's.
                        if (EasyTouch_RV.mCurrentUser.UserName.equals("")) {
                            EasyTouch_RV.mCurrentUser.UserName = AccountInfo.get_user_name();
                            EasyTouch_RV.mCurrentUser.FamilyName = AccountInfo.get_user_family_name();
                            SaveUserNames();
                        }
                        CreateThingArray();
                        // Takes the stored value even when it is null; the broadcast below sends a
                        // single space in that case.
                        mPushList = aado.get_push_list();
                        if (AccountInfo.get_push_list() != null) {
                            sendStringToActivity(BA_PUSH_TOKENS, BA_PUSH_TOKENS, AccountInfo.get_push_list());
                        } else {
                            sendStringToActivity(BA_PUSH_TOKENS, BA_PUSH_TOKENS, " ");
                        }
                    } else {
                        //  - Item read does not exist.  Create new Account Info
                        writeEmptyAccountInfo();
                    }
                    readAccountActive = false;
                } catch (Exception e) {
                    // Any failure, including a null mapper, lands here and still clears the guard
                    // so a later read can run.
                    Log.e(LOG_TAG, "Should never get here");
                    readAccountActive = false;
                }
            }).start();
        }
    }

    private void SaveUserNames() {
        if (EasyTouch_RV.mCurrentUser != null ) {
            // Same "user_details" file that saveAllThingsToPreferences writes thing_list into.
            SharedPreferences app_prefs = this.getSharedPreferences("user_details", MODE_PRIVATE);
            app_prefs.edit().putString("userName", EasyTouch_RV.mCurrentUser.UserName).apply();
            app_prefs.edit().putString("familyName", EasyTouch_RV.mCurrentUser.FamilyName).apply();
        }
    }

    public void DeleteDynamoData() {  // customer account access
        new Thread(() -> {
            try {
                // Deletes whatever row AccountInfo holds and reports RESULT SUCCESS or FAILED
                // under AWS_DELETE_DATA.
                dynamoDBMapper.delete(AccountInfo);
                Bundle bd = new Bundle();
                bd.putString("RESULT","SUCCESS");
                sendBundleToActivity(AWS_DELETE_DATA,"STATE", bd);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Should never get here");
                Bundle bd = new Bundle();
                bd.putString("RESULT","FAILED");
                bd.putString("MESSAGE",e.getMessage());
                sendBundleToActivity(AWS_DELETE_DATA,"STATE", bd);
            }
        }).start();
    }


    //xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx readDynamoUpdateInfo xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    public void readDynamoUpdateInfo(String devicetype) {
        new Thread(() -> {
            try {
                final DynamoUpdates updates = dynamoDBMapper.load(DynamoUpdates.class, devicetype);
                if (updates != null) {
                    Updates = updates;
                    Log.d(LOG_TAG, Updates.toString());
                    Bundle bd = new Bundle();
                    bd.putString("DeviceType",Updates.getDeviceType());
                    bd.putString("Action",Updates.getAction());
                    bd.putString("Port",Updates.getPort());
                    bd.putString("RevCheckMode",Updates.getRevCheckMode());
                    bd.putString("Revision",Updates.getRevision());
                    bd.putString("WebServer",Updates.getWebServer());
                    bd.putString("WebURL",Updates.getWebURL());
                    sendBundleToActivity(BA_DYNAMO_UPDATES,"UPDATE", bd);
                }else {
                    Log.d(LOG_TAG,"Not found");
                    Bundle bd = new Bundle();
                    bd.putString("DeviceType",devicetype);
                    bd.putString("Action","");
                    bd.putString("Port","");
                    bd.putString("RevCheckMode","");
                    // Receivers always get a Revision string, even when no row exists for the
                    // device type.
                    bd.putString("Revision","0.0.0.0");
                    bd.putString("WebServer","");
                    bd.putString("WebURL","");
                    sendBundleToActivity(BA_DYNAMO_UPDATES,"UPDATE", bd);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Should never get here");
            }
        }).start();
    }

    //xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx readDynamoBetaUpdateInfo xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
    public void readDynamoBetaUpdateInfo(String devicetype) {
        // Same flow as readDynamoUpdateInfo against the beta table, broadcasting
        // BA_BETA_DYNAMO_UPDATES.
        new Thread(() -> {
            try {
                final DynamoBetaUpdates updates = dynamoDBMapper.load(DynamoBetaUpdates.class, devicetype);
                if (updates != null) {
                    BetaUpdates = updates;
                    Log.d(LOG_TAG, Updates.toString());
                    Bundle bd = new Bundle();
                    bd.putString("DeviceType",BetaUpdates.getDeviceType());
                    bd.putString("Action",BetaUpdates.getAction());
                    bd.putString("Port",BetaUpdates.getPort());
                    bd.putString("RevCheckMode",BetaUpdates.getRevCheckMode());
                    bd.putString("Revision",BetaUpdates.getRevision());
                    bd.putString("WebServer",BetaUpdates.getWebServer());
                    bd.putString("WebURL",BetaUpdates.getWebURL());
                    sendBundleToActivity(BA_BETA_DYNAMO_UPDATES,"UPDATE", bd);
                }else {
                    Log.d(LOG_TAG,"Not found");
                    Bundle bd = new Bundle();
                    bd.putString("DeviceType",devicetype);
                    bd.putString("Action","");
                    bd.putString("Port","");
                    bd.putString("RevCheckMode","");
                    bd.putString("Revision","0.0.0.0");
                    bd.putString("WebServer","");
                    bd.putString("WebURL","");
                    sendBundleToActivity(BA_BETA_DYNAMO_UPDATES,"UPDATE", bd);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Should never get here");
            }
        }).start();
    }


//---------------writeEmptyAccountInfo is for customers that don't have a Dynamo account  ---------------------
    private void writeEmptyAccountInfo() { // customer account access
        // Builds a new row from the ID token fields, with an empty Things list and the current
        // push list.
        final AccountAccessDO aado = new AccountAccessDO();
        aado.setUserEmail(ID_Token_Info._email);
        aado.set_user_name(ID_Token_Info._name);
        aado.set_user_family_name(ID_Token_Info._family_name);
        aado.set_thing_list("{\"Things\":[]}");
        aado.set_push_list(mPushList);
        // The save runs off the calling thread; AccountInfo is replaced with the new row whether
        // or not the save succeeds.
        new Thread(() -> {
            try {
                dynamoDBMapper.save(aado);
            } catch (Exception e) {
                Log.e(LOG_TAG, "write Account Info error.");
            }
            // Held even when the save failed, so a later UpdateAccountInfo saves the record.
            AccountInfo = aado;
        }).start();
        // Sent right away, before the save thread finishes, carrying the empty Things JSON.
        sendStringToActivity(DYNAMO_CREATED_NEW_USER,"THINGS",aado.get_thing_list());
    }

    //------------- CreateThingArray() reads the JSON string from AccountInfo and creates an Array
    private void CreateThingArray() {
        // A null thing_list leaves mThingArray and the preferences untouched.
        if (AccountInfo.get_thing_list() != null) {
            // Cleared before parsing, so a JSON error midway leaves only the Things read before
            // it, and those are still saved to preferences below.
            EasyTouch_RV.mThingArray.clear();
            try {
                JSONObject jObj = new JSONObject(AccountInfo.get_thing_list());
                JSONArray jarray = jObj.getJSONArray("Things");
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject obj = jarray.getJSONObject(i);
                    final Thing thing = new Thing();
                    // optString returns an empty string for missing keys; the JSON key "Name"
                    // fills NameOrLocation.
                    thing.Serial_number = obj.optString("Serial_number");
                    thing.Control_Type = obj.optString("Control_Type");
                    thing.Paired = obj.optString("Paired");
                    thing.NameOrLocation = obj.optString("Name");
                    thing.FW_Rev = obj.optString("FW_Rev");
                    EasyTouch_RV.mThingArray.add(thing);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON error.");
            }
            // Rewrites preferences from the rebuilt array and broadcasts DYNAMO_UPDATED.
            saveAllThingsToPreferences();  // update the JSON
        }
    }
//----------- Stores a new push list and updates the account info
    public void UpdatePushList(String push_list) {
        // Replaces the push list, then saves the whole row with it.
        mPushList = push_list;
        UpdateAccountInfo();
    }

//---------------- UpdateAccountInfo using AccountInfo, ID_Token_Info, mThing Array  ------------------
    public void UpdateAccountInfo() {
        // aado is the same object as AccountInfo, so the changes below apply to it at once, even
        // if the save never runs.
        final AccountAccessDO aado = AccountInfo;
        try {
            // Blank names in the row are filled from the ID token; names already present are kept.
            if ((aado.get_user_name() == null) || (aado.get_user_name().isEmpty())) {
                aado.set_user_name(ID_Token_Info._name);
            }
            if ((aado.get_user_family_name() == null) || (aado.get_user_family_name().isEmpty())) {
                aado.set_user_family_name(ID_Token_Info._family_name);
            }
        }catch (Exception e){
            Log.e(LOG_TAG,"update Account Info error.");
        }
        // Email, push list and Things are always overwritten from current state before saving.
        aado.setUserEmail(ID_Token_Info._email);
        aado.set_push_list(mPushList);
        aado.set_thing_list(BuildThingJSON());
        new Thread(() -> {
            // Saves only after a login has built the mapper and while Cognito is signed in;
            // otherwise the changes stay only in memory.
            if(dynamoDBMapper != null && EasyTouch_RV.mCognitoState) {
                try {
                    dynamoDBMapper.save(aado);
                    AccountInfo = aado;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "update Account Info error.");
                }
            }
        }).start();
    }
//--------------AddUpdateThing does an Add Thing if serial number is new
// or an Update Thing if the serial number is already in mThingArray.
// Either way the Thing list is updated with the new Thing data
    public void AddUpdateThing(Thing newthing) {
        // first update the mThingArray; if the serial number matches then remove that item
        for (int i = 0; i < EasyTouch_RV.mThingArray.size(); i++) {
            // Matches by serial number. Forcing i to the size ends the loop after the first match,
            // so only one entry is removed. For example, [A,B,C] with a new B removes index 1,
            // then appends B to give [A,C,B], so an updated Thing moves to the end.
            if (newthing.Serial_number.equals(EasyTouch_RV.mThingArray.get(i).Serial_number)) {
                EasyTouch_RV.mThingArray.remove(i);
                i = EasyTouch_RV.mThingArray.size();  // force breakout of the for loop
            }
        }
        EasyTouch_RV.mThingArray.add(newthing);
        // Writes the new list to Dynamo and then to preferences. Each of them builds the JSON
        // from mThingArray through BuildThingJSON.
        UpdateAccountInfo();  // this calls the dynamoDBMapper.save to update the data at Dynamo
        //  Preferences need to be saved as well.
        saveAllThingsToPreferences();
    }

    private void saveAllThingsToPreferences() {
        // Same builder as UpdateAccountInfo, so the preferences copy matches what was sent to
        // DynamoDB.
        String ST = BuildThingJSON();
        SharedPreferences app_prefs = this.getSharedPreferences("user_details",MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();
        editor.putString("thing_list",ST);
        editor.apply();
        sendStringToActivity(DYNAMO_UPDATED,DYNAMO_UPDATED," ");
    }

    /**
     * Builds the thing list's JSON from mThingArray, for both the Dynamo copy (UpdateAccountInfo)
     * and the preferences copy, so the two match.
     */
    private String BuildThingJSON() {
        // Fields are appended raw except NameOrLocation, which JSONObject.quote escapes and wraps
        // in quotes.
        StringBuilder ST = new StringBuilder();
        //create the JSON
        ST.append("{\"Things\":[");
        for (Thing t : EasyTouch_RV.mThingArray) {
            ST.append("{\"Control_Type\" : \"").append(t.Control_Type);
            ST.append("\",\"Serial_number\" : \"").append(t.Serial_number);
            ST.append("\",\"FW_Rev\" : \"").append(t.FW_Rev);
            ST.append("\",\"Paired\" : \"").append(t.Paired);
            ST.append("\",\"Name\" : ").append(JSONObject.quote(t.NameOrLocation)).append("},");
        }
        // The opening text is 11 characters. An empty array leaves the length at 11 and yields
        // {"Things":[]}, while any Thing adds more and leaves a trailing comma to remove.
        if (ST.length() > 11) {  // at least one Thing was appended
            ST.deleteCharAt(ST.length() - 1);  // delete that last comma
        }
        ST.append("]}");
        return ST.toString();
    }

    //----------RemoveThing(position) will remove that Thing from Dynamo Account Info------
    public void RemoveThing(int position) {
        // position must be a valid index into mThingArray, or remove throws before anything is
        // saved.
        EasyTouch_RV.mThingArray.remove(position);
        UpdateAccountInfo();  // this should update the dynamo DB at AWS
        saveAllThingsToPreferences();
    }

//xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx SEND BUNDLE TO ACTIVITY xxxxxxxxxxxxxxxxxxxxxxxxxxx
    private void sendStringToActivity ( String action, String key, String value) {
        // Sends a single string extra as an in-process local broadcast; only receivers registered
        // with LocalBroadcastManager for this action get it.
        Intent i = new Intent(action);
        i.putExtra(key,value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Wraps a whole Bundle as one extra under the given key, so receivers read the bundle first
     * and then its fields.
     */
    private void sendBundleToActivity ( String action, String key, Bundle value) {
        Intent i = new Intent(action);
        i.putExtra(key,value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


}
