package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Process-wide list of discovered devices shared through static methods. Devices are only ever
 * appended here.
 */
public class BluetoothDeviceStore {

    private static final List<BluetoothDevice> foundDevices = new ArrayList<>();

    public static synchronized void addDevice(BluetoothDevice device) {
        foundDevices.add(device);
    }

    public static synchronized ListIterator<BluetoothDevice> getAllDevices() {
        // A copy, so the caller can iterate outside the lock while discovery adds devices.
        return new ArrayList<>(foundDevices).listIterator();
    }
}
