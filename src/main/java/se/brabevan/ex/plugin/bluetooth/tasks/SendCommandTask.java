/*
 * Sends one text command over an already connected BluetoothSocket and waits up to two seconds for
 * a reply framed by "<<" and ">>". onPreExecute runs on the UI thread; it throws away unread input
 * and writes the message. doInBackground then polls the socket and returns the first framed reply,
 * and onPostExecute passes that reply to UnityBluetoothBridge.RXCallback.
 */
package se.brabevan.ex.plugin.bluetooth.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Task to send a command to connected bluetooth device.
 */
public class SendCommandTask extends AsyncTask<Void, Void, String>
{
    private static final String LOG_TAG = "SendCommandTask";
    /**
     * Milliseconds that doInBackground keeps polling for a framed reply.
     */
    private static final long MESSAGE_RECEIVE_TIMEOUT = 2000;

    private final BluetoothSocket socket;
    private final String message;
    /**
     * The pattern is greedy and has no DOTALL, so a match runs from the first "<<" to the last
     * ">>" on one line, delimiters included. For example, "x<<A>>y<<B>>" yields "<<A>>y<<B>>".
     */
    private Pattern messagePattern = Pattern.compile("<<.*>>");

    /**
     * Create a new SendCommandTask.
     * @param socket the connected BluetoothSocket.
     * @param message the message to send
     */
    public SendCommandTask(BluetoothSocket socket, String message)
    {
        this.socket = socket;
        this.message = message;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        Log.d(LOG_TAG, "Sending command to " + socket.getRemoteDevice().getName() + "@" + socket);
        // Draining before writing stops bytes left over from an earlier exchange from being taken
        // as the reply to this command.
        clearSocketStream(socket);
        writeMessage(socket, message);
    }

    private void clearSocketStream(BluetoothSocket socket)
    {
        try
        {
            // Reads in 1024-byte chunks until available() reports nothing. An IOException stops
            // the draining, but the write still happens.
            while(socket.getInputStream().available() > 0)
            {
                byte[] tmp = new byte[1024];
                socket.getInputStream().read(tmp);
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Error clearing input stream", e);
        }
    }

    private void writeMessage(BluetoothSocket socket, String message)
    {
        try
        {
            socket.getOutputStream().write(message.getBytes());
            socket.getOutputStream().flush();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Error writing message", e);
        }
    }

    @Override
    protected final String doInBackground(final Void... params)
    {
        BufferedReader reader = getReader();
        if (null == reader)
        {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        final long starttime = System.currentTimeMillis();
        long timeout = MESSAGE_RECEIVE_TIMEOUT;
        do
        {
            // extractMessage returns true even when nothing was read, so the pattern is tried
            // again on the accumulated text on each pass. After an IOException the pass skips
            // matching, but polling continues.
            if (extractMessage(reader, result))
            {
                final Matcher m = messagePattern.matcher(result.toString());
                if (m.find())
                {
                    return m.group(); // final result
                }
            }
            // This is the time left since the start. For example, 2005 ms after starting it is -5,
            // so the loop ends. The first pass always reads once before this check.
            timeout = MESSAGE_RECEIVE_TIMEOUT - (System.currentTimeMillis() - starttime);

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                UnityBluetoothBridge.debugLog("responseScanner:Could not sleep");
            }
        } while (timeout > 0);

        // A timeout is reported to the bridge here, and onPostExecute then only logs a warning for
        // the null result.
        UnityBluetoothBridge.RXCallback("rx timeout");
        UnityBluetoothBridge.debugLog("responseScanner:BadResult" + result.toString() + " " + timeout);

        return null;
    }

    private BufferedReader getReader()
    {
        BufferedReader reader;
        try
        {
            InputStream stream = socket.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(stream, Charset.forName("UTF-8"));
            reader = new BufferedReader(streamReader);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to retrieve input stream from socket", e);
            reader = null;
        }
        return reader;
    }

    private boolean extractMessage(BufferedReader reader, StringBuilder result)
    {
        try
        {
            while (reader.ready())
            {
                // Reads one character at a time while the reader reports more input ready, so a
                // partial reply stays in result for the next pass.
                result.append((char) reader.read()); // append current character
            }
            return true;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Error extracting message from stream", e);
            return false;
        }
    }

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        // null covers both a timeout and a reader that could not be created, but only the timeout
        // has already sent a callback.
        if (result != null)
        {
            UnityBluetoothBridge.RXCallback(result);
        }
        else
        {
            Log.w(LOG_TAG, "Did not get a response to the command");
        }
    }
}
