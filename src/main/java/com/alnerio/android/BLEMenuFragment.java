/*
 * Shows the devices that BLEService finds while this menu is on screen, and sends connect and
 * disconnect requests to that service. onResume registers a local receiver for the discovery and
 * connection-status actions, refreshes the status line and starts a scan; onPause unregisters the
 * receiver and stops the scan. Each discovered device is appended to mDevices and to the adapter
 * together, so a tapped row's position picks the address sent with TASK_CONNECT. The connection
 * status is read from fields on the application object, not from the broadcast itself.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The device menu: scans while shown, lists the devices found, connects to a tapped one and shows
 * the connected device with a way to disconnect.
 */
public class BLEMenuFragment extends Fragment {

    public interface MenuContainerInterface {
        void removeCurrentFragment();
    }

    public static class Device {
        public String name;
        public String address;
    }

    private EkoAndroid applicationBase;
    private MenuContainerInterface mInterface;
    /**
     * Appended in step with mAdapter, so entry i here is the device shown in list row i;
     * onItemClick depends on that pairing.
     */
    private final ArrayList<Device> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mStatus;
    private View mDisconnect;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action that arrives here is a connection status change, because the filter
            // registered in onResume holds only these two actions.
            if (BLEService.ACTION_DEVICE_DISCOVERED.equals(intent.getAction())) {
                String address = intent.getStringExtra(BLEService.EXTRAS_DEVICE_ADDRESS);
                // Devices are matched by address, so a device that is reported again by a later
                // discovery is dropped and shows up once in the list.
                for (Device device : mDevices) {
                    if (device.address.equals(address)) return;
                }
                Device device = new Device();
                device.name = intent.getStringExtra(BLEService.EXTRAS_DEVICE_NAME);
                device.address = address;
                mDevices.add(device);
                mAdapter.add(device.name + "\n" + device.address);
            } else {
                showConnection();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, with a message naming the interface, when the hosting activity
        // cannot handle the back button's request.
        try {
            mInterface = (MenuContainerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuContainerInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ble_menu, container, false);
        // Kept so that showConnection can read isNotified and currentDevice from the application
        // object.
        applicationBase = (EkoAndroid) getActivity().getApplicationContext();

        mStatus = (TextView) view.findViewById(R.id.ble_menu_status);
        mDisconnect = view.findViewById(R.id.ble_menu_disconnect);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) view.findViewById(R.id.ble_menu_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // bleIntent puts the task in the intent's action, and the service receives the
                // chosen device's address as an extra.
                Intent connect = bleIntent(BLEService.TASK_CONNECT);
                connect.putExtra(BLEService.EXTRAS_DEVICE_ADDRESS, mDevices.get(position).address);
                getActivity().startService(connect);
            }
        });
        mDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startService(bleIntent(BLEService.TASK_DISCONNECT));
            }
        });
        view.findViewById(R.id.ble_menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterface.removeCurrentFragment();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BLEService.ACTION_DEVICE_DISCOVERED);
        filter.addAction(BLEService.ACTION_CONNECTION_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        // Refreshed here because status changes that happen while the menu is paused never reach
        // the receiver.
        showConnection();
        getActivity().startService(bleIntent(BLEService.TASK_SCAN));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        getActivity().startService(bleIntent(BLEService.TASK_STOP_SCAN));
    }

    private Intent bleIntent(String task) {
        Intent intent = new Intent(getActivity(), BLEService.class);
        intent.setAction(task);
        return intent;
    }

    private void showConnection() {
        // Counts as connected only when isNotified is true and a current device is set; otherwise
        // the text reads "Not connected" and the disconnect button is removed from the layout.
        boolean connected = applicationBase.isNotified && applicationBase.currentDevice != null;
        mStatus.setText(connected ? applicationBase.currentDevice.name + "\n" + applicationBase.currentDevice.address
                : "Not connected");
        mDisconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
    }
}
