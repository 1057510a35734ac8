/*
 * Holds the patient list and the recording list in one container and passes local broadcasts and
 * fragment callbacks on to them or to other activities. On first creation it adds the patient
 * list, and when launched with TASK_TO_PATIENT it stacks the recording list on top, so back
 * returns to the patients. A receiver, registered only between onResume and onPause, refreshes the
 * list fragment found by tag, opens recordings when a patient is selected, and starts
 * DeleteActivity for the selected patient. Loading recordings, deleting recordings and the EHR
 * sync are handed to other activities; a successful sync starts a fresh search.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * The patients drawer: the patient list, and on top of it the selected patient's recordings.
 */
public class DataActivity extends Activity implements PatientListFragment.DataContainerInterface,
                                                      RecordingListFragment.DataContainerInterface {

    /**
     * These tags are used when fragments are added or replaced, and again in the receiver to find
     * the fragment to refresh.
     */
    public static final String PATIENT_LIST = "patient_list";
    public static final String RECORDING_LIST = "recording_list";
    public static final String TASK_TO_PATIENT = "to_patient";
    /**
     * Request code of the sync activity, checked again in onActivityResult.
     */
    public static final int REQUEST_EHR_SYNC = 1;

    public EkoAndroid applicationBase;

    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBase = (EkoAndroid) getApplicationContext();
        setContentView(R.layout.data_container);

        // Tapping beside the drawer closes it.
        findViewById(R.id.data_container_residual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only on first creation; after a recreation the fragment manager restores the fragments
        // and their back stack, so adding the list again would create a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.data_container_container, new PatientListFragment(), PATIENT_LIST).commit();
            // The patient list is committed first and then replaced by the recording list with a
            // back-stack entry, so back pops to the patients.
            if (TASK_TO_PATIENT.equals(getIntent().getAction())) {
                startFragment(RECORDING_LIST, true);
            }
        }

        // Built once here, but it only receives while it is registered in onResume, so broadcasts
        // sent while the activity is paused are missed.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "patient_list_updated":
                    case "search_result_updated": {
                        // The null check skips the refresh when no fragment has that tag.
                        Fragment fragment = getFragmentManager().findFragmentByTag(PATIENT_LIST);
                        if (fragment != null) ((PatientListFragment) fragment).refreshListContent();
                        break;
                    }
                    case "recording_list_updated": {
                        Fragment fragment = getFragmentManager().findFragmentByTag(RECORDING_LIST);
                        if (fragment != null) ((RecordingListFragment) fragment).refreshListContent();
                        break;
                    }
                    case "patient_selected":
                        startFragment(RECORDING_LIST, true);
                        break;
                    case "delete_patient":
                        // Needs a selected patient with "id" and "shared"; if either is missing,
                        // the exception is caught and no delete screen opens, and the trace is
                        // printed only when DEBUG is set.
                        try {
                            Intent deleteIntent = new Intent(getBaseContext(), DeleteActivity.class);
                            deleteIntent.putExtra(DeleteActivity.EXTRAS_TASK, DeleteActivity.TASK_DELETE_PATIENT);
                            deleteIntent.putExtra(DeleteActivity.EXTRAS_ID, applicationBase.selectedPatient.getString("id"));
                            deleteIntent.putExtra(DeleteActivity.EXTRAS_SHARED, applicationBase.selectedPatient.getBoolean("shared"));
                            startActivity(deleteIntent);
                        } catch (Exception e) {
                            if (Constants.DEBUG) e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These action strings must match the case labels of the receiver's switch.
        IntentFilter filter = new IntentFilter("patient_list_updated");
        filter.addAction("search_result_updated");
        filter.addAction("recording_list_updated");
        filter.addAction("patient_selected");
        filter.addAction("delete_patient");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void startFragment(String fragmentTag, boolean addToBackStack) {
        // Any tag other than RECORDING_LIST creates a patient list.
        Fragment fragment = RECORDING_LIST.equals(fragmentTag) ? new RecordingListFragment() : new PatientListFragment();
        // With a back-stack entry, the replaced fragment comes back when the user presses back;
        // without one, the replacement is permanent.
        if (addToBackStack) {
            getFragmentManager().beginTransaction().replace(R.id.data_container_container, fragment, fragmentTag)
                    .addToBackStack(null).commit();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.data_container_container, fragment, fragmentTag).commit();
        }
    }

    @Override
    public void syncDrChrono() {
        // The result comes back through onActivityResult under REQUEST_EHR_SYNC.
        Intent webIntent = new Intent(this, WebActivity.class);
        webIntent.putExtra(WebActivity.EXTRAS_TASK, WebActivity.TASK_EHR_SYNC);
        startActivityForResult(webIntent, REQUEST_EHR_SYNC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SYNC_SUCCESSFUL reloads the patient search, with an empty query; any other result
        // leaves the list as it is.
        if (requestCode == REQUEST_EHR_SYNC && resultCode == WebActivity.SYNC_SUCCESSFUL) {
            APICalls.searchWithString("", 1, 50, true, applicationBase);
        }
    }

    @Override
    public void loadRecording(String recordingId) {
        Intent loadIntent = new Intent(this, LoadingActivity.class);
        loadIntent.putExtra(LoadingActivity.EXTRAS_TASK, LoadingActivity.TASK_DOWNLOAD_RECORDING);
        loadIntent.putExtra(LoadingActivity.EXTRAS_RECORDING_ID, recordingId);
        startActivity(loadIntent);
    }

    @Override
    public void deleteRecording(String recordingId) {
        Intent deleteIntent = new Intent(this, DeleteActivity.class);
        deleteIntent.putExtra(DeleteActivity.EXTRAS_TASK, DeleteActivity.TASK_DELETE_RECORDING);
        deleteIntent.putExtra(DeleteActivity.EXTRAS_ID, recordingId);
        startActivity(deleteIntent);
    }

    /**
     * Pops the recording list later rather than at once, since RecordingListFragment calls this
     * from its onResume, while the fragment manager is still busy.
     */
    @Override
    public void removeCurrentFragment() {
        // Removes the top back-stack entry; when the patient list alone is showing, the stack is
        // empty and nothing is removed.
        getFragmentManager().popBackStack();
    }
}
