/*
 * Shows a form for editing the selected patient's first name, last name, date of birth and
 * identifier, and sends the edits to the server. onCreate reads the patient id from
 * applicationBase.selectedPatient, then wires the fields, the keyboard callback and the buttons.
 * It registers a local receiver and asks for the patient's current data. The
 * "patient_info_updated" broadcast fills the form from selectedPatient. Confirm sends the typed
 * values and opens the loading screen, and the "patient_info_edited" broadcast then closes this
 * screen.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class EditPatientActivity extends Activity {
    private static final String TAG = EditPatientActivity.class.getSimpleName();
    private EkoAndroid applicationBase;
    private EditText firstNameField, lastNameField, dobField, identifierField;
    private String patientId;
    private ResponseReceiver mReceiver;
    private ScrollView mScrollView;
    private View.OnClickListener mClickListener;
    private SoftKeyboard softKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds selectedPatient and is passed to both APICalls requests
        // below.
        applicationBase = (EkoAndroid) getApplicationContext();
        setContentView(R.layout.edit_patient);

        firstNameField = (EditText) findViewById(R.id.edit_patient_first_name);
        lastNameField = (EditText) findViewById(R.id.edit_patient_last_name);
        identifierField = (EditText) findViewById(R.id.edit_patient_patient_id);
        dobField = (EditText) findViewById(R.id.edit_patient_dob);
        mScrollView = (ScrollView) findViewById(R.id.edit_patient_scroll);
        // Disabled here so the form starts unscrollable before any keyboard event has arrived.
        mScrollView.setEnabled(false);

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        softKeyboard = new SoftKeyboard(rootView, im);
        // Scrolling is only enabled while the soft keyboard is visible
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

            @Override
            public void onSoftKeyboardHide() {
                // View changes are posted with runOnUiThread so they run on the UI thread
                // whichever thread makes the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.setEnabled(false);
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.setEnabled(true);

                    }
                });
            }

        });

        try {
            // A null selectedPatient, or one without an "id" key, throws here and the screen is
            // finished.
            patientId = applicationBase.selectedPatient.getString("id");
        } catch (Exception e1) {
            if (Constants.DEBUG) Log.e(TAG, "patient info json corrupted");
            finish();
        }

        dobField.addTextChangedListener(new Utils.DateFormatEnforser(dobField));

        dobField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When Done is pressed and the text ends with the letter "y", the whole field is
                // cleared; for example "01y" becomes empty while "01" is kept.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String dateString = v.getText().toString();
                    if (dateString.length() > 0) {
                        if (dateString.substring(dateString.length() - 1).equals("y")) {
                            v.setText("");
                        }
                    }
                }
                // Returning false leaves the Done action unconsumed, so the platform's default
                // handling still runs after this check.
                return false;
            }
        });

        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.edit_patient_confirm: {
                        String firstName = firstNameField.getText().toString();
                        String lastName = lastNameField.getText().toString();
                        // The date is converted with Utils.dobEditToServer before sending, while
                        // the other three fields are sent exactly as typed.
                        String dob = Utils.dobEditToServer(dobField.getText().toString());
                        String identifier = identifierField.getText().toString();
                        // The outcome is not awaited here; this screen closes when the
                        // "patient_info_edited" broadcast reaches ResponseReceiver.
                        APICalls.updatePatientInfo(patientId, firstName, lastName, dob, identifier, applicationBase);

                        Intent loadingIntent = new Intent(getBaseContext(), LoadingActivity.class);
                        loadingIntent.putExtra("activity_mode", "edit_patient");
                        startActivity(loadingIntent);
                        break;
                    }
                    case R.id.edit_patient_cancel:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.edit_patient_confirm).setOnClickListener(mClickListener);
        findViewById(R.id.edit_patient_cancel).setOnClickListener(mClickListener);

        IntentFilter filter = new IntentFilter("patient_info_updated");
        filter.addAction("patient_info_edited");
        mReceiver = new ResponseReceiver();
        // Registered in onCreate and removed in onDestroy, so broadcasts still arrive while the
        // loading screen covers this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Fetched once, so coming back from another screen keeps text the user typed but did not
        // save.
        APICalls.getPatientInfo(patientId, applicationBase);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is closed whenever this screen is paused, including when the loading screen
        // opens over it.
        softKeyboard.closeSoftKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations made in onCreate are undone here so the receiver and keyboard
        // callback do not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        softKeyboard.unRegisterSoftKeyboardCallback();
    }

    /**
     * "patient_info_updated" copies first_name, last_name, dob and identifier from
     * applicationBase.selectedPatient into the form, and "patient_info_edited" closes the screen.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "patient_info_updated":
                    try {
                        firstNameField.setText(applicationBase.selectedPatient.getString("first_name"));
                        lastNameField.setText(applicationBase.selectedPatient.getString("last_name"));
                        // The stored date goes through Utils.dobServerToEdit before it is shown,
                        // the counterpart of dobEditToServer used on Confirm.
                        dobField.setText(Utils.dobServerToEdit(applicationBase.selectedPatient.getString("dob")));
                        identifierField.setText(applicationBase.selectedPatient.getString("identifier"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    break;
                case "patient_info_edited":
                    finish();
                    break;
                default:
                    if (Constants.DEBUG) Log.e(TAG, "action not recognized.");
                    break;
            }
        }
    }
}
