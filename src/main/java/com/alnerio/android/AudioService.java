/*
 * Plays 16-bit mono PCM audio at 4000 Hz on the phone, either read from a cached WAV file or
 * pushed in as sample arrays, with each command sent as an Intent whose action names the task.
 * onStartCommand hands each Intent to a single HandlerThread. The handler dispatches on the action
 * and posts the real work back onto that same thread, so commands run one at a time in arrival
 * order. File playback needs initialize, then play, then repeated write commands to keep the track
 * fed. Streaming needs start streaming followed by write stream commands, and the application's
 * isPlayingOnPhone flag mirrors whether audio is playing.
 */
package com.alnerio.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.RandomAccessFile;

public class AudioService extends Service {
    // intent extras
    public static final String EXTRAS_START_POSITION = "start_position";
    public static final String EXTRAS_WRITE_AMOUNT = "amount_to_write";
    public static final String EXTRAS_STREAM_DATA = "stream_data";

    // intent task strings
    public static final String TASK_START_PLAYBACK = "prepare_filestream";
    public static final String TASK_PLAY = "play_audio";
    public static final String TASK_STOP = "stop_audio";
    public static final String TASK_ADD_TO_BUFFER = "add_to_audio_buffer";
    public static final String TASK_WRITE = "write_buffer";
    public static final String TASK_INITIALIZE = "initialize_player";
    public static final String TASK_STOP_PLAYER = "release_track";
    public static final String TASK_RELEASE = "release_player";
    public static final String TASK_START_STREAMING = "start_audio_streaming";
    public static final String TASK_WRITE_STREAM = "write_stream_data";


    private EkoAndroid applicationBase;


    private static final String TAG = AudioService.class.getSimpleName();

    private String mName;
    /**
     * When true, onStartCommand returns START_REDELIVER_INTENT, so the system resends the last
     * Intent if the process is killed. Otherwise it returns START_NOT_STICKY.
     */
    private boolean mRedelivery;

    /**
     * Set in onCreate and used by onStart. volatile makes the assigned handler visible across
     * threads.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    private final IBinder mBinder = new AudioBinder();

    private AudioAttributes mAudioAttributes;
    private AudioFormat mAudioFormat;
    private AudioTrack mPlayer;
    /**
     * initialized covers file playback setup, meaning the track plus the opened file. isStreaming
     * is set only by startStreaming and gates writeStream.
     */
    private boolean isPlaying = false, initialized = false, isStreaming = false;

    private RandomAccessFile fileStream;


    /**
     * Binding gives clients a direct reference to the service, but the player methods are private
     * and are reached only through Intents.
     */
    public class AudioBinder extends Binder {
        public AudioService getService() {
            // Return this service instance so clients can call its public methods
            return AudioService.this;
        }
    }

    public AudioService() {

        super();
    }

    public AudioService(String name) {
        super();
        mName = name;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This looper thread is the one worker for every command. With the no-argument constructor
        // mName is null, so the thread name then contains null.
        HandlerThread thread = new HandlerThread("BLEService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        applicationBase = (EkoAndroid)getApplicationContext();

        // The attributes and format are built once here and reused by every AudioTrack the service
        // creates.
        prepareAudioTrack();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // arg1 carries startId, but handleMessage reads only the Intent.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any tasks still queued. The track and file are released here.
        mServiceLooper.quit();
        releasePlayer();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @WorkerThread
    protected void onHandleIntent(Intent intent) {
        if (Constants.DEBUG) Log.d(TAG, intent.getAction());
        // Each case copies its extras into final locals and posts the work as a Runnable onto the
        // same handler, so it runs after any messages already queued.
        switch (intent.getAction()) {
            case TASK_PLAY:
                final int startPosition = intent.getIntExtra(EXTRAS_START_POSITION, 0);
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayer(startPosition);
                    }
                });
                break;
            case TASK_STOP:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayer();
                    }
                });
                break;
            case TASK_WRITE:
                final int amount = intent.getIntExtra(EXTRAS_WRITE_AMOUNT, 0);
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeBuffer(amount);
                    }
                });
                break;
            case TASK_INITIALIZE:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initializePlayer();
                    }
                });
                break;
            case TASK_RELEASE:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                    }
                });
                break;
            case TASK_START_STREAMING:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startStreaming();
                    }
                });
                break;
            case TASK_WRITE_STREAM:
                // The array is taken straight from the Intent. A null array is ignored later by
                // writeStream.
                final short[] streamData = intent.getShortArrayExtra(EXTRAS_STREAM_DATA);
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeStream(streamData);
                    }
                });
                break;
            default:
                if (Constants.DEBUG) Log.e(TAG, "intent action not recognized " + intent.getAction());
                break;
        }
    }

    // build the audio attributes and format used for every AudioTrack
    private void prepareAudioTrack() {
        mAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // 4000 samples per second, one channel and 2 bytes per sample, so one second of audio is
        // 8000 bytes.
        mAudioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(4000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
        int bufferSize = AudioTrack.getMinBufferSize(4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize > 1024) {
            Log.e("Error: ", "buffer size too small");
        }
    }


    private void initializePlayer() {
        // The guard makes repeated initialize commands keep the first track and file.
        // releasePlayer clears initialized.
        if (!initialized) {
            applicationBase.isPlayingOnPhone = false;
            isPlaying = false;

            initialized = true;
            try {
                // Opens the cached recording read-only. A failure is only logged, and fileStream
                // keeps whatever value it had.
                fileStream = new RandomAccessFile(applicationBase.cachedRecordingFile, "r");
            } catch (Exception e) {
                if (Constants.DEBUG) e.printStackTrace();
            }
            // 1024 is the track buffer size in bytes: 512 samples, or 128 ms at 4000 Hz.
            mPlayer = new AudioTrack(mAudioAttributes, mAudioFormat, 1024, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            mPlayer.setVolume(AudioTrack.getMaxVolume());
        }
    }



    private void startPlayer(int startPosition) {
        // Play initializes lazily, so a play command works without a prior initialize.
        if (!initialized) initializePlayer();
        mPlayer.play();
        // startPosition counts samples from the start of the audio data. Position 1000 seeks to
        // byte 1000*2+44 = 2044.
        try {
            // skip the 44-byte WAV header, 2 bytes per sample
            fileStream.seek(startPosition * 2 + 44);
        } catch (Exception e) {
            if (Constants.DEBUG) e.printStackTrace();
        }
        applicationBase.isPlayingOnPhone = true;
        isPlaying = true;
        // Primes the track with 2000 samples, which is half a second at 4000 Hz. Further audio
        // arrives only through TASK_WRITE commands.
        writeBuffer(2000);
    }




    private void startStreaming() {
        // Streaming happens only when playOnDevice is false, and otherwise the command does
        // nothing. Any existing track, including one used for file playback, is released and
        // replaced by a fresh track that starts at once.
        if (!applicationBase.playOnDevice) {
            applicationBase.isPlayingOnPhone = true;
            isPlaying = true;
            isStreaming = true;
            if (mPlayer != null) mPlayer.release();
            mPlayer = new AudioTrack(mAudioAttributes, mAudioFormat, 1024, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            mPlayer.setVolume(AudioTrack.getMaxVolume());
            mPlayer.play();
        }
    }




    private void stopPlayer() {
        applicationBase.isPlayingOnPhone = false;
        isPlaying = false;
        // The flags are cleared even when there is no track. Pause then flush discards samples
        // still queued, so a later play doesn't replay them.
        if (mPlayer == null) return;
        mPlayer.pause();
        mPlayer.flush();
    }




    private void releasePlayer() {
        // Clears the playback state so the next play or initialize builds a new track and reopens
        // the file.
        initialized = false;
        isPlaying = false;
        applicationBase.isPlayingOnPhone = false;
        if (isStreaming) {
            isStreaming = false;
            mPlayer.pause();
            mPlayer.flush();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Reads numPointsToWrite little-endian samples from the file, scales each by 8 with clamping
     * and queues them. It does nothing unless isPlaying is set.
     */
    private void writeBuffer(int numPointsToWrite) {
        if (isPlaying) {
            short value;
            byte[] b;
            try {
                // Needs numPointsToWrite*2 bytes left, for example 4000 bytes for 2000 samples.
                // With fewer bytes the tail is not played and the player stops, which is how file
                // playback ends.
                if (fileStream.length() - fileStream.getFilePointer() < numPointsToWrite * 2) {
                    stopPlayer();
                } else {
                    short[] data = new short[numPointsToWrite];
                    for (int i = 0; i < numPointsToWrite; i++) {
                        b = new byte[2];
                        fileStream.read(b);
                        // Low byte first: b[0]=0x34 and b[1]=0x12 give 0x1234.
                        value = (short)((b[1] & 0xFF) << 8 | (b[0] & 0xFF));

                        // amplify and clamp to the 16-bit range
                        int temp = value * 8;
                        // For example, 5000*8 = 40000 is above 32767, so it becomes 32767, and
                        // -5000 becomes -32768.
                        if (temp > Short.MAX_VALUE) temp = Short.MAX_VALUE;
                        if (temp < Short.MIN_VALUE) temp = Short.MIN_VALUE;
                        data[i] = (short)temp;
                    }
                    mPlayer.write(data, 0, data.length);
                }
            } catch (Exception e) {
                if (Constants.DEBUG) e.printStackTrace();
            }
        }
    }




    /**
     * Ignored unless startStreaming has run and a track exists. Samples are queued as received,
     * without the scaling applied to file data.
     */
    private void writeStream(short[] streamData) {
        if (isStreaming) {
            if (mPlayer != null && streamData != null) {
                mPlayer.write(streamData, 0, streamData.length);
            }
        }
    }


    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every Intent passed to onStart ends up in onHandleIntent on the looper thread.
            onHandleIntent((Intent) msg.obj);
        }
    }
}
