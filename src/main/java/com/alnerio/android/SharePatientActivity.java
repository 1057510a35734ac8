/*
 * Shares the patient currently selected on the application object with an email address that the
 * user types. onCreate reads the patient's "id" and sets up the keyboard-driven scroll toggle. It
 * also adds an email watcher that shows the send button only while text is present, and a click
 * listener whose send path calls APICalls.sharePatient and opens LoadingActivity in
 * "share_patient" mode. A local receiver, registered in onCreate and removed in onDestroy, closes
 * this screen on a "patient_shared" broadcast, and onResume fills in the patient's name.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SharePatientActivity extends Activity {
    //softkeyboard
    private SoftKeyboard softKeyboard;
    //views
    private ScrollView mScrollView;
    private EditText emailField;
    private View sendButton;
    //click
    private View.OnClickListener mClickListener;
    //application instance
    private EkoAndroid applicationBase;
    //pid
    private String patientId;
    //receiver
    private BroadcastReceiver mReceiver;
    private static final String TAG = SharePatientActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get layout view */
        this.setContentView(R.layout.share_patient);
        /* Get application reference */
        applicationBase = (EkoAndroid) this.getApplicationContext();
        /* Get patient String */
        try {
            // The id is read once here and kept for the send path. If the selected patient has no
            // readable "id", the activity is finished, with details logged only in debug builds.
            patientId = applicationBase.selectedPatient.getString("id");
        } catch (Exception ex) {
            if (Constants.DEBUG) {
                Log.e(TAG, "patient info json corrupted");
                ex.printStackTrace();
            }
            finish();
        }
        // Set up scrollview
        mScrollView = (ScrollView) this.findViewById(R.id.share_patient_scroll);
        // Scrolling is enabled only while the soft keyboard is up, through the callback below.
        mScrollView.setEnabled(false);
        // Set up SoftKeyboard listener
        ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.softKeyboard = new SoftKeyboard(rootView, im);
        this.softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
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
        // start views
        sendButton = this.findViewById(R.id.share_patient_send);
        emailField = (EditText) this.findViewById(R.id.share_patient_email);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The send button is VISIBLE while the field holds at least one character and GONE
                // when it is empty; the state checks skip redundant visibility changes.
                if (s.length() > 0) {
                    if (sendButton.getVisibility() == View.GONE)
                        sendButton.setVisibility(View.VISIBLE);
                } else {
                    if (sendButton.getVisibility() == View.VISIBLE)
                        sendButton.setVisibility(View.GONE);
                }
            }
        });
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.share_patient_cancel: {//button cancel clicked
                        finish();
                        break;
                    }
                    case R.id.share_patient_send: {//button send clicked
                        String email = emailField.getText().toString();
                        // An empty address only shows a toast, and nothing is sent.
                        if (email.length() == 0) {
                            Toast.makeText(getBaseContext(), "Email can't be empty", Toast.LENGTH_SHORT).show();
                        } else {
                            // The share request is sent before the loading screen opens on top.
                            // This activity stays underneath and is closed by the receiver.
                            APICalls.sharePatient(patientId, email, applicationBase);
                            Intent intent = new Intent(getBaseContext(), LoadingActivity.class);
                            intent.putExtra("activity_mode", "share_patient");
                            startActivity(intent);
                        }
                        break;
                    }
                }
            }
        };
        this.findViewById(R.id.share_patient_cancel).setOnClickListener(mClickListener);
        this.sendButton.setOnClickListener(mClickListener);
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "patient_shared":
                        finish();
                        break;
                }
            }
        };
        // The receiver is registered in onCreate rather than onResume, so the broadcast still
        // arrives while LoadingActivity covers this screen.
        IntentFilter intentFilter = new IntentFilter("patient_shared");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        this.softKeyboard.unRegisterSoftKeyboardCallback();
    }

    protected void onResume() {
        super.onResume();
        try {
            // The name is rebuilt on every resume from the current selectedPatient. If formatting
            // throws, the trace is printed and the label keeps its previous text.
            String patientName = String.format(getString(R.string.share_patient_name), Utils.getPatientNameString(applicationBase.selectedPatient, true));
            ((TextView) this.findViewById(R.id.share_patient_name)).setText(patientName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
