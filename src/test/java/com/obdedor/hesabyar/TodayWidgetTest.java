/*
 * Robolectric tests for TodayWidget. drawWidget stores string data in HomeWidgetPreferences,
 * creates a widget through the shadow AppWidgetManager and returns the drawn view, so each test
 * can check the texts, visibility and tap action that onUpdate produced. The onEnabled tests seed
 * update times under KEY in InternalHomeWidgetPreferences, the same file and key form
 * WidgetUpdateScheduler uses. They then check which times remain stored and which alarms the
 * shadow AlarmManager holds.
 */
package com.obdedor.hesabyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences internal = app.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
    /**
     * The key WidgetUpdateScheduler.key builds from the TodayWidget class name.
     */
    private static final String KEY = "scheduledUpdates.com.obdedor.hesabyar.TodayWidget";

    private View drawWidget(String... keysAndValues) {
        SharedPreferences.Editor data = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit writes synchronously, so the data is there before onUpdate reads it.
        data.commit();
        // The shadow calls TodayWidget.onUpdate for the new widget, as the home screen does.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.today_widget);
        // This is the view that onUpdate's RemoteViews produced for the new widget id.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void onUpdateShowsAmountLayout() {
        View root = drawWidget("title", "Shop", "amount", "1,200", "branch", "North", "updated", "09:30");
        assertEquals("Shop", text(root, R.id.widget_title));
        assertEquals("1,200", text(root, R.id.widget_amount));
        assertEquals("North", text(root, R.id.widget_branch));
        assertEquals("09:30", text(root, R.id.widget_updated));
        // When an updated time is given, the updated line is shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.widget_updated).getVisibility());
    }

    @Test
    public void onUpdateShowsOpenTextWithoutAmount() {
        View root = drawWidget("open", "Open the app");
        // With no title stored, the widget shows Sample Ledger; with no amount, the open text
        // takes the amount's place and the branch and updated lines are hidden.
        assertEquals("Sample Ledger", text(root, R.id.widget_title));
        assertEquals("Open the app", text(root, R.id.widget_amount));
        assertEquals(View.GONE, root.findViewById(R.id.widget_branch).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.widget_updated).getVisibility());
    }

    @Test
    public void tapOpensMainActivity() {
        // Even with no data, the widget is drawn, and clicking its root fires the launch
        // PendingIntent.
        drawWidget().findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void onEnabledKeepsAndSchedulesFutureTimes() {
        // One hour ahead stays in the future while the test runs, while 1000 ms after the epoch is
        // long past.
        long future = System.currentTimeMillis() + 3_600_000;
        internal.edit().putString(KEY, "[1000," + future + "]").commit();
        new TodayWidget().onEnabled(app);
        // Only future times are kept, so the stored array goes from [1000,future] to [future].
        assertEquals("[" + future + "]", internal.getString(KEY, null));
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // The single alarm fires at exactly the kept time.
        assertEquals(future, alarm.getTriggerAtMs());
        // The saved intent is the broadcast that asks the TodayWidget provider to update.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(TodayWidget.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void onEnabledCancelsAllWhenNoFutureTimeIsLeft() {
        internal.edit().putString(KEY, "[" + (System.currentTimeMillis() + 3_600_000) + "]").commit();
        // This first schedules one alarm, so the loop below has something to cancel.
        new TodayWidget().onEnabled(app);
        // Both a list holding only past times and text that is not JSON must end with no alarms
        // and no stored key.
        for (String stored : new String[] {"[1000]", "not json"}) {
            internal.edit().putString(KEY, stored).commit();
            new TodayWidget().onEnabled(app);
            assertTrue(alarms().isEmpty());
            assertFalse(internal.contains(KEY));
        }
    }
}
