/*
 * Reports ACL disconnections of devices accepted by UnityBluetoothBridge.unitFilter by sending
 * "disconnected bt:<address>;<name>;" to UnityBluetoothBridge.RXCallback. getIntentFilter
 * subscribes only to ACTION_ACL_DISCONNECTED.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Device connect intent receiver. Reports disconnects of matching devices.
 */
public final class DeviceConnect extends FilteredBroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            handleAclDisconnected(intent);
        }
    }

    private void handleAclDisconnected(Intent intent)
    {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        UnityBluetoothBridge.debugLog("name:" + device.getName());
        // Every disconnect is debug-logged by name before filtering, so devices the filter rejects
        // still show up in the log but produce no callback.
        if(UnityBluetoothBridge.unitFilter(device.getName()))
        {
            UnityBluetoothBridge.RXCallback("disconnected bt:" + device.getAddress() + ";" + device.getName() + ";");
        }
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }
}
