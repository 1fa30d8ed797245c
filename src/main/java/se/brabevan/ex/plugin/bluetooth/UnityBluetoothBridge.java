/*
 * Exposes the Bluetooth plugin to Unity as static A_ entry points on a headless Fragment, most of
 * which delegate to a single shared IBluetoothService. GetInstance must come first: it records the
 * Unity object name, adds the fragment to the current activity, and creates the service. The
 * fragment's onCreate and onDestroy register and unregister the broadcast receivers.
 * A_SetupRxCallback then builds the callback from the stored object name and runs initBluetooth.
 * From then on, log lines and service results reach Unity as text through RXCallback.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.Adapter;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceBond;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceConnect;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DeviceFound;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.DevicePairing;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.log.DefaultLogger;
import se.brabevan.ex.plugin.bluetooth.log.ILogger;
import se.brabevan.ex.plugin.bluetooth.utils.PluginCallback;
import se.brabevan.ex.plugin.bluetooth.utils.UnityCallback;

public class UnityBluetoothBridge extends Fragment {
    private static UnityBluetoothBridge instance = null;

    /**
     * Fixed array shared by onCreate and onDestroy, so every receiver registered is later
     * unregistered.
     */
    private static FilteredBroadcastReceiver[] receivers = new FilteredBroadcastReceiver[]{
            new Adapter(), new DeviceBond(), new DeviceConnect(), new DeviceFound(), new DevicePairing()
    };

    public static PluginCallback    callback            = null;
    public static String            TAG                 = "UnityBluetoothBridge";
    public static IBluetoothService bluetoothService;
    public static String            unityObjectName;
    public static String            unityMessageFunction;
    private static List<Pattern>    unitFilters         = new ArrayList<>();
    public static ILogger           logger              = new DefaultLogger();

    public static boolean           debugOn             = true;

    public static void A_SetUnitFilter(String filter){
        // Clears first, so each call replaces the filter set. If one part fails to compile, the
        // parts before it stay, the rest are dropped, and a warning is sent. For example,
        // "^AB;CD$" yields two patterns.
        unitFilters.clear();
        try{
            for(String s : filter.split(";")){
                unitFilters.add(Pattern.compile(s));
                debugLog("Bluetooth Unit Filter " + s);
            }
        }catch(Exception e){
            warnLog(e.getMessage());
        }
    }

    public static String[] A_GetUnitFilter(){
        String[] s = new String[unitFilters.size()];
        for(int i = 0; i < unitFilters.size(); i++){
            s[i] = unitFilters.get(i).pattern();
            debugLog("Bluetooth Unit Filter " + s[i]);
        }
        return s;
    }

    // Accepts every unit when no filter is set, otherwise any unit matching at least one filter
    public static boolean unitFilter(String unit){
        if(unitFilters == null){
            return true;
        }
        if(unitFilters.size() == 0){
            return true;
        }
        boolean b = false;
        // Uses find, so a pattern matches anywhere in the unit: "AB" accepts "XABY". Once one
        // pattern has matched, the rest are not run.
        for(Pattern p : unitFilters){
            Matcher matcher = p.matcher(unit);
            b = b || matcher.find();
        }
        return b;
    }

    public static void debugLog(String msg) {
        // debugOn gates only the local logger. The prefixed RX message is sent either way; warnLog
        // and errorLog follow the same rule.
        if(debugOn){
            logger.debug(TAG, unityObjectName +" "+ msg);
        }
        RXCallback("DEBUG:" + msg);
    }

    public static void warnLog(String msg){
        if(debugOn){
            logger.warn(TAG, unityObjectName +" "+ msg);
        }
        RXCallback("WARN:" + msg);
    }

    public static void errorLog(String msg){
        if(debugOn){
            logger.error(TAG, unityObjectName +" "+ msg);
        }
        RXCallback("ERROR:" + msg);
    }

    public static UnityBluetoothBridge GetInstance(String unityObjectNameTmp) {
        logger.debug(TAG, "GetInstance:" + unityObjectNameTmp);
        // Overwritten on every call, even when the instance already exists, so later log lines and
        // callbacks use the most recent name.
        unityObjectName = unityObjectNameTmp;
        if (instance == null) {
            instance = new UnityBluetoothBridge();
            logger.debug(TAG, UnityPlayer.currentActivity.getLocalClassName());
            UnityPlayer.UnitySendMessage("MessageReceiver", "HandleMessage", "MADE FIXTURLASERUNITYBRIDGE");
            // Adding the fragment under TAG is what triggers onCreate and the receiver
            // registration. The service is created only on this first call.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
            bluetoothService = new BluetoothService();
        }
        return instance;
    }

    public static void RXCallback(String data) {
        // Messages sent before A_SetupRxCallback, or while the callback is null, are dropped
        // without notice.
        if (callback != null) {
            callback.call(data);
        }
    }

    public static void A_ComDebugOn(boolean receiverDebugOn) {
        debugOn = receiverDebugOn;
        if (debugOn)
        {
            logger.debug(TAG, "Debug output is enabled");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for(FilteredBroadcastReceiver r : receivers) {
            getActivity().registerReceiver(r, r.getIntentFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for(FilteredBroadcastReceiver r : receivers) {
            getActivity().unregisterReceiver(r);
        }
    }

    public static void A_SetupRxCallback(String cb) {
        // Set before initBluetooth so that its status message already reaches this callback.
        // GetInstance must have run, or the service and object name are not yet set.
        callback = new UnityCallback(unityObjectName, cb);
        bluetoothService.initBluetooth();
    }

    public static boolean A_startDiscovery() {
        return bluetoothService.startDiscovery();
    }

    public static boolean A_cancelDiscovery() {
        return bluetoothService.cancelDiscovery();
    }

    public static String A_getBondedDevices() {
        return bluetoothService.returnBondedDevices();
    }

    public static String[] A_getFoundDevices() {
        List<String> result = new LinkedList<>();

        // Works on a snapshot of the store, so devices found during the loop are not seen. Entries
        // are "name;address", the reverse of the bonded-device order.
        ListIterator<BluetoothDevice> i = BluetoothDeviceStore.getAllDevices();
        while (i.hasNext()) {
            BluetoothDevice device = i.next();
            result.add(device.getName()+";"+device.getAddress());
        }

        return result.toArray(new String[0]);
    }

    public static boolean A_bondDevice(String mac) {
        return bluetoothService.createBond(mac);
    }

    public static boolean A_unbondDevice(String mac) {
        // Unbonding is not supported
        return false;
    }

    public static boolean A_connectDevice(String deviceAddress, int objectID) {
        return bluetoothService.connectDevice(deviceAddress, objectID);
    }

    public static boolean A_disconnectDevice(String deviceAddress, int objectID) {
        return bluetoothService.disconnectDevice(deviceAddress, objectID);
    }

    public static boolean A_checkIfConnected(String mac) {
        return bluetoothService.checkIfConnected(mac);
    }

    public static String A_sendCommand(String command, int connectionId) {
        // "Ack" only means the send was started.
        if (bluetoothService.sendCommand(command, connectionId)) {
            return "Ack";
        } else {
            return "Nack";
        }
    }

    private PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            // Returns null when the package lookup fails, after logging the error.
            info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            logger.error(TAG, e.getMessage());
        }
        return info;
    }

    public static String A_getInternalName()
    {
        // Not available
        return "NA";
    }

    public static String A_getInternalAddress()
    {
        // Not available
        return "NA";
    }
}
