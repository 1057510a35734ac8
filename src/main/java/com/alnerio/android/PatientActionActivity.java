/*
 * Offers edit, share and delete actions for the patient held in the application's selectedPatient
 * JSON. onCreate reads the patient's id and shared flag, then either greys out edit and share and
 * explains who shared the patient, or wires those two actions. Edit and share hide this activity's
 * content while the next screen is shown, and onResume makes it visible again on return. Delete
 * hands the id and shared flag to the delete screen, and cancel closes this one.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class PatientActionActivity extends Activity {

    private static final String TAG = PatientActionActivity.class.getSimpleName();

    private EkoAndroid applicationBase;
    private boolean shared;
    private String patientId;
    private ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_action);

        // get hold of the application
        applicationBase = (EkoAndroid)getApplicationContext();

        // reassign root view
        rootView = (ViewGroup)findViewById(android.R.id.content);

        // get useful data
        try {
            // Both keys must be present with the right types; a missing or mistyped value sends
            // control to the catch, which finishes the activity.
            patientId = applicationBase.selectedPatient.getString("id");
            shared = applicationBase.selectedPatient.getBoolean("shared");
        } catch (Exception e) {
            if (Constants.DEBUG) {
                Log.e(TAG, "patient info json corrupted");
                e.printStackTrace();
            }

            finish();
        }

        // Edit and share start their activities without extras, while delete passes the id, the
        // shared flag and the delete_patient task.
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case (R.id.patient_action_edit): {
                        Intent intentEdit = new Intent(getBaseContext(), EditPatientActivity.class);
                        startActivity(intentEdit);
                        // The content is hidden rather than the activity finished, so returning
                        // from the edit screen shows this menu again through onResume.
                        rootView.setVisibility(View.INVISIBLE);
                        break;
                    }

                    case (R.id.patient_action_share): {
                        Intent intentShare = new Intent(getBaseContext(), SharePatientActivity.class);
                        startActivity(intentShare);
                        rootView.setVisibility(View.INVISIBLE);
                        break;
                    }

                    case (R.id.patient_action_delete): {
                        Intent intentDelete = new Intent(getBaseContext(), DeleteActivity.class);
                        intentDelete.putExtra("delete_task", "delete_patient");
                        intentDelete.putExtra("patient_or_recording_id", patientId);
                        intentDelete.putExtra("if_patient_shared", shared);
                        // Delete leaves the content visible, unlike edit and share.
                        startActivity(intentDelete);
                        break;
                    }

                    case (R.id.patient_action_cancel): {
                        finish();
                        break;
                    }
                }
            }
        };

        // Cancel and delete work for every patient; edit and share are wired only in the unshared
        // branch.
        findViewById(R.id.patient_action_cancel).setOnClickListener(mClickListener);
        findViewById(R.id.patient_action_delete).setOnClickListener(mClickListener);

        // For a shared patient, edit and share get no click listener, so only delete and cancel
        // respond, and the greyed icons reflect that.
        if (shared) {
            // if shared, do not allow edit or share
            // grey out edit and share icons
            findViewById(R.id.patient_action_shared).setVisibility(View.VISIBLE);
            findViewById(R.id.patient_action_title).setVisibility(View.INVISIBLE);

            ((ImageView)findViewById(R.id.patient_action_edit_icon)).setColorFilter(getResources().getColor(R.color.colorSecondary), PorterDuff.Mode.SRC_ATOP);
            ((ImageView)findViewById(R.id.patient_action_share_icon)).setColorFilter(getResources().getColor(R.color.colorSecondary), PorterDuff.Mode.SRC_ATOP);

            try {
                JSONObject creator = applicationBase.selectedPatient.getJSONObject("user");
                String creatorFirstName = creator.getString("first_name");
                String creatorLastName = creator.getString("last_name");
                String creatorNameString = creator.getString("salutation");

                // Joins salutation, first name and last name with single spaces, adding no space
                // beside an empty part. For example, salutation Dr, first A and last B give "Dr A
                // B"; with an empty first name they give "Dr B", the space added after the
                // salutation serving as the separator.
                if (creatorNameString.length() > 0) creatorNameString = creatorNameString + " " + creatorFirstName;
                else creatorNameString = creatorNameString + creatorFirstName;

                if (creatorFirstName.length() > 0) {
                    if (creatorLastName.length() > 0) creatorNameString = creatorNameString + " " + creatorLastName;
                } else {
                    if (creatorLastName.length() > 0) creatorNameString = creatorNameString + creatorLastName;
                }

                // share message with creator name
                String message = String.format(getString(R.string.share_message), creatorNameString);
                ((TextView)findViewById(R.id.patient_action_share_message)).setText(message);

                // share instruction with creator name & patient name
                String instruction = String.format(getString(R.string.share_instruction), creatorNameString, Utils.getPatientNameString(applicationBase.selectedPatient, true));
                ((TextView)findViewById(R.id.patient_action_share_instruction)).setText(instruction);
            } catch (Exception e) {
                // A missing creator field skips both texts but keeps the shared layout and greyed
                // icons.
                e.printStackTrace();
            }

        } else {
            findViewById(R.id.patient_action_share).setOnClickListener(mClickListener);
            findViewById(R.id.patient_action_edit).setOnClickListener(mClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the content hidden by the edit or share action.
        if (rootView.getVisibility() == View.INVISIBLE) {
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
