/*
 * Shows a full-screen loading message while a background task named by the launching intent runs,
 * and closes itself when a matching local broadcast arrives. onCreate reads the task string and
 * registers one receiver for a fixed set of actions; onStart styles the screen per task and, for
 * recordings, starts the S3 work. A download first requests recording info; the
 * "recording_info_updated" broadcast then starts the file transfer into app storage, after which
 * the WAV is parsed and MainPanelActivity is opened. An upload sends the cached recording file to
 * S3 and then asks for a recording entry, whose "recording_entry_created" broadcast leads to
 * RecordingActionActivity. onStop cancels the download or upload task and finishes, and onDestroy
 * unregisters the receiver.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONObject;

public class LoadingActivity extends Activity {

    // objects passed into the intent
    public static final String EXTRAS_FILENAME = "filename";
    /**
     * Holds one of the TASK_ values; it decides the screen styling in onStart and which broadcasts
     * finish the activity.
     */
    public static final String EXTRAS_TASK = "activity_mode";
    /**
     * Passed to APICalls.getRecordingInfo when the task is TASK_DOWNLOAD_RECORDING.
     */
    public static final String EXTRAS_RECORDING_ID = "recording_id";
    /**
     * Used as the prefix of the uploaded file name and as the patient of the new recording entry.
     */
    public static final String EXTRAS_PATIENT_ID = "patient_id";

    // broadcast to notify of temp file creation
    public static final String ACTION_TEMP_FILE_CREATED = "temp_file_created";

    // tasks that this activity can perform
    public static final String TASK_LOG_IN = "logging_in";
    public static final String TASK_LOG_OUT = "logging_out";
    public static final String TASK_CREATE_ACCOUNT = "create_account";
    public static final String TASK_RESET_PASSWORD = "reset_password";
    public static final String TASK_UPDATE_PASSWORD = "update_password";
    public static final String TASK_DOWNLOAD_RECORDING = "load_recording";
    public static final String TASK_UPLOAD_RECORDING = "upload_recording";
    public static final String TASK_LOAD_ACCOUNT_DATA = "load_account_data";
    public static final String TASK_PARSE_RECORDING = "parse_recording";
    public static final String TASK_EDIT_PATIENT = "edit_patient";
    public static final String TASK_SHARE_PATIENT = "share_patient";

    public static final String TAG = LoadingActivity.class.getSimpleName();

    private TextView mLoadingMessage;
    private View mBackground;

    /**
     * Destination that WriteFileTask fills with the sample bytes before Utils.writeWAVHeader is
     * called on it.
     */
    private File mTempFile;

    /**
     * The receiver, onStart and onStop all compare against this with equals or switch, so the
     * launching intent has to supply EXTRAS_TASK.
     */
    private String currentTask;

    private BroadcastReceiver mReceiver;
    /**
     * Application-wide state shared with other screens: user info with S3 tokens, the current
     * recording, the cached recording file and the recording settings.
     */
    private EkoAndroid applicationBase;

    // aws
    private AmazonS3Client mAWSConnection;
    /**
     * Created in onStart only for download and upload tasks; setUpAWSConnection returns null when
     * the tokens cannot be read.
     */
    private UploadFileTask mUploadFileTask;
    /**
     * Created in onStart but executed later from the receiver through downloadFileToCache; an
     * AsyncTask can only be executed once, so each screen instance downloads at most one file.
     */
    private DownloadFileTask mDownloadFileTask;

    // upload params
    private UploadParameters mUploadParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_screen);

        // The cast requires the application class to be EkoAndroid.
        applicationBase = (EkoAndroid) getApplicationContext();

        mBackground = findViewById(R.id.loading_screen_background);
        mLoadingMessage = (TextView) findViewById(R.id.loading_screen_message);

        // get current task
        currentTask = getIntent().getStringExtra(EXTRAS_TASK);

        // broadcast action filters
        IntentFilter filter = new IntentFilter("recording_info_updated");
        // Every screen listens for all of these actions, but each case below acts only when
        // currentTask is the task that the action completes.
        filter.addAction("recording_entry_created");
        filter.addAction("login_authorized");
        filter.addAction("new_account_created");
        filter.addAction("password_reset");
        filter.addAction("patient_list_updated");
        filter.addAction("patient_info_edited");
        filter.addAction("patient_shared");
        filter.addAction("file_created");
        filter.addAction("remove_loading_screen");

        // initialize broadcast receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "recording_info_updated":
                        // Example: an amazon_file_name of "abc" is fetched from the bucket as
                        // "abc.wav".
                        if (currentTask.equals(TASK_DOWNLOAD_RECORDING)) {
                            try {
                                // get file info and start download
                                String fileName = applicationBase.currentRecording.getString("amazon_file_name") + ".wav";
                                downloadFileToCache(fileName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "recording_entry_created":
                        // by here, file has been uploaded
                        if (currentTask.equals(TASK_UPLOAD_RECORDING)) {
                            Intent i = new Intent(getBaseContext(), RecordingActionActivity.class);
                            i.putExtra("is_successful", true);
                            startActivity(i);
                            finish();
                        }
                        break;
                    case "login_authorized":
                        // Account creation also ends on login_authorized, because
                        // "new_account_created" below does nothing.
                        if (currentTask.equals(TASK_LOG_IN) || currentTask.equals(TASK_CREATE_ACCOUNT)) {
                            finish();
                        }

                        break;
                    case "new_account_created":
                        break;
                    case "password_reset":
                        if (currentTask.equals(TASK_RESET_PASSWORD)) {
                            finish();
                        }
                        break;
                    case "patient_list_updated":
                        if (currentTask.equals(TASK_LOAD_ACCOUNT_DATA)) {
                            finish();
                        }
                        break;
                    case "patient_info_edited":
                        if (currentTask.equals(TASK_EDIT_PATIENT)) {
                            finish();
                        }
                        break;
                    case "patient_shared":
                        if (currentTask.equals(TASK_SHARE_PATIENT)) {
                            finish();
                        }
                        break;
                    case "file_created":
                        if (Constants.DEBUG) {
                            Log.d(TAG, "action recording parsed");
                        }

                        if (currentTask.equals(TASK_PARSE_RECORDING)) {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "finish loading activity");
                            }

                            finish();
                        }
                        break;
                    // Finishes the screen whatever the current task is.
                    case "remove_loading_screen":
                        finish();
                        break;
                    default:
                        if (Constants.DEBUG) {
                            Log.e(TAG, "broadcast action not recognized");
                        }
                        break;
                }
            }
        };

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Constants.DEBUG) {
            Log.d(TAG, "task started: " + currentTask);
        }

        // Most tasks only set colors and a message and wait for their broadcast; the download and
        // upload cases also start the transfer.
        switch (currentTask) {
            case TASK_LOG_IN:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_logging_in));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_LOG_OUT:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_logging_out));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_CREATE_ACCOUNT:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_default));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_RESET_PASSWORD:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_reset_password));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_UPDATE_PASSWORD:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_update_password));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_DOWNLOAD_RECORDING:
                // The connection must exist before DownloadFileTask runs, which happens only after
                // the recording info broadcast arrives.
                mAWSConnection = setUpAWSConnection();
                String recordingId = getIntent().getStringExtra(LoadingActivity.EXTRAS_RECORDING_ID);

                mBackground.setBackgroundColor(getResources().getColor(R.color.colorTextHoloLight));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_default));
                mDownloadFileTask = new DownloadFileTask();

                // The reply arrives as "recording_info_updated", and the receiver then calls
                // downloadFileToCache.
                APICalls.getRecordingInfo(recordingId, applicationBase);

                // start download (doing this in the broadcast receiver once we query db)
                break;
            case TASK_UPLOAD_RECORDING:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_upload));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));

                mAWSConnection = setUpAWSConnection();
                mUploadFileTask = new UploadFileTask();
                mUploadParameters = new UploadParameters();

                Intent intent = getIntent();
                mUploadParameters.patientId = intent.getStringExtra(EXTRAS_PATIENT_ID);
                // file name is built from patient id, the temp timestamp and a random suffix
                int randomSuffix = new Random().nextInt(100000);
                // Example: patient "p1", timestamp 123 and suffix 42 give "p1_123_42"; the bucket
                // key gets ".wav" appended while the recording entry uses the name without it.
                mUploadParameters.fileName = mUploadParameters.patientId + "_" + applicationBase.mTempTimeStamp + "_" + randomSuffix;
                mUploadParameters.file = applicationBase.cachedRecordingFile;

                // notify that the temp file has been created
                Intent i = new Intent();
                // Sent before the upload starts, so listeners learn of the file as soon as its
                // name and source are fixed.
                i.setAction(ACTION_TEMP_FILE_CREATED);
                LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(i);

                // putObject runs on the AsyncTask background thread; the outcome comes back in
                // onPostExecute or onCancelled.
                mUploadFileTask.execute(mUploadParameters);

                break;
            case TASK_LOAD_ACCOUNT_DATA:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_load_account_data));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            case TASK_PARSE_RECORDING:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorTextHoloLight));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_parse_recording));
                break;
            case TASK_EDIT_PATIENT:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorTextHoloLight));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_edit_patient));
                break;
            case TASK_SHARE_PATIENT:
                mBackground.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
                mLoadingMessage.setText(getResources().getString(R.string.loading_message_share_patient));
                mLoadingMessage.setTextColor(getResources().getColor(R.color.colorBackgroundDarkReverse));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Constants.DEBUG) {
            Log.d(TAG, "task stopped: " + currentTask);
        }

        // The download is cancelled with interruption, while the upload is cancelled with false so
        // putObject completes and onCancelled still creates the entry.
        if (currentTask.equals(TASK_DOWNLOAD_RECORDING)) {
            if (!mDownloadFileTask.isCancelled()) {
                mDownloadFileTask.cancel(true);
            }
        } else if (currentTask.equals(TASK_UPLOAD_RECORDING)) { // don't interrupt a running AWS upload
            if (!mUploadFileTask.isCancelled()) {
                mUploadFileTask.cancel(false);
            }
        }

        // Leaving this screen always ends it, so returning to the app never shows a stale loading
        // message.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Returns null on any failure, such as missing "s3_access_tokens" in userInfo.
     * Constants.AWSBaseURL is the S3 endpoint; Constants.AWSBucket is the bucket name in the put
     * and get requests.
     */
    private AmazonS3Client setUpAWSConnection() {
        if (Constants.DEBUG) {
            Log.d(TAG, "set up aws connection");
        }
        AmazonS3Client s3 = null;
        try {
            // A missing key or field throws a JSONException, which the catch turns into a null
            // client.
            JSONObject aws_json = applicationBase.userInfo.getJSONObject("s3_access_tokens");

            // set up aws connection
            BasicAWSCredentials credentials = new BasicAWSCredentials(
                    aws_json.getString("access_key_id"),
                    aws_json.getString("secret_access_key"));

            ClientConfiguration config = new ClientConfiguration();
            // Forces HTTPS for every request made through this client.
            config.setProtocol(Protocol.HTTPS);
            s3 = new AmazonS3Client(credentials, config);
            // Points the client at Constants.AWSBaseURL instead of the library's default endpoint.
            s3.setEndpoint(Constants.AWSBaseURL);

        } catch (Exception e) {

            e.printStackTrace();
            s3 = null;
        }

        return s3;
    }


    private void downloadFileToCache(String fileName) {
        try {
            // download the file into the app's files directory
            File cachedFile = new File(this.getFilesDir(), fileName);
            // The file lives in getFilesDir(), so a recording fetched again is written to the same
            // path.
            DownloadParameters downloadParameters = new DownloadParameters();
            downloadParameters.file = cachedFile;
            downloadParameters.fileName = fileName;

            // delete any previously cached file before the transfer starts, since downloading the
            // same recording again writes to the same path. cachedRecordingFile is only replaced in
            // DownloadFileTask.onPostExecute, so here it still names the earlier file.
            if (applicationBase.cachedRecordingFile != null) {
                // A failed delete is only logged; the download still proceeds and getObject writes
                // to the path.
                if (!applicationBase.cachedRecordingFile.delete()) {
                    if (Constants.DEBUG) {
                        Log.e(TAG, "delete cache unsuccessful");
                    }
                }
            }

            // Runs DownloadFileTask, which was created in onStart; calling this a second time on
            // the same task would throw.
            mDownloadFileTask.execute(downloadParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the local file, the patient id and the base file name without the ".wav" extension.
     */
    private class UploadParameters {
        public File file;
        public String patientId;
        public String fileName;
    }

    /**
     * Returns the same parameters on success and null on any exception, and onPostExecute branches
     * on that.
     */
    private class UploadFileTask extends AsyncTask<UploadParameters, Void, UploadParameters> {

        @Override
        protected UploadParameters doInBackground(UploadParameters... params) {
            UploadParameters uploadParameters = null;
            try {
                // The bucket key is the base name plus ".wav", matching the name the download path
                // builds from amazon_file_name.
                mAWSConnection.putObject(
                        new PutObjectRequest(Constants.AWSBucket, params[0].fileName + ".wav",
                                params[0].file));


                uploadParameters = params[0];
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            }

            return uploadParameters;
        }

        @Override
        protected void onPostExecute(UploadParameters uploadParameters) {
            super.onPostExecute(uploadParameters);
            // On failure "upload_error" is broadcast and this activity does not finish itself
            // here.
            if (uploadParameters == null) {
                // send error message
                Intent i = new Intent();
                i.setAction("upload_error");
                LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(i);
            } else {
                if (Constants.DEBUG) {
                    Log.d(TAG, "upload complete");
                }

                // create the recording entry for the uploaded file
                String position = Utils.getRecordingPositionString(applicationBase.recordingType, applicationBase.recordingPosition, true);
                String posture = Utils.getRecordingPostureString(applicationBase.recordingPosture, true);
                String mode = Utils.getRecordingTypeString(applicationBase.recordingType, true);

                // The entry stores the file name without ".wav"; its creation broadcasts
                // "recording_entry_created", which the receiver turns into
                // RecordingActionActivity.
                APICalls.createRecordingEntry(uploadParameters.patientId,
                        uploadParameters.fileName,
                        position,
                        posture,
                        mode,
                        applicationBase);
            }
        }

        // Leaving the screen cancels the task without interrupting it, so a finished upload still
        // gets its recording entry.
        @Override
        protected void onCancelled(UploadParameters uploadParameters) {
            onPostExecute(uploadParameters);
        }
    }

    /**
     * Writes applicationBase.cachedRecordingData into mTempFile as 16-bit WAV and then starts the
     * upload with mUploadParameters.
     */
    private class WriteFileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LinkedList<Integer> data = applicationBase.cachedRecordingData;
                // Each get(i) on a LinkedList walks the list from an end, so the write loop's cost
                // grows with the square of the sample count.
                int sampleCount = data.size();

                // writing to output stream, leaving room for the 44-byte wav header
                FileOutputStream outputStream = new FileOutputStream(mTempFile);
                // The 44 zero bytes reserve the standard WAV header space, and the samples follow
                // at offset 44.
                for (int i = 0; i < 44; i++) {
                    outputStream.write(0);
                }

                // each sample is written as two little-endian bytes
                for (int i = 0; i < sampleCount; i++) {

                    int value = data.get(i);
                    // Example: 4660 (0x1234) is written as 0x34 then 0x12, and -2 as 0xFE then
                    // 0xFF, so 16-bit two's complement survives and higher bits are dropped.
                    byte lower = (byte) (value & 0xFF);
                    byte upper = (byte) ((value >> 8) & 0xFF);

                    outputStream.write(lower);
                    outputStream.write(upper);
                }

                outputStream.close();

                // Called after the stream is closed, so all sample bytes are on disk before the
                // header is written.
                Utils.writeWAVHeader(mTempFile);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, and the upload task is started from there
            // once writing has returned.
            super.onPostExecute(aVoid);

            // upload wav file
            mUploadFileTask.execute(mUploadParameters);
        }
    }

    /**
     * Carries the destination file in app storage and the bucket key, which is also the file name.
     */
    private class DownloadParameters {
        public File file;
        public String fileName;
    }

    /**
     * Returns the downloaded file after parsing it, or null if the transfer failed.
     */
    private class DownloadFileTask extends AsyncTask<DownloadParameters, Void, File> {

        /**
         * Kept only for the debug log after the transfer.
         */
        private String fileName;

        @Override
        protected File doInBackground(DownloadParameters... params) {
            try {
                fileName = params[0].fileName;

                // getObject with a File streams the object straight into that file.
                mAWSConnection.getObject(
                        new GetObjectRequest(Constants.AWSBucket, fileName),
                        params[0].file);
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
                // Returning null makes onPostExecute broadcast "download_error" instead of opening
                // the recording.
                return null;
            }
            if (Constants.DEBUG) {
                Log.d(TAG, "file downloaded: " + fileName);
            }

            // start processing and storing data in local copy
            applicationBase.tempStaticSource = new DataCoordinator.StaticSource(params[0].file);
            // Parsing happens on the background thread, so the parsed source is ready before
            // MainPanelActivity is started.
            applicationBase.tempStaticSource.parseWAV();
            return params[0].file;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            if (file == null) {
                // send error message
                Intent i = new Intent();
                i.setAction("download_error");
                LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(i);
            } else {
                if (Constants.DEBUG) {
                    Log.d("Result", "download completed");
                    Log.d("file length", file.length() + "");
                    Log.d("file uri", Uri.fromFile(file).toString());

                }

                // remember the downloaded file and return to the MainPanelActivity
                applicationBase.cachedRecordingFile = file;

                // The selected patient becomes the current patient only after a successful
                // download.
                applicationBase.currentPatient = applicationBase.selectedPatient;

                Intent i = new Intent(getBaseContext(), MainPanelActivity.class);
                // With CLEAR_TOP, if a MainPanelActivity is already in the task, the activities
                // above it, this one included, are closed.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The action string equals TASK_DOWNLOAD_RECORDING's value, "load_recording".
                i.setAction("load_recording");

                startActivity(i);
            }
        }
    }
}
