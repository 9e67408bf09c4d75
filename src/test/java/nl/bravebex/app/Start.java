/*
 * Test harness that hosts the app under Robolectric; the tests use it, and so does the run test
 * from the command line. launch builds MainActivity, and call posts a plugin call into the
 * Capacitor bridge, then watches the recorded WebView scripts for the reply with the same
 * callbackId. runFor repeatedly idles the main looper and runs runServices, which creates, starts
 * and destroys the background service as the app asks. close ends the service and the sound and
 * resets static state the app keeps between tests.
 */
package nl.bravebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app under Robolectric, its host here, playing only Android's part and the
 * web frontend's: mvn -B -q test -Dtest=Start -Dcalls=calls.jsonl [-DalertJson='{...}'] [-Dseconds=5]
 * The tests reach the app through it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Keeps every script the app runs in the WebView, where Robolectric keeps the last alone. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write so call and printScripts can iterate while new scripts are being added.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the script on keeps the shadow's own handling intact.
            super.evaluateJavascript(script, callback);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; null before it.
     */
    ActivityController<MainActivity> activity;
    /**
     * Null while no service runs; runServices creates it for the first started intent and clears
     * it once the service stops.
     */
    ServiceController<P2000BackgroundService> service;
    /**
     * Counter giving each call a unique callbackId to match its reply.
     */
    private int callbackId;
    /**
     * Start ids passed to startCommand, increasing with each start.
     */
    private int startId;
    /**
     * Number of scripts already printed, so printScripts shows each script once.
     */
    private int printed;

    {
        // Android's media player: the shadow plays only the sources it knows.
        for (int sound : new int[]{R.raw.p2000_pager, R.raw.p2000_siren, R.raw.p2000_chirp, R.raw.p2000_motorola,
                R.raw.p2000_alarm, R.raw.p2000_pager_audio, R.raw.p2000_siren_audio}) {
            // Each sound gets a 300 ms duration, which lets a one-shot play complete under the
            // looper clock.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    DataSource sound(int rawId) {
        // Builds the same android.resource URI form that playNativeAlarm uses, so data sources
        // compare equal.
        return DataSource.toDataSource(app, Uri.parse("android.resource://nl.bravebex.app/" + rawId));
    }

    /** Launches MainActivity as Android does; with alertJson as a notification tap does. */
    MainActivity launch(String alertJson) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Clearing makes each launch start with only its own scripts.
        RecordingWebView.scripts.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (alertJson != null) intent.putExtra("alertJson", alertJson);
        // setup takes the activity to resumed; idling the main looper then runs the work it
        // posted.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    /** Posts the call as Capacitor's native-bridge.js does; returns the reply ("data" or "error"). */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        // Pre-increment gives the first call id 1.
        String id = String.valueOf(++callbackId);
        WebView webView = activity.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", "P2000Background")
                .put("methodName", methodName).put("options", options).toString());
        // Replies arrive as window.Capacitor.fromNative(<json>); cutting off the prefix and the
        // final parenthesis leaves the JSON.
        String prefix = "window.Capacitor.fromNative(";
        // Up to 500 rounds of about 20 ms each, roughly 10 s, before giving up.
        for (int i = 0; i < 500; i++) {
            runFor(0.02, () -> false);
            // Every recorded reply is checked, and only the one carrying this call's callbackId is
            // returned, so replies to earlier calls are skipped.
            for (String script : RecordingWebView.scripts) {
                if (!script.startsWith(prefix)) continue;
                JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (id.equals(reply.optString("callbackId"))) return reply;
            }
        }
        throw new AssertionError("No reply to " + methodName);
    }

    /** Android's part: creates and starts the service the app started, destroys it once stopped. */
    void runServices() {
        ShadowApplication android = shadowOf(app);
        // Reading the next stopped service takes it from the shadow's queue, so each stop is acted
        // on once.
        boolean stopped = android.getNextStoppedService() != null;
        // A stop by the app or a stopSelf destroys the running instance, and a start in the same
        // round then builds a new one.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent started; (started = android.getNextStartedService()) != null; ) {
            // A running instance receives further starts through startCommand, so there is at most
            // one service.
            if (service == null) service = Robolectric.buildService(P2000BackgroundService.class, started).create();
            service.startCommand(0, ++startId);
        }
    }

    /** Lets the app run until the condition holds or the seconds pass. */
    boolean runFor(double seconds, BooleanSupplier until) throws InterruptedException {
        // Wall-clock time bounds the loop because the poll thread and the HTTP server run for
        // real.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end;
             Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            // Checked after each round, so the condition returns true early; false means the time
            // ran out.
            if (until.getAsBoolean()) return true;
        }
        return false;
    }

    /** Ends what a run leaves going: the polling service and the sound. */
    void close() {
        // Destroy runs onDestroy, which interrupts the poll thread.
        if (service != null) service.destroy();
        service = null;
        P2000BackgroundService.stopAlarmSound();
        // Static flags outlive a test, so they are reset for the next one.
        P2000BackgroundService.isAppInForeground = false;
        P2000BackgroundPlugin.lastNotificationAlertJson = null;
    }

    private void printScripts() {
        List<String> scripts = RecordingWebView.scripts;
        for (String script : scripts.subList(printed, scripts.size())) {
            // Only replies and events are printed.
            if (script.matches("window\\.Capacitor\\.(fromNative|triggerEvent)\\(.*")) System.out.println("webview: " + script);
        }
        printed = scripts.size();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        // An alertJson given on the command line simulates a launch by notification tap.
        launch(System.getProperty("alertJson"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(P2000WidgetProvider.class, R.layout.p2000_widget_layout);
        String calls = System.getProperty("calls");
        // Each non-blank line of the calls file is one JSON object with methodName and optional
        // options.
        for (String line : calls == null ? List.<String>of() : Files.readAllLines(Path.of(calls))) {
            if (line.isBlank()) continue;
            printScripts();
            System.out.println("call: " + line);
            JSONObject c = new JSONObject(line);
            call(c.getString("methodName"), c.has("options") ? c.getJSONObject("options") : new JSONObject());
        }
        // Defaults to 5 s, for the service to poll and the app to settle.
        runFor(Double.parseDouble(System.getProperty("seconds", "5")), () -> false);
        printScripts();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Prints each notification with the alertJson its tap would deliver.
            System.out.println("notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | alertJson=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("alertJson"));
        }
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // Prints the widget texts in a fixed order, separated by bars.
        System.out.println("widget: " + IntStream.of(R.id.widget_priority, R.id.widget_time, R.id.widget_title,
                R.id.widget_service, R.id.widget_message, R.id.widget_location)
                .mapToObj(id -> text(widget, id)).collect(Collectors.joining(" | ")));
        close();
    }
}
