/*
 * Runs the main panel screen: a live waveform while a device streams, recording from it, playback
 * of a saved or just-recorded file, and a notes list for the loaded recording. A DataCoordinator
 * holds the play mode, either "mode_dynamic" over the application's rendering buffer or
 * "mode_static" over a file source, and a Choreographer frame callback pulls points from it each
 * frame to redraw the waveform and the time labels. The BLE and audio services are driven only
 * through startService intents with action strings, and their replies arrive as local broadcasts
 * that switch the screen between modes. Flags set in onNewIntent, onActivityResult and the click
 * handlers decide what the next onResume rebuilds. Patient, recording, notes and connection state
 * are read from and written to the shared application object.
 */
package com.alnerio.android;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;

import org.json.JSONObject;

/*
Main panel: live waveform, recording, playback and notes
 */
public class MainPanelActivity extends ListActivity{
    private static final String TAG = MainPanelActivity.class.getSimpleName();

    // parameters
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. The delete
     * code returns to dynamic mode unless the result is RESULT_CANCELED, and the position/posture
     * code only arms resetStatic for onResume.
     */
    public static final int REQUEST_DELETE_RECORDING = 2;
    public static final int REQUEST_POSITION_POSTURE = 3;

    /**
     * REQUEST_SAVE_RECORDING pairs with SaveRecordingActivity, whose CANCELED result keeps the
     * temporary recording on screen. REQUEST_CREATE_FILE loads the temporary recording as soon as
     * its result comes back.
     */
    public static final int REQUEST_SAVE_RECORDING = 4;
    public static final int REQUEST_CREATE_FILE = 5;

    /**
     * Intent actions matched in onNewIntent. Each one only sets the play mode, closes a source or
     * sets resetStatic; the screen itself is rebuilt by the onResume that follows.
     */
    public static final String TASK_ADD_RECORDING = "add_recording";
    public static final String TASK_NEW_RECORDING = "new_recording";
    public static final String TASK_TO_PATIENT = "to_patient";
    public static final String TASK_BACK_TO_TEMPORARY_RECORDING = "back_to_temp_recording";
    public static final String TASK_BACK_TO_STATIC_RECORDING = "back_to_static_recording";
    public static final String TASK_LOAD_RECORDING = "load_recording";
    public static final String ACTION_RECORDING_PARSED = "parse_recording";

    // member variables
    private EkoAndroid applicationBase;
    /**
     * Used only by NotesListAdapter to inflate a note row each time one is shown.
     */
    private LayoutInflater mInflater;

    /**
     * Custom view that the DataCoordinator draws into. The frame callback reaches the same view
     * through mDataCoordinator.waveformDrawer to repaint and invalidate it.
     */
    private WaveformDrawer mWaveformDrawer;
    /**
     * Shows the running position: recording time while recording, playback position in static
     * mode. It is hidden with INVISIBLE rather than GONE so that the layout does not shift.
     */
    private TextView mElapsedTime;
    private TextView mTotalTime;
    /**
     * One image whose drawable and size mark the state: 50x50 dp oval when live and idle, 37x37 dp
     * rectangle while recording, 26x29 dp triangle when static and paused, 13x30 dp pause bar
     * while playing, and 29x29 dp replay at the end of a track. Sizes are dp times display
     * density, so on a density of 2 the triangle is 52x58 px.
     */
    private ImageView mainIcon;
    private TextView mPositionText;
    private TextView mPostureText;
    private TextView mRecordingDateTime;
    private TextView mRecordingPositionPosture;

    /**
     * Set on mainButton in static mode. In dynamic mode mainButton uses mClickListener instead, or
     * no listener while no device is streaming.
     */
    private StaticPlayButtonClickListener mStaticPlayButtonClickListener;
    /**
     * Both detectors are fed from mWaveformGestureListener. Pinch scaling works in either mode,
     * while scroll seeking only works in static mode.
     */
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    private View.OnClickListener mClickListener;
    private View.OnTouchListener mWaveformGestureListener;
    /**
     * Registered once in onCreate and removed in onDestroy, so it still receives broadcasts while
     * the panel is paused; several cases check isActive for that reason.
     */
    private BroadcastReceiver mStatusReceiver;

    /**
     * Drives mFrameCallback, which reposts itself each frame until something removes it or it
     * returns early at a recording limit or the end of a track.
     */
    private Choreographer mChoreographer;
    private DataCoordinator mDataCoordinator;
    private View mainButton;

    /**
     * True while a static file is playing. It is cleared by pausing, scrolling the waveform,
     * onPause, a connection change in static mode, saving or deleting a fresh recording, and
     * reaching the end of the track.
     */
    private boolean isPlaying=false;
    /**
     * True between onResume and onPause. The receiver checks it so that rendering and reconnects
     * are not started while another activity is in front.
     */
    private boolean isActive=false;
    /**
     * When false, the next onResume in static mode leaves the static screen as it is and sets the
     * flag back to true, so it is spent once. It is set false after picking position and posture,
     * after creating a file, after a cancelled save and by TASK_BACK_TO_TEMPORARY_RECORDING.
     */
    private boolean resetStatic=true;
    /**
     * Set when static playback runs off the end. The next play click reinitialises the waveform
     * before starting, and a successful seek clears it and shows the play icon again.
     */
    private boolean replay=false;
    /**
     * True while a just-recorded, unsaved recording is shown. onResume then leaves the screen
     * alone, and the menu and patients buttons do nothing. It is cleared by deleting the fresh
     * recording or by the recording_entry_created broadcast.
     */
    private boolean keepTempRecording=false;
    /**
     * Gates every MainActivityClickListener click. Saving sets it false and only onResume sets it
     * back to true, so a second save tap before leaving the screen is ignored.
     */
    private boolean buttonEnabled=true;

    private ViewGroup rootView;

    /**
     * Only closeSoftKeyboard is used; its show and hide callbacks below are empty.
     */
    private SoftKeyboard softKeyboard;
    /**
     * Id of the note the editor refers to. When non-null, confirming the editor updates that note
     * instead of creating one. Opening notes, cancelling and starting a new note reset it to null,
     * and the row delete button stores the deleted note's id here.
     */
    private String currentNoteId=null;
    private NotesListAdapter notesListAdapter;


    /**
     * Wires the views, gesture detectors, DataCoordinator and broadcast receiver, all in dynamic
     * mode over the application's rendering buffer. Rendering does not start here; it starts when
     * the stream_reset broadcast arrives while the panel is active, after setDynamicUI has asked
     * the BLE service to reset the stream.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBase = (EkoAndroid) getApplicationContext();

        // Check BLE availability
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter at all, BLE is marked off for the whole application; otherwise
        // bleEnabled keeps the value the application already holds.
        if (mBluetoothAdapter==null){
            applicationBase.bleEnabled=false;
        } else if (!mBluetoothAdapter.isEnabled()){

        }

        setContentView(R.layout.main_user_panel);
        // Makes the hardware volume keys control the music stream, which phone playback goes
        // through.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Constants.DEBUG) {
            if(applicationBase.bleEnabled) {
                Log.d(TAG, "ble enabled");
            } else {
                Log.d(TAG, "ble not enabled");
            }
        }


        APICalls.searchWithString("",1,50,true,applicationBase);

        // The content frame of this window. It is shifted sideways while the menu, patients and
        // PIN screens are open over it, and onResume moves it back to zero.
        rootView = (ViewGroup) findViewById(android.R.id.content);
        mainIcon = (ImageView) findViewById(R.id.main_user_panel_main_icon);
        mainButton = findViewById(R.id.main_user_panel_main_button);
        mElapsedTime = (TextView) findViewById(R.id.main_user_panel_elapsed_time);
        mTotalTime = (TextView) findViewById(R.id.main_user_panel_total_time);

        mPositionText = (TextView) findViewById(R.id.main_user_panel_position_text);
        mPostureText = (TextView) findViewById(R.id.main_user_panel_posture_text);

        mRecordingDateTime = (TextView) findViewById(R.id.main_user_panel_recording_date);
        mRecordingPositionPosture = (TextView) findViewById(R.id.main_user_panel_recording_position_posture);

        mWaveformDrawer = (WaveformDrawer) findViewById(R.id.main_user_panel_waveform);
        // Initialised before it is handed to the DataCoordinator further down.
        mWaveformDrawer.init();

        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Watches the root view for the soft keyboard. The callbacks do nothing; the object is
        // kept so the notes panel can close the keyboard.
        softKeyboard = new SoftKeyboard(rootView, im);
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged(){
            @Override
            public void onSoftKeyboardHide() {

            }
            @Override
            public void onSoftKeyboardShow() {

            }
        });

        mScaleGestureDetector = new ScaleGestureDetector(this, new GestureListener());
        mGestureDetector = new GestureDetector(this, new SwipeListener());

        // Installed on the waveform in onResume and removed in onPause. Scroll events reach the
        // swipe detector only in static mode, while the scale detector sees every event and its
        // return value decides whether the touch is consumed.
        mWaveformGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mDataCoordinator.getPlayMode().equals("mode_static")) {
                    mGestureDetector.onTouchEvent(event);
                }
                return mScaleGestureDetector.onTouchEvent(event);
            }
        };

        mClickListener = new MainActivityClickListener();

        // These five buttons keep the shared listener for the whole life of the activity. The main
        // button, notes, delete and connection-settings views are attached and detached as the
        // mode changes.
        findViewById(R.id.main_user_panel_menu).setOnClickListener(mClickListener);
        findViewById(R.id.main_user_panel_patients).setOnClickListener(mClickListener);
        findViewById(R.id.main_user_panel_position_posture).setOnClickListener(mClickListener);
        findViewById(R.id.main_user_panel_home).setOnClickListener(mClickListener);
        findViewById(R.id.main_user_panel_patient_cancel).setOnClickListener(mClickListener);

        // static play button click listener
        mStaticPlayButtonClickListener = new StaticPlayButtonClickListener();
        // The coordinator starts in dynamic mode over the application's rendering buffer.
        // setStaticSource and setPlayMode later move it to a file and back.
        mDataCoordinator = new DataCoordinator(mWaveformDrawer,applicationBase);
        mDataCoordinator.setDynamicSource(applicationBase.mRenderingBuffer);
        mDataCoordinator.setPlayMode("mode_dynamic");

        mChoreographer = Choreographer.getInstance();

        // The adapter holds no data of its own; it reads the application's currentNotes array on
        // each call.
        notesListAdapter = new NotesListAdapter();
        mInflater = getLayoutInflater();

        // Every action the receiver below handles. Because the receiver is registered through
        // LocalBroadcastManager, only broadcasts sent inside this app process reach it.
        IntentFilter filter = new IntentFilter("connection_status_changed");
        filter.addAction("stream_reset");
        filter.addAction("temp_file_created");
        filter.addAction("recording_entry_created");
        filter.addAction("note_list_updated");
        filter.addAction("notes_changed");
        filter.addAction("note_deleted");
        filter.addAction("file_created");

        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch(intent.getAction()) {
                    // In dynamic mode and in the foreground, an in-progress recording is
                    // abandoned: the banner is swapped back for the top menu and the cached file
                    // is deleted. The dynamic screen is then rebuilt for the new connection state.
                    // In static mode, playback is stopped instead, and the phone audio player is
                    // prepared or released to match whether the device is now present.
                    case "connection_status_changed": {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "connection status changed");
                        }
                        if(mDataCoordinator.getPlayMode().equals("mode_dynamic")) {
                            if(isActive) {
                                if (applicationBase.isRecording) {
                                    findViewById(R.id.main_user_panel_top_banner).setVisibility(View.GONE);
                                    findViewById(R.id.main_user_panel_top_menu).setVisibility(View.VISIBLE);
                                    mElapsedTime.setVisibility(View.INVISIBLE);

                                    // delete cached recording
                                    if (applicationBase.cachedRecordingFile != null) {
                                        applicationBase.cachedRecordingFile.delete();
                                        applicationBase.cachedRecordingFile = null;
                                    }
                                    findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                                }
                                // Also runs when no recording was in progress, so that the
                                // waveform, main button and keep-screen-on flag follow the new
                                // connection state.
                                setDynamicUI();
                            }
                        } else {
                            // stop any playing in the static player
                            isPlaying = false;
                            mainIcon.clearColorFilter();
                            mainIcon.setImageResource(R.drawable.triangle_play);
                            float density = getResources().getDisplayMetrics().density;
                            // Back to the 26x29 dp play triangle; with a density of 3 that is
                            // 78x87 px.
                            mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (26 * density), (int) (29 * density)));
                            mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                            mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

                            mChoreographer.removeFrameCallback(mFrameCallback);

                            // Disconnected: static playback can only go through the phone, so the
                            // phone player is prepared when playOnDevice is false. Connected with
                            // playOnDevice set: the phone player is released because the device
                            // plays the audio.
                            if (!applicationBase.isNotified) {
                                Toast.makeText(getBaseContext(), "Eko Core disconnected.", Toast.LENGTH_SHORT).show();
                                // if playing on phone, initialize audio player
                                if (!applicationBase.playOnDevice) {
                                    // initialize audio player
                                    Intent audioIntent = new Intent(getBaseContext(), AudioService.class);
                                    audioIntent.setAction("initialize_player");
                                    startService(audioIntent);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), "Eko Core connected.", Toast.LENGTH_SHORT).show();
                                if(applicationBase.playOnDevice) {
                                    Intent audioIntent = new Intent(getBaseContext(), AudioService.class);
                                    audioIntent.setAction("release_player");
                                    startService(audioIntent);
                                }
                            }
                        }
                        // trying to restore previous connection in case it was dropped
                        if(isActive && !applicationBase.isNotified) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationBase);
                            final String deviceAddress = preferences.getString("last_connected_device", "");
                            if (deviceAddress.length() > 0) {
                                Intent mServiceIntent = new Intent(getBaseContext(), BLEService.class);
                                mServiceIntent.setAction("reconnect");
                                mServiceIntent.putExtra("device_address", deviceAddress);
                                startService(mServiceIntent);
                            }
                        }
                        break;
                    }
                    case "stream_reset": {
                        // start continuous rendering
                        if(isActive && mDataCoordinator.getPlayMode().equals("mode_dynamic")) {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "rendering start");
                            }
                            mDataCoordinator.resetClock();
                            mChoreographer.postFrameCallback(mFrameCallback);
                        }
                        break;
                    }
                    case "temp_file_created": {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "temp file created");
                        }
                        // need to update the cachedfile in the static source
                        if(mDataCoordinator.staticSource!=null){
                            mDataCoordinator.staticSource.cachedFile = applicationBase.cachedRecordingFile;
                        }
                        break;
                    }
                    case "recording_entry_created": {
                        // The recording now exists as a saved entry, so the next onResume may
                        // rebuild the screen again.
                        keepTempRecording=false;
                        break;
                    }
                    case "note_list_updated": {
                        // The adapter reads currentNotes directly, so a redraw is enough to show
                        // the new list.
                        notesListAdapter.notifyDataSetChanged();
                        break;
                    }
                    case "notes_changed": {
                        ((ViewFlipper)findViewById(R.id.main_user_panel_notes_flipper)).setDisplayedChild(0);
                        APICalls.getNotesList(applicationBase);
                        break;
                    }
                    case "note_deleted": {
                        // Clearing nulls the shared array first, so the deleted row vanishes
                        // before the new list arrives.
                        notesListAdapter.clear();
                        APICalls.getNotesList(applicationBase);
                        break;
                    }
                    case "file_created": {
                        //set mode to temp recording
                        loadTempRecording();
                        break;
                    }
                }

            }
        };

        // register intent filters
        LocalBroadcastManager.getInstance(this).registerReceiver(mStatusReceiver, filter);

        // Until a PIN is set, the PIN menu opens over this panel, with the panel shifted left by
        // three quarters of its width, the screen's width, as it is not laid out yet.
        if(!applicationBase.pinSet){
            rootView.setTranslationX((float) (-0.75*getResources().getDisplayMetrics().widthPixels));
            Intent pinIntent = new Intent(getBaseContext(), MenuActivity.class);
            pinIntent.setAction("to_pin_menu");
            startActivity(pinIntent);
        }

    }

    /**
     * Clears keep-screen-on, requests logout, and if BLE is available tells the service to
     * disconnect and stop scanning. It then unregisters the receiver and resets the application's
     * shared state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // clean up
        APICalls.requestLogOut(applicationBase);

        if(applicationBase.bleEnabled) {
            // stop listening
            Intent bleIntent = new Intent(this, BLEService.class);
            bleIntent.setAction("disconnect");
            startService(bleIntent);

            // stop scanning
            Intent stopScanIntent = new Intent(this, BLEService.class);
            stopScanIntent.setAction("stop_scan");
            startService(stopScanIntent);
        }

        // unregister receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusReceiver);
        applicationBase.reset();
    }

    /**
     * Receives the actions above while this activity already exists. Only the mode, the sources
     * and resetStatic change here; the onResume that follows does the screen work, except for
     * TASK_ADD_RECORDING and TASK_TO_PATIENT, which update views directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getAction()!=null) {
            switch(intent.getAction()) {
                case TASK_LOAD_RECORDING: {
                    try {

                        // The old source is closed only when its file name differs from the one
                        // held by tempStaticSource. A source over the same file name is left open
                        // and reused.
                        if (mDataCoordinator.staticSource != null && !mDataCoordinator.staticSource.cachedFile.getName().equals(applicationBase.tempStaticSource.cachedFile.getName())) {
                            // need to close the old file
                            mDataCoordinator.staticSource.close();
                            if (Constants.DEBUG) {
                                Log.d(TAG, "file closed: " + mDataCoordinator.staticSource.cachedFile.getName());
                            }
                        }
                        if (Constants.DEBUG) {
                            if (!applicationBase.cachedRecordingFile.exists()) {
                                Log.d(TAG, "file doesn't exist");
                            }
                            Log.d(TAG, applicationBase.cachedRecordingFile.getName());
                        }

                        // Any exception above or here is printed and skipped, and resetStatic is
                        // still set true, so onResume decides from whatever mode the coordinator
                        // ended in.
                        mDataCoordinator.setStaticSource(applicationBase.tempStaticSource);
                        mDataCoordinator.setPlayMode("mode_static");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    resetStatic=true;
                    break;
                }
                case TASK_BACK_TO_TEMPORARY_RECORDING: {
                    // Coming back to an unsaved recording: the next onResume in static mode keeps
                    // the current screen instead of rebuilding it.
                    resetStatic=false;
                    break;
                }
                case TASK_BACK_TO_STATIC_RECORDING: {
                    resetStatic=true;
                    break;
                }
                // Releases any open file source and returns to the live waveform; onResume then
                // builds the dynamic screen.
                case TASK_NEW_RECORDING: {
                    resetStatic=true;
                    if (mDataCoordinator.staticSource != null) {
                        mDataCoordinator.staticSource.close();
                    }
                    mDataCoordinator.setPlayMode("mode_dynamic");
                    break;
                }
                case TASK_ADD_RECORDING: {
                    resetStatic=true;
                    // close any open static source
                    if (mDataCoordinator.staticSource != null) {
                        mDataCoordinator.staticSource.close();
                    }
                    mDataCoordinator.setPlayMode("mode_dynamic");
                    try {
                        // If there is no current patient or the name cannot be built, the
                        // exception is printed and the patient name bar stays as it was.
                        String patientName = Utils.getPatientNameString(applicationBase.currentPatient, false);
                        TextView tv = (TextView) findViewById(R.id.main_user_panel_patient_name);
                        tv.setText(patientName);
                        findViewById(R.id.main_user_panel_patient_name_view).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Hides the playback controls, moves the panel left by three quarters of its width
                // (810 px on a 1080 px wide view), and opens the patient screen with the same
                // action.
                case TASK_TO_PATIENT: {
                    // hide playback controls
                    findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                    mElapsedTime.setVisibility(View.INVISIBLE);
                    mTotalTime.setVisibility(View.GONE);
                    // close drawer
                    rootView.setTranslationX((float) (-0.75*rootView.getWidth()));
                    Intent patientIntent = new Intent(getBaseContext(),DataActivity.class);
                    patientIntent.setAction("to_patient");
                    startActivity(patientIntent);
                    break;
                }
            }
        }
    }

    /**
     * Runs each time the panel comes to the front, including after onNewIntent and
     * onActivityResult. Without user info it finishes at once. Otherwise it restores the BLE link,
     * the phone player and the layout, then rebuilds the static or dynamic screen unless
     * keepTempRecording or a spent resetStatic says to leave it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        buttonEnabled=true;
        isActive=true;


        // if user data does not exists -> user has not logged in yet, return to login
        if(applicationBase.userInfo==null){
            // user not logged in
            finish();
        } else {
            // Already streaming: nothing to restore. If BLE is merely available, the
            // connection-settings button is attached and a reconnect to the last saved address is
            // requested. With no BLE, the button gets no listener.
            if(applicationBase.isNotified){
                if (Constants.DEBUG) {
                    Log.d(TAG, "BLE notified");
                }
            } else if(applicationBase.bleEnabled) {

                findViewById(R.id.main_user_panel_connection_settings).setOnClickListener(mClickListener);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationBase);
                final String deviceAddress = preferences.getString("last_connected_device", "");
                if(deviceAddress.length()>0) {
                    Intent mServiceIntent = new Intent(this, BLEService.class);
                    mServiceIntent.setAction("reconnect");
                    mServiceIntent.putExtra("device_address", deviceAddress);
                    startService(mServiceIntent);
                }

            } else {
                findViewById(R.id.main_user_panel_connection_settings).setOnClickListener(null);
            }
            // re-initialize the phone audio player for static playback
            if(mDataCoordinator.getPlayMode().equals("mode_static") && !applicationBase.playOnDevice){
                // initialize audio player
                Intent audioIntent = new Intent(this,AudioService.class);
                audioIntent.setAction("initialize_player");
                startService(audioIntent);
            }

            // update UI
            if(rootView.getTranslationX()!=0) {
                // Undoes the sideways shift applied when the menu, patients or PIN screens were
                // opened over the panel.
                rootView.setTranslationX(0);
            }

            // register waveform listener
            mWaveformDrawer.setOnTouchListener(mWaveformGestureListener);

            // reset recording txt
            mPositionText.setText(Utils.getRecordingPositionString(applicationBase.recordingType, applicationBase.recordingPosition, false));
            mPostureText.setText(Utils.getRecordingPostureString(applicationBase.recordingPosture,false));

            // if the temp recording is to be kept, the static source shall not be refreshed
            if(keepTempRecording) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "stopped onresume to keep temp recording");
                }
            } else {
                mRecordingDateTime.setVisibility(View.GONE);
                mRecordingPositionPosture.setVisibility(View.GONE);

                // Static mode needs both a patient and a recording. If either is missing the
                // coordinator falls back to dynamic mode, even when a file source was set.
                if(applicationBase.currentPatient==null || applicationBase.currentRecording==null) {
                    Log.d(TAG,"reset to dynamic mode");
                    mDataCoordinator.setPlayMode("mode_dynamic");
                }

                if(mDataCoordinator.getPlayMode().equals("mode_static")) {
                    // Spent once: returning from picking position and posture leaves the static
                    // screen untouched, and the flag is re-armed for the next return.
                    if (!resetStatic) {
                        // just picked position and posture, do nothing
                        resetStatic = true;
                    } else {
                        findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                        mElapsedTime.setVisibility(View.INVISIBLE);
                        mTotalTime.setVisibility(View.GONE);

                        setStaticUI();
                    }

                } else {
                    findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                    mElapsedTime.setVisibility(View.INVISIBLE);
                    mTotalTime.setVisibility(View.GONE);

                    setDynamicUI();
                }
            }
        }
    }

    /**
     * Marks the panel inactive, detaches waveform touches, releases the phone player when it is
     * used, and stops the frame loop. A running recording is stopped under the same 1.5 s rule as
     * the main button, and static playback is stopped. Any reconnect attempt is cancelled while
     * the link is down.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(Constants.DEBUG){
            Log.d(TAG,"on pause");
        }
        isActive=false;
        mWaveformDrawer.setOnTouchListener(null);

        // release audio resources if playing through audio
        if(!applicationBase.playOnDevice) {
            Intent audioIntent = new Intent(this, AudioService.class);
            audioIntent.setAction("release_player");
            startService(audioIntent);
        }

        // stop rendering
        if(applicationBase.isRendering) {
            if (Constants.DEBUG) {
                Log.d("trace", "stopping rendering");
            }
            applicationBase.isRendering = false;
            mChoreographer.removeFrameCallback(mFrameCallback);

            // stop recording if in progress
            if (applicationBase.isRecording){
                // This is the same 1.5 s rule as the main button. Below a raw index of 6000 (1500
                // ms), or before the first index, only the top menu comes back and stop_recording
                // is not sent. At or above it
                // the recording is stopped and the icon returns to play.
                if(mDataCoordinator.cachedRecordingTimeIndices.isEmpty()||mDataCoordinator.cachedRecordingTimeIndices.getLast().intValue()/4<1500) {
                    findViewById(R.id.main_user_panel_top_menu).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_user_panel_top_banner).setVisibility(View.GONE);
                } else {
                    // For example, a last index of 7000 gives 1750 ms, so stop_recording is sent
                    // and the icon returns to the play triangle.
                    Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                    bleIntent.setAction("stop_recording");
                    startService(bleIntent);

                    float density = getResources().getDisplayMetrics().density;
                    mainIcon.clearColorFilter();
                    mainIcon.setImageResource(R.drawable.triangle_play);
                    mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
                    mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // if currently playing static file, stop static play
        if(isPlaying) {
            isPlaying = false;
            float density = getResources().getDisplayMetrics().density;
            mainIcon.clearColorFilter();
            mainIcon.setImageResource(R.drawable.triangle_play);
            mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
            mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            mChoreographer.removeFrameCallback(mFrameCallback);
            if(applicationBase.isNotified && applicationBase.playOnDevice){
                Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                bleIntent.setAction("stop_streaming");
                startService(bleIntent);
            }
        }
        // Stops reconnect attempts started by onResume or the receiver, so they do not go on while
        // the panel is hidden.
        if(!applicationBase.isNotified){
            Intent stopReconnect = new Intent(this, BLEService.class);
            stopReconnect.setAction("cancel_reconnect");
            startService(stopReconnect);
        }
    }


    /**
     * Runs before the onResume that follows the returning activity, so the flags set here decide
     * what onResume rebuilds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            case REQUEST_CREATE_FILE: {
                // Loads the new file as the temporary recording, and makes onResume keep that
                // screen instead of rebuilding it.
                resetStatic=false;
                loadTempRecording();
                break;
            }

            case REQUEST_DELETE_RECORDING: {

                // Anything but a cancel means the recording is gone. With currentRecording null,
                // onResume falls back to the dynamic screen, and the notes panel is emptied and
                // closed here.
                if (resultCode != DeleteActivity.RESULT_CANCELED) {
                    // reset state to base when deleted

                    applicationBase.currentRecording = null;
                    // release static source
                    if (mDataCoordinator.staticSource != null) {
                        mDataCoordinator.staticSource.close();
                    }
                    mDataCoordinator.setPlayMode("mode_dynamic");
                    findViewById(R.id.main_user_panel_note).setOnClickListener(mClickListener);
                    notesListAdapter.clear();
                    ((EditText) findViewById(R.id.main_user_panel_note_add_content)).setText("");
                    findViewById(R.id.main_user_panel_note_view).setVisibility(View.GONE);
                    softKeyboard.closeSoftKeyboard();
                    this.currentNoteId = null;
                }
                break;
            }
            case REQUEST_POSITION_POSTURE: {
                // Only the labels need refreshing; onResume does that and, because the flag is
                // false, leaves the static screen alone.
                resetStatic=false;
                // handled by onResume
                if (Constants.DEBUG) {
                    Log.d(TAG, "recording type: " + applicationBase.recordingType);
                    Log.d(TAG, "position = " + applicationBase.recordingPosition);
                    Log.d(TAG, "posture = " + applicationBase.recordingPosture);
                }
                break;
            }

            case REQUEST_SAVE_RECORDING: {
                // Saved: the flag makes onResume rebuild the static screen around the stored
                // recording. Cancelled: the temporary recording stays on screen, onResume leaves
                // it untouched, and the waveform is redrawn from its start.
                if(resultCode!=SaveRecordingActivity.CANCELED) {
                    // should return to static mode
                    resetStatic=true;

                } else {
                    if(Constants.DEBUG) {
                        Log.d(TAG,"save recording cancelled");
                    }
                    resetStatic=false;
                    keepTempRecording=true;

                    mDataCoordinator.initializeWaveform();
                }
                break;
            }
        }

    }

    /**
     * Deliberately empty: without the call to super, the back key never finishes the panel.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only acts while the device is streaming. The waveform is cleared before reset_stream is
     * sent; the service answers with the stream_reset broadcast, which starts rendering. Without
     * device playback, the phone also starts streaming audio.
     */
    private void resetDynamicWaveform(){
        // change stream states
        if(applicationBase.isNotified) {
            Intent bleIntent = new Intent(this, BLEService.class);
            bleIntent.setAction("reset_stream");
            mDataCoordinator.initializeWaveform();
            startService(bleIntent);

            // on dynamic mode, stream audio to phone
            if (!applicationBase.playOnDevice) {
                Intent audioIntent = new Intent(this, AudioService.class);
                audioIntent.setAction("start_audio_streaming");
                startService(audioIntent);
            }
        }
    }

    /**
     * Builds the screen for a loaded file. It needs a non-null static source; when the source has
     * samples and sample locations, the play controls, times, notes, delete button and recording
     * details are shown. Otherwise the source is closed, the panel goes back to dynamic mode and
     * an error screen is opened.
     */
    private void setStaticUI(){

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.main_user_panel_menu).setAlpha(1f);
        findViewById(R.id.main_user_panel_patients).setAlpha(1f);

        if(this.mDataCoordinator.staticSource.samples!=null && this.mDataCoordinator.staticSource.sampleLocations!=null) {

            // Resets the drawing to the start of the file before the time labels are set to 00:00
            // and the total length.
            mDataCoordinator.initializeWaveform();

            findViewById(R.id.main_user_panel_position_posture).setVisibility(View.GONE);
            findViewById(R.id.main_user_panel_patient_name_view).setVisibility(View.VISIBLE);

            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.main_user_panel_display_flipper);
            flipper.setDisplayedChild(1);
            findViewById(R.id.main_user_panel_recording_options).setVisibility(View.VISIBLE);

            // change static play icon
            mainButton.setOnClickListener(mStaticPlayButtonClickListener);
            mainIcon.clearColorFilter();
            mainIcon.setImageResource(R.drawable.triangle_play);
            float density = getResources().getDisplayMetrics().density;
            mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (26 * density), (int) (29 * density)));
            mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

            mElapsedTime.setVisibility(View.VISIBLE);
            mElapsedTime.setText("00:00");
            mTotalTime.setVisibility(View.VISIBLE);

            mTotalTime.setText(mDataCoordinator.getTimeString(mDataCoordinator.staticSource.getTotalTime()));
            findViewById(R.id.main_user_panel_note).setVisibility(View.VISIBLE);

            findViewById(R.id.main_user_panel_note).setOnClickListener(mClickListener);

            // adjust visibility for delete icon
            try {
                // The delete icon is shown only when the recording's user_id string equals the
                // signed-in user's id string. If either field is missing, the exception is
                // swallowed and the icon keeps its previous state.
                String creator = applicationBase.currentRecording.getString("user_id");
                String identity = applicationBase.userInfo.getString("id");
                if (creator.equals(identity)) {
                    findViewById(R.id.main_user_panel_delete_recording).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_user_panel_delete_recording).setOnClickListener(mClickListener);
                } else {
                    findViewById(R.id.main_user_panel_delete_recording).setVisibility(View.INVISIBLE);
                    findViewById(R.id.main_user_panel_delete_recording).setOnClickListener(null);
                }
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            }

            // Old notes are dropped on every rebuild, and they are fetched again only when the
            // notes panel is already open; otherwise opening the panel fetches them.
            notesListAdapter.clear();
            if(findViewById(R.id.main_user_panel_note_view).getVisibility()==View.VISIBLE) {
                APICalls.getNotesList(applicationBase);
            }

            // Display patient name
            try {
                String patientName = Utils.getPatientNameString(applicationBase.currentPatient,false);
                TextView tv = (TextView) findViewById(R.id.main_user_panel_patient_name);
                tv.setText(patientName);

                // Display date time for recording
                mRecordingDateTime.setVisibility(View.VISIBLE);
                String created_at = applicationBase.currentRecording.getString("created_at");
                String date = Utils.getLocalTimeString(created_at);
                mRecordingDateTime.setText(date);

                // Display position and posture for recording
                String pos = Utils.getRecordingPositionString(applicationBase.recordingType, applicationBase.recordingPosition, false);
                String post = Utils.getRecordingPostureString(applicationBase.recordingPosture, false);

                // Entry 0 of HEART_POSITIONS and of POSTURE_OPTIONS counts as not set. With
                // position P and posture Q both set the text is "P  /  Q"; with only one set it is
                // that one alone; with neither, the label keeps the GONE state onResume gave it.
                String txt = "";
                if (!pos.equals(Constants.HEART_POSITIONS[0])) {
                    txt = txt + pos;
                    if (!post.equals(Constants.POSTURE_OPTIONS[0])) {
                        // have both position and posture
                        txt = txt + "  /  " + post;
                    }
                } else {
                    if (!post.equals(Constants.POSTURE_OPTIONS[0])) {
                        // only have posture
                        txt = txt + post;
                    }
                }
                if (txt.length() > 0) {
                    mRecordingPositionPosture.setVisibility(View.VISIBLE);
                    mRecordingPositionPosture.setText(txt);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Missing samples or sample locations mean the file cannot be drawn, so it is closed
            // and the live screen is shown before the error screen opens.
            mDataCoordinator.staticSource.close();
            mDataCoordinator.setPlayMode("mode_dynamic");
            setDynamicUI();
            Intent errorIntent = new Intent(this, ErrorActivity.class);
            errorIntent.setAction("load_recording_error");
            startActivity(errorIntent);
        }

    }

    /**
     * Builds the live screen. Clearing currentRecording means the next onResume will not return to
     * static mode. With the device streaming, it keeps the screen on, shows the waveform page,
     * lets the main button record and resets the stream; without it, it shows page 0, disables the
     * main button and stops the frame loop.
     */
    private void setDynamicUI(){
        applicationBase.currentRecording=null;

        findViewById(R.id.main_user_panel_menu).setAlpha(1f);
        findViewById(R.id.main_user_panel_patients).setAlpha(1f);
        findViewById(R.id.main_user_panel_position_posture).setVisibility(View.VISIBLE);

        // change the main button image based on connection status

        mainIcon.clearColorFilter();
        mainIcon.setImageResource(R.drawable.oval_play);
        float density = getResources().getDisplayMetrics().density;
        mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(50*density),(int)(50*density)));
        mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);

        if(applicationBase.isNotified){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.main_user_panel_display_flipper);
            flipper.setDisplayedChild(1);
            findViewById(R.id.main_user_panel_recording_options).setVisibility(View.VISIBLE);
            mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            mainButton.setOnClickListener(mClickListener);
            resetDynamicWaveform();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.main_user_panel_display_flipper);
            flipper.setDisplayedChild(0);
            findViewById(R.id.main_user_panel_recording_options).setVisibility(View.GONE);
            mainButton.setOnClickListener(null);
            mChoreographer.removeFrameCallback(mFrameCallback);
        }

        mTotalTime.setVisibility(View.GONE);
        // The note and delete views stay in the layout (INVISIBLE) but lose their listeners, so
        // taps on their area do nothing.
        findViewById(R.id.main_user_panel_note).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_user_panel_note).setOnClickListener(null);
        findViewById(R.id.main_user_panel_delete_recording).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_user_panel_delete_recording).setOnClickListener(null);
    }

    /**
     * One dispatcher for every panel button, switching on the view id. Nothing runs while
     * buttonEnabled is false.
     */
    private class MainActivityClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(buttonEnabled) {
                float density = getResources().getDisplayMetrics().density;

                switch (view.getId()) {
                    case R.id.main_user_panel_save_fresh: {
                        // save recording
                        buttonEnabled=false;

                        // stop any currently playing recording

                        if (isPlaying) {
                            isPlaying = false;
                            mChoreographer.removeFrameCallback(mFrameCallback);

                            if (applicationBase.isNotified && applicationBase.playOnDevice) {
                                Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                                bleIntent.setAction("stop_streaming");
                                startService(bleIntent);
                            }
                        }

                        // A visible patient name bar means a patient is already chosen, so the
                        // upload starts at once with that patient's id. Otherwise the save screen
                        // is opened for a result and asks for the details.
                        if(findViewById(R.id.main_user_panel_patient_name_view).getVisibility()==View.VISIBLE) {
                            // already have patient selected, upload directly
                            try {

                                String patient_id = applicationBase.currentPatient.getString("id");
                                Intent loadIntent = new Intent(getBaseContext(),LoadingActivity.class);
                                loadIntent.putExtra("activity_mode","upload_recording");
                                loadIntent.putExtra("patient_id",patient_id);
                                startActivity(loadIntent);

                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // Exposes the coordinator's cached recording data on the application
                            // object before the save screen starts.
                            applicationBase.cachedRecordingData =  mDataCoordinator.cachedRecordingData;
                            Intent saveIntent = new Intent(getBaseContext(), SaveRecordingActivity.class);
                            startActivityForResult(saveIntent, REQUEST_SAVE_RECORDING);
                        }

                        break;
                    }
                    case R.id.main_user_panel_delete_fresh: {
                        // delete fresh, back to dynamic mode, clear cached recording
                        keepTempRecording=false;
                        // stop if currently playing
                        if (isPlaying) {
                            isPlaying = false;
                            mChoreographer.removeFrameCallback(mFrameCallback);

                            if (applicationBase.isNotified && applicationBase.playOnDevice) {
                                Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                                bleIntent.setAction("stop_streaming");
                                startService(bleIntent);
                            }
                        }
                        mDataCoordinator.setPlayMode("mode_dynamic");


                        if (applicationBase.cachedRecordingFile != null) {
                            applicationBase.cachedRecordingFile.delete();
                            applicationBase.cachedRecordingFile = null;
                        }
                        mElapsedTime.setVisibility(View.INVISIBLE);
                        mTotalTime.setVisibility(View.GONE);

                        findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                        setDynamicUI();
                        break;
                    }
                    case R.id.main_user_panel_menu: {
                        // Blocked while an unsaved recording is kept. Otherwise the panel moves
                        // right by 0.75 of its width, 810 px on a 1080 px view, to show the menu
                        // beside it; onResume moves it back.
                        if(!keepTempRecording) {
                            // reset screen on
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            rootView.setTranslationX((float) (0.75 * rootView.getWidth()));
                            Intent menuIntent = new Intent(getBaseContext(), MenuActivity.class);
                            startActivity(menuIntent);
                        }
                        break;
                    }
                    case R.id.main_user_panel_patients: {
                        // Same guard as the menu, but the panel moves left to make room for the
                        // patient screen.
                        if(!keepTempRecording) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            rootView.setTranslationX((float) (-0.75 * rootView.getWidth()));
                            Intent patientsIntent = new Intent(getBaseContext(), DataActivity.class);
                            startActivity(patientsIntent);
                        }
                        break;
                    }
                    case R.id.main_user_panel_patient_cancel: {
                        // Resets recording type, position and posture to heart and index 0, which
                        // the position and posture lists show as not set.
                        applicationBase.recordingType = "heart";
                        applicationBase.recordingPosition=0;
                        applicationBase.recordingPosture=0;

                        mPositionText.setText(Utils.getRecordingPositionString(applicationBase.recordingType,applicationBase.recordingPosition,false));
                        mPostureText.setText(Utils.getRecordingPostureString(applicationBase.recordingPosture,false));

                        // With an unsaved recording only the patient is detached, so the recording
                        // can still be saved under another patient. Otherwise the recording
                        // details are hidden and, in static mode, the notes, file source and phone
                        // player are released before returning to the live screen.
                        if(keepTempRecording){
                            findViewById(R.id.main_user_panel_patient_name_view).setVisibility(View.GONE);
                            applicationBase.currentPatient = null;
                        } else {
                            findViewById(R.id.main_user_panel_patient_name_view).setVisibility(View.GONE);
                            findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.GONE);
                            mRecordingDateTime.setVisibility(View.GONE);
                            mRecordingPositionPosture.setVisibility(View.GONE);
                            mElapsedTime.setVisibility(View.INVISIBLE);
                            mTotalTime.setVisibility(View.GONE);

                            if(mDataCoordinator.getPlayMode().equals("mode_static")){
                                findViewById(R.id.main_user_panel_note).setOnClickListener(mClickListener);
                                notesListAdapter.clear();
                                findViewById(R.id.main_user_panel_note_view).setVisibility(View.GONE);
                                softKeyboard.closeSoftKeyboard();
                                currentNoteId=null;

                                if(mDataCoordinator.staticSource!=null) {
                                    mDataCoordinator.staticSource.close();
                                }

                                // release the phone audio player
                                if(!applicationBase.playOnDevice) {
                                    Intent audioIntent = new Intent(getBaseContext(),AudioService.class);
                                    audioIntent.setAction("release_player");
                                    startService(audioIntent);
                                }
                                mDataCoordinator.setPlayMode("mode_dynamic");
                                setDynamicUI();
                            }
                        }
                        break;
                    }
                    case R.id.main_user_panel_position_posture: {

                        Intent posIntent = new Intent(getBaseContext(), RecordingTypeActivity.class);
                        startActivityForResult(posIntent, REQUEST_POSITION_POSTURE);

                        break;
                    }
                    case R.id.main_user_panel_connection_settings: {

                        rootView.setTranslationX((float) (0.75 * rootView.getWidth()));
                        Intent bleIntent = new Intent(getBaseContext(), MenuActivity.class);
                        bleIntent.setAction("to_ble_menu");
                        startActivity(bleIntent);

                        break;
                    }
                    case R.id.main_user_panel_home: {
                        Intent homeIntent = new Intent(getBaseContext(), WebActivity.class);
                        homeIntent.putExtra("extras_task", "home_page");
                        startActivity(homeIntent);
                        break;
                    }
                    // Starts or stops a recording. Starting needs at least 100 entries in the
                    // rendering buffer, so a tap before the stream has filled that far does
                    // nothing. Stopping needs the last time index divided by 4 to reach 1500, the
                    // 1.5 s minimum; otherwise a toast explains why nothing happened.
                    case R.id.main_user_panel_main_button: {
                        // recording clicker
                        if (Constants.DEBUG) {
                            Log.d(TAG, "main clicker called");
                        }
                        if (!applicationBase.isRecording) {
                            if (applicationBase.mRenderingBuffer.size() >= 100) {
                                // create a new temporary file to start recording here
                                applicationBase.mTempTimeStamp = Utils.getRecordingTimeStamp();
                                // make sure that if the player has any file previously cached, that is to be deleted
                                if (applicationBase.cachedRecordingFile != null) {
                                    // If the old file cannot be deleted the failure is only
                                    // logged. The field is reassigned below in either case.
                                    if (!applicationBase.cachedRecordingFile.delete()) {
                                        if (Constants.DEBUG) {
                                            Log.e(TAG, "delete cache unsuccessful");
                                        }
                                    } else {
                                        applicationBase.cachedRecordingFile = null;
                                    }
                                }
                                // generate a new file for recording
                                applicationBase.cachedRecordingFile = new File(getFilesDir(), "eko_temp_recording");
                                Intent cmdIntent = new Intent(getBaseContext(), BLEService.class);
                                cmdIntent.setAction("start_recording");
                                startService(cmdIntent);

                                // Dims the menu and patients buttons to 30% while recording;
                                // setStaticUI and setDynamicUI restore full opacity.
                                findViewById(R.id.main_user_panel_menu).setAlpha(0.3f);
                                findViewById(R.id.main_user_panel_patients).setAlpha(0.3f);

                                mainIcon.clearColorFilter();
                                mainIcon.setImageResource(R.drawable.rectangle_icon);
                                mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(37*density),(int)(37*density)));
                                mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                                mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

                                findViewById(R.id.main_user_panel_top_banner).setVisibility(View.VISIBLE);
                                findViewById(R.id.main_user_panel_top_menu).setVisibility(View.GONE);
                                mElapsedTime.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // this is actively recording, stop if time >= 1.5 s
                            if (mDataCoordinator.cachedRecordingTimeIndices.isEmpty() || mDataCoordinator.cachedRecordingTimeIndices.getLast().intValue() / 4 < 1500) {
                                Toast.makeText(getBaseContext(), "Recording needs to be at least 1.5 seconds long", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                                bleIntent.setAction("stop_recording");
                                startService(bleIntent);

                                // stop rendering and set icon back to normal
                                mChoreographer.removeFrameCallback(mFrameCallback);
                                // Clearing isRendering tells onPause that no frame loop needs
                                // stopping.
                                applicationBase.isRendering = false;

                                mainIcon.clearColorFilter();
                                mainIcon.setImageResource(R.drawable.triangle_play);
                                mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
                                mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                                mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                        break;
                    }
                    case R.id.main_user_panel_delete_recording: {

                        // move to another activity for confirmation
                        try {
                            // Opens the confirmation screen with the recording's id. If the
                            // current recording has no id, the exception is printed and nothing
                            // opens.
                            String recording_id = applicationBase.currentRecording.getString("id");
                            Intent intentDelete = new Intent(getBaseContext(), DeleteActivity.class);
                            intentDelete.putExtra("delete_task", "delete_recording");
                            intentDelete.putExtra("patient_or_recording_id", recording_id);
                            startActivityForResult(intentDelete, REQUEST_DELETE_RECORDING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case R.id.main_user_panel_note: {
                        // Opens the notes panel and attaches its four buttons. The note toggle
                        // itself is detached until the panel is closed again, so a second tap
                        // cannot start another fetch.
                        findViewById(R.id.main_user_panel_note_view).setVisibility(View.VISIBLE);
                        findViewById(R.id.main_user_panel_note_add).setOnClickListener(mClickListener);
                        findViewById(R.id.main_user_panel_note_cancel).setOnClickListener(mClickListener);
                        findViewById(R.id.main_user_panel_note_add_confirm).setOnClickListener(mClickListener);
                        findViewById(R.id.main_user_panel_note_add_cancel).setOnClickListener(mClickListener);
                        findViewById(R.id.main_user_panel_note).setOnClickListener(null);

                        APICalls.getNotesList(applicationBase);

                        // The list only gets its adapter here, the first time the notes panel
                        // opens in this activity.
                        setListAdapter(notesListAdapter);
                        currentNoteId=null;
                        break;
                    }
                    case R.id.main_user_panel_note_cancel: {
                        findViewById(R.id.main_user_panel_note).setOnClickListener(mClickListener);
                        notesListAdapter.clear();

                        ((EditText) findViewById(R.id.main_user_panel_note_add_content)).setText("");
                        findViewById(R.id.main_user_panel_note_view).setVisibility(View.GONE);
                        softKeyboard.closeSoftKeyboard();
                        currentNoteId=null;

                        break;
                    }
                    case R.id.main_user_panel_note_add: {
                        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.main_user_panel_notes_flipper);
                        // Child 1 is the editor. A null id makes the confirm button create a new
                        // note.
                        flipper.setDisplayedChild(1);
                        currentNoteId = null;
                        ((EditText) findViewById(R.id.main_user_panel_note_add_content)).setText("");

                        break;
                    }
                    case R.id.main_user_panel_note_add_confirm: {
                        // Text is trimmed before it is sent. The editor is not closed here; the
                        // notes_changed case in the receiver flips it back to the list.
                        if (currentNoteId != null) {
                            // edit existing note
                            String text = ((EditText) findViewById(R.id.main_user_panel_note_add_content)).getText().toString().trim();
                            APICalls.updateNote(currentNoteId, text, applicationBase);
                        } else {
                            try {
                                String recording_id = applicationBase.currentRecording.getString("id");
                                String text = ((EditText) findViewById(R.id.main_user_panel_note_add_content)).getText().toString().trim();
                                APICalls.createNote(recording_id, text, applicationBase);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    case R.id.main_user_panel_note_add_cancel: {
                        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.main_user_panel_notes_flipper);
                        flipper.setDisplayedChild(0);
                        ((EditText) findViewById(R.id.main_user_panel_note_add_content)).setText("");

                        break;
                    }

                }
            }
        }
    }

    /**
     * Turns the just-written recording into a kept static source. It marks it kept, shows the save
     * and delete options, builds the source from the coordinator's cached recording, shows its
     * total length, draws it from the start, and prepares the phone player when the device does
     * not play.
     */
    private void loadTempRecording(){
        // reconstruct new waveform
        if (Constants.DEBUG) {
            Log.d(TAG, "loading temp recording");
        }
        // generate a new static source to keep permanently in static mode
        keepTempRecording=true;
        mDataCoordinator.setPlayMode("mode_static");

        mainButton.setOnClickListener(mStaticPlayButtonClickListener);

        findViewById(R.id.main_user_panel_top_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.main_user_panel_top_banner).setVisibility(View.GONE);
        findViewById(R.id.main_user_panel_fresh_options).setVisibility(View.VISIBLE);
        findViewById(R.id.main_user_panel_save_fresh).setOnClickListener(mClickListener);
        findViewById(R.id.main_user_panel_delete_fresh).setOnClickListener(mClickListener);

        mElapsedTime.setText("00:00");
        mTotalTime.setVisibility(View.VISIBLE);
        mDataCoordinator.setStaticSource(mDataCoordinator.generateStaticSourceFromCachedRecording());
        mDataCoordinator.setPlayMode("mode_static");
        mTotalTime.setText(mDataCoordinator.getTimeString(mDataCoordinator.staticSource.getTotalTime()));

        mDataCoordinator.initializeWaveform();
        if(!applicationBase.playOnDevice){
            Intent audioIntent = new Intent(this, AudioService.class);
            audioIntent.setAction("initialize_player");
            startService(audioIntent);
        }
    }

    /**
     * Toggles static playback. Starting resets the coordinator clock and either asks the device to
     * stream from the current sample or asks the phone player to play from it, then runs the frame
     * loop. Stopping removes the frame loop and stops whichever output was used.
     */
    private class StaticPlayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            float density = getResources().getDisplayMetrics().density;
            if(!isPlaying){
                // time to start playing, restart the waveform if replay is pending
                if(replay){
                    // After the end was reached, the waveform starts again from the beginning
                    // before playing.
                    mDataCoordinator.initializeWaveform();
                }
                isPlaying=true;
                mainIcon.clearColorFilter();
                mainIcon.setImageResource(R.drawable.pause_icon);
                mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(13*density),(int)(30*density)));
                mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                mDataCoordinator.resetClock();

                // The device is connected and plays the audio itself, so it is told where to
                // start, and drawing waits 200 ms before the first frame.
                if(applicationBase.isNotified && applicationBase.playOnDevice) {
                    Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                    bleIntent.setAction("start_streaming");
                    bleIntent.putExtra("streaming_index", mDataCoordinator.staticSource.getCurrentSampleLocation());
                    startService(bleIntent);

                    // start rendering after a short delay
                    mChoreographer.postFrameCallbackDelayed(mFrameCallback,200);
                    replay=false;

                } else {
                    // otherwise play on phone, only start choreographer
                    if(!applicationBase.playOnDevice){
                        int pos = mDataCoordinator.staticSource.getCurrentSampleLocation();
                        Intent audioIntent = new Intent(getBaseContext(),AudioService.class);
                        audioIntent.setAction("play_audio");
                        audioIntent.putExtra("start_position",pos);
                        startService(audioIntent);
                    }
                    mChoreographer.postFrameCallback(mFrameCallback);
                    replay=false;

                }
            } else {
                // time to stop playing
                isPlaying=false;
                mainIcon.clearColorFilter();
                mainIcon.setImageResource(R.drawable.triangle_play);
                mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
                mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                mChoreographer.removeFrameCallback(mFrameCallback);
                if(applicationBase.isNotified && applicationBase.playOnDevice) {
                    Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                    bleIntent.setAction("stop_streaming");
                    startService(bleIntent);
                }

                // playing on phone, stop the audio service
                if(!applicationBase.playOnDevice) {
                    Intent audioIntent = new Intent(getBaseContext(),AudioService.class);
                    audioIntent.setAction("stop_audio");
                    startService(audioIntent);
                }
            }
        }
    }

    /**
     * Runs once per display frame. It asks the coordinator how many points are due and, when the
     * source can supply them, fetches, repaints and updates the time. It also feeds the phone
     * player in static mode, and stops a recording once it passes 15000 after dividing the last
     * index by 4. A static source that cannot supply the points ends playback; a dynamic one just
     * waits for the next frame.
     */
    private Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            int numPoints = mDataCoordinator.getNumPointsToFetch();
            if(mDataCoordinator.sourceReady(numPoints)) {
                    mDataCoordinator.fetchPoints(numPoints);
                    mDataCoordinator.waveformDrawer.refreshPaint();
                    mDataCoordinator.waveformDrawer.invalidate();
                    // update the elapsed time
                    if(mDataCoordinator.getPlayMode().equals("mode_static")){
                        int currentTime = mDataCoordinator.staticSource.getCurrentTime();

                        String currentTimeString = mDataCoordinator.getTimeString(currentTime);
                        mElapsedTime.setText(currentTimeString);

                        if(applicationBase.isPlayingOnPhone){
                            // currently playing file on phone
                            Intent audioIntent = new Intent(getBaseContext(), AudioService.class);
                            audioIntent.setAction("write_buffer");
                            // The amount asked for is eight times the points fetched this frame,
                            // so 30 points ask for 240.
                            audioIntent.putExtra("amount_to_write",numPoints*8);
                            startService(audioIntent);
                        }
                    }
                // Checked only on frames where points were fetched. With a last index of 60004,
                // elapsedTime is 15001, which passes the 15000 limit and stops the recording.
                if(applicationBase.isRecording&&mDataCoordinator.cachedRecordingTimeIndices.size()>0){
                    int elapsedTime = mDataCoordinator.cachedRecordingTimeIndices.getLast().intValue()/4;
                    String elapsedTimeString = mDataCoordinator.getTimeString(elapsedTime);
                    mElapsedTime.setText(elapsedTimeString);
                    if(elapsedTime>15000) {
                        // recording threshold reached, stop recording
                        Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                        bleIntent.setAction("stop_recording");
                        startService(bleIntent);
                        mChoreographer.removeFrameCallback(mFrameCallback);
                        applicationBase.isRendering=false;
                        mainIcon.clearColorFilter();
                        mainIcon.setImageResource(R.drawable.triangle_play);
                        float density = getResources().getDisplayMetrics().density;
                        mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
                        mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                        mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        // Returning here skips the repost at the end, which ends the frame loop.
                        return;
                    }
                }
            } else {
                // source not ready: static playback has reached its end
                if(mDataCoordinator.getPlayMode().equals("mode_static")){

                    // done with static rendering
                    isPlaying = false;
                    mainIcon.clearColorFilter();
                    float density = getResources().getDisplayMetrics().density;
                    mainIcon.setImageResource(R.drawable.replay_icon);
                    mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (29 * density), (int) (29 * density)));
                    mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    // Marks the track as finished, so the next play click restarts the waveform,
                    // and ends the loop without reposting.
                    replay = true;
                    return;
                }
            }
            // continue rendering
            mChoreographer.postFrameCallback(mFrameCallback);
        }
    };

    /**
     * Forwards each pinch step's scale factor, for example 1.1 when spreading the fingers, to the
     * coordinator. onScaleBegin returns true so the detector keeps reporting.
     */
    private class GestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float dilation = scaleGestureDetector.getScaleFactor();
            mDataCoordinator.changeScale(dilation);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }

    }

    /**
     * Seeks through a static file by scrolling. Any playback is stopped first so the waveform is
     * not moved by both the frame loop and the finger.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if(isPlaying) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "stop playing");
                }
                isPlaying = false;
                mChoreographer.removeFrameCallback(mFrameCallback);

                mainIcon.setImageResource(R.drawable.triangle_play);
                float density = getResources().getDisplayMetrics().density;
                mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*density),(int)(29*density)));
                mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

                if(applicationBase.isNotified && applicationBase.playOnDevice) {
                    Intent bleIntent = new Intent(getBaseContext(), BLEService.class);
                    bleIntent.setAction("stop_streaming");
                    startService(bleIntent);
                }
                if(!applicationBase.playOnDevice){
                    Intent audioIntent = new Intent(getBaseContext(),AudioService.class);
                    audioIntent.setAction("stop_audio");
                    startService(audioIntent);
                }
            }

            // distanceX is the old x minus the new x, so it is positive when the finger moves
            // left. With distanceX 20 and a ratio of 3, move is 30 points.
            int move = (int) (distanceX*mWaveformDrawer.pointToPixelRatio*0.5);
            float density = getResources().getDisplayMetrics().density;

            // A successful seek updates the time and, if the end had been reached, turns the
            // replay icon back into play.
            if(mDataCoordinator.seekTrack(move)) {
                // current time
                mElapsedTime.setText(mDataCoordinator.getTimeString(mDataCoordinator.staticSource.getCurrentTime()));

                // if currently replay button, return to play button
                if(replay){
                    mainIcon.clearColorFilter();


                    mainIcon.setImageResource(R.drawable.triangle_play);
                    mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (26 * density), (int) (29 * density)));
                    mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                    mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

                    replay = false;
                }
            } else {
                // A forward seek past the end is turned into a jump to the last point. A backward
                // seek that fails is ignored.
                if (move > 0){
                    if(!mDataCoordinator.sourceReady(move)){
                        // if move exceeds length of the source, current source will be set to end, switch back to replay mode
                        // jump to end of file
                        while(mDataCoordinator.sourceReady(1)){
                            mDataCoordinator.seekTrack(1);
                        }

                        mElapsedTime.setText(mDataCoordinator.getTimeString(mDataCoordinator.staticSource.getTotalTime()));

                        mainIcon.clearColorFilter();

                        mainIcon.setImageResource(R.drawable.replay_icon);
                        mainIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (29 * density), (int) (29 * density)));
                        mainIcon.setScaleType(ImageView.ScaleType.FIT_XY);

                        mainIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        replay = true;
                    }
                }
            }
            return true;
        }
    }

    /**
     * List adapter over the application's currentNotes JSON array. It shows the newest last entry
     * first and picks a different row layout for the signed-in user's own notes, which can be
     * swiped left to reveal a delete button.
     */
    private class NotesListAdapter extends BaseAdapter {

        public NotesListAdapter(){
        }

        @Override
        public int getCount() {
            // A null array, as left by clear, counts as an empty list.
            return (applicationBase.currentNotes==null)?0:applicationBase.currentNotes.length();
        }

        @Override
        public Object getItem(int i) {

            if(applicationBase.currentNotes!=null){
                try {
                    // Reverses the order: with 5 notes, position 0 reads index 4 and position 4
                    // reads index 0. A failing lookup is printed and gives null.
                    return applicationBase.currentNotes.get(applicationBase.currentNotes.length()-i-1);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Nulls the shared array, so every other reader of currentNotes also sees no notes until
         * the next fetch.
         */
        public void clear(){
            applicationBase.currentNotes = null;
            notifyDataSetChanged();
        }

        /**
         * convertView is never reused, so each call inflates a new row. Own notes are found by
         * comparing the integer user ids. Any failure is printed and the row built so far is
         * returned, which is null if the failure came before inflation.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View rowView = null;

            try {
                final JSONObject note = (JSONObject) getItem(position);

                final JSONObject creator = note.getJSONObject("user");
                int currentUser = applicationBase.userInfo.getInt("id");
                int creatorId = creator.getInt("id");

                final NotesViewHolder viewHolder = new NotesViewHolder();

                if(currentUser==creatorId) {

                    rowView = mInflater.inflate(R.layout.listitem_note_self,null);
                    viewHolder.self = true;
                } else {
                    rowView = mInflater.inflate(R.layout.listitem_note,null);
                    viewHolder.self = false;
                }

                viewHolder.textContent = (TextView) rowView.findViewById(R.id.listitem_note_note);
                viewHolder.date = (TextView) rowView.findViewById(R.id.listitem_note_date);
                viewHolder.time = (TextView) rowView.findViewById(R.id.listitem_note_time);
                viewHolder.author = (TextView) rowView.findViewById(R.id.listitem_note_author);
                viewHolder.deleteView = rowView.findViewById(R.id.listitem_note_delete);

                rowView.setTag(viewHolder);

                String authorFirst = creator.getString("first_name");
                String authorLast = creator.getString("last_name");
                String content = note.getString("content");
                String dateTime = Utils.getLocalTimeString(note.getString("updated_at"));
                // The output of getLocalTimeString is expected as date and time separated by two
                // spaces, with the date holding ", " once. The date is shown on two lines split at
                // that comma. With any other format the lookups throw, and the catch below gives
                // back the row as far as it was filled in.
                String[] dateTimeParts = dateTime.split("  ");
                String date = dateTimeParts[0];
                String time = dateTimeParts[1];

                viewHolder.author.setText(authorFirst+" "+authorLast);
                viewHolder.textContent.setText(content.trim());
                viewHolder.date.setText(date.split(", ")[0]+"\n"+date.split(", ")[1]);
                viewHolder.time.setText(time);

                // Only the user's own notes get the delete button and the swipe handling.
                if(viewHolder.self) {
                    viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Constants.DEBUG) {
                                Log.d("selected", "" + position);
                            }
                            final JSONObject note = (JSONObject) getItem(position);
                            // get note id, call api to delete note
                            try {
                                // Keeps the id in currentNoteId, asks for deletion and hides the
                                // button. The list is refreshed by the note_deleted case in the
                                // receiver.
                                currentNoteId = note.getString("id");
                                APICalls.deleteNote(currentNoteId, applicationBase);
                                viewHolder.deleteView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                if (Constants.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // Tracks one gesture per touch down. A move that is more horizontal than
                    // vertical and longer than 15 px shows the delete button (leftward) or hides
                    // it (rightward): down at x 100 and a move to x 80 gives dx 20, a left swipe.
                    // A touch that ends with no swipe detected hides a visible delete button.
                    rowView.setOnTouchListener(new View.OnTouchListener() {

                        private float x1;
                        private float x2;
                        private float y1,y2;
                        private boolean listeningForSwipe=false;

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            boolean consumed = true;

                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    x1 = motionEvent.getX();
                                    y1 = motionEvent.getY();
                                    listeningForSwipe = true;
                                    if (Constants.DEBUG) {
                                        Log.d(TAG, "action down");
                                    }
                                    break;
                                }
                                case MotionEvent.ACTION_MOVE: {
                                    if (listeningForSwipe) {
                                        x2 = motionEvent.getX();
                                        y2 = motionEvent.getY();
                                        float dx = x1 - x2;
                                        float dy = y1 - y2;
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            if (dx > 15) {
                                                // left swipe
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "left swipe consumed");
                                                }
                                                viewHolder.deleteView.setVisibility(View.VISIBLE);
                                                listeningForSwipe = false;

                                                // Returning false for the move that completed a
                                                // swipe leaves that event for the views behind the
                                                // row.
                                                consumed = false;
                                            } else if (dx < -15) {
                                                // right swipe
                                                if (Constants.DEBUG) {
                                                    Log.d(TAG, "right swipe consumed");
                                                }
                                                viewHolder.deleteView.setVisibility(View.GONE);
                                                listeningForSwipe = false;
                                                consumed = false;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    if (Constants.DEBUG) {
                                        Log.d(TAG, "action up");
                                    }
                                    if (listeningForSwipe) {
                                        if (viewHolder.deleteView.getVisibility() == View.VISIBLE) {
                                            // swipe back
                                            viewHolder.deleteView.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    // Events other than down, move and up, such as cancel, are not
                                    // consumed.
                                    consumed = false;
                                    break;
                                }
                            }
                            return consumed;
                        }
                    });
                }
                return rowView;
            } catch (Exception e){
                e.printStackTrace();
                try {
                    return rowView;
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Holds one row's views and whether the note belongs to the signed-in user. The delete and
     * swipe listeners built in getView reach the delete view through it.
     */
    static class NotesViewHolder{
        TextView date;
        TextView time;
        TextView textContent;
        TextView author;
        boolean self;
        View deleteView;
    }
}
