/*
 * Shows the main menu, whose buttons hand navigation to the host activity through
 * MenuContainerInterface, and mirrors the device state kept in the shared application object.
 * onCreateView wires the views and listeners. onResume fills them from the application's
 * isNotified, currentVolume, currentBattery and playOnDevice fields and registers a local
 * broadcast receiver, which onPause unregisters, so updates arrive only while the fragment is
 * resumed. The receiver reacts to volume, battery and connection broadcasts by rereading those
 * same application fields, and the audio-source switch writes playOnDevice back to the
 * application.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONObject;

/**
 * The main menu screen
 */
public class MainMenuFragment extends Fragment {

    private static final String TAG = MainMenuFragment.class.getSimpleName();

    // reference to the app base
    private EkoAndroid applicationBase;
    // the broadcast receiver
    private ResponseReceiver mReceiver;
    // reference to the view
    private View mView;
    // add onClickListener
    private View.OnClickListener mClickListener;
    // need a reference to the parent activity
    private MenuContainerInterface mInterface;
    // switches for toggling the on/off of play from phone
    private Switch playFromPhone;
    /**
     * Progress is the device volume value itself, while the label shows progress plus one, so a
     * progress of 0 reads as 1.
     */
    private SeekBar volumeBar;
    // view flipper (for on connected and disconnected status)
    private ViewFlipper bluetoothStatus;
    // battery percentage
    private TextView batteryPercentage;
    // battery bar
    private ProgressBar batteryBar;

    /**
     * Override for on create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get a reference to the base
        applicationBase = (EkoAndroid)getActivity().getApplicationContext();

        mView = inflater.inflate(R.layout.main_menu, container, false);

        // set onClick listener
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unknown ids fall through without action; the bluetooth case is reachable only
                // when BLE is enabled, because only then does that row get this listener.
                switch (v.getId()) {
                    // The name must match the host's BLE_MENU tag; passing true keeps this menu on
                    // the back stack so Back returns here.
                    case R.id.main_menu_bluetooth: {
                        mInterface.startFragment("ble_menu", true);
                        break;
                    }
                    case R.id.main_menu_account_settings: {
                        mInterface.startFragment("account_settings", true);
                        break;
                    }
                    case R.id.main_menu_help: {
                        mInterface.loadHelpPage();
                        break;
                    }
                }
            }
        };

        // With BLE disabled the bluetooth row gets no listener, so tapping it does nothing.
        if (applicationBase.bleEnabled) {
            mView.findViewById(R.id.main_menu_bluetooth).setOnClickListener(mClickListener);
        }
        mView.findViewById(R.id.main_menu_account_settings).setOnClickListener(mClickListener);
        mView.findViewById(R.id.main_menu_help).setOnClickListener(mClickListener);

        // show app version
        ((TextView)mView.findViewById(R.id.main_menu_version)).setText(applicationBase.appVersionName);

        // handle play from phone option
        playFromPhone = (Switch)mView.findViewById(R.id.main_menu_play_from_phone);
        // Checked means audio plays from the phone: checked sets playOnDevice false and unchecked
        // sets it true. The listener also fires for programmatic setChecked calls that change the
        // state, such as those in onResume and the receiver, so those changes are also recorded as
        // analytics events.
        playFromPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject mixpanelProps = new JSONObject();

                if (isChecked) {
                    applicationBase.playOnDevice = false;

                    // Analytics failures are caught and only printed in debug builds, so a JSON or
                    // tracking error cannot undo the source change already written above.
                    try {
                        mixpanelProps.put("Source", "Phone");
                        applicationBase.mixpanel.track("Audio Source Changed By User", mixpanelProps);
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                } else {
                    applicationBase.playOnDevice = true;

                    try {
                        mixpanelProps.put("Source", "Eko Core");
                        applicationBase.mixpanel.track("Audio Source Changed By User", mixpanelProps);
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                }
            }
        });

        // handle volume bar
        volumeBar = (SeekBar)mView.findViewById(R.id.main_menu_volume_bar);
        // setProgress calls made in code also arrive here with fromUser false, so they update the
        // label without sending a command back to the device.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While disconnected, any progress, whether from the user or from code, is forced
                // back to 0 and the label reads OFF.
                if (applicationBase.isNotified) {
                    // set slider status
                    seekBar.setProgress(progress);
                    ((TextView)mView.findViewById(R.id.main_menu_volume_status)).setText(""+(progress + 1));

                    // Only user drags send a change_volume request to BLEService carrying the raw
                    // progress; for example, dragging to 4 sends device_volume 4 while the label
                    // shows 5.
                    if (fromUser) {
                        // change volume
                        Intent mServiceIntent = new Intent(getActivity(), BLEService.class);
                        mServiceIntent.setAction("change_volume");
                        mServiceIntent.putExtra("device_volume", progress);
                        getActivity().startService(mServiceIntent);
                    }
                } else {
                    seekBar.setProgress(0);
                    ((TextView)mView.findViewById(R.id.main_menu_volume_status)).setText("OFF");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // get a view of the battery percentage and battery bar
        batteryPercentage = (TextView)mView.findViewById(R.id.main_menu_device_battery_percentage);
        batteryBar = (ProgressBar)mView.findViewById(R.id.main_menu_device_battery_bar);

        // Child 0 is the disconnected view and child 1 the connected view, the indices used in
        // onResume and the receiver.
        bluetoothStatus = (ViewFlipper)mView.findViewById(R.id.main_menu_bluetooth_status);

        return mView;
    }

    /**
     * Override for ondestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Override for onAttach, required to obtain the container interface
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // inflate callback interface, allow container to handle some tasks
        try {
            // A host that does not implement MenuContainerInterface is rejected here with a
            // clearer message, so mInterface is set before any click can reach it.
            mInterface = (MainMenuFragment.MenuContainerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuContainerInterface");
        }

        // A null activity casts to null without an exception, which is the only way to reach this
        // log.
        if (mInterface == null) {
            if (Constants.DEBUG) Log.e(TAG, "failed to instantiate interface");
        }
    }

    /**
     * Override for onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sets the volume from the application first; the connected branch below sets it again,
        // and the disconnected branch overrides it with 0.
        int volume = ((EkoAndroid)getActivity().getApplicationContext()).currentVolume;
        volumeBar.setProgress(volume);

        // display current date
        ((TextView)mView.findViewById(R.id.main_menu_date)).setText(Utils.getCompleteDateString());

        // set up the status of connectivity
        if (applicationBase.isNotified) {
            // show connected screen
            bluetoothStatus.setDisplayedChild(1);

            // enable volume bar
            volumeBar.setEnabled(true);
            volumeBar.setProgress(applicationBase.currentVolume);

            // display current battery value, if already notified, then battery level is valid;
            int battery = Utils.adjustBatteryLevel(applicationBase.currentBattery);
            // The raw reading goes through Utils.adjustBatteryLevel, and the same adjusted value
            // drives both the bar and the formatted percentage text.
            batteryBar.setProgress(battery);
            batteryPercentage.setText(String.format(getActivity().getString(R.string.battery_percentage), battery));

            // playOnDevice true maps to an unchecked switch; setChecked calls the switch listener
            // only if the state actually changes.
            playFromPhone.setEnabled(true);

            // set play from phone toggle switch
            if (applicationBase.playOnDevice) {
                playFromPhone.setChecked(false);
            } else {
                playFromPhone.setChecked(true);
            }
        } else {
            // show disconnected screen
            bluetoothStatus.setDisplayedChild(0);

            // disable volume bar
            volumeBar.setProgress(0);
            volumeBar.setEnabled(false);

            // set play from phone toggle switch to true
            playFromPhone.setChecked(true);
            // Written directly because setChecked(true) does not call the switch listener when the
            // switch is already checked, which would otherwise leave playOnDevice unchanged.
            applicationBase.playOnDevice = false;
            playFromPhone.setEnabled(false);
        }

        // register broadcast receiver
        IntentFilter filter = new IntentFilter("volume_changed");
        // A new receiver is created on every resume, replacing the reference that onPause
        // unregistered.
        filter.addAction("connection_status_changed");
        filter.addAction("battery_changed");
        mReceiver = new ResponseReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    /**
     * Override for onPause
     */
    @Override
    public void onPause() {
        super.onPause();

        // unregister receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Interface the container activity has to implement
     */
    public interface MenuContainerInterface {
        /**
         * fragmentName is the tag the host switches on; addCurrentToStack decides whether Back can
         * return to the current screen.
         */
        void startFragment(String fragmentName, boolean addCurrentToStack);
        void loadHelpPage();
    }

    // broadcast receive
    public class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every case rereads the application fields rather than intent extras, so the sender
            // has to update the application object before broadcasting.
            switch (intent.getAction()) {
                case "volume_changed": {
                    if (Constants.DEBUG) Log.d(TAG, "volume changed");

                    // update volume bar's progress
                    volumeBar.setProgress(applicationBase.currentVolume);
                    break;
                }

                case "battery_changed": {
                    if (Constants.DEBUG) Log.d(TAG, "battery_changed");

                    // Same adjustment as in onResume, so the bar and the text stay consistent
                    // whichever path updated them last.
                    int battery = Utils.adjustBatteryLevel(applicationBase.currentBattery);
                    batteryBar.setProgress(battery);
                    batteryPercentage.setText(String.format(getActivity().getString(R.string.battery_percentage), battery));
                    break;
                }

                case "connection_status_changed": {
                    if (applicationBase.isNotified) {
                        if (Constants.DEBUG) Log.d(TAG, "connected");
                        // show connected view
                        bluetoothStatus.setDisplayedChild(1);

                        playFromPhone.setEnabled(true);
                        // Unchecking the switch makes the listener set playOnDevice to true if
                        // the state changed.
                        playFromPhone.setChecked(false);

                        // enable volume bar and update progress
                        volumeBar.setEnabled(true);
                        // Reapplies the stored volume, since the disconnected branch and onResume
                        // left the bar at 0.
                        volumeBar.setProgress(applicationBase.currentVolume);
                    } else {
                        if (Constants.DEBUG) Log.d(TAG, "disconnected");
                        // show disconnected view
                        bluetoothStatus.setDisplayedChild(0);

                        // disable volume bar
                        volumeBar.setProgress(0);
                        // Unlike onResume, playOnDevice is not written here; it becomes false only
                        // through the switch listener, when the switch was unchecked before.
                        volumeBar.setEnabled(false);

                        // set play from phone
                        playFromPhone.setChecked(true);
                        playFromPhone.setEnabled(false);
                    }

                    break;
                }
            }
        }
    }
}
