/*
 * Robolectric tests that run P2000BackgroundService against a local HTTP server serving two
 * alerts, ids 101 and 102, and draw into a widget created for the test. Each test starts the
 * service as the plugin does and lets Start.runFor drive the main looper and the service
 * lifecycle. The tests then check notifications, the seen set, the alarm sound and the widget
 * text. The 1 s interval makes later polls come quickly, and close stops both the service and the
 * server.
 */
package nl.bravebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2000BackgroundServiceTest {

    /**
     * Alert 101; its compact JSON form is compared with the notification's tap extra.
     */
    private static final String AMBULANCE = "{\"id\": 101, \"title\": \"A1 Ambulance\", \"priority\": \"A1\","
            + " \"service\": \"Ambulance\", \"message\": \"Rit Damrak\", \"location\": \"Amsterdam\"}";

    private final Start start = new Start();
    private final SharedPreferences prefs = start.app.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) start.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(start.app);
    /**
     * A widget must exist so poll's updateAllWidgets has something to draw, which poll() waits
     * for.
     */
    private final int widgetId = shadowOf(widgets).createWidget(P2000WidgetProvider.class, R.layout.p2000_widget_layout);
    private HttpServer feed;

    @Before
    public void serveFeed() throws Exception {
        Path alerts = Files.createTempFile("alerts", ".json");
        Files.writeString(alerts, "[" + AMBULANCE + ", {\"id\": 102, \"title\": \"P 2 Brand\", \"priority\": \"Prio 2\","
                + " \"service\": \"Brandweer\", \"message\": \"Buitenbrand\", \"location\": \"Utrecht\"}]");
        // The feed URL below is built from the port the server actually listens on.
        feed = FeedServer.start(alerts, 0, "/alerts");
        // A 1 s interval so a second poll follows soon after the first.
        prefs.edit().putInt("interval_seconds", 1).putString("settings_json", "{\"feedUrl\": \"http://127.0.0.1:"
                + feed.getAddress().getPort() + "/alerts\", \"soundId\": \"siren\"}").apply();
    }

    @After
    public void close() {
        start.close();
        feed.stop(0);
    }

    /** Starts the service as the plugin does and waits until a poll has drawn the widget. */
    private void poll() throws Exception {
        ContextCompat.startForegroundService(start.app, new Intent(start.app, P2000BackgroundService.class));
        // The widget leaves its Geen meldingen text only once a poll has passed it an alert, so
        // this waits up to 10 s for the first completed poll.
        assertTrue(start.runFor(10, () -> !widgetTitle().equals("Geen meldingen")));
    }

    private String widgetTitle() {
        return Start.text(shadowOf(widgets).getViewFor(widgetId), R.id.widget_title);
    }

    private Set<Integer> alertIds() {
        Set<Integer> ids = new TreeSet<>();
        // 1001 is the service's own notification, left out so only alert notifications count.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() != 1001) ids.add(sbn.getId());
        return ids;
    }

    @Test
    public void pollNotifiesNewAlertsWithAlarmAndDrawsTheNewestOnTheWidget() throws Exception {
        poll();
        // With no filters both alerts pass.
        assertEquals(Set.of(101, 102), alertIds());
        Notification ambulance = shadowOf(nm).getNotification(101);
        assertEquals("A1 Ambulance | Rit Damrak", ambulance.extras.getString(Notification.EXTRA_TITLE)
                + " | " + ambulance.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(ambulance.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(new JSONObject(AMBULANCE).toString(), tap.getStringExtra("alertJson"));
        // soundId siren from settings_json chose the sound.
        assertEquals(start.sound(R.raw.p2000_siren), shadowOf(P2000BackgroundService.mediaPlayer).getDataSource());
        assertEquals(Set.of("101", "102"), prefs.getStringSet("seen_alert_ids", null));
        // 102 has the higher id, so the fire alert is on the widget.
        assertEquals("P 2 Brand", widgetTitle());
    }

    @Test
    public void onlyAlertsMatchingAFilterPass() throws Exception {
        // The first filter fails both alerts; the second passes only 101, by its message, service
        // and priority, ignoring case.
        prefs.edit().putString("custom_filters_json", "[{\"keyword\": \"DAMRAK\", \"location\": \"utrecht\"},"
                + " {\"keyword\": \"rit\", \"service\": \"ambu\", \"priority\": \"a1\"}]").apply();
        poll();
        assertEquals(Set.of(101), alertIds());
        assertEquals("the newest alert that passes", "A1 Ambulance", widgetTitle());
    }

    @Test
    public void alertsSeenOrPolledInTheForegroundAreNotNotified() throws Exception {
        // In the foreground a poll still draws the widget but notifies nothing, plays nothing and
        // stores no seen ids.
        P2000BackgroundService.isAppInForeground = true;
        poll();
        assertEquals(Set.of(), alertIds());
        assertNull(P2000BackgroundService.mediaPlayer);
        assertFalse(prefs.contains("seen_alert_ids"));

        // With 102 marked seen and the app in the background, a later poll of the running service
        // notifies only 101.
        prefs.edit().putStringSet("seen_alert_ids", Set.of("102")).apply();
        P2000BackgroundService.isAppInForeground = false;
        assertTrue(start.runFor(10, () -> !alertIds().isEmpty()));
        assertEquals(Set.of(101), alertIds());
    }

    @Test
    public void disabledServiceStopsItself() throws Exception {
        prefs.edit().putBoolean("background_enabled", false).apply();
        // With background_enabled false the loop ends at once and calls stopSelf, which
        // runServices turns into a destroy.
        ContextCompat.startForegroundService(start.app, new Intent(start.app, P2000BackgroundService.class));
        start.runServices();
        assertTrue(P2000BackgroundService.isServiceRunning);
        assertTrue(start.runFor(10, () -> start.service == null));
        assertFalse(P2000BackgroundService.isServiceRunning);
    }

    @Test
    public void alarmLoopsForItsDurationOrPlaysOnce() throws Exception {
        // An unknown sound id falls back to pager, and duration 3 loops it until the timed stop.
        P2000BackgroundService.playNativeAlarm(start.app, "onbekend", 3, true);
        assertEquals(start.sound(R.raw.p2000_pager), shadowOf(P2000BackgroundService.mediaPlayer).getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(P2000BackgroundService.mediaPlayer).getAudioAttributes().getUsage());
        // Idling the main looper advances its clock: the sound still plays after 2 s and is gone
        // after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(P2000BackgroundService.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(P2000BackgroundService.mediaPlayer);

        // Duration 0 plays once; the 300 ms media info registered in Start lets it complete within
        // 1 s, and the completion listener clears the player.
        P2000BackgroundService.playNativeAlarm(start.app, "motorola", 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("played once", P2000BackgroundService.mediaPlayer);
    }
}
