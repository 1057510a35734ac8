/*
 * Application object that holds state shared by the activities in public fields: the Volley
 * request queue, audio decoders and rendering buffer, patient lists, the logged-in user, the
 * selected patient and recording, and BLE and playback flags. onCreate sets defaults and creates
 * the shared objects, and reset() returns session state to those defaults. A lifecycle callback
 * counts started and stopped activities to ask for the PIN when the app comes back to the
 * foreground and to disconnect the BLE device when it leaves. CachedPatientList keeps patient JSON
 * objects and their ids in two parallel lists.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EkoAndroid extends Application {
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public MixpanelAPI mixpanel;
    public RequestQueue requestQueue;
    public AudioDecoder mAudioDecoder, mAudioEncoder;
    public LinkedList<Short> mRenderingBuffer;
    public File cachedRecordingFile;
    public String mTempTimeStamp, errorMessage, recordingType, appVersionName;
    public JSONArray cachedRecordings, currentNotes;
    public JSONObject currentRecording, currentPatient, selectedPatient, userInfo;
    public LinkedList<Integer> cachedRecordingData;
    public CachedPatientList patientList, searchResult;
    public DataCoordinator.StaticSource tempStaticSource;
    public boolean isPlayingOnPhone, isNotified, isRecording, isRendering, bleEnabled, reduceBuffer, pinSet, playOnDevice;
    public int recordingPosture, recordingPosition;
    public int remainingPinInput;
    public int currentVolume, currentBattery;
    public BLEMenuFragment.Device currentDevice;

    @Override
    public void onCreate() {
        super.onCreate();

        pinSet = false;
        // reset() leaves this, bleEnabled, isPlayingOnPhone, errorMessage,
        // currentNotes and tempStaticSource unchanged.
        remainingPinInput = 5;
        bleEnabled = true;
        isNotified = false;
        playOnDevice = false;
        isRecording = false;
        isRendering = false;
        currentVolume = 0;
        currentBattery = -1;
        reduceBuffer = false;
        isPlayingOnPhone = false;
        recordingType = "heart";
        recordingPosition = 0;
        recordingPosture = 0;

        // Volley queue for the app's network requests; created once here and kept across reset(),
        // which does not recreate it.
        requestQueue = Volley.newRequestQueue(this);
        mAudioDecoder = new AudioDecoder();
        mAudioEncoder = new AudioDecoder();
        mRenderingBuffer = new LinkedList<>();
        patientList = new CachedPatientList();
        searchResult = new CachedPatientList();

        // Registered once for the life of the process; from here on the helper's counters see
        // every activity start and stop.
        registerActivityLifecycleCallbacks(new AppLifecycleHelper());

        try {
            // Flag 0 asks for no extra package details, since only versionName is read; if the
            // lookup fails, appVersionName stays null.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
        }

        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        // MixpanelAPI.reset() clears the stored distinct id and super properties before the launch
        // event is tracked.
        mixpanel.reset();
        mixpanel.track("App Launched");
    }

    /**
     * Returns session state to its onCreate defaults: new decoders, buffer and patient lists,
     * cleared flags, cleared user, patient and recording data, and the cached recording file
     * deleted from storage.
     */
    public void reset() {
        mAudioDecoder = new AudioDecoder();
        mAudioEncoder = new AudioDecoder();
        mRenderingBuffer = new LinkedList<>();
        patientList = new CachedPatientList();
        searchResult = new CachedPatientList();

        pinSet = false;
        isNotified = false;
        currentDevice = null;
        playOnDevice = false;
        isRecording = false;
        isRendering = false;
        mTempTimeStamp = null;
        currentVolume = 0;
        currentBattery = -1;
        reduceBuffer = false;

        userInfo = null;
        currentPatient = null;
        selectedPatient = null;
        currentRecording = null;
        cachedRecordings = null;
        cachedRecordingData = null;
        // The file is deleted before the reference is dropped so it is not left behind on storage.
        if (cachedRecordingFile != null) {
            cachedRecordingFile.delete();
            cachedRecordingFile = null;
        }
        recordingType = "heart";
        recordingPosition = 0;
        recordingPosture = 0;
    }

    /**
     * Counts started and stopped activities to detect when the app returns to the foreground
     * (asks for the PIN) or goes to the background (disconnects the BLE device).
     */
    private class AppLifecycleHelper implements Application.ActivityLifecycleCallbacks {

        private int started = 0;
        private int stopped = 0;

        /**
         * The check runs before started is incremented, so started == stopped means no activity
         * was visible just before this one. Example: A starts (1,0); A opens B, so B starts (2,0)
         * and A stops (2,1); Home stops B (2,2); returning starts B with equal counts. When
         * userInfo is set, the counters reset to (0,0), PinActivity opens and started becomes 1.
         * At first launch the counts are also equal, but userInfo is null, so no PIN is asked.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            if (userInfo != null) {
                if (started == stopped) {
                    started = 0;
                    stopped = 0;
                    Intent pinIntent = new Intent(activity, PinActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing PinActivity in
                    // the task instead of stacking a second one.
                    pinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(pinIntent);
                }
            }
            started += 1;
            if (Constants.DEBUG) Log.d("started", "" + started);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped += 1;
            if (Constants.DEBUG) Log.d("stopped", "" + stopped);

            // More stops than starts means the counts lost track, so both are zeroed and the next
            // start compares from a clean state.
            if (started < stopped) {
                if (Constants.DEBUG) Log.e("lifecycle", "started < stopped");
                started = 0;
                stopped = 0;
            } else {
                // Equal counts after a stop mean no activity is visible; the BLEService
                // "disconnect" action is sent only when isNotified is set.
                if (started == stopped) {
                    if (isNotified) {
                        Intent bleIntent = new Intent(activity, BLEService.class);
                        bleIntent.setAction("disconnect");
                        activity.startService(bleIntent);
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Patient JSON objects and their "id" strings sit in two lists at matching positions, and
     * every change to one list is made to the other at the same index. startIndex - 1 is the
     * absolute 0-based position of the first cached entry, so the cache can hold a slice that
     * starts past the first item.
     */
    public class CachedPatientList {
        private LinkedList<JSONObject> mList;
        private LinkedList<String> mIDs;
        private int startIndex;
        private String updatedAt;

        public CachedPatientList() {
            mList = new LinkedList<>();
            mIDs = new LinkedList<>();
            startIndex = 1;
            updatedAt = null;
        }

        public void clear() {
            mList.clear();
            mIDs.clear();
            startIndex = 1;
            updatedAt = null;
        }

        public void setUpdatedAt(String timeStamp) {
            updatedAt = timeStamp;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public int getLength() {
            if (mIDs.size() != mList.size())
                Log.e("CachedPatientList", "list sizes don't match");
            return mList.size();
        }

        public void setStartIndex(int index) {
            startIndex = index;
        }

        public int getStartIndex() {
            return startIndex;
        }

        /**
         * position is relative to the cached list and is not offset by startIndex; an out-of-range
         * value throws from LinkedList.get.
         */
        public JSONObject get(int position) {
            return mList.get(position);
        }

        /**
         * Appends without range or duplicate checks; an object with no "id" is logged and not
         * added, so the two lists stay equal in length.
         */
        public void add(JSONObject obj) {
            try {
                String id = obj.getString("id");
                mList.add(obj);
                mIDs.add(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * index is absolute; it is accepted from startIndex - 1 to startIndex - 1 + size and
         * mapped to position = index - startIndex + 1. Example: with startIndex 11 and 3 entries,
         * 10 to 13 are accepted, and 13 maps to position 3, an append. Returns false when the
         * index is out of range or obj has no "id".
         */
        public boolean add(int index, JSONObject obj) {
            boolean added = false;

            if (index < startIndex - 1 || index > startIndex + mList.size() - 1) {
                if (Constants.DEBUG) Log.e("Add Patient", "Index " + index + " is out of bound");
            } else try {
                String id = obj.getString("id");
                int position = index - startIndex + 1;

                if (!mIDs.contains(id)) {
                    // doesn't exist, add to list
                    mList.add(position, obj);
                    mIDs.add(position, id);
                } else if (position != mIDs.indexOf(id)) {
                    if (Constants.DEBUG) Log.d("patient list", "list order changed: " + mIDs.indexOf(id) + "->" + index);
                    // exists, but list order changed
                    int oldPosition = mIDs.indexOf(id);
                    // The old entry is removed first so each id appears only once. The list is
                    // one shorter then, so the append slot is its end.
                    mList.remove(oldPosition);
                    mIDs.remove(oldPosition);
                    // Example: ids [a, b, c] and a arrives for position 3; a is removed, giving
                    // [b, c], position becomes min(3, 2) = 2, and the result is [b, c, a].
                    position = Math.min(position, mList.size());
                    mList.add(position, obj);
                    mIDs.add(position, id);
                } else {
                    // exist, list order unchanged, just update values
                    mList.remove(position);
                    mList.add(position, obj);
                    mIDs.remove(position);
                    mIDs.add(position, id);
                }

                added = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return added;
        }

        /**
         * Removes by id from both lists at the shared index; returns false when the id is not
         * cached.
         */
        public boolean remove(String id) {
            int idx = mIDs.indexOf(id);
            if (idx < 0) return false;
            else {
                mIDs.remove(idx);
                mList.remove(idx);
                return true;
            }
        }
    }
}
