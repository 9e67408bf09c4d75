/*
 * Draws an alert onto every home-screen instance of this widget through RemoteViews: refresh time,
 * a coloured priority badge and optional title, service, message and location text. onUpdate,
 * called by the system, redraws each widget without alert data, while updateAllWidgets lets other
 * code push one alert to all instances; both go through updateAppWidget, which logs and swallows
 * failures. Tapping the widget brings MainActivity forward.
 */
package nl.bravebex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * P2000WidgetProvider - Implementation of App Widget functionality.
 */
public class P2000WidgetProvider extends AppWidgetProvider {

    private static final String TAG = "P2000WidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // With all nulls only the time and an INFO badge in slate grey are set; the new
            // RemoteViews replaces the widget as a whole, so text pushed earlier falls back to the
            // layout's own.
            updateAppWidget(context, appWidgetManager, appWidgetId, null, null, null, null, null);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       String title, String priority, String service, String message, String location) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.p2000_widget_layout);

            if (title != null && !title.isEmpty()) {
                views.setTextViewText(R.id.widget_title, title);
            }

            // Timestamp
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // The time is the moment of this redraw, not a time carried by the alert.
            views.setTextViewText(R.id.widget_time, sdf.format(new Date()));

            // Priority Coloring
            if (priority != null && !priority.isEmpty()) {
                views.setTextViewText(R.id.widget_priority, priority.toUpperCase());
                String prioUpper = priority.toUpperCase();
                // Case-insensitive substring tests checked in order, so red wins when several
                // codes appear: "a1 b1" becomes "A1 B1" and turns red, while "Prio 3" matches
                // nothing and is blue.
                if (prioUpper.contains("PRIO 1") || prioUpper.contains("A1") || prioUpper.contains("A2")) {
                    views.setInt(R.id.widget_priority, "setBackgroundColor", Color.parseColor("#EF4444")); // red
                } else if (prioUpper.contains("PRIO 2") || prioUpper.contains("B1") || prioUpper.contains("B2")) {
                    views.setInt(R.id.widget_priority, "setBackgroundColor", Color.parseColor("#F59E0B")); // amber
                } else {
                    views.setInt(R.id.widget_priority, "setBackgroundColor", Color.parseColor("#3B82F6")); // blue
                }
            } else {
                views.setTextViewText(R.id.widget_priority, "INFO");
                views.setInt(R.id.widget_priority, "setBackgroundColor", Color.parseColor("#64748B")); // default Slate/Gray
            }

            if (service != null && !service.isEmpty()) {
                views.setTextViewText(R.id.widget_service, service);
            }

            if (message != null && !message.isEmpty()) {
                views.setTextViewText(R.id.widget_message, message);
            }

            if (location != null && !location.isEmpty()) {
                views.setTextViewText(R.id.widget_location, "📍 " + location);
            }

            // Pending intent to open the app when clicking on widget
            Intent intent = new Intent(context, MainActivity.class);
            // A MainActivity already on top is reused and gets onNewIntent; this intent has no
            // alertJson extra, so handleIntent only stops the alarm sound.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required on Android 12 and later; request code 0 with the same
            // intent makes every widget share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
        }
    }

    public static void updateAllWidgets(Context context, String title, String priority, String service, String message, String location) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, P2000WidgetProvider.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // With no widgets placed the array is empty and nothing is drawn.
            if (allWidgetIds != null && allWidgetIds.length > 0) {
                for (int widgetId : allWidgetIds) {
                    updateAppWidget(context, appWidgetManager, widgetId, title, priority, service, message, location);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating all widgets: " + e.getMessage(), e);
        }
    }
}
