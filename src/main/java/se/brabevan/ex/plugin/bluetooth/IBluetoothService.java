/*
 * Operations the Unity bridge calls on the Bluetooth layer: connections are addressed by a
 * caller-chosen integer ID, while bonding and connection checks take a device address.
 */
package se.brabevan.ex.plugin.bluetooth;

interface IBluetoothService {
    void initBluetooth();
    boolean cancelDiscovery();
    boolean startDiscovery();
    boolean isDiscovering();
    boolean createBond(String deviceAddress);
    String returnBondedDevices();
    boolean checkIfConnected(String deviceAddress);
    boolean connectDevice(String deviceAddress, int connectionID);
    boolean disconnectDevice(String deviceAddress, int connectionID);
    boolean sendCommand(String command, int connectionID);
}
