/*
 * Tests the bridge through the same static entry points the game calls and checks what it sends
 * back, read from the "UnityPlayer" log entries that UnitySendMessage writes. Each test starts
 * from setup, which resets the bridge's static state, clears the log and then starts the bridge
 * for game object "Game" with callback "OnRx". Android's broadcasts are sent by hand with the main
 * looper idled after each, while reports from background work are awaited with awaitRx. Socket
 * traffic goes through the shadow socket's streams: the output sink shows what the bridge wrote,
 * the input feeder plays the unit's reply.
 */
package se.brabevan.ex.plugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The bridge as the game drives it: static calls in, UnitySendMessage out. */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest {
    /**
     * UNIT is given the name FX-1, which a "^FX" filter keeps; OTHER is named Speaker, which that
     * filter drops.
     */
    private static final String UNIT = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void startBridgeAsTheGameDoes() {
        // The bridge keeps its state in statics, which outlive a test.
        ReflectionHelpers.setStaticField(UnityBluetoothBridge.class, "instance", null);
        // The found-devices list is static too; without clearing it, units found in earlier tests
        // would appear in A_getFoundDevices.
        ReflectionHelpers.<List<?>>getStaticField(BluetoothDeviceStore.class, "foundDevices").clear();
        // Resets any filter an earlier test set.
        UnityBluetoothBridge.A_SetUnitFilter("");
        // With debugOn the bridge also writes to the log under its TAG, which
        // debugSwitchGatesTheLoggerNotTheGame checks.
        UnityBluetoothBridge.debugOn = true;
        // Cleared before GetInstance, so the start-up messages stay in the log for
        // startAttachesFragmentAndRegistersReceivers.
        ShadowLog.clear();

        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // "Game" becomes the object every callback message is sent to; rx() relies on that name.
        UnityBluetoothBridge.GetInstance("Game");
        idle();
        // Registering the callback at once reports the adapter state, which is why plainRx drops
        // "Bluetooth enabled".
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
    }

    @Test
    public void startAttachesFragmentAndRegistersReceivers() {
        // GetInstance announces itself to MessageReceiver.HandleMessage with this exact text.
        assertTrue(sent().contains("MessageReceiver.HandleMessage: MADE FIXTURLASERUNITYBRIDGE"));
        // The receivers are registered on the application, not on the activity, five of them.
        assertEquals(5, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void rxCallbackReportsBluetoothEnabled() {
        // After setup the only callback text is the adapter report; even with debugOn, start-up
        // sends no DEBUG line to OnRx.
        assertEquals(Collections.singletonList("Bluetooth enabled"), rx());
    }

    @Test
    public void bluetoothOffOrMissingIsReportedAsErrorOnly() {
        // Each case clears the log and registers the callback again, since the adapter is reported
        // when the callback is set up.
        ShadowLog.clear();
        shadowOf(adapter).setEnabled(false);
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
        assertEquals(Collections.singletonList("Error: Bluetooth not enabled"), rx());

        ShadowLog.clear();
        // A missing adapter gives its own text, and the not-enabled error is not sent with it, as
        // the single-element list shows.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        UnityBluetoothBridge.A_SetupRxCallback("OnRx");
        assertEquals(Collections.singletonList("Error: Bluetooth adapter not available"), rx());
    }

    @Test
    public void unitFilterKeepsEachPartAndStopsAtAnInvalidOne() {
        // The string is split at ';' into regular expressions, and a name passes if any part is
        // found in it: "FX-1" matches "^FX", "A-XT" contains XT, and "A-FX" fails both because
        // "^FX" anchors to the start.
        UnityBluetoothBridge.A_SetUnitFilter("^FX;XT");
        assertArrayEquals(new String[]{"^FX", "XT"}, UnityBluetoothBridge.A_GetUnitFilter());
        assertTrue(UnityBluetoothBridge.unitFilter("FX-1"));
        assertTrue(UnityBluetoothBridge.unitFilter("A-XT"));
        assertFalse(UnityBluetoothBridge.unitFilter("A-FX"));

        // "(" does not compile, so the filter keeps only the parts before it; "XT" after it is
        // lost too, and the game gets a WARN line with the regex error's description, which begins
        // "Unclosed group".
        UnityBluetoothBridge.A_SetUnitFilter("^FX;(;XT");
        assertArrayEquals(new String[]{"^FX"}, UnityBluetoothBridge.A_GetUnitFilter());
        assertTrue(rx().stream().anyMatch(m -> m.startsWith("WARN:Unclosed group")));
    }

    @Test
    public void discoveryReportsMatchingUnitsFound() {
        UnityBluetoothBridge.A_SetUnitFilter("^FX");
        // Starting discovery turns on the adapter's discovering state; the broadcasts below play
        // what Android would then send.
        assertTrue(UnityBluetoothBridge.A_startDiscovery());
        assertTrue(adapter.isDiscovering());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(deviceIntent(BluetoothDevice.ACTION_FOUND, UNIT, "FX-1"));
        broadcast(deviceIntent(BluetoothDevice.ACTION_FOUND, OTHER, "Speaker"));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Only FX-1 is reported, as "found bt:" plus the name and ';'; Speaker is dropped by the
        // filter without any message.
        assertEquals(Arrays.asList("discovery started", "found bt:FX-1;", "discovery finished"), plainRx());
        // The store keeps "name;address", the reverse of the bonded list's "address;name;".
        assertArrayEquals(new String[]{"FX-1;" + UNIT}, UnityBluetoothBridge.A_getFoundDevices());
        // Cancelling turns discovery off in the adapter as well.
        assertTrue(UnityBluetoothBridge.A_cancelDiscovery());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bondedUnitsAreListedOrMarkedNone() {
        // With no bonded device the answer is the fixed text "BT NPR"; with one it is
        // "address;name;", ending in ';'.
        assertEquals("BT NPR", UnityBluetoothBridge.A_getBondedDevices());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(UNIT, "FX-1")));
        assertEquals(UNIT + ";FX-1;", UnityBluetoothBridge.A_getBondedDevices());
    }

    @Test
    public void bondingAnswersPinAndReportsBonded() {
        UnityBluetoothBridge.A_SetUnitFilter("^FX");
        // setCreatedBond(true) lets the shadow's createBond succeed, so A_bondDevice returns true.
        shadowOf(device(UNIT, "FX-1")).setCreatedBond(true);
        assertTrue(UnityBluetoothBridge.A_bondDevice(UNIT));

        // The bridge answers the pairing request by setting the PIN to the US-ASCII bytes of the
        // string the assertion names.
        broadcast(deviceIntent(BluetoothDevice.ACTION_PAIRING_REQUEST, UNIT, "FX-1"));
        assertArrayEquals("DEVICE_PIN_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII),
                shadowOf(device(UNIT, "FX-1")).getPin());
        // The bonded report has the same "address;name;" form as the bonded list.
        broadcast(deviceIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, UNIT, "FX-1")
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(Collections.singletonList("bonded bt:" + UNIT + ";FX-1;"), plainRx());
    }

    @Test
    public void unitsTheFilterRejectsAreNotFoundBondedOrDropped() {
        // All four device broadcasts are for Speaker, which "^FX" rejects, so none reaches the
        // game, no PIN is set and nothing is stored as found.
        UnityBluetoothBridge.A_SetUnitFilter("^FX");
        broadcast(deviceIntent(BluetoothDevice.ACTION_FOUND, OTHER, "Speaker"));
        broadcast(deviceIntent(BluetoothDevice.ACTION_PAIRING_REQUEST, OTHER, "Speaker"));
        broadcast(deviceIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, OTHER, "Speaker")
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        broadcast(deviceIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER, "Speaker"));

        assertEquals(Collections.emptyList(), plainRx());
        assertNull(shadowOf(device(OTHER, "Speaker")).getPin());
        assertEquals(0, UnityBluetoothBridge.A_getFoundDevices().length);
    }

    @Test
    public void connectCheckAndDisconnect() {
        device(UNIT, "FX-1");
        // A_connectDevice returns before the socket is up; the outcome arrives later as a callback
        // text ending in the id, here 7.
        assertTrue(UnityBluetoothBridge.A_connectDevice(UNIT, 7));
        awaitRx("connected socket 7");
        assertTrue(UnityBluetoothBridge.A_checkIfConnected(UNIT));

        // Disconnecting clears the connected state at once, yet "disconnected bt:" is sent only
        // when the ACL broadcast arrives.
        assertTrue(UnityBluetoothBridge.A_disconnectDevice(UNIT, 7));
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(UNIT));
        broadcast(deviceIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, UNIT, "FX-1"));
        assertTrue(rx().contains("disconnected bt:" + UNIT + ";FX-1;"));
    }

    /**
     * The Config shadow replaces the device's shadow for this test only, so the RFCOMM socket it
     * makes fails to connect.
     */
    @Test
    @Config(shadows = UnreachableUnit.class)
    public void connectThatFailsIsReported() {
        // The failure comes back as text with the id, and the unit is not left counted as
        // connected.
        UnityBluetoothBridge.A_connectDevice(UNIT, 3);
        awaitRx("connect socket failed 3");
        assertFalse(UnityBluetoothBridge.A_checkIfConnected(UNIT));
    }

    @Test
    public void commandIsSentAndFramedReplyReachesTheGame() throws Exception {
        BluetoothSocket socket = connect(1);
        // "Ack" because socket 1 exists; the sink holds exactly "STATUS", so nothing is added
        // around the command.
        assertEquals("Ack", UnityBluetoothBridge.A_sendCommand("STATUS", 1));
        assertEquals("STATUS", readCommand(socket));

        // Bytes before "<<" are dropped and the frame reaches the game with its brackets.
        shadowOf(socket).getInputStreamFeeder().write("noise<<OK 42>>\n".getBytes(StandardCharsets.UTF_8));
        awaitRx("<<OK 42>>");
    }

    @Test
    public void commandErrorPaths() throws Exception {
        // No socket has id 9, so the send is refused with "Nack".
        assertEquals("Nack", UnityBluetoothBridge.A_sendCommand("STATUS", 9));

        BluetoothSocket socket = connect(2);
        UnityBluetoothBridge.A_sendCommand("READ", 2);
        InputStream in = socket.getInputStream();
        shadowOf(socket).getInputStreamFeeder().write("<<PA".getBytes(StandardCharsets.UTF_8));
        // Polls up to 500 times at 5 ms, 2.5 s in all, while the first part still waits in the
        // stream, so "RT>>" comes in a later read and the bridge must join the two parts into
        // "<<PART>>".
        for (int wait = 0; wait < 500 && in.available() > 0; wait++) {
            Thread.sleep(5); // until the task has read the first part
        }
        shadowOf(socket).getInputStreamFeeder().write("RT>>".getBytes(StandardCharsets.UTF_8));
        awaitRx("<<PART>>");

        // Nothing is fed back for SILENT, so the only answer is a timeout, which must come within
        // awaitRx's 5 s.
        UnityBluetoothBridge.A_sendCommand("SILENT", 2);
        awaitRx("rx timeout");
    }

    @Test
    public void adapterStatesAreNamed() {
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON,
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            // Each state goes in its own broadcast, so the four texts are expected in the array's
            // order, one per state.
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        assertEquals(Arrays.asList("BT state: off", "BT state: turningon", "BT state: on", "BT state: unknown state"),
                plainRx());
    }

    @Test
    public void debugSwitchGatesTheLoggerNotTheGame() {
        // The switch affects only the log under TAG: both filter texts still reach the game as
        // DEBUG lines, but only the one set while debug was on is logged, prefixed with the game
        // object name.
        UnityBluetoothBridge.A_ComDebugOn(false);
        UnityBluetoothBridge.A_SetUnitFilter("QUIET");
        UnityBluetoothBridge.A_ComDebugOn(true);
        UnityBluetoothBridge.A_SetUnitFilter("LOUD");

        assertTrue(rx().containsAll(Arrays.asList("DEBUG:Bluetooth Unit Filter QUIET", "DEBUG:Bluetooth Unit Filter LOUD")));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityBluetoothBridge.TAG)) {
            logged.add(item.msg);
        }
        assertFalse(logged.contains("Game Bluetooth Unit Filter QUIET"));
        assertTrue(logged.contains("Game Bluetooth Unit Filter LOUD"));
    }

    @Test
    public void fixedAnswers() {
        // These calls give fixed values here: unbonding reports false, and the internal name and
        // address are "NA".
        assertFalse(UnityBluetoothBridge.A_unbondDevice(UNIT));
        assertEquals("NA", UnityBluetoothBridge.A_getInternalName());
        assertEquals("NA", UnityBluetoothBridge.A_getInternalAddress());
    }

    /** A unit out of reach: its socket's connect() throws. */
    @Implements(BluetoothDevice.class)
    public static class UnreachableUnit extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // A blank socket is made through Robolectric and its shadow set to throw this
            // IOException from connect(); it is closed before being returned.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("unit out of range"));
            socket.close();
            return socket;
        }
    }

    /**
     * Names the unit FX-1, connects with the id, waits for the report, then takes the socket from
     * the service's private map at that id.
     */
    private BluetoothSocket connect(int id) {
        device(UNIT, "FX-1");
        UnityBluetoothBridge.A_connectDevice(UNIT, id);
        awaitRx("connected socket " + id);
        SparseArray<BluetoothSocket> sockets = ReflectionHelpers.getField(UnityBluetoothBridge.bluetoothService, "sockets");
        return sockets.get(id);
    }

    private static String readCommand(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() covers everything written so far, so the whole command is read at once and
        // decoded as UTF-8.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private BluetoothDevice device(String address, String name) {
        // getRemoteDevice is asked again on each call, and the name is set again on the device it
        // returns.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private Intent deviceIntent(String action, String address, String name) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name));
    }

    private void broadcast(Intent intent) {
        // Receivers run on the paused main looper, so idling right after sending makes them finish
        // before the test goes on.
        activity.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the game has been sent the message, or 5 s have passed. */
    private static void awaitRx(String message) {
        // Waits up to 5000 ms, running the looper every 10 ms; an interrupt is kept as the
        // thread's flag and the wait goes on, and on timeout the assertion fails listing
        // everything the callback received.
        long end = System.currentTimeMillis() + 5000;
        while (!rx().contains(message) && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(message + " not in " + rx(), rx().contains(message));
    }

    /** Every message UnitySendMessage was given, as "object.method: text". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The texts that reached the game's callback Game.OnRx. */
    private static List<String> rx() {
        List<String> texts = new ArrayList<>();
        for (String message : sent()) {
            // The prefix joins the object from GetInstance("Game") and the method from
            // A_SetupRxCallback("OnRx"): "Game.OnRx: connected socket 7" gives "connected socket
            // 7".
            if (message.startsWith("Game.OnRx: ")) {
                texts.add(message.substring("Game.OnRx: ".length()));
            }
        }
        return texts;
    }

    /** The callback's texts without the DEBUG: and WARN: lines and the setup report. */
    private static List<String> plainRx() {
        List<String> texts = new ArrayList<>();
        for (String text : rx()) {
            // Leaves out what setup and the debug switch add, so tests can compare the exact list
            // of reports.
            if (!text.startsWith("DEBUG:") && !text.startsWith("WARN:") && !text.equals("Bluetooth enabled")) {
                texts.add(text);
            }
        }
        return texts;
    }
}
