/*
 * Robolectric tests of MainActivity through the Start harness. The activity lifecycle drives
 * P2000BackgroundService.isAppInForeground and stops a playing alarm. An alertJson extra, from the
 * launch intent or a new intent, is stored on P2000BackgroundPlugin and sent to the WebView as a
 * p2000:launch-alert event only when it parses as a JSON object.
 */
package nl.bravebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Start start = new Start();
    /**
     * Shared static list of scripts run in the WebView; launch clears it, and the second test
     * clears it by hand between steps.
     */
    private final List<String> scripts = Start.RecordingWebView.scripts;

    @After
    public void close() {
        start.close();
    }

    @Test
    public void launchBuildsBridgeWithPluginAndTracksForeground() throws Exception {
        // A 30 s looping alarm started before launch, so the null check below shows that launching
        // stopped it.
        P2000BackgroundService.playNativeAlarm(start.app, "pager", 30, true);
        assertNotNull(start.launch(null).getBridge().getPlugin("P2000Background"));
        assertTrue(P2000BackgroundService.isAppInForeground);
        assertNull("opening the app stops the alarm", P2000BackgroundService.mediaPlayer);
        start.activity.pause();
        assertFalse(P2000BackgroundService.isAppInForeground);
        start.activity.resume();
        assertTrue(P2000BackgroundService.isAppInForeground);
        start.activity.pause().stop().destroy();
        assertFalse(P2000BackgroundService.isAppInForeground);
    }

    @Test
    public void notificationTapStoresAlertAndRaisesEventForJsonObjectsOnly() throws Exception {
        start.launch("{\"id\": 7}");
        // The stored value is re-serialized, so the spaced input comes back compact.
        assertEquals("{\"id\":7}", P2000BackgroundPlugin.lastNotificationAlertJson);
        assertTrue(scripts.contains("window.Capacitor.triggerEvent(\"p2000:launch-alert\", \"window\", {\"detail\":{\"id\":7}})"));

        P2000BackgroundPlugin.lastNotificationAlertJson = null;
        scripts.clear();
        // An array and plain text are both not JSON objects; runFor then lets the main looper work
        // before the checks that nothing was stored or run.
        start.activity.newIntent(new Intent().putExtra("alertJson", "[7]"));
        start.activity.newIntent(new Intent().putExtra("alertJson", "geen json"));
        start.runFor(0.1, () -> false);
        assertNull(P2000BackgroundPlugin.lastNotificationAlertJson);
        assertEquals(List.of(), scripts);

        start.activity.newIntent(new Intent().putExtra("alertJson", "{\"id\":8}"));
        start.runFor(0.1, () -> false);
        assertEquals("{\"id\":8}", P2000BackgroundPlugin.lastNotificationAlertJson);
        assertEquals(List.of("window.Capacitor.triggerEvent(\"p2000:launch-alert\", \"window\", {\"detail\":{\"id\":8}})"), scripts);
    }
}
