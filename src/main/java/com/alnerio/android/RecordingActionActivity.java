/*
 * Shows the outcome of saving a recording, chosen by the boolean extra EXTRAS_SUCCESS, and offers
 * three ways back to MainPanelActivity. On success the selected patient becomes the current
 * patient on the application object. Each option starts the main panel with CLEAR_TOP and an
 * action string that the main panel receives with the intent. onResume fills the message and the
 * patient-option text with the selected patient's name and, on failure, switches to the failure
 * background and icon.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordingActionActivity extends Activity {

    private static final String TAG = RecordingActionActivity.class.getSimpleName();

    /**
     * Intent extra key read in onCreate; a missing extra counts as failure, since the default is
     * false.
     */
    public static final String EXTRAS_SUCCESS = "is_successful";

    private EkoAndroid applicationBase;

    private boolean isSuccessful = false;

    private TextView mMessage;
    private TextView mOption;
    private ImageView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_actions);

        applicationBase = (EkoAndroid) getApplicationContext();

        mIndicator = (ImageView) findViewById(R.id.recording_actions_result_indicator);

        isSuccessful = getIntent().getBooleanExtra(EXTRAS_SUCCESS, false);

        if (isSuccessful) {
            // Promoted only on success, so after a failed save currentPatient keeps its earlier
            // value.
            applicationBase.currentPatient = applicationBase.selectedPatient;
        }

        mMessage = (TextView) findViewById(R.id.recording_actions_message);
        mOption = (TextView) findViewById(R.id.recording_actions_option_patient);

        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.recording_actions_option_return:
                        Intent returnToActionsIntent = new Intent(getBaseContext(), MainPanelActivity.class);
                        returnToActionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The return action depends on the outcome: back_to_static_recording after
                        // success, back_to_temp_recording after failure.
                        if (isSuccessful) {
                            returnToActionsIntent.setAction("back_to_static_recording");
                        } else {
                            returnToActionsIntent.setAction("back_to_temp_recording");
                        }
                        startActivity(returnToActionsIntent);
                        break;
                    case R.id.recording_actions_option_patient:
                        Intent toPatientIntent = new Intent(getBaseContext(), MainPanelActivity.class);
                        toPatientIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        toPatientIntent.setAction("to_patient");
                        startActivity(toPatientIntent);
                        break;
                    case R.id.recording_actions_option_new:
                        Intent newRecordingIntent = new Intent(getBaseContext(), MainPanelActivity.class);
                        newRecordingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newRecordingIntent.setAction("new_recording");
                        startActivity(newRecordingIntent);
                        break;
                }
            }
        };

        findViewById(R.id.recording_actions_option_return).setOnClickListener(mClickListener);
        findViewById(R.id.recording_actions_option_patient).setOnClickListener(mClickListener);
        findViewById(R.id.recording_actions_option_new).setOnClickListener(mClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An exception anywhere while building the texts is caught and printed, so the screen
        // stays open with whatever was set before it.
        try {
            // Recomputed on every resume, so a change to selectedPatient while the screen was
            // hidden shows when it returns.
            String fullName = Utils.getPatientNameString(applicationBase.selectedPatient, true);

            String message;
            if (!isSuccessful) {
                findViewById(R.id.recording_actions_background)
                        .setBackgroundColor(getResources().getColor(R.color.colorBackgroundDarkMoreAccent));
                mIndicator.setImageResource(R.drawable.recording_save_fail);
                // The icon size is given in dp and converted to pixels with the display density;
                // e.g. at density 2.0 the failure icon is laid out at 148 by 86 pixels and
                // stretched to fit by FIT_XY.
                final float scale = getResources().getDisplayMetrics().density;
                mIndicator.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) (74 * scale), (int) (43 * scale)));
                mIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
                message = String.format(getString(R.string.recording_action_fail_message), fullName);
            } else {
                message = String.format(getString(R.string.recording_action_success_message), fullName);
            }
            String option = String.format(getString(R.string.recording_action_patient_profile), fullName);

            mMessage.setText(message);
            mOption.setText(option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
