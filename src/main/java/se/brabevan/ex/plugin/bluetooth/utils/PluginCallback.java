package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * Callback from plugin
 */

public interface PluginCallback {

    /**
     * Receives one message string per call from the plugin.
     */
    void call(String message);
}
