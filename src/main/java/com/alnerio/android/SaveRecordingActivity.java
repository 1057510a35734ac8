/*
 * Lets the user pick, search for or add a patient, then starts uploading the current recording
 * against the chosen patient. onCreate wires the views, a soft-keyboard callback, one shared click
 * listener and a local broadcast receiver. onResume builds a fresh patient list adapter, registers
 * the receiver and starts a repeating sync timer; onPause undoes both, so list updates and syncing
 * happen only while this screen is in front. Patient data lives on the application object
 * (patientList, searchResult, selectedPatient), and the receiver redraws the list or launches the
 * upload when "patient_list_updated", "search_result_updated" or "patient_selected" broadcasts
 * arrive.
 */
package com.alnerio.android;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Timer;

/**
 * Activity displays patient list to user before uploading a recording
 * User can choose to associate the recording to any patient.
 *
 */
public class SaveRecordingActivity extends ListActivity {
    //flippers
    private ViewFlipper mViewFlipper;
    /**
     * Child 1 is shown while the search bar is open and child 0 otherwise; the adapter's
     * displaySearch flag is switched at the same moments, so the two stay in step.
     */
    private ViewFlipper mSearchFlipper;
    /**
     * Child 0 shows the patient list and child 1 the empty-state panel with its image, message and
     * instruction.
     */
    private ViewFlipper mListFlipper;
    //drchrono
    private View mDrChronoView;
    //scroll
    private ScrollView mScrollView;
    //add patient views
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mIdentifier;
    private EditText dobField;
    //list view
    private LayoutInflater mInflater;
    private PatientListFragment.PatientListAdapter mPatientListAdapter;
    //onclick
    private View.OnClickListener mClickListener;
    /**
     * Cleared when the sync web screen is launched, so further taps are ignored until onResume
     * sets it back; this stops repeated taps from launching a second WebActivity.
     */
    private boolean buttonEnabled = true;
    //broadcast
    public static final int SYNC_REQUEST = 1;
    public static final int SAVE_SUCCESSFUL = 0;
    public static final int CANCELED = 1;
    private BroadcastReceiver mReceiver;
    //sync
    private Timer mSyncTimer;
    //application instance
    private EkoAndroid applicationBase;
    private SoftKeyboard softKeyboard;
    public static final String TAG = SaveRecordingActivity.class.getSimpleName();
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBase = ((EkoAndroid) this.getApplicationContext());
        /* Get layout view */
        setContentView(R.layout.save_recording);
        /* Get layout inflater */
        mInflater = this.getLayoutInflater();
        /* Retrieve views */
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.save_recording_view_flipper);
        mSearchFlipper = (ViewFlipper) this.findViewById(R.id.save_recording_search_flipper);
        mListFlipper = (ViewFlipper) this.findViewById(R.id.save_recording_list_flipper);
        mDrChronoView = this.findViewById(R.id.save_recording_dr_chrono_view);
        mFirstName = (EditText) findViewById(R.id.save_recording_add_first_name);
        mLastName = (EditText) findViewById(R.id.save_recording_add_last_name);
        mIdentifier = (EditText) findViewById(R.id.save_recording_add_patient_id);
        //scroll
        mScrollView = (ScrollView) this.findViewById(R.id.save_recording_scroll);
        // The scroll view starts disabled and is enabled only while the soft keyboard is up,
        // through the callback below.
        mScrollView.setEnabled(false);
        /* Set up SoftKeyboard listener */
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.softKeyboard = new SoftKeyboard(rootView, im);
        this.softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
                // Posted with runOnUiThread so the view change runs on the UI thread whichever
                // thread delivers the keyboard callback.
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
        /* Initialize click listener */
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonEnabled) {
                    // Every accepted click first returns mViewFlipper to child 0. Buttons with no
                    // view change of their own, such as add-cancel, therefore still close the
                    // add-patient form, which only the add-patient button shows as child 1.
                    mViewFlipper.setDisplayedChild(0);
                    switch (v.getId()) {
                        case R.id.save_recording_add_patient: {//button add patient clicked
                            mDrChronoView.setVisibility(View.GONE);
                            mViewFlipper.setDisplayedChild(1);
                            break;
                        }
                        case R.id.save_recording_sync_dr_chrono: {//button sync dr chrono clicked
                            buttonEnabled = false;
                            Intent webIntent = new Intent(getBaseContext(), WebActivity.class);
                            webIntent.putExtra("extras_task", "task_ehr_sync");
                            // The sync result comes back in onActivityResult under SYNC_REQUEST;
                            // buttonEnabled stays false until this activity resumes.
                            startActivityForResult(webIntent, SYNC_REQUEST);
                            break;
                        }
                        case R.id.save_recording_sync: {//button sync clicked
                            if (mDrChronoView.getVisibility() == View.VISIBLE) {
                                mDrChronoView.setVisibility(View.GONE);
                            } else
                                mDrChronoView.setVisibility(View.VISIBLE);
                            break;
                        }
                        case R.id.save_recording_search: {//button search patient clicked
                            mDrChronoView.setVisibility(View.GONE);
                            mSearchFlipper.setDisplayedChild(1);
                            // The adapter switches its source to the search results, and
                            // notifyDataSetChanged makes the list redraw from that source.
                            mPatientListAdapter.setDisplaySearch(true);
                            mPatientListAdapter.notifyDataSetChanged();
                            break;
                        }
                        case R.id.save_recording_search_cancel: {//button search cancel clicked
                            mSearchFlipper.setDisplayedChild(0);
                            mPatientListAdapter.setDisplaySearch(false);
                            // Clearing the stored results and the query text means a later search
                            // starts from nothing. The empty-state check that follows uses the
                            // patient-list wording, image and instruction rather than the search
                            // ones.
                            applicationBase.searchResult.clear();
                            ((EditText) findViewById(R.id.save_recording_search_text)).setText("");
                            mPatientListAdapter.notifyDataSetChanged();
                            if (mPatientListAdapter.getCount() == 0) {
                                mListFlipper.setDisplayedChild(1);
                                findViewById(R.id.save_recording_empty_image).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.save_recording_empty_message)).setText(getString(R.string.patient_empty_message));
                                findViewById(R.id.save_recording_empty_instruction).setVisibility(View.VISIBLE);
                            } else {
                                mListFlipper.setDisplayedChild(0);
                            }

                            break;
                        }
                        case R.id.save_recording_add_add: {//button add add clicked
                            String fName = mFirstName.getText().toString();
                            String lName = mLastName.getText().toString();
                            String id = mIdentifier.getText().toString();
                            // The date is converted to server form before the ID check, so the
                            // conversion runs even when the patient is then rejected.
                            String dob = Utils.dobEditToServer(dobField.getText().toString());
                            // The form is cleared only after a successful check, so a rejected
                            // entry keeps what the user typed; the keyboard is closed in both
                            // cases.
                            if (checkFields(fName, lName, id)) {
                                APICalls.addPatient(fName, lName, dob, id, applicationBase);
                                mFirstName.setText("");
                                mLastName.setText("");
                                mIdentifier.setText("");
                                dobField.setText("");
                            }
                            softKeyboard.closeSoftKeyboard();
                            break;
                        }
                        case R.id.save_recording_add_cancel: {//button add cancel clicked
                            softKeyboard.closeSoftKeyboard();
                            break;
                        }
                        case R.id.save_recording_cancel: {//button cancel clicked
                            // CANCELED goes back to whichever activity started this one for a
                            // result, and finish() then closes this screen.
                            setResult(CANCELED);
                            finish();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };
        this.findViewById(R.id.save_recording_add_patient).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_add_add).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_add_cancel).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_sync).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_sync_dr_chrono).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_search).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_search_cancel).setOnClickListener(mClickListener);
        this.findViewById(R.id.save_recording_cancel).setOnClickListener(mClickListener);

        //dob
        dobField = (EditText) findViewById(R.id.save_recording_add_dob);
        dobField.addTextChangedListener(new Utils.DateFormatEnforser(dobField));
        dobField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = v.getText().toString();
                    // On Done, a value whose last character is "y" is emptied, for example
                    // "12/dd/yyyy" becomes "". Returning false leaves the default Done handling to
                    // run.
                    if (text.length() > 0 && text.substring(text.length() - 1).equals("y")) {
                        v.setText("");
                    }
                }
                return false;
            }
        });
        //search
        EditText searchEdit = (EditText) this.findViewById(R.id.save_recording_search_text);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = ((EditText) findViewById(R.id.save_recording_search_text)).getText().toString();
                    // The search starts at the patient list's current start index. The list is
                    // redrawn later, when the receiver gets "search_result_updated"; returning
                    // true marks the search key as handled.
                    APICalls.searchWithString(keyword,
                            applicationBase.patientList.getStartIndex(),
                            100, true, applicationBase);
                    return true;
                }
                return false;
            }
        });

        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is created here but registered only in onResume, so none of these
                // cases run while the activity is paused.
                switch (intent.getAction()) {
                    case "patient_list_updated": {//patient list received
                        mPatientListAdapter.notifyDataSetChanged();
                        // A patient-list update changes the empty state only outside search mode,
                        // so a background sync cannot replace the search results' empty message.
                        if (!mPatientListAdapter.displaySearch) {
                            if (mPatientListAdapter.getCount() == 0) {
                                mListFlipper.setDisplayedChild(1);
                                findViewById(R.id.save_recording_empty_image).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.save_recording_empty_message)).setText(getString(R.string.patient_empty_message));
                                findViewById(R.id.save_recording_empty_instruction).setVisibility(View.VISIBLE);
                            } else {
                                mListFlipper.setDisplayedChild(0);
                            }
                        }
                        break;
                    }
                    case "patient_selected": {//patient selected
                        mPatientListAdapter.enableButton();
                        try {
                            // The id comes from the selected patient stored on the application. If
                            // reading it throws, the trace is printed and no upload screen starts.
                            String patientId = applicationBase.selectedPatient.getString("id");
                            Intent uploadIntent = new Intent(getBaseContext(), LoadingActivity.class);
                            uploadIntent.putExtra("activity_mode", "upload_recording");
                            uploadIntent.putExtra("patient_id", patientId);
                            startActivity(uploadIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case "search_result_updated": {
                        mPatientListAdapter.notifyDataSetChanged();
                        if (mPatientListAdapter.displaySearch) {
                            if (mPatientListAdapter.getCount() == 0) {
                                mListFlipper.setDisplayedChild(1);
                                // For an empty search, the image is removed with GONE while the
                                // instruction is hidden with INVISIBLE, which still keeps its
                                // layout space.
                                findViewById(R.id.save_recording_empty_image).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.save_recording_empty_message)).setText(getString(R.string.search_empty_message));
                                findViewById(R.id.save_recording_empty_instruction).setVisibility(View.INVISIBLE);
                            } else {
                                mListFlipper.setDisplayedChild(0);
                            }
                        }
                        break;
                    }
                }
            }
        };
    }
    /* Set up listeners */
    protected void onResume() {
        super.onResume();
        buttonEnabled = true;
        // A new adapter is built on every resume, so it reads the application's current data;
        // click handlers that use it run only after this point.
        mPatientListAdapter = new PatientListFragment.PatientListAdapter(mInflater, applicationBase);
        mPatientListAdapter.buttonSave = true;
        this.setListAdapter(mPatientListAdapter);
        IntentFilter intentFilter = new IntentFilter("patient_list_updated");
        intentFilter.addAction("search_result_updated");
        intentFilter.addAction("patient_selected");
        // Paired with the unregister call in onPause, so the receiver is registered exactly while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // Any leftover timer is cancelled before a new one is made, so only one sync schedule runs
        // at a time.
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }
        mSyncTimer = new Timer();
        // A delay of 0 runs the sync task at once, then every 20000 ms (20 seconds) on the Timer's
        // background thread, until onPause cancels it.
        mSyncTimer.scheduleAtFixedRate(new PatientListFragment.SyncTimerTask("", applicationBase), 0, 20000L);
        // The list is shown by default; the receiver switches to the empty panel once updates
        // report no rows.
        mListFlipper.setDisplayedChild(0);
    }

    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Releases the keyboard callback set up in onCreate, so it stops calling into this
        // destroyed activity.
        softKeyboard.unRegisterSoftKeyboardCallback();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SYNC_REQUEST is handled, and success is just logged in debug builds; other codes
        // and results are ignored.
        switch (requestCode) {
            case SYNC_REQUEST:
                if (resultCode == WebActivity.SYNC_SUCCESSFUL) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "sync successful");
                }
                break;
        }
    }
    /**
     * Helper method to check if input contains a non-empty identifier
     *
     * @return true if the identifier is not empty
     */
    private boolean checkFields(String fName, String lName, String id) {
        //only the identifier is required
        boolean result = false;
        // Only the ID decides the result: "" shows the toast and returns false, and "A12" returns
        // true whatever the names hold.
        if (id.length() != 0)
            result = true;
        else
            Toast.makeText(SaveRecordingActivity.this, "Patient ID cannot be empty", Toast.LENGTH_SHORT).show();
        return result;
    }
}
