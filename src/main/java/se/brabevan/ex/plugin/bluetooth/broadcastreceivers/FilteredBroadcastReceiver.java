package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * Base class containing a factory method for creating
 * IntentFilters for BroadcastReceivers.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Returns the intent filter that triggers invocation of this broadcast receiver
     * @return the intent filter that triggers invocation of this broadcast receiver
     */
    public abstract IntentFilter getIntentFilter();
}
