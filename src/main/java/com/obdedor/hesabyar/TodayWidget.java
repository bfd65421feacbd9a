/*
 * Draws the home-screen ledger widget from values stored in the "HomeWidgetPreferences"
 * SharedPreferences, and restores its scheduled refreshes when the first instance is added.
 * onUpdate reads title, amount, open, branch and updated, and picks one of two layouts depending
 * on whether amount is empty. onEnabled reads a JSON array of epoch-millisecond times saved under
 * a per-widget key, drops those already past, then cancels all scheduling when none remain or
 * saves and schedules the rest.
 */
package com.obdedor.hesabyar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CollectionUtils;
import unnamed.EmptyItems;
import unnamed.WidgetLaunchIntents;
import unnamed.WidgetUpdateScheduler;

public final class TodayWidget extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final SharedPreferences widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        // Every widget instance gets its own RemoteViews, but all of them show the same stored
        // values.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
            String amount = widgetData.getString("amount", "");
            if (amount == null) {
                amount = "";
            }
            String title = widgetData.getString("title", null);
            if (title == null) {
                title = "Sample Ledger";
            }
            views.setTextViewText(R.id.widget_title, title);
            // With no amount, the amount slot shows the open text instead, and the branch and
            // updated views get the other visibility value; with an amount, both are filled and
            // shown.
            if (amount.length() == 0) {
                String open = widgetData.getString("open", null);
                if (open == null) {
                    open = "Sample Ledger";
                }
                views.setTextViewText(R.id.widget_amount, open);
                views.setViewVisibility(R.id.widget_branch, View.GONE);
                views.setViewVisibility(R.id.widget_updated, View.GONE);
            } else {
                views.setTextViewText(R.id.widget_amount, amount);
                String branch = widgetData.getString("branch", "");
                if (branch == null) {
                    branch = "";
                }
                views.setTextViewText(R.id.widget_branch, branch);
                String updated = widgetData.getString("updated", "");
                if (updated == null) {
                    updated = "";
                }
                views.setTextViewText(R.id.widget_updated, updated);
                views.setViewVisibility(R.id.widget_branch, View.VISIBLE);
                views.setViewVisibility(R.id.widget_updated, View.VISIBLE);
            }
            // Tapping anywhere on the widget root fires the launch intent.
            PendingIntent launchIntent = WidgetLaunchIntents.create(context);
            views.setOnClickPendingIntent(R.id.widget_root, launchIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        final String widgetName = TodayWidget.class.getName();
        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        // The key is per provider class, e.g.
        // "scheduledUpdates.com.obdedor.hesabyar.TodayWidget".
        final String scheduledUpdatesKey = "scheduledUpdates.".concat(widgetName);
        String storedData = prefs.getString(scheduledUpdatesKey, null);
        Iterable scheduledUpdates = EmptyItems.INSTANCE;
        // A missing entry or malformed JSON leaves scheduledUpdates as the empty iterable, so the
        // result is the same as having no schedule.
        if (storedData != null) {
            try {
                JSONArray arr = new JSONArray(storedData);
                ArrayList list = new ArrayList();
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    list.add(arr.getLong(i));
                }
                scheduledUpdates = CollectionUtils.toReadOnlyList(list);
            } catch (JSONException e) {
                // Malformed stored schedule; treat as no scheduled updates
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Keep only the scheduled update times that are still in the future
        ArrayList updatesInFuture = new ArrayList();
        Iterator iterator = scheduledUpdates.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            Number time = (Number) element;
            // Strictly later times are kept, e.g. stored [1000, 5000] at now 3000 keeps only 5000.
            if (time.longValue() > currentTimeMillis) {
                updatesInFuture.add(element);
            }
        }
        // With no future times left, every scheduled update for this widget is cancelled;
        // otherwise the trimmed list replaces the stored one before being scheduled.
        if (updatesInFuture.isEmpty()) {
            WidgetUpdateScheduler.cancelAll(context, widgetName);
        } else {
            WidgetUpdateScheduler.save(context, widgetName, updatesInFuture);
            WidgetUpdateScheduler.schedule(context, widgetName, updatesInFuture);
        }
    }
}
