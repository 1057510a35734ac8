/*
 * Drives the login and sign-up screen: one form toggles between the two modes, checks input,
 * starts the matching network call through APICalls and opens LoadingActivity while it runs.
 * Results come back as local broadcasts that ResponseReceiver turns into a move to
 * MainPanelActivity or to ErrorActivity. A single buttonEnabled flag keeps taps from launching a
 * second screen until the activity resumes, validation fails or a broadcast arrives. On creation
 * it also checks Bluetooth LE support, asks to turn Bluetooth on and asks for coarse location on
 * API 23 and up, clearing the application's bleEnabled flag when support or permission is missing.
 */
package com.alnerio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class LoginActivity extends Activity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Kept in a field so the listener object passed to CrashManager on each resume stays
     * referenced by the activity.
     */
    private AutoCrashManagerListener mCrashListener;
    private EkoAndroid applicationBase;

    /**
     * Request codes that tie startActivityForResult and requestPermissions calls to the switch
     * cases in onActivityResult and onRequestPermissionsResult.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    public static final int REQUEST_LOCATION_PERMISSION = 2;

    /**
     * Tells the crash library to send stored crash reports without asking the user first.
     */
    public class AutoCrashManagerListener extends CrashManagerListener {

        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    }

    private void checkForCrashes() {
        mCrashListener = new AutoCrashManagerListener();
        // Called from onResume, so registration repeats every time the screen comes back to the
        // front.
        CrashManager.register(this, "00000000000000000000000000000000", mCrashListener);
    }

    private ResponseReceiver mReceiver;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private View mForgotPassword;
    private TextView mButton;
    private TextView mSwitch;
    private TextView mQuestion;
    private ScrollView mScrollView;

    /**
     * True while the form shows the sign-up fields; resetFields forces it back to false, so each
     * resume or pause returns to login mode.
     */
    private boolean signUp;
    /**
     * Tap gate shared by the link spans, the click listener, validation and the receiver; it is
     * cleared before leaving for another screen and set again in onResume, on a failed validation
     * or on any broadcast.
     */
    private boolean buttonEnabled = true;

    private SoftKeyboard softKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_in);

        applicationBase = (EkoAndroid) getApplicationContext();

        ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
        InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        softKeyboard = new SoftKeyboard(rootView, im);
        // Scrolling is enabled only while the keyboard is up, when the form may be partly hidden;
        // the callbacks are posted to the UI thread before the ScrollView is touched.
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                mScrollView.setEnabled(false);
            }
        });
    }

            @Override
            public void onSoftKeyboardShow() {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                mScrollView.setEnabled(true);
            }
        });
    }
});

        mFirstName = (EditText) findViewById(R.id.log_in_first_name);
        mLastName = (EditText) findViewById(R.id.log_in_last_name);
        mEmail = (EditText) findViewById(R.id.log_in_email);
        mPassword = (EditText) findViewById(R.id.log_in_password);
        mConfirmPassword = (EditText) findViewById(R.id.log_in_confirm_password);
        mForgotPassword = findViewById(R.id.log_in_forgot_password);
        mButton = (TextView) findViewById(R.id.log_in_log_in);
        mSwitch = (TextView) findViewById(R.id.log_in_switch);
        mQuestion = (TextView) findViewById(R.id.log_in_question);
        mScrollView = (ScrollView) findViewById(R.id.log_in_scroll);

        // Starts disabled to match the keyboard being hidden when the screen opens.
        mScrollView.setEnabled(false);

        String terms = "By continuing, you agree to our Terms and Privacy Policy";

        SpannableString termsConditions = new SpannableString(terms);

        // Both spans clear buttonEnabled before starting WebActivity, so a double tap opens only
        // one page; the extra tells WebActivity which document to load.
        ClickableSpan loadTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (buttonEnabled) {
                    buttonEnabled = false;
                    Intent intent = new Intent(getBaseContext(), WebActivity.class);
                    intent.putExtra("extras_task", "get_terms");
                    startActivity(intent);}
            }
        };

        ClickableSpan loadConditions = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (buttonEnabled) {
                    buttonEnabled = false;
                    Intent intent = new Intent(getBaseContext(), WebActivity.class);
                    intent.putExtra("extras_task", "get_conditions");
                    startActivity(intent);
                }
            }
        };

        // The first capital T in the sentence is at index 32, so the Terms span covers 32 to 37;
        // the first capital P is at 42, giving 42 to 56 for "Privacy Policy". Changing the wording
        // can move these capitals and shift the links.
        termsConditions.setSpan(loadTerms, terms.indexOf("T"), terms.indexOf("T") + "Terms".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsConditions.setSpan(loadConditions, terms.indexOf("P"), terms.indexOf("P") + "Privacy Policy".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) findViewById(R.id.log_in_terms_conditions)).setText(termsConditions);
        ((TextView) findViewById(R.id.log_in_terms_conditions)).setMovementMethod(LinkMovementMethod.getInstance());

        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every branch is ignored while the gate is closed, including the mode switch.
                if (buttonEnabled) {
                    switch (v.getId()) {
                        case R.id.log_in_forgot_password:
                            buttonEnabled = false;
                            Intent passwordIntent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
                            startActivity(passwordIntent);
                            break;
                        case R.id.log_in_switch:
                            // Switching modes changes only visibility and labels and leaves the
                            // gate open, because no screen is started.
                            signUp = !signUp;
                            updateLayout();
                            break;
                        case R.id.log_in_log_in:
                            // The gate closes before validation; checkSignUpFields reopens it on
                            // any failure, while a passed check or a login leaves it closed until
                            // a broadcast or onResume.
                            buttonEnabled = false;
                            if (signUp) {
                                String firstName = mFirstName.getText().toString();
                                String lastName = mLastName.getText().toString();
                                String email = mEmail.getText().toString();

                                String password = mPassword.getText().toString();
                                String confirmPassword = mConfirmPassword.getText().toString();

                                // The API call is fired first and LoadingActivity is opened next;
                                // its result reaches this activity later through the registered
                                // receiver.
                                if (checkSignUpFields(firstName, lastName, email, password, confirmPassword)) {
                                    APICalls.createUser(email, firstName, lastName, password, confirmPassword, applicationBase);
                                    Intent signUpIntent = new Intent(getBaseContext(), LoadingActivity.class);
                                    signUpIntent.putExtra("activity_mode", "create_account");
                                    startActivity(signUpIntent);
                                }
                            } else {
                                // Login sends the fields as typed, with no local checks, and
                                // leaves the server to reject empty or wrong values.
                                APICalls.requestLogIn(mEmail.getText().toString(), mPassword.getText().toString(), applicationBase);
                                Intent logInIntent = new Intent(getBaseContext(), LoadingActivity.class);
                                logInIntent.putExtra("activity_mode", "logging_in");
                                startActivity(logInIntent);
                            }
                            break;
                        default:
                            if (Constants.DEBUG) {
                                Log.e(TAG, "onclick id not recognized");
                            }
                    }
                }
            }
        };

        // Fills the email field from the default preferences, or with an empty string if no email
        // is stored; resetFields never clears this field.
        String defaultEmail = PreferenceManager.getDefaultSharedPreferences(applicationBase).getString("email", "");

        mEmail.setText(defaultEmail);

        mButton.setOnClickListener(mClickListener);
        mSwitch.setOnClickListener(mClickListener);
        mForgotPassword.setOnClickListener(mClickListener);

        // Registered before the Bluetooth checks so that the early return below cannot skip it and
        // onDestroy always has a receiver to remove. Only these actions reach ResponseReceiver.
        IntentFilter filter = new IntentFilter("login_authorized");
        filter.addAction("restart_app");
        filter.addAction("no_internet_connection");
        filter.addAction("server_timed_out");
        filter.addAction("authentication_error");
        filter.addAction("server_error");
        filter.addAction("client_error");
        filter.addAction("general_error");
        filter.addAction("token_invalid");
        filter.addAction("token_check_failed");
        filter.addAction("load_recording_error");
        filter.addAction("upload_error");
        filter.addAction("download_error");
        mReceiver = new ResponseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Devices without BLE skip every Bluetooth and location step that follows.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            applicationBase.bleEnabled = false;
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // An adapter that exists but is off triggers the system enable prompt; the answer arrives
        // in onActivityResult under REQUEST_BLUETOOTH_PERMISSION.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_PERMISSION);
        }

        // A null adapter means no Bluetooth hardware is reachable, so BLE is turned off for the
        // app.
        if (mBluetoothAdapter == null) {
            applicationBase.bleEnabled = false;
            Toast.makeText(this, "Error: BLE not supported", Toast.LENGTH_SHORT).show();
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission checks exist only from API 23; on older versions the location
                // permission is granted at install. The explanation dialog is shown first and the
                // real request starts only when it is dismissed.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("This app needs location access");
                    builder.setMessage("Please grant location access so this app can detect devices.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                            }
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and the keyboard callback that onCreate set up, so neither
        // outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        softKeyboard.unRegisterSoftKeyboardCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForCrashes();
        // Reopening the gate here lets the user act again after coming back from any screen this
        // activity started.
        buttonEnabled = true;
        resetFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is closed and the form cleared whenever the screen leaves the front, so
        // passwords do not stay in the fields.
        softKeyboard.closeSoftKeyboard();
        resetFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_BLUETOOTH_PERMISSION:
                // A refusal only shows a notice; bleEnabled is left as it was.
                if (resultCode == Activity.RESULT_CANCELED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since bluetooth permission has not been fully granted, this app will not be able to utilize its bluetooth based functions.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "coarse location permission granted");
                    }
                } else {
                    // A denied or empty result turns off BLE for the app; the notice says a
                    // restart is needed because the permission is only requested in onCreate.
                    applicationBase.bleEnabled = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since bluetooth permission has not been fully granted, this app will not be able to utilize its bluetooth based functions. Please restart app if you decided to enable bluetooth features later.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is brought back with a new intent, the password field is emptied and
        // the other fields are kept.
        mPassword.setText("");
    }

    /**
     * Shows the name and confirm fields only in sign-up mode and the forgot-password link only in
     * login mode, and swaps the button, question and switch labels to match signUp.
     */
    private void updateLayout() {
        if (signUp) {
            mFirstName.setVisibility(View.VISIBLE);
            mLastName.setVisibility(View.VISIBLE);
            mConfirmPassword.setVisibility(View.VISIBLE);
            mForgotPassword.setVisibility(View.GONE);
            mButton.setText("Sign Up");
            mQuestion.setText("Already in Eko?");
            mSwitch.setText("Log In");
        } else {
            mFirstName.setVisibility(View.GONE);
            mLastName.setVisibility(View.GONE);
            mConfirmPassword.setVisibility(View.GONE);
            mForgotPassword.setVisibility(View.VISIBLE);
            mButton.setText("Log In");
            mQuestion.setText("New to Eko?");
            mSwitch.setText("Sign Up");
        }
    }

    /**
     * Clears every field but email and returns to login mode through updateLayout, so the view
     * matches signUp = false.
     */
    private void resetFields() {
        mFirstName.setText("");
        mLastName.setText("");
        mPassword.setText("");
        mConfirmPassword.setText("");
        signUp = false;
        updateLayout();
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, with one toast. For
     * example, password "abc" with confirm "abc" passes the empty checks and fails the length
     * rule; "abcdefgh" with "abcdefgi" passes length and fails the match. Length counts
     * characters, so a field of spaces counts as filled.
     */
    private boolean checkSignUpFields(String firstName, String lastName, String email, String password,
                                      String confirmPassword) {
        boolean isValid = false;
        if (firstName.length() == 0) {
            Toast.makeText(this, "First Name cannot be empty", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (lastName.length() == 0) {
            Toast.makeText(this, "Last Name cannot be empty", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (email.length() == 0) {
            Toast.makeText(this, "Email cannot be empty", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (password.length() == 0) {
            Toast.makeText(this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (confirmPassword.length() == 0) {
            Toast.makeText(this, "Confirm Password cannot be empty", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (password.length() < 8) {
            Toast.makeText(this, "Password length needs to be at least 8", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "Password and Confirm Password do not match", Toast.LENGTH_SHORT).show();
            buttonEnabled = true;
        } else {
            isValid = true;
        }

        return isValid;
    }

    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent nextIntent;
            // The filter set up in onCreate decides which actions can arrive here; apart from
            // login_authorized, every one of them is an error.
            switch (intent.getAction()) {
                case "login_authorized":
                    // Reopening the gate lets the user act again when they come back to this
                    // screen.
                    buttonEnabled = true;
                    nextIntent = new Intent(context, MainPanelActivity.class);
                    startActivity(nextIntent);
                    break;
                default:
                    buttonEnabled = true;
                    nextIntent = new Intent(context, ErrorActivity.class);
                    // ErrorActivity gets the broadcast action unchanged as its intent action, so
                    // it can tell which error happened.
                    nextIntent.setAction(intent.getAction());
                    startActivity(nextIntent);
            }
        }
    }
}
