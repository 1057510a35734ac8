/*
 * Shows a delete confirmation for a patient or a recording, chosen by the task and id extras of
 * the launching intent. Cancel returns result code 1 and closes the screen. Delete hands the id to
 * APICalls, and the screen then waits for a local broadcast: "patient_deleted" returns to
 * DataActivity, and "recording_deleted" just closes. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class DeleteActivity extends Activity {

    private static final String TAG = DeleteActivity.class.getSimpleName();

    /**
     * This class's own cancel result code, value 1, set when the user backs out.
     */
    public static final int RESULT_CANCELED = 1;
    public static final String EXTRAS_TASK = "delete_task";
    public static final String EXTRAS_ID = "patient_or_recording_id";
    public static final String EXTRAS_SHARED = "if_patient_shared";
    public static final String TASK_DELETE_PATIENT = "delete_patient";
    public static final String TASK_DELETE_RECORDING = "delete_recording";

    private EkoAndroid applicationBase;

    private BroadcastReceiver mReceiver;

    private String task;
    private String id;
    private boolean shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        applicationBase = (EkoAndroid)getApplicationContext();

        setContentView(R.layout.delete_screen);

        Intent launchIntent = getIntent();

        // Task selects the delete call and id is passed straight to it.
        task = launchIntent.getStringExtra(EXTRAS_TASK);
        id = launchIntent.getStringExtra(EXTRAS_ID);

        // general handler dispatches
        View.OnClickListener buttonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // One listener serves both buttons, told apart by view id.
                switch (v.getId()) {

                    case R.id.delete_screen_cancel:

                        setResult(RESULT_CANCELED);
                        finish();

                        break;

                    case R.id.delete_screen_delete:

                        // A task matching neither constant makes the delete button do nothing.
                        switch (task)
                        {
                            case TASK_DELETE_PATIENT:

                                // The screen stays open after this call; it closes or navigates
                                // only when the matching broadcast arrives.
                                APICalls.deletePatient(id, applicationBase);
                                break;

                            case TASK_DELETE_RECORDING:

                                APICalls.deleteRecording(id, applicationBase);
                                break;
                        }
                        break;
                }
            }
        };

        findViewById(R.id.delete_screen_cancel).setOnClickListener(buttonClick);
        findViewById(R.id.delete_screen_delete).setOnClickListener(buttonClick);

        // broadcast
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {

                    case "patient_deleted":
                    {
                        // CLEAR_TOP brings an existing DataActivity forward and closes the
                        // activities above it in the task, including this one.
                        Intent dataActivityIntent = new Intent(getBaseContext(), DataActivity.class);
                        dataActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(dataActivityIntent);
                    }
                        break;

                    case "recording_deleted":
                    {
                        finish();
                    }
                        break;
                }
            }
        };

        // Only these two actions reach the receiver.
        IntentFilter filter = new IntentFilter("patient_deleted");
        filter.addAction("recording_deleted");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unregistering here matches the registration in onCreate, so no broadcast reaches a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
