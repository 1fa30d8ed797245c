/*
 * Answers pairing requests from devices accepted by UnityBluetoothBridge.unitFilter by supplying a
 * fixed PIN through BluetoothDevice.setPin. Pairing requests from other devices are left alone.
 */
package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.charset.Charset;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Device pairing intent receiver. Will set pin code for given string.
 */
public final class DevicePairing extends FilteredBroadcastReceiver
{
    /**
     * Filled by the static block at the end of the class. Field initializers run first in textual
     * order, so DEVICE_PIN already holds its value when it is encoded.
     */
    private static byte[] DEVICE_PIN_BYTES;
    private static String DEVICE_PIN = "DEVICE_PIN_PLACEHOLDER";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
        {
            handlePairingRequest(intent);
        }
    }

    private void handlePairingRequest(Intent intent)
    {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        UnityBluetoothBridge.debugLog("INSIDE ACTION_PAIRING_REQUEST VAriant");
        if(UnityBluetoothBridge.unitFilter(device.getName()))
        {
            device.setPin(DEVICE_PIN_BYTES);
        }
    }

    @Override
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        return filter;
    }

    static
    {
        // The ASCII encoding is done once, at class load, and the same byte array is passed to
        // setPin on every accepted request.
        DEVICE_PIN_BYTES = Charset.forName("ASCII").encode(DEVICE_PIN).array();
    }
}
