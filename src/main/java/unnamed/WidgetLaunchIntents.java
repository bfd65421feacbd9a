/*
 * Builds the PendingIntent a widget tap uses to start MainActivity.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obdedor.hesabyar.MainActivity;

public final class WidgetLaunchIntents {

    /** An immutable PendingIntent that opens MainActivity. */
    public static PendingIntent create(Context context) {
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot on every call.
        // FLAG_IMMUTABLE stops the sender from filling in the intent.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
