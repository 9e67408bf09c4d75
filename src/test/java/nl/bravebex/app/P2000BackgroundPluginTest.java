/*
 * Robolectric tests of the P2000Background Capacitor plugin, with each method called through the
 * bridge via Start.call as the web frontend would. They check which preferences startService and
 * syncConfig write and that the service runs and stops. They also cover how test sounds and the
 * foreground flag interact, how seen ids and delivered notifications are handled, that the launch
 * alert is handed out once, and how location permission is requested in steps. Every test starts
 * from a fresh launch and closes the harness after.
 */
package nl.bravebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2000BackgroundPluginTest {

    private final Start start = new Start();
    /**
     * The same preferences file the service reads, so the tests see exactly what the plugin leaves
     * for it.
     */
    private final SharedPreferences prefs = start.app.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) start.app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void launch() {
        start.launch(null);
    }

    @After
    public void close() {
        start.close();
    }

    /**
     * Fails the test unless the reply reports success, then returns its data object as compact
     * JSON for string comparison.
     */
    private String call(String method, String options) throws Exception {
        JSONObject reply = start.call(method, new JSONObject(options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").toString();
    }

    /**
     * Posts a plain notification, optionally tagged, standing in for alert and service
     * notifications.
     */
    private void post(String tag, int id) {
        nm.notify(tag, id, new Notification.Builder(start.app, "test").setSmallIcon(R.drawable.ic_stat_alarm).build());
    }

    @Test
    public void startServiceStoresPrefsAndRunsTheServiceUntilStopService() throws Exception {
        // Before anything is stored, enabled already reads true.
        assertEquals("{\"running\":false,\"enabled\":true}", call("checkStatus", "{}"));
        // backgroundInterval 60 in settingsJson wins over intervalSeconds 30, as the next
        // assertion shows.
        assertEquals("{\"running\":true}", call("startService", "{\"intervalSeconds\": 30, \"filtersJson\": \"[]\","
                + " \"settingsJson\": \"{\\\"backgroundInterval\\\": 60, \\\"screenOffBatterySaver\\\": true}\"}"));
        assertEquals(60, prefs.getInt("interval_seconds", 0));
        assertTrue(prefs.getBoolean("screen_off_battery_saver", false));
        assertEquals("[]", prefs.getString("custom_filters_json", null));
        // 1001 is the id of the service's ongoing foreground notification.
        assertEquals(1001, shadowOf(start.service.get()).getLastForegroundNotificationId());
        assertEquals("{\"running\":true,\"enabled\":true}", call("checkStatus", "{}"));

        // After stopService both running and enabled read false.
        assertEquals("{\"running\":false}", call("stopService", "{}"));
        assertEquals("{\"running\":false,\"enabled\":false}", call("checkStatus", "{}"));
    }

    @Test
    public void syncConfigUpdatesOnlyTheGivenPrefs() throws Exception {
        // Preset values that a syncConfig carrying only settingsJson must leave alone.
        prefs.edit().putInt("interval_seconds", 20).putString("custom_filters_json", "[{}]").apply();
        assertEquals("{\"success\":true}", call("syncConfig", "{\"settingsJson\": \"{\\\"soundId\\\": \\\"siren\\\"}\"}"));
        assertEquals(20, prefs.getInt("interval_seconds", 0));
        assertEquals("[{}]", prefs.getString("custom_filters_json", null));
        assertEquals("{\"soundId\": \"siren\"}", prefs.getString("settings_json", null));
        call("syncConfig", "{\"intervalSeconds\": 45}");
        assertEquals(45, prefs.getInt("interval_seconds", 0));
        // Neither syncConfig call wrote background_enabled.
        assertFalse(prefs.contains("background_enabled"));
    }

    @Test
    public void soundsPlayUntilStoppedOrTheAppComesToTheForeground() throws Exception {
        // isAlarm false selects notification usage, and siren resolves to R.raw.p2000_siren.
        assertEquals("{\"played\":true}", call("playTestSound", "{\"soundId\": \"siren\", \"isAlarm\": false}"));
        assertEquals(start.sound(R.raw.p2000_siren), shadowOf(P2000BackgroundService.mediaPlayer).getDataSource());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                shadowOf(P2000BackgroundService.mediaPlayer).getAudioAttributes().getUsage());
        assertEquals("{\"stopped\":true}", call("stopAlarmSound", "{}"));
        assertNull(P2000BackgroundService.mediaPlayer);

        // A 10 s looping sound: moving to the background keeps it playing, and coming to the
        // foreground stops it.
        call("playTestSound", "{\"durationSeconds\": 10}");
        call("setAppForeground", "{\"isForeground\": false}");
        assertFalse(P2000BackgroundService.isAppInForeground);
        assertTrue(P2000BackgroundService.mediaPlayer.isPlaying());
        call("setAppForeground", "{\"isForeground\": true}");
        assertTrue(P2000BackgroundService.isAppInForeground);
        assertNull(P2000BackgroundService.mediaPlayer);
    }

    @Test
    public void notificationsAreMarkedSeenAndAllButTheServiceOneCleared() throws Exception {
        post(null, 5);
        post(null, 6);
        // Only id 5 is stored, with 0 and -1 left out; notification 5 is cancelled while 6 stays.
        call("markAlertsAsSeen", "{\"alertIds\": [5, 0, -1]}");
        assertEquals(Set.of("5"), prefs.getStringSet("seen_alert_ids", null));
        assertEquals(6, nm.getActiveNotifications()[0].getId());

        post(null, 1001);
        post("tag", 7);
        // Clearing removes every notification except the service one, 1001, including a
        // notification posted with a tag.
        assertEquals("{\"cleared\":true}", call("clearAllDeliveredNotifications", "{}"));
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals(1001, nm.getActiveNotifications()[0].getId());
    }

    @Test
    public void launchAlertIsReturnedOnce() throws Exception {
        // Set directly, as a notification tap would leave it.
        P2000BackgroundPlugin.lastNotificationAlertJson = "{\"id\":9}";
        assertEquals("{\"hasAlert\":true,\"alertJson\":\"{\\\"id\\\":9}\"}", call("getLaunchAlert", "{}"));
        // The first read hands the alert out and clears it.
        assertEquals("{\"hasAlert\":false}", call("getLaunchAlert", "{}"));
    }

    @Test
    public void locationPermissionIsAskedStepByStepAndTheLastFixRead() throws Exception {
        // Without permission no location is read.
        assertEquals("{\"granted\":false}", call("getNativeLocation", "{}"));
        // The first request asks for fine and coarse location together.
        assertEquals("{\"requested\":true}", call("requestLocationPermission", "{}"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(start.activity.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(start.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, the next request is a separate step with request code 1003;
        // once background location is granted too, the call reports both as granted.
        call("requestLocationPermission", "{}");
        assertEquals(1003, shadowOf(start.activity.get()).getLastRequestedPermission().requestCode);
        shadowOf(start.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("{\"granted\":true,\"backgroundGranted\":true}", call("requestLocationPermission", "{}"));

        LocationManager lm = (LocationManager) start.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(4.75);
        fix.setAccuracy(12);
        // The simulated GPS fix is what getNativeLocation then reports, including its accuracy.
        shadowOf(lm).simulateLocation(fix);
        assertEquals("{\"granted\":true,\"lat\":52.5,\"lng\":4.75,\"accuracy\":12}", call("getNativeLocation", "{}"));

        // openAppSettings starts the app's details screen, addressed by a package URI.
        assertEquals("{\"opened\":true}", call("openAppSettings", "{}"));
        Intent settings = shadowOf(start.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:nl.bravebex.app", settings.getDataString());
    }
}
