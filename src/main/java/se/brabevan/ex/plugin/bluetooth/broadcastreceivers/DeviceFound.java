/*
 * Handles discovery results. Each found device with a non-null name is logged. Devices accepted by
 * UnityBluetoothBridge.unitFilter are also added to BluetoothDeviceStore and announced to
 * UnityBluetoothBridge.RXCallback as "found bt:<name>;".
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import se.brabevan.ex.plugin.bluetooth.BluetoothDeviceStore;
import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Device found intent receiver.
 */
public final class DeviceFound extends FilteredBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_FOUND.equals(action))
        {
            handleFound(intent);
        }
    }

    private void handleFound(Intent intent)
    {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Devices reported without a name are skipped entirely: they are not filtered, stored or
        // reported.
        if(device.getName() != null)
        {
            Log.d("DeviceFound", "Found bluetooth device:" + device.getName());
            if(UnityBluetoothBridge.unitFilter(device.getName()))
            {
                // The device is stored before the callback runs, so the store already holds it by
                // the time the "found" message goes out.
                BluetoothDeviceStore.addDevice(device);
                UnityBluetoothBridge.RXCallback("found bt:" + device.getName() + ";"); //scanning callback
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        return filter;
    }
}
