/*
 * Wraps the default Android Bluetooth adapter for the Unity bridge, covering discovery, bonding
 * and per-ID connections. Open sockets are kept under caller-chosen integer IDs. connectDevice
 * fills that map asynchronously through ConnectTask's listener, and sendCommand and
 * disconnectDevice look sockets up by the same ID. initBluetooth must run first, because it alone
 * assigns the adapter that every other method uses. Its outcome and each connection result reach
 * Unity as text through UnityBluetoothBridge.RXCallback, not as return values.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Set;

import se.brabevan.ex.plugin.bluetooth.tasks.ConnectTask;
import se.brabevan.ex.plugin.bluetooth.tasks.SendCommandTask;

final class BluetoothService implements IBluetoothService {

    private static final String LOG_TAG = "BluetoothService";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Keyed by the caller's object ID, not by device address, so one device can be stored under
     * several IDs at once.
     */
    private SparseArray<BluetoothSocket> sockets;

    BluetoothService() {
        sockets = new SparseArray<>();
    }

    @Override
    public void initBluetooth()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each failure returns early, so only one status string is sent and "Bluetooth enabled" is
        // sent only when the adapter exists and is on.
        if (bluetoothAdapter == null) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }

        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    @Override
    public boolean startDiscovery() {
        // If we're already discovering, stop it
        cancelDiscovery();

        // Request discover from BluetoothAdapter
        return bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean cancelDiscovery() {
        // Short-circuits: when no discovery is running the adapter is not called and false comes
        // back, so false here does not mean that cancelling failed.
        return isDiscovering() && bluetoothAdapter.cancelDiscovery();
    }

    @Override
    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    @Override
    public boolean createBond(String deviceAddress) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        return device.createBond();
    }

    @Override
    public String returnBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.isEmpty()) {
            // A marker string is returned instead of an empty one. Otherwise two bonded devices
            // give "A;x;B;y;", address before name, and a null name is appended as "null".
            return "BT NPR";
        } else {
            // Format: "address;name;" for each bonded device
            StringBuilder r = new StringBuilder();
            for (BluetoothDevice device : pairedDevices) {
                r.append(device.getAddress()).append(";");
                r.append(device.getName()).append(";");
            }
            return r.toString();
        }
    }

    @Override
    public boolean checkIfConnected(String deviceAddress) {
        BluetoothDevice device;
        // True when any stored socket whose remote address matches is connected, whatever its ID;
        // a closed socket left under an older ID does not hide a newer connection.
        for (int i = 0; i < sockets.size(); i++) {
            BluetoothSocket socket = sockets.valueAt(i);
            device = socket.getRemoteDevice();
            if (device.getAddress().equals(deviceAddress) && socket.isConnected())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean connectDevice(String deviceAddress, int objectID) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        Log.d(LOG_TAG, "Connecting to " + device.getName() + "@" + objectID);

        // If device is already connected, disconnect it
        disconnectDevice(deviceAddress, objectID);

        // The listener runs once the task finishes. Only a non-null socket is stored, replacing
        // any earlier socket under the same ID. The outcome reaches Unity only as an RX message,
        // because this method has already returned.
        new ConnectTask(device, new ConnectTask.OnConnectListener() {
            @Override
            public void onConnect(BluetoothSocket socket) {
                if (socket != null)
                {
                    sockets.put(objectID, socket);
                    UnityBluetoothBridge.RXCallback("connected socket " + objectID);
                }
                else {
                    UnityBluetoothBridge.RXCallback("connect socket failed " + objectID);
                }
            }
        }).execute();

        // True only means the attempt was started, never that the connection succeeded.
        return true;
    }

    @Override
    public boolean disconnectDevice(String deviceAddress, int objectID) {
        BluetoothSocket socket = sockets.get(objectID);

        if (socket == null) {
            // False only when nothing was ever stored under this ID; the lookup uses the ID alone.
            return false;
        }

        BluetoothDevice device = socket.getRemoteDevice();

        Log.d(LOG_TAG, "Disconnecting from " + device.getName() + "@" + objectID);

        try {
            // The closed socket stays in the map, so a later sendCommand with this ID returns
            // false at its isConnected check.
            if (socket.isConnected()) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to disconnect device: " + device.getName(), e);
        }

        return true;
    }

    @Override
    public boolean sendCommand(String command, int objectID) {
        BluetoothSocket socket = sockets.get(objectID);

        // Checked before starting the task, so an unknown or closed ID gives false at once. The
        // write itself happens in SendCommandTask, and its outcome is not reported back here.
        if (socket == null || !socket.isConnected()) {
            return false;
        }

        new SendCommandTask(socket, command).execute();

        return true;
    }
}
