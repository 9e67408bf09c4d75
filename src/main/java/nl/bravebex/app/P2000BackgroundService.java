/*
 * Runs as a foreground service whose single background thread polls a JSON feed. Alerts that pass
 * the stored filters are notified and recorded, one alarm sound is played, and the newest passing
 * alert is pushed to the widget. All configuration comes from the SharedPreferences file PREFS:
 * the loop reads background_enabled, interval_seconds and screen_off_battery_saver, and each poll
 * reads settings_json (feedUrl, soundId), custom_filters_json and the seen-id set. onStartCommand
 * creates the notification channels before startForeground, and later alert notifications post to
 * them. The static methods share the seen set and the MediaPlayer under the class lock, so at most
 * one player is held at a time.
 */
package nl.bravebex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voorgrondservice die de P2000-feed op de achtergrond pollt, nieuwe meldingen die door de
 * filters komen als notificatie met alarmgeluid toont en de widget bijwerkt.
 */
public class P2000BackgroundService extends Service {

    private static final String TAG = "P2000BackgroundService";
    /**
     * Name of the private SharedPreferences file that holds every setting this service reads, plus
     * the seen-id set.
     */
    private static final String PREFS = "p2000_background_prefs";
    /**
     * Key of a string set of alert ids, stored as decimal strings, that were notified or marked
     * seen; code in this class only adds to it.
     */
    private static final String SEEN_KEY = "seen_alert_ids";

    /**
     * Read on the poll thread, hence volatile; while true, a poll still updates the widget but
     * posts no notifications, stores no seen ids and plays no sound.
     */
    public static volatile boolean isAppInForeground = false;
    /**
     * True from the first onStartCommand until onDestroy; volatile so other threads see the
     * change.
     */
    public static volatile boolean isServiceRunning = false;

    // The one sound that plays; guarded by the class lock.
    static MediaPlayer mediaPlayer;

    /**
     * Null until the first onStartCommand; each service instance starts at most one such thread,
     * and onDestroy interrupts it.
     */
    private Thread pollThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        // Channels exist only from API 26; creating a channel with an existing id does not add a
        // second one, so repeated starts can redo this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance for the ongoing monitor notification, high importance for the alert
            // notifications that poll posts.
            nm.createNotificationChannel(new NotificationChannel("p2000_service", "P2000 achtergronddienst",
                    NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel("p2000_alerts", "P2000 meldingen",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // A start made with startForegroundService must reach startForeground promptly; id 1001 is
        // the ongoing notification, and a null alertJson makes its tap open MainActivity without
        // an extra.
        startForeground(1001, notification("p2000_service", "P2000 monitor actief",
                "Controleert op nieuwe meldingen", null, 0).setOngoing(true).build());
        // Another start keeps the one polling thread.
        if (pollThread == null) {
            // poll does blocking network I/O, so the loop runs on its own thread rather than the
            // main thread.
            pollThread = new Thread(this::pollLoop, "P2000Poll");
            pollThread.start();
        }
        // START_STICKY lets the system recreate a killed service; the new instance has a null
        // pollThread and starts a fresh loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // If the interrupt lands while the thread sleeps, or during a poll, the next Thread.sleep
        // throws and pollLoop returns without calling stopSelf.
        if (pollThread != null) pollThread.interrupt();
        super.onDestroy();
    }

    /**
     * Repeats poll and sleep while background_enabled is true (absent counts as true). A failing
     * poll is logged and the loop continues at the next interval; it ends by interrupt (return) or
     * by the flag (stopSelf).
     */
    private void pollLoop() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The flag is read again before every poll, so switching it off stops the service after
        // the current sleep.
        while (prefs.getBoolean("background_enabled", true)) {
            try {
                poll(prefs);
            } catch (Exception e) {
                Log.e(TAG, "Poll mislukt: " + e.getMessage(), e);
            }
            // Default 15 s. Example: 15 with the saver on and the screen off gives max(15, 60) =
            // 60, while 90 stays 90.
            int intervalSeconds = prefs.getInt("interval_seconds", 15);
            if (prefs.getBoolean("screen_off_battery_saver", false) && !pm.isInteractive()) {
                intervalSeconds = Math.max(intervalSeconds, 60);
            }
            try {
                // Multiplying as long keeps large intervals from overflowing int.
                Thread.sleep(intervalSeconds * 1000L);
            } catch (InterruptedException e) {
                // The interrupt comes from onDestroy, so the service is already ending and needs
                // no stopSelf.
                return;
            }
        }
        // Reached only when background_enabled became false; stopSelf leads to onDestroy.
        stopSelf();
    }

    /**
     * One poll fetches the feed as a JSON array and keeps alerts with a positive id that pass the
     * filters. While the app is in the background it notifies those not yet seen, records them and
     * plays one alarm for the batch, then sends the highest-id passing alert to the widget.
     * Network and parse errors propagate to pollLoop.
     */
    private void poll(SharedPreferences prefs) throws Exception {
        // settings_json defaults to an empty object; an empty or absent feedUrl makes the poll
        // return without touching notifications or the widget.
        JSONObject settings = new JSONObject(prefs.getString("settings_json", "{}"));
        String feedUrl = settings.optString("feedUrl");
        if (feedUrl.isEmpty()) return;
        JSONArray alerts;
        // Both timeouts are 10 s, so a stalled server holds the loop at most that long per connect
        // or read.
        URLConnection feed = new URL(feedUrl).openConnection();
        feed.setConnectTimeout(10000);
        feed.setReadTimeout(10000);
        try (InputStream in = feed.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // makes next throw, which pollLoop logs.
            alerts = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // An empty filter array lets every alert pass.
        JSONArray filters = new JSONArray(prefs.getString("custom_filters_json", "[]"));
        // Only read here; updates go through addSeen, which works on a copy.
        Set<String> seen = prefs.getStringSet(SEEN_KEY, new HashSet<>());
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        JSONObject newest = null;
        List<Long> notified = new ArrayList<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            long id = alert.optLong("id");
            // Alerts with a missing, zero or negative id are skipped entirely, including for the
            // widget.
            if (id <= 0 || !passesFilters(alert, filters)) continue;
            // Newest means the highest id among passing alerts, whatever their feed order or seen
            // state; ids 101 and 102 both passing give 102.
            if (newest == null || id > newest.optLong("id")) newest = alert;
            // In the foreground the frontend shows alerts and marks them with markAlertsAsSeen.
            if (isAppInForeground || seen.contains(String.valueOf(id))) continue;
            // The alert id serves as notification id and as PendingIntent request code, so each
            // alert keeps its own tap intent and a repeated id replaces its earlier notification.
            nm.notify((int) id, notification("p2000_alerts", alert.optString("title"), alert.optString("message"),
                    alert.toString(), (int) id).setAutoCancel(true).build());
            notified.add(id);
        }
        // Seen ids are stored before the sound plays, so a failing sound still keeps these alerts
        // from being notified again on the next poll.
        if (!notified.isEmpty()) {
            addSeen(this, notified);
            try {
                // Duration 0 plays the sound once; soundId defaults to pager, and isAlarm true
                // selects the alarm audio usage.
                playNativeAlarm(this, settings.optString("soundId", "pager"), 0, true);
            } catch (Exception e) {
                Log.e(TAG, "Alarmgeluid mislukt: " + e.getMessage(), e);
            }
        }
        // The widget gets the newest passing alert even when it was seen or the app is in the
        // foreground; with no passing alert the widget keeps its current content.
        if (newest != null) {
            P2000WidgetProvider.updateAllWidgets(this, newest.optString("title"), newest.optString("priority"),
                    newest.optString("service"), newest.optString("message"), newest.optString("location"));
        }
    }

    // No filters: every alert passes. A filter matches when each of its non-empty fields occurs,
    // ignoring case, in the alert's field of that name ("keyword": in the title or the message).
    private static boolean passesFilters(JSONObject alert, JSONArray filters) throws JSONException {
        // Example: filter {keyword DAMRAK, location utrecht} fails an Amsterdam alert with message
        // Rit Damrak, while {keyword rit, service ambu, priority a1} passes it through its
        // message, service Ambulance and priority A1.
        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            String keyword = filter.optString("keyword");
            boolean matches = keyword.isEmpty() || contains(alert, "title", keyword) || contains(alert, "message", keyword);
            for (String field : new String[]{"service", "priority", "location"}) {
                // An empty filter value passes, because every string contains the empty string, so
                // only the fields a filter sets narrow the match.
                matches &= contains(alert, field, filter.optString(field));
            }
            if (matches) return true;
        }
        // With filters present this is reached only when none matched, giving false; with an empty
        // array the loop is skipped and true is returned.
        return filters.length() == 0;
    }

    private static boolean contains(JSONObject alert, String field, String value) {
        // Locale.ROOT keeps case folding independent of the device language; a missing field reads
        // as an empty string, which contains only an empty value.
        return alert.optString(field).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
    }

    // A tap opens MainActivity, with the alert as extra "alertJson" when there is one.
    private NotificationCompat.Builder notification(String channel, String title, String text, String alertJson,
                                                    int requestCode) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top, which receives the
        // intent as a new intent instead of a second instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (alertJson != null) intent.putExtra("alertJson", alertJson);
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, requestCode, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Copies the stored set before adding, since the set from getStringSet must not be modified;
     * the class lock keeps concurrent callers from overwriting each other's ids.
     */
    private static synchronized void addSeen(Context context, List<Long> ids) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> seen = new HashSet<>(prefs.getStringSet(SEEN_KEY, new HashSet<>()));
        for (long id : ids) seen.add(String.valueOf(id));
        prefs.edit().putStringSet(SEEN_KEY, seen).apply();
    }

    /**
     * Records the ids as seen and cancels their notifications, which works because poll posts each
     * alert under its own id.
     */
    public static void markAlertsAsSeen(Context context, List<Long> ids) {
        addSeen(context, ids);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long id : ids) nm.cancel((int) id);
    }

    /** Plays R.raw.p2000_soundId (unknown: pager); durationSeconds > 0 loops it that long, 0 once. */
    public static synchronized void playNativeAlarm(Context context, String soundId, int durationSeconds,
                                                    boolean isAlarm) throws IOException {
        // Stopping first means a new sound always replaces the current one.
        stopAlarmSound();
        // getIdentifier returns 0 when no raw resource p2000_<soundId> exists, which selects the
        // pager fallback below.
        int resId = context.getResources().getIdentifier("p2000_" + soundId, "raw", context.getPackageName());
        MediaPlayer player = new MediaPlayer();
        // Audio attributes must be set before prepare; alarm usage follows the alarm volume and
        // notification usage the notification volume.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(isAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION).build());
        try {
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/"
                    + (resId != 0 ? resId : R.raw.p2000_pager)));
            player.setLooping(durationSeconds > 0);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        // The completion listener ends a one-shot play; a looping player never completes, so the
        // timed stop below ends it. stopIfPlaying compares identity, so a callback from an older
        // player cannot stop a newer sound.
        player.setOnCompletionListener(P2000BackgroundService::stopIfPlaying);
        player.start();
        mediaPlayer = player;
        if (durationSeconds > 0) {
            // Runs on the main looper; for example, duration 3 stops this player 3 s later unless
            // another sound has replaced it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> stopIfPlaying(player), durationSeconds * 1000L);
        }
    }

    private static synchronized void stopIfPlaying(MediaPlayer player) {
        if (mediaPlayer == player) stopAlarmSound();
    }

    public static synchronized void stopAlarmSound() {
        // Does nothing when no sound plays, so it can precede every new sound and every cleanup.
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
        mediaPlayer.release();
        // Clearing the field after release marks that nothing plays.
        mediaPlayer = null;
    }
}
