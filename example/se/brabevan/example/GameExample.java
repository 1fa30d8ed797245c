/*
 * Runs one session end to end in a fixed order: start the bridge with an enabled adapter, set the
 * callback and unit filter, discover two devices, connect to the matching one, swap a command and
 * a framed reply, disconnect, then write a PDF into public Documents and mail it through Sharer.
 * Robolectric holds the main looper paused, so every step that needs a receiver or a report to
 * have run first calls idle, broadcast or waitUntil. The game's side is read back from the log,
 * where UnitySendMessage writes each message under the tag "UnityPlayer".
 */
package se.brabevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.plugin.share.Sharer;

/**
 * Plays the game's part, and the host's part that Robolectric leaves out (the broadcasts Android
 * sends and the remote unit's side of the socket), through the plug-in's real classes.
 * Run: mvn -q test -Dtest=GameExample. It asserts nothing; it prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // The activity goes through its whole lifecycle and is put in UnityPlayer.currentActivity
        // before GetInstance, so the bridge has the game's activity when it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter enabled, registering the callback reports "Bluetooth enabled" rather
        // than an error.
        shadowOf(adapter).setEnabled(true);
        // "BluetoothManager" is the game object that messages are sent to; idle runs any
        // main-looper work GetInstance left pending before the callback is set.
        UnityBluetoothBridge.GetInstance("BluetoothManager");
        idle();
        UnityBluetoothBridge.A_SetupRxCallback("OnMessage");
        // The filter is a regular expression matched against device names: "XA-Sensor" starts with
        // XA and is kept, while "Speaker" is dropped.
        UnityBluetoothBridge.A_SetUnitFilter("^XA");

        // Robolectric sends none of the discovery broadcasts, so the lines below send them in the
        // order a device would.
        UnityBluetoothBridge.A_startDiscovery();
        // Each device is given a name because the filter tests names, not addresses.
        BluetoothDevice unit = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(unit).setName("XA-Sensor");
        BluetoothDevice speaker = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("Speaker");
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Expected to list only the sensor, as "name;address": "XA-Sensor;00:11:22:33:44:55".
        System.out.println("found devices: " + Arrays.toString(UnityBluetoothBridge.A_getFoundDevices()));

        // The id 1 keys the socket; the connection reports back on the main looper, so waitUntil
        // runs the looper until the unit counts as connected or 5 s pass.
        UnityBluetoothBridge.A_connectDevice(unit.getAddress(), 1);
        waitUntil(() -> UnityBluetoothBridge.A_checkIfConnected(unit.getAddress()));
        // The socket is read from the service's private field "sockets", at the id given to
        // A_connectDevice.
        SparseArray<BluetoothSocket> sockets = ReflectionHelpers.getField(UnityBluetoothBridge.bluetoothService, "sockets");
        BluetoothSocket socket = sockets.get(1);
        System.out.println("send command: " + UnityBluetoothBridge.A_sendCommand("MEASURE", 1));
        // The sink holds the bytes written to the socket so far; a buffer of available() bytes
        // takes them in one read.
        InputStream fromGame = shadowOf(socket).getOutputStreamSink();
        byte[] command = new byte[fromGame.available()];
        fromGame.read(command);
        System.out.println("unit got: " + new String(command, StandardCharsets.UTF_8));
        // The unit's reply is framed by << and >> and ends in a newline; it reaches the game with
        // its brackets, so gameGot looks for "<<MEASURE 12.5>>".
        shadowOf(socket).getInputStreamFeeder().write("<<MEASURE 12.5>>\n".getBytes(StandardCharsets.UTF_8));
        waitUntil(() -> gameGot("<<MEASURE 12.5>>"));
        UnityBluetoothBridge.A_disconnectDevice(unit.getAddress(), 1);
        // Disconnecting closes the socket, but the bridge reports "disconnected" to the game only
        // on this ACL broadcast.
        broadcast(activity, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));

        // Pointing the public directories at external storage puts Documents under the root the
        // FileProvider serves; a file outside that root is refused.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File report = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "report.pdf");
        try (OutputStream out = new FileOutputStream(report)) {
            // A minimal PDF, one catalog and an empty page tree, so that a real file exists in
            // Documents under the name given to MailReport.
            out.write("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
                    .getBytes(StandardCharsets.US_ASCII));
        }
        // MailReport takes only the file name and looks for it in public Documents; the authority
        // is the one the FileProvider declares.
        new Sharer(activity, "se.brabevan.plugin.share.fileprovider").MailReport(report.getName());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("game got " + item.msg);
        }
        // Sharer starts a chooser; the intent it wraps sits in EXTRA_INTENT, with the file's
        // content URI in EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + target.getAction()
                + " " + target.getType() + " " + target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Matches the end of each logged "object.method: text", so any game object and callback count,
     * e.g. "BluetoothManager.OnMessage: <<MEASURE 12.5>>".
     */
    private static boolean gameGot(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.endsWith(": " + message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast receivers run on the paused main looper, so idling right after sending makes them
     * finish before the next line.
     */
    private static void broadcast(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the plug-in's tasks report back, until the condition holds or 5 s pass. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up without failing after 5000 ms; the 10 ms sleep lets the plug-in's background
        // work move on between looper runs.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }
}
