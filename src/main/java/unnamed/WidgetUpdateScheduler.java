/*
 * Scheduled redraws of a widget provider class. The times (epoch milliseconds) are kept as a JSON
 * array under "scheduledUpdates.<class>" in InternalHomeWidgetPreferences; each gets an alarm whose
 * broadcast asks that provider to update all its widgets, with the time's index as request code,
 * so cancelAll finds them from 0 up.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

public final class WidgetUpdateScheduler {

    /**
     * Stores the times as JSON array text, replacing any earlier list. apply writes in the
     * background, so this returns before the write reaches disk.
     */
    public static void save(Context context, String widgetName, List<?> times) {
        prefs(context).edit().putString(key(widgetName), new JSONArray(times).toString()).apply();
    }

    /**
     * Sets one alarm per time, using the list index as the request code; times [t0, t1] use codes
     * 0 and 1. A later call reuses those codes and so replaces those alarms.
     */
    public static void schedule(Context context, String widgetName, List<?> times) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent update = updateIntent(context, widgetName);
        for (int i = 0; i < times.size(); i++) {
            // Each element must be a Number, or a ClassCastException is thrown. RTC alarms do not
            // wake the device; one due during sleep is delivered when the device next wakes.
            alarms.set(AlarmManager.RTC, ((Number) times.get(i)).longValue(),
                    alarm(context, update, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public static void cancelAll(Context context, String widgetName) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent update = updateIntent(context, widgetName);
        PendingIntent pending;
        // Walks request codes up from 0 and stops at the first code with no existing
        // PendingIntent, since FLAG_NO_CREATE then returns null. This finds what schedule made
        // because schedule uses the codes 0 to n-1 with no gap.
        for (int i = 0; (pending = alarm(context, update, i, PendingIntent.FLAG_NO_CREATE)) != null; i++) {
            alarms.cancel(pending);
            // The PendingIntent itself is cancelled as well as its alarm, so later lookups for
            // this code find nothing.
            pending.cancel();
        }
        // The stored list is removed even when no alarm was found.
        prefs(context).edit().remove(key(widgetName)).apply();
    }

    private static Intent updateIntent(Context context, String widgetName) {
        ComponentName provider = new ComponentName(context.getPackageName(), widgetName);
        // The extras carry the provider's widget ids as read at this moment. Intent matching
        // ignores extras, so schedule and cancelAll still address the same PendingIntents.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(context).getAppWidgetIds(provider));
    }

    private static PendingIntent alarm(Context context, Intent update, int requestCode, int flag) {
        // FLAG_IMMUTABLE is combined with the caller's flag: FLAG_UPDATE_CURRENT to create or
        // refresh, FLAG_NO_CREATE to look up only.
        return PendingIntent.getBroadcast(context, requestCode, update, PendingIntent.FLAG_IMMUTABLE | flag);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
    }

    /**
     * widgetName is the provider class name, the same string updateIntent uses for the
     * ComponentName, so each provider has its own key.
     */
    private static String key(String widgetName) {
        return "scheduledUpdates." + widgetName;
    }
}
