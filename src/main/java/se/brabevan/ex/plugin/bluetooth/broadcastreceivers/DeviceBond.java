/*
 * Watches bond state changes and calls UnityBluetoothBridge.RXCallback when a device accepted by
 * UnityBluetoothBridge.unitFilter becomes bonded. Every change is first debug-logged by name, and
 * accepted devices also log their address and state, so bond states other than bonded only appear
 * in the log.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Device bond broadcast receiver.
 */
public final class DeviceBond extends FilteredBroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            handleBondStateChanged(intent);
        }
    }

    private void handleBondStateChanged(Intent intent)
    {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        UnityBluetoothBridge.debugLog("ACTION_BOND_STATE_CHANGE : name:" + device.getName());
        if(UnityBluetoothBridge.unitFilter(device.getName()))
        {
            // 99 is the fallback when the extra is absent. It differs from BOND_BONDED, so such an
            // intent is logged but sends no callback.
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 99);
            UnityBluetoothBridge.debugLog("bond state changed: " + device.getAddress() + ";" + device.getName() + "; State:" + state);
            // The callback text is "bonded bt:<address>;<name>;", with each field followed by a
            // semicolon.
            if(state == BluetoothDevice.BOND_BONDED)
            {
                UnityBluetoothBridge.debugLog(device.getName());
                //now paired, notify
                UnityBluetoothBridge.RXCallback("bonded bt:" + device.getAddress() + ";" + device.getName() + ";");
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }
}
