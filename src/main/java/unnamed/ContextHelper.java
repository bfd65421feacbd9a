package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class ContextHelper {

    /** Registers the receiver with the given flags (4: not exported) on every Android version. */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver,
            IntentFilter filter, String broadcastPermission, int flags) {
        return ContextCompat.registerReceiver(context, receiver, filter, broadcastPermission, null, flags);
    }
}
