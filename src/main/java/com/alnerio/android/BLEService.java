/*
 * Runs Bluetooth Low Energy work for a single peripheral on a background HandlerThread. Each start
 * intent becomes a message whose action onHandleIntent dispatches, either acting at once or
 * posting runnables to the same handler, so connection, notification and audio tasks run one at a
 * time in queue order. Timers and Bluetooth callbacks that arrive on other threads also post their
 * work to that handler. A connection goes through connect, service discovery and notification
 * setup, after which every notification restarts a 1000 ms watchdog that disconnects on silence.
 * Incoming 20-byte frames carry battery, volume and compressed audio, which is decoded into the
 * shared rendering buffer and can be recorded to a WAV file; streaming reads that file back,
 * encodes 32 samples per frame and writes the frames to the device, with state shared through the
 * application object and reported by local broadcasts.
 */
package com.alnerio.android;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**BLE services that runs on a separate thread*/
public class BLEService extends Service {
    private final static String TAG = BLEService.class.getSimpleName();
    /**
     * Used only in the worker thread's name; with the no-argument constructor it stays null, which
     * gives a thread named "BLEService[null]".
     */
    private String mName;
    private boolean mRedelivery;

    //Declarations
    private EkoAndroid applicationBase;

    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * The single GATT client for the current device: connect creates it, and close closes it and
     * sets it to null. The write paths read it directly, so they expect a live connection whose
     * services have been discovered.
     */
    public BluetoothGatt mBluetoothGatt;
    /**
     * Set by connectToService to the data-packet characteristic whose notifications carry all
     * incoming traffic.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * True between startStreaming and stopStreaming. onCharacteristicChanged checks it before
     * queuing more audio, and sendAudio retries stop once it is false.
     */
    private boolean isStreaming = false;
    /**
     * Read-only handle on the cached recording while streaming. It starts past the 44-byte WAV
     * header, and getStreamPacket advances it 64 bytes per frame.
     */
    private RandomAccessFile fileStream;
    /**
     * Open from startRecording until stopRecording or a disconnect while recording. decodePacket
     * appends decoded PCM to it after the 44 placeholder bytes.
     */
    private FileOutputStream fileOutputStream;
    /**
     * Frame counter from 0 to 15. startStreaming resets it, and sendAudioPacket writes it into
     * bits 3 to 6 of header byte 1.
     */
    private int sequenceNumber;
    /**
     * Sample index to stream from, taken from the start intent. Its byte offset is streamingIndex
     * * 2 + 44, so index 1000 starts at byte 2044.
     */
    private int streamingIndex;
    /**
     * Silence watchdog built in initialize. It starts once notifications are enabled, each
     * notification restarts it, and when it runs out it posts disconnect.
     */
    private CountDownTimer mConnectionTimer;

    /**
     * Drives repeated scans: a ScanTimerTask every 7000 ms for discovery, or a ReconnectTimerTask
     * every 3000 ms for reconnection. A new scan or reconnect request cancels the previous timer
     * first, and a successful connection cancels it too.
     */
    private Timer mScanTimer;
    /**
     * Set when startScan is issued, and cleared by the delayed stop or by scanLeDevice(false).
     * Callers test it so that no second scan starts with the same callback.
     */
    private boolean isScanning = false;

    /**
     * Returned by onBind, so bound clients can reach this instance through BLEBinder.getService.
     * Public methods called that way run on the caller's thread, not on the service handler.
     */
    private final IBinder mBinder = new BLEBinder();

    // Connection Variables (fresh disconnect = 0;)
    public int mConnectionState = STATE_DISCONNECTED;

    /**
     * Values of mConnectionState. Only code on the service thread changes it.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * DISCONNECTING is entered only by disconnect and cancelConnect after asking the gatt to
     * disconnect. It is left when the disconnected callback or close sets the state back to
     * DISCONNECTED.
     */
    private static final int STATE_DISCONNECTING = 3;

    public boolean listeningForNewRenderingStream = false;  // rendering is off until audio rendering buffer contains the first beat

    // Constants
    public final static String ACTION_CONNECTION_STATUS_CHANGED =
            "connection_status_changed";
    /**
     * None of these broadcast actions carry extras except ACTION_DEVICE_DISCOVERED, which adds the
     * device name and address.
     */
    public final static String ACTION_DEVICE_DISCOVERED =
            "device_discovered";
    public final static String ACTION_FILE_CREATED =
            "file_created";
    public final static String ACTION_STREAM_RESET =
            "stream_reset";
    public final static String ACTION_BATTERY_CHANGED =
            "battery_changed";
    public final static String ACTION_VOLUME_CHANGED =
            "volume_changed";


    public final static String EXTRAS_DEVICE_NAME =
            "device_name";
    public final static String EXTRAS_DEVICE_ADDRESS =
            "device_address";
    public final static String EXTRAS_AUTOCONNECT =
            "autoconnect";
    public final static String EXTRAS_DEVICE_VOLUME =
            "device_volume";
    public final static String EXTRAS_STREAMING_INDEX =
            "streaming_index";

    /**
     * These task strings are intent actions handled by onHandleIntent. TASK_CONNECT and
     * TASK_RECONNECT read EXTRAS_DEVICE_ADDRESS, TASK_CHANGE_VOLUME reads EXTRAS_DEVICE_VOLUME,
     * and TASK_START_STREAMING reads EXTRAS_STREAMING_INDEX.
     */
    public final static String TASK_SCAN =
            "scan_for_device";
    public final static String TASK_STOP_SCAN =
            "stop_scan";

    public final static String TASK_CONNECT =
            "connect";
    public final static String TASK_RECONNECT =
            "reconnect";
    public final static String TASK_CANCEL_RECONNECT =
            "cancel_reconnect";

    public final static String TASK_DISCONNECT =
            "disconnect";
    public final static String TASK_SEND_PACKET =
            "send_packet";

    public final static String TASK_RESET_DATA_STREAM =
            "reset_stream";
    public final static String TASK_CHANGE_VOLUME =
            "change_volume";

    public final static String TASK_START_STREAMING =
            "start_streaming";
    public final static String TASK_STOP_STREAMING =
            "stop_streaming";

    public final static String TASK_START_RECORDING =
            "start_recording";
    public final static String TASK_STOP_RECORDING =
            "stop_recording";

    public final static String TASK_CLOSE =
            "close_gatt";
    public final static String TASK_CLEAR_TASKS =
            "clear";

    public final static String TASK_FLUSH =
            "flush_runnables";

    /* Thread Handling */
    private volatile Looper mServiceLooper;
    /**
     * Stays null when bleEnabled is false or initialize fails; in that case onStart drops every
     * intent.
     */
    private volatile ServiceHandler mServiceHandler;

    /**
     * Read by onStartCommand. True returns START_REDELIVER_INTENT, so a restarted service gets its
     * last intent again; false returns START_NOT_STICKY.
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    public BLEService() {
        super();
    }

    public BLEService(String name) {
        super();
        mName = name;
    }

    public class BLEBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Start messages and posted runnables share this handler's worker looper. handleMessage treats
     * every message's obj as the start intent, while posted runnables run by themselves without
     * reaching handleMessage.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application object holds the flags and buffers shared with the rest of the app. When
        // its bleEnabled flag is false, the service gets no thread or handler at all.
        applicationBase = (EkoAndroid) getApplicationContext();
        if (!applicationBase.bleEnabled) return;

        // Without BLE support or an adapter the service stops itself before any worker thread
        // exists.
        if (!initialize()) {
            stopSelf();
        } else {
            // Start up the thread running the service.  Note that we create a
            // separate thread because the service normally runs in the process's
            // main thread, which we don't want to block.
            HandlerThread thread = new HandlerThread("BLEService[" + mName + "]");
            thread.start();

            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Intents that arrive while there is no handler are dropped, not held for later.
        if (!applicationBase.bleEnabled || mServiceHandler == null) return;

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request goes through onStart, so intents are handled in arrival order on the
        // worker thread.
        onStart(intent, startId);
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards queued intents and runnables. The timers are cancelled so
        // no further ticks run, and close releases the gatt.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
        if (mScanTimer != null) mScanTimer.cancel();
        if (mConnTimeoutTimer != null) mConnTimeoutTimer.cancel();
        if (mConnectionTimer != null) mConnectionTimer.cancel();
        close();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /************ BLE SERVICE CODE *****************/
    @WorkerThread
    protected void onHandleIntent(final Intent intent) {
        if (!applicationBase.bleEnabled) return;

        if (Constants.DEBUG)
            Log.d(TAG, "new intent: " + intent.getAction());

        // While Bluetooth is off every task is dropped; only TASK_RECONNECT skips the toast.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (!intent.getAction().equals(TASK_RECONNECT)) {
                Toast.makeText(applicationBase, "Please enable Bluetooth", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        switch (intent.getAction()) {
            case TASK_SCAN:
                // Discovery mode: the first ScanTimerTask runs at once and then every 7000 ms.
                // Each tick starts a 5000 ms scan unless a connection is under way, and results
                // are broadcast instead of connected to.
                reconnectOnDiscover = false;
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                mScanTimer = new Timer();
                mScanTimer.scheduleAtFixedRate(new ScanTimerTask(), 0, 7000);
                break;
            case TASK_STOP_SCAN:
                reconnectOnDiscover = false;
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                break;
            case TASK_CONNECT:
                final String address = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
                if (Constants.DEBUG) Log.d(TAG, "intent connect to " + address);

                // Posting places the connect behind work already queued on the handler, instead of
                // running it inside this dispatch.
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(address, false);
                    }
                });
                break;
            case TASK_RECONNECT:
                // reconnectOnDiscover is set by a running reconnect tick, so a repeated intent
                // does not restart the 3000 ms loop while one is active.
                if (reconnectOnDiscover) {
                    if (Constants.DEBUG) Log.d(TAG, "duplicate reconnect intent");
                    break;
                }
                reconnectAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                mScanTimer = new Timer();
                // On each tick, when not connecting or connected, a ReconnectTimerTask turns on
                // reconnect mode and scans for 1000 ms. The scan callback then connects as soon as
                // reconnectAddress is seen.
                mScanTimer.scheduleAtFixedRate(new ReconnectTimerTask(), 0, 3000);
                break;
            case TASK_CANCEL_RECONNECT:
                reconnectOnDiscover = false;
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                break;
            case TASK_DISCONNECT:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
                break;
            case TASK_RESET_DATA_STREAM:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetStream();
                    }
                });
                break;
            case TASK_CHANGE_VOLUME:
                // Placed at the front of the queue so the volume write does not wait behind queued
                // audio frames.
                mServiceHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        setVolume(intent.getIntExtra(EXTRAS_DEVICE_VOLUME, 0));
                    }
                });
                break;
            case TASK_SEND_PACKET:
                if (Constants.DEBUG) Log.e(TAG, "dead end in task send packet");
                break;
            case TASK_CLEAR_TASKS:
                clearTaskQueue();
                break;
            case TASK_START_STREAMING:
                // Streaming starts directly on this thread, and startStreaming then queues the
                // first four frames.
                streamingIndex = intent.getIntExtra(EXTRAS_STREAMING_INDEX, 0);
                startStreaming();
                break;
            case TASK_STOP_STREAMING:
                stopStreaming();
                break;
            case TASK_START_RECORDING:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                });
                break;
            case TASK_STOP_RECORDING:
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
                break;
            case TASK_CLOSE:
                Log.d(TAG, "close intent received");
                reconnectOnDiscover = false;

                // Closing depends on the state. Disconnected flushes pending work and closes the
                // gatt; connected asks for a disconnect whose callback later closes it; connecting
                // is cancelled at the front of the queue. Disconnecting needs no step here,
                // because the disconnected callback closes the gatt.
                if (mConnectionState == STATE_DISCONNECTED) {
                    // Remove all unfinished tasks
                    flush();
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                } else if (mConnectionState == STATE_CONNECTED) {
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    });
                } else if (mConnectionState == STATE_CONNECTING) {
                    mServiceHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            cancelConnect();
                        }
                    });
                }
                break;
            case TASK_FLUSH:
                flush();
                break;
            default:
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        if (Constants.DEBUG) Log.d(TAG, "initializing ble");
        // For API level 18 and above, get a reference to
        // BluetoothAdapter through
        // BluetoothManager.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            return false;
        }

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Error: BLE not supported", Toast.LENGTH_SHORT).show();
            return false;
        }

        // device is disconnected when no data arrives for 1000ms
        mConnectionTimer = new CountDownTimer(1000, 1001) {
            // The tick interval is longer than the duration and onTick is empty, so only onFinish
            // matters. It runs on the looper of the thread that built the timer (the main thread
            // when called from onCreate) and hands disconnect to the service handler.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.d(TAG, "connectiontimer disconnect");
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
            }
        };
        // Both timers are replaced before use: connect builds a new timeout timer, and each scan
        // or reconnect request builds a new scan timer.
        mConnTimeoutTimer = new Timer();

        mScanTimer = new Timer();

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Please enable Bluetooth", Toast.LENGTH_SHORT).show();
        } else {
            if (Constants.DEBUG) Log.d(TAG, "initialization successful");
        }

        return true;
    }

    /**
     * Once service connected setup characteristics
     *
     * @param gattServices
     */
    public void connectToService(List<BluetoothGattService> gattServices) {
        // Runs at the front of the queue after successful discovery. The list serves only as a
        // null check; the data service is looked up on the gatt itself. Turning on notifications
        // for the packet characteristic completes the connection.
        if (gattServices == null) return;

        // Get specific BluetoothGattService for data transfer Service
        BluetoothGattService mDataTransferService = mBluetoothGatt.getService(UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA));

        BluetoothGattCharacteristic mPacket = mDataTransferService.getCharacteristic(UUID.fromString(EkoCoreGattAttributes.DATA_PACKET));
        mNotifyCharacteristic = mPacket;
        setCharacteristicNotification(mPacket, true);
    }


    /**
     * Callback for Device Discover
     */
    private final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // In reconnect mode only the saved address counts: a match posts connect and ends the
            // scan early, and other devices are ignored. Otherwise every result is broadcast as
            // ACTION_DEVICE_DISCOVERED.
            super.onScanResult(callbackType, result);

            // when reconnecting, connect only to the requested device
            if (reconnectOnDiscover) {

                if (result.getDevice().getAddress().equals(reconnectAddress)) {
                    // connect immediately
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connect(reconnectAddress, false);
                        }
                    });
                    if (isScanning) {
                        scanLeDevice(false, 1000);
                    }
                }

            } else {
                // notify listeners of the discovered device
                Intent intent = new Intent();
                intent.setAction(ACTION_DEVICE_DISCOVERED);
                intent.putExtra(EXTRAS_DEVICE_NAME, result.getDevice().getName());
                intent.putExtra(EXTRAS_DEVICE_ADDRESS, result.getDevice().getAddress());
                LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(intent);
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            if (Constants.DEBUG) Log.d(TAG, "in onConnectionStateChange");
            if (Constants.DEBUG) Log.d("status", "" + status);
            if (Constants.DEBUG) Log.d("newState", Integer.toString(newState));

            // Any state change ends the 4000 ms connect timeout. The rest is handed to the service
            // thread, so it runs in order with other queued tasks.
            if (mConnTimeoutTask != null) {
                mConnTimeoutTask.cancel();
                mConnTimeoutTask = null;
            }

            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    reconnectOnDiscover = false;

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Connected
                        if (Constants.DEBUG) Log.i(TAG, "Connected to GATT server.");
                        mConnectionState = STATE_CONNECTED;

                        // Attempts to discover services after successful connection
                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        Log.i(TAG, "Attempting to start service discovery:" +
                                mBluetoothGatt.discoverServices());

                        // cache connected device
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationBase);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("last_connected_device", mBluetoothGatt.getDevice().getAddress());
                        editor.apply();

                        // Records a connection event with the application's tracker.
                        applicationBase.mixpanel.track("Eko Core Connected");

                        // set playing on device (stream data)
                        applicationBase.playOnDevice = true;

                        // stop any current recording
                        applicationBase.isRecording = false;

                        // stop scanning after connected
                        if (mScanTimer != null) {
                            mScanTimer.cancel();
                            mScanTimer = null;
                        }

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Disconnected
                        mConnectionState = STATE_DISCONNECTED;
                        applicationBase.isNotified = false;
                        applicationBase.isRendering = false;
                        applicationBase.currentVolume = 0;
                        applicationBase.currentBattery = -1;
                        applicationBase.playOnDevice = false;

                        applicationBase.mRenderingBuffer.clear();

                        if (isStreaming) stopStreaming();
                        // Only the output stream is closed here; the WAV header is written only by
                        // stopRecording.
                        if (applicationBase.isRecording) {
                            try {
                                fileOutputStream.close();
                            } catch (Exception e) {
                                if (Constants.DEBUG) e.printStackTrace();
                            }
                        }

                        final Intent intent = new Intent();
                        intent.setAction(ACTION_CONNECTION_STATUS_CHANGED);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                        if (Constants.DEBUG) Log.i(TAG, "Disconnected from GATT server.");
                        // close sets the gatt to null and the state to disconnected, so a later
                        // connect creates a new gatt.
                        close();
                    }
                }
            });

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (Constants.DEBUG) Log.d(TAG, "in onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // At the front of the queue, so notification setup runs before queued writes that
                // need the discovered service.
                mServiceHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        connectToService(gatt.getServices());
                    }
                });

            } else {
                if (Constants.DEBUG) Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Data changed on the smartdevice [battery volume, beat done, etc.]
            mConnectionTimer.cancel();
            mConnectionTimer.start(); // restart

            final byte[] packet = characteristic.getValue(); //get Bluetooth Packet

            // While streaming, each frame shorter than 20 bytes queues four more outgoing frames,
            // so sending keeps pace with the device's short notifications.
            if (packet.length < 20) {
                if (isStreaming) {
                    for (int i = 0; i < 4; i++) {
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendAudioPacket(false);
                            }
                        });
                    }
                }
            } else {
                int volume;
                int battery;

                // Extract volume and battery information
                volume = 7 & packet[1];
                battery = 127 & packet[0];

                // If volume has changed, store it
                if (volume != applicationBase.currentVolume) {
                    applicationBase.currentVolume = volume;
                    final Intent volumeIntent = new Intent();
                    volumeIntent.setAction(ACTION_VOLUME_CHANGED);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(volumeIntent);
                }

                // If battery has changed, store it
                if (battery != applicationBase.currentBattery) {
                    applicationBase.currentBattery = battery;
                    final Intent batteryIntent = new Intent();
                    batteryIntent.setAction(ACTION_BATTERY_CHANGED);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(batteryIntent);
                }

                // If a new rendering stream is starting, reset and initialize the audio decoder
                if (listeningForNewRenderingStream && (packet[0] & 0x80) != 0) {
                    applicationBase.isRendering = true;
                    listeningForNewRenderingStream = false;

                    applicationBase.mAudioDecoder.initialize();
                    final Intent streamResetIntent = new Intent();
                    streamResetIntent.setAction(ACTION_STREAM_RESET);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(streamResetIntent);
                }

                // If rendering has begun, send the packet to the rendering function
                if (applicationBase.isRendering) {
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            decodePacket(packet);
                        }
                    });
                }
            }
        }
    };

    // reconnect to specific device when
    // disconnected
    private boolean reconnectOnDiscover = false;
    /**
     * Address the reconnect scan looks for, set by TASK_RECONNECT or reconnect.
     * reconnectOnDiscover decides whether the scan callback connects to it or broadcasts
     * discoveries.
     */
    private String reconnectAddress;

    /**
     * Returns true when setup is complete, already under way, or a new attempt has started; it
     * returns false only for a missing adapter or address. connectGatt is always called with
     * autoConnect false, which makes a direct attempt.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            if (Constants.DEBUG)
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // isNotified is set only after notifications are enabled, so it marks a fully set-up link.
        if (applicationBase.isNotified) {
            if (Constants.DEBUG) Log.d(TAG, "already connected");
            return true;
        }

        // With no gatt object no link can exist, so any leftover state is reset before the checks
        // below.
        if (mBluetoothGatt == null) {
            mConnectionState = STATE_DISCONNECTED;
        }

        // Device is already connecting or connected
        if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
            if (Constants.DEBUG) Log.d(TAG, "already connecting or connected");
            return true;
        }

        // A gatt that exists here belongs to a disconnected or disconnecting link. disconnect
        // returns early in both states, so close does the actual release before a new gatt is
        // made.
        if (mBluetoothGatt != null) {
            Log.d(TAG, "stale gatt");
            disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } else
            Log.d(TAG, "fresh gatt");

        // We want to directly connect to the hardware if possible
        mBluetoothAdapter.cancelDiscovery();

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (Constants.DEBUG) Log.d(TAG, "device bond state: " + device.getBondState());

        // The device's name and address are published as the current device before the connection
        // is known to succeed.
        BLEMenuFragment.Device temp = new BLEMenuFragment.Device();
        temp.name = device.getName();
        temp.address = device.getAddress();
        applicationBase.currentDevice = temp;

        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

        if (mConnTimeoutTask != null) {
            mConnTimeoutTask.cancel();
            mConnTimeoutTask = null;
        }

        // The timeout task runs 4000 ms later unless a state callback or cancelConnect cancels it
        // first; its run method only logs.
        mConnTimeoutTask = new ConnectTimeoutTimerTask();
        if (mConnTimeoutTimer != null) {
            mConnTimeoutTimer.cancel();
        }
        mConnTimeoutTimer = new Timer();
        mConnTimeoutTimer.schedule(mConnTimeoutTask, 4000);

        if (Constants.DEBUG) Log.d(TAG, "Trying to create a new connection.");

        // The state becomes CONNECTING only after connectGatt returns. Scans and reconnect ticks
        // that check it are skipped until a state callback arrives.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    // always enable(true) scanning if not
    // already scanning
    public void reconnect(final String address) {
        // Returning here also ends the loop, because the 3000 ms self-repost below is skipped.
        // Until then, each round turns on reconnect mode and starts a 1000 ms scan if none is
        // running. flush also removes the pending repost.
        if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) return;

        if (Constants.DEBUG) Log.d(TAG, "reconnecting");
        reconnectOnDiscover = true;
        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect(address);
            }
        }, 3000);

        reconnectAddress = address;


        if (!isScanning) {
            scanLeDevice(true, 1000);
        }
    }

    /**
     * Enabling starts a filtered scan for scanPeriod ms and is refused while connecting. Disabling
     * delivers any batched results to the callback and then stops at once.
     */
    public void scanLeDevice(final boolean enable, final int scanPeriod) {
        final BluetoothLeScanner mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (mLeScanner == null) {
            Log.e(TAG, "scanner is null");
            return;
        }

        if (enable) {
            if (mConnectionState == STATE_CONNECTING) {
                Log.d(TAG, "stop scanning during connecting");
                return;
            }

            // Stops scanning after a pre-defined scan period.
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    mLeScanner.stopScan(mScanCallback);
                }
            }, scanPeriod);

            // Only advertisers that list the data service UUID are reported, and low-latency mode
            // scans with the highest duty cycle.
            UUID uuid = UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA);
            ScanFilter mScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
            ScanSettings mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            ArrayList<ScanFilter> mFilterList = new ArrayList<>();
            mFilterList.add(mScanFilter);
            this.isScanning = true;
            mLeScanner.startScan(mFilterList, mScanSettings, mScanCallback);
        } else {
            // Stop scanning
            mLeScanner.flushPendingScanResults(mScanCallback);
            mLeScanner.stopScan(mScanCallback);

            this.isScanning = false;
        }

    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the {@code
     * BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnect() {
        if (Constants.DEBUG) Log.d(TAG, "disconnecting");

        // A pending attempt is handled by cancelConnect; here the CONNECTING state makes
        // disconnect do nothing.
        if (mConnectionState == STATE_CONNECTING) {
            Log.d(TAG, "should use cancelConnect");
            return;
        }

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (Constants.DEBUG) Log.w(TAG, "BluetoothAdapter not initialized in disconnect");
            return;
        }

        if (mConnectionState == STATE_DISCONNECTED || mConnectionState == STATE_DISCONNECTING) {
            if (Constants.DEBUG) Log.d(TAG, "already disconnected or disconnecting");
            return;
        }

        // The result comes later in onConnectionStateChange, whose disconnected branch clears
        // state and closes the gatt.
        mBluetoothGatt.disconnect();
        mConnectionState = STATE_DISCONNECTING;
    }

    public void cancelConnect() {
        if (Constants.DEBUG) Log.d(TAG, "canceling connect");

        // if not connecting, then skip
        if (mConnectionState != STATE_CONNECTING) {
            return;
        }

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (Constants.DEBUG)
                Log.w(TAG, "BluetoothAdapter or gatt not initialized in cancel connect");
            return;
        }

        // Unlike disconnect, this path broadcasts the status change and closes the gatt at once,
        // without waiting for a callback. close then replaces the DISCONNECTING state set below
        // with DISCONNECTED.
        mBluetoothGatt.disconnect();
        if (mConnTimeoutTask != null) {
            mConnTimeoutTask.cancel();
            mConnTimeoutTask = null;
        }

        mConnectionState = STATE_DISCONNECTING;
        reconnectOnDiscover = false;

        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECTION_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

        if (Constants.DEBUG) Log.d(TAG, "connect canceled");

        // close
        close();
    }

    public void resetStream() {
        // Writes a 4-byte frame with first byte 0x80 to the data characteristic. When rendering
        // has not started, it first prepares the decoder and waits for a notification carrying the
        // same flag bit before decoding resumes.
        if (!this.applicationBase.isRendering) {
            // Initialize decoder
            this.applicationBase.mAudioDecoder.initialize();
            this.listeningForNewRenderingStream = true;
        }

        // clear received data
        this.applicationBase.mRenderingBuffer.clear();
        // reduceBuffer is reset together with the buffer, so the hysteresis in decodePacket starts
        // again from empty.
        this.applicationBase.reduceBuffer = false;

        BluetoothGattService mEkoService = mBluetoothGatt.getService(UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA));
        final BluetoothGattCharacteristic charac = mEkoService.getCharacteristic(UUID.fromString(EkoCoreGattAttributes.DATA_PACKET));
        byte[] value = new byte[4];
        value[0] = (byte) 0x80;
        charac.setValue(value);

        // issue write
        if (!mBluetoothGatt.writeCharacteristic(charac)) {
            if (Constants.DEBUG) Log.e("IO Error", "reset device stream unsuccessful");
            // A rejected write clears the listening flag and retries 500 ms later, repeating until
            // a write is accepted. Each retry sets the flag again if rendering has not begun.
            listeningForNewRenderingStream = false;

            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetStream();
                }
            }, 500);
        }
        if (Constants.DEBUG) Log.d(TAG, "start rendering charac: " + charac.getUuid().toString());
    }

    public void setVolume(int volume) {
        // Skipped when the value equals the level last reported by the device. currentVolume
        // itself changes only when a notification reports the new level.
        if (volume != this.applicationBase.currentVolume) {
            if (volume > 6) {
                volume = 6;
            } else if (volume < 0) {
                volume = 0;
            }

            // Byte 1 carries the level with bit 7 set. A request of 9 clamps to 6 and is sent as
            // 134 (0x86); the other bytes are zero.
            byte[] packet = new byte[4];
            packet[0] = (byte) 0x00;
            packet[1] = (byte) (volume + 128);
            packet[2] = (byte) 0x00;
            packet[3] = (byte) 0x00;

            BluetoothGattService mEkoService = mBluetoothGatt.getService(UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA));
            final BluetoothGattCharacteristic charac = mEkoService.getCharacteristic(UUID.fromString(EkoCoreGattAttributes.DATA_PACKET));
            charac.setValue(packet);

            // issue write
            if (!mBluetoothGatt.writeCharacteristic(charac)) {
                if (Constants.DEBUG) Log.e(TAG, "write volume to device unsuccessful");
            }
        }
    }

    private void startStreaming() {
        try {
            if (!isStreaming) {
                // A second start while streaming does nothing. The file opens read-only at the
                // start index, past the 44-byte header, at two bytes per sample.
                fileStream = new RandomAccessFile(applicationBase.cachedRecordingFile, "r");
                sequenceNumber = 0;
                fileStream.seek(streamingIndex * 2 + 44);  // skip wav header
                isStreaming = true;

                applicationBase.mAudioEncoder.initialize();

                // Send first buffer
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendAudioPacket(true);
                    }
                });

                // Get more buffers if available
                for (int i = 0; i < 3; i++) {
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendAudioPacket(false);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopStreaming() {
        try {
            if (isStreaming) {
                // The flag is cleared before closing, so sendAudio retries stop. Frames still
                // queued then fail to read the closed file, and getStreamPacket returns null for
                // them.
                isStreaming = false;
                fileStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAudioPacket(boolean resetDecoder) {
        // Only the first frame of a stream re-seeks to the start position. That frame also gets
        // 0x80 in byte 0, the flag bit the device uses in its own frames to mark a new stream.
        if (resetDecoder) {
            try {
                fileStream.seek(streamingIndex * 2 + 44);  // skip wav header
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final int[] packetContent = getStreamPacket();
        if (packetContent == null) {
            if (Constants.DEBUG) Log.e(TAG, "packet returned");
            return;
        }
        byte[] audioPacket = applicationBase.mAudioEncoder.encode(packetContent);

        // The encoder must turn 32 samples into exactly 16 bytes, making a frame of 4 header bytes
        // plus 16 data bytes. Any other size drops the frame without advancing the counter.
        if (audioPacket.length != 16) {
            if (Constants.DEBUG)
                Log.e(TAG, "Package Size: " + audioPacket.length + " (must send packages of size 16)");
        } else {
            // Header information
            final byte[] finalPacket = new byte[20];
            if (resetDecoder) {
                finalPacket[0] = (byte) 0x80;
            } else {
                finalPacket[0] = (byte) 0x00;
            }
            // The counter sits in bits 3 to 6. Counter 5 gives 5 << 3 = 40 (0x28), and 15 gives
            // 120 (0x78), the largest value the mask keeps.
            finalPacket[1] = (byte) ((sequenceNumber << 3) & 0x78);
            finalPacket[2] = (byte) 0x00;
            finalPacket[3] = (byte) 0x00;

            // Compressed data
            System.arraycopy(audioPacket, 0, finalPacket, 4, audioPacket.length);

            // Send packet
            BluetoothGattService mEkoService = mBluetoothGatt.getService(UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA));
            final BluetoothGattCharacteristic charac = mEkoService.getCharacteristic(UUID.fromString(EkoCoreGattAttributes.DATA_PACKET));
            charac.setValue(finalPacket);

            // Issue the write, resend on failure
            if (!mBluetoothGatt.writeCharacteristic(charac)) {
                // A rejected write is first retried at the front of the queue, ahead of later
                // audio. The retry reuses finalPacket, so it keeps its original sequence number
                // even though the counter advances below.
                mServiceHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        sendAudio(finalPacket);
                    }
                });
            }

            // Increment packet counter
            sequenceNumber = (sequenceNumber + 1) % 16;
        }
    }

    /**
     * Gets a chunk of data to be streamed
     * @return 32 samples on success, null at the end of the file
     */
    public int[] getStreamPacket() {
        int[] ret = null;

        try {
            // Stop and return null if end of file reached
            if (fileStream.length() - fileStream.getFilePointer() <= 64) {
                stopStreaming();
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        // Parse the next chunk of data and store it in array
        ret = new int[32];
        for (int i = 0; i < 32; i++) {
            try {
                byte[] b = new byte[2];
                fileStream.read(b);

                // Little endian 16-bit signed audio
                ret[i] = (short)(((b[1] & 0xFF) << 8) | (b[0] & 0xFF));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Re-sends a finished 20-byte frame as it is, without re-encoding or touching the counter. It
     * is reached only from a rejected write in sendAudioPacket or from its own retries.
     */
    public void sendAudio(final byte[] packet) {
        BluetoothGattService mEkoService = mBluetoothGatt.getService(UUID.fromString(EkoCoreGattAttributes.EKO_CORE_DATA));
        final BluetoothGattCharacteristic charac = mEkoService.getCharacteristic(UUID.fromString(EkoCoreGattAttributes.DATA_PACKET));
        charac.setValue(packet);

        // issue write, resend on failure
        if (!mBluetoothGatt.writeCharacteristic(charac)) {
            // Each further rejection is retried 10 ms later, behind the queued work, so a
            // disconnect, close or stop queued meanwhile still runs. The retries end once
            // streaming has stopped.
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStreaming) sendAudio(packet);
                }
            }, 10);
        }
    }

    public void startRecording() {
        try {
            // The flag is set before the file opens, so decodePacket writes from the next frame
            // on. The file is truncated, and 44 zero bytes reserve space for the header that
            // stopRecording fills in.
            applicationBase.isRecording = true;
            fileOutputStream = new FileOutputStream(applicationBase.cachedRecordingFile);
            // add header area
            for (int i = 0; i < 44; i++) {
                fileOutputStream.write(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            // Clearing the flag first stops decodePacket from writing. The header is written only
            // after the stream is closed, and then listeners are told the file is ready.
            applicationBase.isRecording = false;
            fileOutputStream.close();
            Utils.writeWAVHeader(applicationBase.cachedRecordingFile);

            final Intent intent = new Intent();
            intent.setAction(ACTION_FILE_CREATED);
            LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(intent);
        }   catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearTaskQueue() {
        // The same queue wipe as flush, including any delayed scan stop, so an active scan is
        // stopped directly; unlike flush, it never disconnects.
        mServiceHandler.removeCallbacksAndMessages(null);
        if (isScanning) scanLeDevice(false, 0);
    }

    public void decodePacket(byte[] packet) {
        // Expects a frame of at least 20 bytes. Bytes 4 to 19 are the compressed audio, the same
        // layout sendAudioPacket builds.
        byte[] audioPacket = new byte[16];

        // Skip header information and get compressed audio
        for (int i = 0; i < 16; i++) {
            audioPacket[i] = packet[i + 4];
        }

        byte[] decodedBytes = applicationBase.mAudioDecoder.decode(audioPacket);

        // Write uncompressed PCM 16-bit audio to storage
        if (applicationBase.isRecording) {
            try {
                fileOutputStream.write(decodedBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        short[] streamData = null;

        // The phone copy is a separate array, so amplifying it leaves the rendering buffer
        // unchanged.
        if (applicationBase.isPlayingOnPhone) {
            streamData = new short[decodedBytes.length / 2];
        }

        // Add to buffer (little endian)
        for (int i = 0; i < decodedBytes.length / 2; i++) {
            short val = (short)(((decodedBytes[i * 2 + 1] & 0xFF) << 8) | (decodedBytes[i * 2] & 0xFF));

            // Amplify if option desired (hack)
            if (applicationBase.isPlayingOnPhone) {
                // Each sample is multiplied by 8 and clamped to the short range: 5000 becomes
                // 40000 and clamps to 32767, while -300 becomes -2400.
                int tempVal = val*8;
                if (tempVal > Short.MAX_VALUE) {
                    tempVal = Short.MAX_VALUE;
                } else if (tempVal < Short.MIN_VALUE) {
                    tempVal = Short.MIN_VALUE;
                }

                streamData[i] = (short)tempVal;
            }

            applicationBase.mRenderingBuffer.add(val);
        }

        if (applicationBase.isPlayingOnPhone) {
            // Each decoded frame starts AudioService, with the amplified samples as an extra under
            // the write_stream_data action.
            Intent streamDataIntent = new Intent(this, AudioService.class);
            streamDataIntent.setAction("write_stream_data");
            streamDataIntent.putExtra("stream_data", streamData);

            startService(streamDataIntent);
        }

        // Avoid buffer overflow
        int bufferSize = applicationBase.mRenderingBuffer.size();
        if (bufferSize > 2000) {
            if (Constants.DEBUG) Log.e(TAG, "buffer overflow");
            applicationBase.mRenderingBuffer.clear();
        }

        // start reduce buffer
        if (!applicationBase.reduceBuffer && bufferSize > 800) {
            if (Constants.DEBUG) Log.d(TAG, "reduce buffer start");
            applicationBase.reduceBuffer = true;
        } else if (applicationBase.reduceBuffer && bufferSize < 200) {
            if (Constants.DEBUG) Log.d(TAG, "reduce buffer end");
            applicationBase.reduceBuffer = false;
        }
    }

    /**
     * Does nothing without a gatt. Otherwise it releases the gatt and resets the state and
     * reconnect mode, so later scan results are broadcast instead of connected to.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            Log.d(TAG, "Gatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mConnectionState = STATE_DISCONNECTED;
            reconnectOnDiscover = false;
        }
    }

    /**
     * Replaced on each connect and cancelled by onDestroy.
     */
    private Timer mConnTimeoutTimer;
    private ConnectTimeoutTimerTask mConnTimeoutTask;
    private class ConnectTimeoutTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Constants.DEBUG) Log.d(TAG, "connect timeout");
        }

    }

    /**
     * Runs on the Timer thread, so it only checks the adapter itself and posts the state check and
     * scan to the service handler. In discovery mode it clears reconnectOnDiscover and scans for
     * 5000 ms of each 7000 ms period.
     */
    private class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Constants.DEBUG) {
                int num1 = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
                int num2 = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size();
                Log.d(TAG, "num connected devices: " + num1 + " " + num2);

            }

            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                return;
            }

            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
                        if (Constants.DEBUG) Log.d(TAG, "already connecting");
                    } else {
                        if (Constants.DEBUG) Log.d(TAG, "reconnecting");
                        reconnectOnDiscover = false;

                        if (!isScanning) {
                            scanLeDevice(true, 5000);
                        }
                    }
                }
            });
        }

    }

    /**
     * Like ScanTimerTask, but it turns on reconnect mode and scans for 1000 ms of each 3000 ms
     * period, so the scan callback connects to reconnectAddress instead of broadcasting.
     */
    private class ReconnectTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Constants.DEBUG) {
                int num1 = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
                int num2 = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size();
                Log.d(TAG, "num connected devices: " + num1 + " " + num2);

            }

            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                return;
            }

            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
                        if (Constants.DEBUG) Log.d(TAG, "already connecting");
                    } else {
                        if (Constants.DEBUG) Log.d(TAG, "reconnecting");
                        reconnectOnDiscover = true;

                        if (!isScanning) {
                            scanLeDevice(true, 1000);
                        }
                    }
                }
            });
        }

    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (Constants.DEBUG) Log.d(TAG, "setting characteristic notification");
        UUID UUID_DATA_PACKET = UUID.fromString(EkoCoreGattAttributes.DATA_PACKET);

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (Constants.DEBUG) Log.w(TAG, "BluetoothAdapter not initialized in setCharacterizticNotification");
            return;
        }
        // Enabling takes two steps. The local call routes changes to the callback, and for the
        // data-packet characteristic the client configuration descriptor is written so the device
        // starts sending.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to data transfers
        if (UUID_DATA_PACKET.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(EkoCoreGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        // isNotified marks the end of connection setup; after this, connect returns early and
        // flush no longer disconnects.
        applicationBase.isNotified = true;

        final Intent connectionIntent = new Intent();
        connectionIntent.setAction(ACTION_CONNECTION_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(connectionIntent);

        // The silence watchdog starts here, so a link that sends nothing within 1000 ms of setup
        // is disconnected.
        mConnectionTimer.start();

    }

    public void flush() {
        if (Constants.DEBUG) Log.d(TAG, "flushing service queue");
        // This drops every pending intent and runnable, including delayed scan stops, reconnect
        // loops and queued audio packets, so a running scan is stopped here.
        mServiceHandler.removeCallbacksAndMessages(null);
        if (isScanning) scanLeDevice(false, 0);

        // force disconnect here if current state is not connected
        if ((mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) && !applicationBase.isNotified) {
            disconnect();
        }
    }
}
