/*
 * Turns Bluetooth adapter broadcasts into short text messages for UnityBluetoothBridge.RXCallback.
 * getIntentFilter lists the three actions to register this receiver with: discovery started,
 * discovery finished and adapter state change. onReceive sends each of these actions to its own
 * handler and ignores any other action.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Adapter intent receiver. Receives notifications when
 * discovery has started and finished.
 *
 */
public final class Adapter extends FilteredBroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
        {
            handleDiscoveryStarted();
        }
        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
            handleDiscoveryFinished();
        }
        else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            handleStateChanged(intent);
        }
    }

    private void handleDiscoveryStarted()
    {
        // Started is reported only if the default adapter still says it is discovering when the
        // broadcast arrives, so a discovery that has already ended sends nothing.
        if(BluetoothAdapter.getDefaultAdapter().isDiscovering())
        {
            UnityBluetoothBridge.RXCallback("discovery started");
        }
    }

    private void handleDiscoveryFinished()
    {
        UnityBluetoothBridge.RXCallback("discovery finished");
    }

    private void handleStateChanged(Intent intent)
    {
        // A missing EXTRA_STATE reads as 0, which matches no case, so the message becomes "BT
        // state: unknown state".
        UnityBluetoothBridge.RXCallback("BT state: " + stateToString(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)));
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private String stateToString(int state)
    {
        // The Android constants are 10 for off, 11 for turning on and 12 for on. STATE_TURNING_OFF
        // (13) and any other value fall through to "unknown state".
        switch (state)
        {
            case BluetoothAdapter.STATE_OFF:
                return "off";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "turningon";
            case BluetoothAdapter.STATE_ON:
                return "on";
        }
        return "unknown state";
    }
}
