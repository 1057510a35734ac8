/*
 * Shows the patient list held on the shared application object, with an add-patient form, a search
 * bar and a toggled sync panel, all wired in onCreateView to one click listener. The host activity
 * is captured in onAttach, while each onResume builds a fresh PatientListAdapter and starts a
 * Timer that re-queries the server every 20 seconds until onPause cancels it. The adapter reads
 * either the application's patientList or its searchResult, depending on whether search mode is
 * on. Rows publish selection and deletion by storing the patient in
 * applicationBase.selectedPatient and then sending a local broadcast.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PatientListFragment extends ListFragment {
    // Constants
    private final static String TAG = PatientListFragment.class.getSimpleName();

    /**
     * Application object cast from the activity's context; its patientList, searchResult and
     * selectedPatient are shared with the adapter and the timer task.
     */
    private EkoAndroid applicationBase;
    private View mView;
    private LayoutInflater mInflater;
    private View.OnClickListener mClickListener;
    /**
     * Child 0 holds the list and child 1 the empty-state message; refreshListContent chooses
     * between them.
     */
    public  ViewFlipper mListFlipper;

    /**
     * Host activity, cast in onAttach; the sync button's work is handed to it.
     */
    private DataContainerInterface mInterface;
    /**
     * Recreated on every onResume, so it is null until the first resume and refreshListContent
     * does nothing before then.
     */
    private PatientListAdapter mPatientListAdapter;
    /**
     * Its show and hide callbacks switch scrolling on and off in mScrollView.
     */
    private SoftKeyboard softKeyboard;

    /**
     * Scrolling is enabled only while the soft keyboard is showing.
     */
    private ScrollView mScrollView;
    private EditText dobField;
    /**
     * Child 1 is the add-patient form; every click resets it to child 0 before acting.
     */
    private ViewFlipper mViewFlipper;
    /**
     * Child 0 is the normal toolbar and child 1 the search bar.
     */
    private ViewFlipper mSearchFlipper;
    /**
     * Sync panel, shown or hidden by the sync button and hidden by the add and search buttons.
     */
    private View mDrChronoView;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mIdentifier;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.patient_list, container, false);

        // Throws ClassCastException if the application class is not EkoAndroid.
        applicationBase = (EkoAndroid) getActivity().getApplicationContext();

        ViewGroup rootView = (ViewGroup) mView.getRootView();

        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Watches the root of the inflated layout for keyboard changes.
        softKeyboard = new SoftKeyboard(rootView, im);
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

            @Override
            public void onSoftKeyboardHide() {

                // The change is posted to the UI thread before touching the view; mScrollView is
                // assigned further down, before any callback can touch it.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mScrollView.setEnabled(false);
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mScrollView.setEnabled(true);
                    }
                });
            }
        });
        mScrollView = (ScrollView) mView.findViewById(R.id.patient_list_scroll);
        // Starts disabled to match the initial hidden-keyboard state.
        mScrollView.setEnabled(false);
        // Kept so onResume can hand the inflater to the new adapter.
        mInflater = inflater;

        mViewFlipper = (ViewFlipper) mView.findViewById(R.id.patient_list_view_flipper);
        mSearchFlipper = (ViewFlipper) mView.findViewById(R.id.patient_list_search_flipper);
        mListFlipper = (ViewFlipper) mView.findViewById(R.id.patient_list_list_flipper);
        mDrChronoView = mView.findViewById(R.id.patient_list_dr_chrono_view);

        mFirstName = (EditText) mView.findViewById(R.id.patient_list_add_first_name);
        mLastName = (EditText) mView.findViewById(R.id.patient_list_add_last_name);
        mIdentifier = (EditText) mView.findViewById(R.id.patient_list_add_patient_id);

        // Button listener
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting first means only the add button leaves the form showing; the form's
                // own add and cancel buttons fall through to child 0 and so close it.
                mViewFlipper.setDisplayedChild(0);
                switch (v.getId()) {
                    case R.id.patient_list_add:
                        mDrChronoView.setVisibility(View.GONE);
                        mViewFlipper.setDisplayedChild(1);
                        break;
                    case R.id.patient_list_sync:
                        // A toggle: each press flips the sync panel between visible and gone.
                        if (mDrChronoView.getVisibility() == View.VISIBLE) {
                            mDrChronoView.setVisibility(View.GONE);
                        } else {
                            mDrChronoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.patient_list_search:
                        mDrChronoView.setVisibility(View.GONE);
                        // Switching the adapter to searchResult replaces the rows with search
                        // results before any query has run.
                        mSearchFlipper.setDisplayedChild(1);
                        mPatientListAdapter.setDisplaySearch(true);
                        softKeyboard.openSoftKeyboard();
                        EditText editText = (EditText) mView.findViewById(R.id.patient_list_search_text);
                        editText.requestFocus();
                        break;
                    case R.id.patient_list_search_cancel:
                        // Leaving search mode empties searchResult, blanks the query and calls
                        // refreshListContent so the full list or its empty state comes back.
                        hideKeyboard(mView.findViewById(R.id.patient_list_search_text));
                        mSearchFlipper.setDisplayedChild(0);
                        mPatientListAdapter.setDisplaySearch(false);
                        applicationBase.searchResult.clear();

                        // Reset the edit text
                        EditText searchEditText = (EditText) mView.findViewById(R.id.patient_list_search_text);
                        searchEditText.setText("");

                        refreshListContent();
                        break;
                    case R.id.patient_list_sync_dr_chrono:
                        // Syncing is the host activity's job; this fragment only forwards the
                        // request.
                        mInterface.syncDrChrono();
                        break;
                    case R.id.patient_list_add_add: {
                        String firstName = mFirstName.getText().toString();
                        String lastName = mLastName.getText().toString();
                        String patientId = mIdentifier.getText().toString();

                        // The typed date of birth is converted to the server format by
                        // Utils.dobEditToServer.
                        String dateOfBirth = Utils.dobEditToServer(dobField.getText().toString());

                        // Only the patient ID is required. The fields are cleared only after a
                        // request is sent, so a rejected entry keeps what the user typed.
                        if (checkFields(firstName, lastName, patientId)) {
                            APICalls.addPatient(firstName, lastName, dateOfBirth, patientId, applicationBase);

                            // Clear the edit text fields
                            mFirstName.setText("");
                            mLastName.setText("");
                            mIdentifier.setText("");
                            dobField.setText("");
                        }
                        // The keyboard closes whether or not the patient was added.
                        softKeyboard.closeSoftKeyboard();
                        break;
                    }
                    case R.id.patient_list_add_cancel:
                        softKeyboard.closeSoftKeyboard();
                        break;
                }
            }
        };

        mView.findViewById(R.id.patient_list_add).setOnClickListener(mClickListener);
        mView.findViewById(R.id.patient_list_sync).setOnClickListener(mClickListener);
        mView.findViewById(R.id.patient_list_search).setOnClickListener(mClickListener);

        mView.findViewById(R.id.patient_list_add_add).setOnClickListener(mClickListener);
        mView.findViewById(R.id.patient_list_add_cancel).setOnClickListener(mClickListener);
        mView.findViewById(R.id.patient_list_search_cancel).setOnClickListener(mClickListener);
        mView.findViewById(R.id.patient_list_sync_dr_chrono).setOnClickListener(mClickListener);

        // DOB text field
        dobField = (EditText) mView.findViewById(R.id.patient_list_add_dob);
        // The watcher keeps the date field in its expected date format as the user types.
        dobField.addTextChangedListener(new Utils.DateFormatEnforser(dobField));
        dobField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String dateString = v.getText().toString();
                    // Clear the field if the entry still ends with an unfilled "y" placeholder
                    if (dateString.length() > 0 && dateString.substring(dateString.length() - 1).equals("y")) {
                        v.setText("");
                    }
                }
                // Returning false lets the IME's default Done handling run as well.
                return false;
            }
        });

        // Search bar
        EditText searchText = (EditText) mView.findViewById(R.id.patient_list_search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Search action sends a query; other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String searchString = ((EditText) mView.findViewById(R.id.patient_list_search_text)).getText().toString();
                    // Queries with a page size of 100, starting at the cached patientList's start
                    // index; the timer uses the same call with false as the fourth argument.
                    APICalls.searchWithString(searchString, applicationBase.patientList.getStartIndex(), 100, true, applicationBase);
                    hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clear message if the host activity lacks the callbacks this
            // fragment needs.
            mInterface = (DataContainerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DataContainerInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assign the patient list adapter
        mPatientListAdapter = new PatientListAdapter(mInflater, applicationBase);
        setListAdapter(mPatientListAdapter);

        // Cancels any earlier timer so two pollers never run at once.
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }

        // Sync the patient list every 20 seconds
        mSyncTimer = new Timer();
        // Zero delay runs the first sync at once, then every 20000 ms on the Timer's background
        // thread, with an empty search string.
        mSyncTimer.scheduleAtFixedRate(new SyncTimerTask("", applicationBase), 0L, 20000L);

        // The list child is shown first, whatever the count, until refreshListContent decides
        // otherwise.
        mListFlipper.setDisplayedChild(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer here means no polling while the fragment is not in the foreground.
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the keyboard callback so it no longer fires for the torn-down view tree.
        softKeyboard.unRegisterSoftKeyboardCallback();
    }

    /**
     * Tells the adapter its data changed, then shows the list or the empty state based on the new
     * count. An empty search hides the image and shows the search message; an empty patient list
     * shows the image, the patient message and the instruction.
     */
    public void refreshListContent() {

        if (mPatientListAdapter != null) {
            mPatientListAdapter.notifyDataSetChanged();
            if (mPatientListAdapter.getCount() == 0) {
                mListFlipper.setDisplayedChild(1);

                if (mPatientListAdapter.displaySearch) {
                    mView.findViewById(R.id.patient_list_empty_image).setVisibility(View.GONE);

                    TextView textView = (TextView) mView.findViewById(R.id.patient_list_empty_message);
                    textView.setText(getString(R.string.search_empty_message));

                    // INVISIBLE, unlike GONE, keeps the instruction's space in the layout.
                    mView.findViewById(R.id.patient_list_empty_instruction).setVisibility(View.INVISIBLE);
                } else {
                    mView.findViewById(R.id.patient_list_empty_image).setVisibility(View.VISIBLE);

                    TextView textView = (TextView) mView.findViewById(R.id.patient_list_empty_message);
                    textView.setText(getString(R.string.patient_empty_message));

                    mView.findViewById(R.id.patient_list_empty_instruction).setVisibility(View.VISIBLE);
                }
            } else {
                mListFlipper.setDisplayedChild(0);
            }
        }
    }

    // Hide the soft keyboard
    public void hideKeyboard(View v) {
        // Hides the keyboard attached to v's window, so v must still be attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Callbacks the host activity must provide; onAttach rejects activities that lack them.
     */
    public interface DataContainerInterface {
        void startFragment(String fragmentTag, boolean addToBackStack);

        void syncDrChrono();
    }

    /**
     * The ViewHolder to store patient list item info
     */
    public static class PatientViewHolder {

        /**
         * Each row gets one holder, filled when the row is inflated and kept in the row's tag so
         * recycled rows skip the view lookups.
         */
        TextView patientName;
        TextView patientID;
        View arrowView;
        View buttonView;
        View deleteView;
        View sharedView;
    }

    /**
     * Only the identifier is checked; an empty one shows a short toast and returns false. The name
     * arguments are accepted but not checked.
     */
    private boolean checkFields(String firstName, String lastName, String identifier) {

        boolean result = false;
        if (identifier.length() == 0) {
            Toast.makeText(getActivity(), "Patient ID cannot be empty", Toast
                    .LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The custom adapter that displays patient names in the list
     * There are two type of adapters.
     * 1) The one that displays the patient names as a button (buttonSave).
     * 2) The one that displays the patient name as regular list item, with swipe to delete.
     */
    public static class PatientListAdapter extends BaseAdapter {
        private EkoAndroid applicationBase;
        /**
         * Points at applicationBase.patientList or applicationBase.searchResult; setDisplaySearch
         * swaps between them.
         */
        private EkoAndroid.CachedPatientList mPatientList;
        public boolean displaySearch = false;
        /**
         * When true, rows are drawn as buttons; the colours and visibility for this mode are
         * applied only when a row is first inflated.
         */
        public boolean buttonSave = false;
        /**
         * Local broadcast actions; receivers find the chosen patient in
         * applicationBase.selectedPatient, which is set before each send.
         */
        public static final String ACTION_ITEM_SELECTED = "patient_selected";
        public static final String ACTION_DELETE_PATIENT = "delete_patient";
        private LayoutInflater mInflater;
        /**
         * One-shot gate for button-mode selection: the first click clears it and later clicks do
         * nothing until enableButton is called.
         */
        private boolean buttonEnabled = true;

        public PatientListAdapter(LayoutInflater inflater, EkoAndroid appContext) {
            applicationBase = appContext;
            mPatientList = applicationBase.patientList;
            mInflater = inflater;
        }

        public void enableButton() {
            buttonEnabled = true;
        }

        /**
         * Switches the data source and notifies observers so the list redraws from the new source.
         */
        public void setDisplaySearch(boolean display) {
            if (display) {
                displaySearch = true;
                mPatientList = applicationBase.searchResult;
                notifyDataSetChanged();
            } else {
                displaySearch = false;
                mPatientList = applicationBase.patientList;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {

            // Zero when no list is bound, which refreshListContent treats as the empty state.
            return mPatientList != null ? mPatientList.getLength() : 0;
        }

        /**
         * Return the item as json object
         */
        @Override
        public JSONObject getItem(int position) {
            // Any failure reading the entry is logged and yields null, which the click handlers
            // then store as selectedPatient.
            if (mPatientList != null) {
                try {
                    return mPatientList.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {

            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            PatientViewHolder holder;

            if (convertView == null) {
                // Inflated with a null parent.
                convertView = mInflater.inflate(R.layout.listitem_patients, null);
                holder = new PatientViewHolder();

                holder.patientName = (TextView) convertView.findViewById(R.id.listitem_patients_name);
                holder.patientID = (TextView) convertView.findViewById(R.id.listitem_patients_id);
                holder.arrowView = convertView.findViewById(R.id.listitem_patients_arrow);
                holder.buttonView = convertView.findViewById(R.id.listitem_patients_button);
                holder.deleteView = convertView.findViewById(R.id.listitem_patients_delete);
                holder.sharedView = convertView.findViewById(R.id.listitem_patients_shared);

                // If displayed as Button
                if (buttonSave) {
                    holder.arrowView.setVisibility(View.GONE);
                    holder.buttonView.setVisibility(View.VISIBLE);
                    holder.patientID.setTextColor(applicationBase.getResources().getColor(R.color.colorBackgroundDarkReverse));
                    holder.patientName.setTextColor(applicationBase.getResources().getColor(R.color.colorTextMenuLight));
                }

                convertView.setTag(holder);
            } else {
                holder = (PatientViewHolder) convertView.getTag();
                // A recycled row may still show the delete button from an earlier swipe, so it is
                // hidden before the row is reused for another patient.
                holder.deleteView.setVisibility(View.GONE);
            }

            // If displayed as regular menu item
            if (!buttonSave) {

                // Delete button listener
                holder.deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The patient is stored before the broadcast so the receiver can read it
                        // straight away.
                        applicationBase.selectedPatient = getItem(position);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_DELETE_PATIENT);
                        LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(broadcastIntent);
                    }
                });

                // Gesture listener to show / hide the delete button
                final PatientViewHolder finalHolder = holder;
                // A fresh listener replaces the old one on every bind, so the swipe state starts
                // clean for the row's new position.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    private float x1, x2;
                    private float y1, y2;
                    private boolean listeningForSwipe = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Events are consumed by default; cases that need the list or the button
                        // to see the event set this to false.
                        boolean consume = true;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x1 = event.getX();
                                y1 = event.getY();
                                // Arms swipe detection; a recognised swipe disarms it so the
                                // following ACTION_UP does not also count as a tap.
                                listeningForSwipe = true;
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "action down");
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "action up");
                                }
                                // The gesture is completed
                                if (listeningForSwipe) {

                                    // If delete button is already visible, hide it
                                    if (finalHolder.deleteView.getVisibility() == View.VISIBLE) {
                                        finalHolder.deleteView.setVisibility(View.GONE);
                                        if (buttonSave) {
                                            finalHolder.buttonView.setVisibility(View.VISIBLE);
                                        }
                                    } else if (buttonSave) { // If it's buttons save
                                        // In button mode the tap is not consumed, so the row's
                                        // button click handler can handle the selection.
                                        consume = false;
                                    } else { // Else select the current item
                                        if (Constants.DEBUG) {
                                            Log.d("selected", position + "");
                                        }
                                        applicationBase.selectedPatient = getItem(position);
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(ACTION_ITEM_SELECTED);
                                        LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(broadcastIntent);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // User is making a gesture
                                if (listeningForSwipe) {
                                    x2 = event.getX();
                                    y2 = event.getY();
                                    // A positive dx means the finger moved left. For example, a
                                    // press at x=100, y=50 that moves to x=80, y=45 gives dx=20
                                    // and dy=5; the motion is mostly horizontal and above 15, so
                                    // the delete button appears.
                                    float dx = x1 - x2;
                                    float dy = y1 - y2;
                                    // Swipe left / right
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        if (dx > 15.0F) {
                                            if (Constants.DEBUG) {
                                                Log.d(TAG, "left swipe consumed");
                                            }
                                            finalHolder.deleteView.setVisibility(View.VISIBLE);
                                            if (buttonSave) {
                                                finalHolder.buttonView.setVisibility(View.GONE);
                                            }
                                            // Ends this gesture, so later moves and the final
                                            // ACTION_UP are ignored.
                                            listeningForSwipe = false;
                                            consume = false;
                                        } else if (dx < -15.0F) {
                                            if (Constants.DEBUG) {
                                                Log.d(TAG, "right swipe consumed");
                                            }
                                            finalHolder.deleteView.setVisibility(View.GONE);
                                            if (buttonSave) {
                                                finalHolder.buttonView.setVisibility(View.VISIBLE);
                                            }
                                            listeningForSwipe = false;
                                            consume = false;
                                        }
                                    }
                                }
                                break;
                            default:
                                // Other actions, such as ACTION_CANCEL, are passed on unconsumed.
                                consume = false;
                        }
                        return consume;
                    }
                });

                // If listener lost focus, hide the delete button
                convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When the row loses focus, any shown delete button is hidden.
                        if (!hasFocus) {
                            finalHolder.deleteView.setVisibility(View.GONE);
                        }
                    }
                });

            } else { // If displayed as button, broadcast the selection once
                holder.buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked and cleared before the broadcast, so repeated taps send only one
                        // selection.
                        if (buttonEnabled) {
                            buttonEnabled = false;
                            applicationBase.selectedPatient = getItem(position);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_ITEM_SELECTED);
                            LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(broadcastIntent);
                        }
                    }
                });
            }

            try {

                // Reads directly from the bound list; any exception here is logged and the method
                // returns null instead of a row view.
                JSONObject obj = mPatientList.get(position);
                // An item without "identifier" or "shared" shows an empty id and is not marked
                // shared.
                String patientID = obj.optString("identifier");
                boolean sharedState = obj.optBoolean("shared");

                // If this patient is shared, display the shared icon
                if (sharedState) {
                    // GONE rather than INVISIBLE, so unshared rows take up no space for the icon.
                    holder.sharedView.setVisibility(View.VISIBLE);
                } else {
                    holder.sharedView.setVisibility(View.GONE);
                }

                // The display name is built from the JSON object by Utils.getPatientNameString.
                holder.patientName.setText(Utils.getPatientNameString(obj, false));
                holder.patientID.setText(patientID);

            } catch (Exception e) {
                e.printStackTrace();
                convertView = null;
            }

            return convertView;
        }
    }

    /**
     * This timer task periodically refreshes the patient list
     */
    public static class SyncTimerTask extends TimerTask {
        /**
         * Passed in rather than taken from the fragment, so the static task holds no reference to
         * the fragment.
         */
        private EkoAndroid applicationBase;
        /**
         * Fixed when the task is built; onResume passes an empty string.
         */
        private String searchString;

        public SyncTimerTask(String key, EkoAndroid appContext) {
            applicationBase = appContext;
            searchString = key;
        }

        @Override
        public void run() {
            // Runs on the Timer thread each period, asking for up to 100 entries from the cached
            // list's current start index, with false as the fourth argument where the search bar
            // passes true.
            APICalls.searchWithString(searchString, applicationBase.patientList.getStartIndex(), 100, false, applicationBase);
        }
    }

    /**
     * Non-null only between onResume and onPause; both methods cancel it and set it back to null.
     */
    private Timer mSyncTimer;
}
