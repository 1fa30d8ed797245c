/*
 * Forwards each plugin message to a fixed Unity game object and method through
 * UnityPlayer.UnitySendMessage, silently dropping it when the object, method or message is null.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import com.unity3d.player.UnityPlayer;

public final class UnityCallback implements PluginCallback {

    private final String object;
    private final String method;

    public UnityCallback(String object, String method) {
        this.object = object;
        this.method = method;
    }

    @Override
    public void call(final String message) {
        if (object != null && method != null && message != null) {
            UnityPlayer.UnitySendMessage(object, method, message);
        }
    }
}
