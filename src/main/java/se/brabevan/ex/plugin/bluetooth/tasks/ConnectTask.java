package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Asynchronous connect task. Returns a BluetoothSocket if successful, or null if unsuccessful.
 * The UUID used for service discovery is the Serial Port Profile one.
 */
public final class ConnectTask extends AsyncTask<Void, Void, BluetoothSocket>
{
    private static final String LOG_TAG = "ConnectTask";

    /**
     * Must match the service record the remote device advertises, or the socket cannot connect.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private final BluetoothDevice bluetoothDevice;

    private OnConnectListener onConnectListener;

    public ConnectTask(BluetoothDevice bluetoothDevice, OnConnectListener listener)
    {
        this.bluetoothDevice = bluetoothDevice;
        this.onConnectListener = listener;
    }

    /**
     * Runs on the UI thread before doInBackground.
     */
    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();

        // Cancel discovery before attempting to connect to device
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
        {
            // An ongoing discovery slows connection attempts, so it is stopped first.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }

        // Set bluetooth device and open socket
        Log.d(LOG_TAG, "Starting connect task for " + bluetoothDevice.getName());
        try
        {
            // Insecure means the link is not required to be authenticated. If this throws, socket
            // stays null and doInBackground returns null at once.
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not create service record", e);
        }
    }

    @Override
    protected final BluetoothSocket doInBackground(final Void... params)
    {
        // Socket creation failed in onPreExecute
        if (socket == null)
        {
            return null;
        }
        try
        {
            // Try to connect
            Log.d(LOG_TAG, "Connecting to " + bluetoothDevice.getName());
            // Blocks the background thread until connected or failed; on failure the task result
            // is null.
            socket.connect(); // Blocking call
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not connect to socket for device " + bluetoothDevice.getName(), e);
            try
            {
                socket.close();
            }
            catch (IOException closeException)
            {
                Log.e(LOG_TAG, "Could not close socket for device " + bluetoothDevice.getName(), closeException);
            }
            socket = null;
        }
        return socket;
    }

    @Override
    protected final void onPostExecute(BluetoothSocket socket)
    {
        // Runs on the UI thread. The listener gets null when any step failed; with no listener
        // nothing happens.
        super.onPostExecute(socket);
        if (onConnectListener != null)
        {
            onConnectListener.onConnect(socket);
        }
    }

    public interface OnConnectListener
    {
        /**
         * Called once connection is made or fails.
         * @param socket socket if made null otherwise
         */
        void onConnect(final BluetoothSocket socket);
    }
}
