package nl.bravebex.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge, or the
        // P2000Background plugin is not reachable from JavaScript.
        registerPlugin(P2000BackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        // App is open
        P2000BackgroundService.isAppInForeground = true;

        // Handle launch from notification tap (cold start)
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        P2000BackgroundService.isAppInForeground = true;

        // Stop alarm sound when user opens the app page (foreground)
        P2000BackgroundService.stopAlarmSound();
    }

    @Override
    public void onPause() {
        super.onPause();
        P2000BackgroundService.isAppInForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        P2000BackgroundService.isAppInForeground = false;
    }

    @Override
    public void onDestroy() {
        // Always clear foreground flag when the activity is destroyed
        P2000BackgroundService.isAppInForeground = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this tap, not the original
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * When launched from a notification tap, store the alert JSON so the
     * frontend can pick it up via lastNotificationAlertJson.
     * Also dispatch a JS custom event that the app listens for.
     */
    private void handleIntent(Intent intent) {
        // Always stop alarm when app is opened
        P2000BackgroundService.stopAlarmSound();

        if (intent == null) return;
        if (!intent.hasExtra("alertJson")) return;

        String alertJson = intent.getStringExtra("alertJson");
        if (alertJson == null || alertJson.isEmpty()) return;

        final String detailJson;
        try {
            // Round-tripping through JSONObject keeps only text that parses as a JSON object.
            // Anything else returns before storing, so the event payload below is always valid
            // JSON.
            detailJson = new JSONObject(alertJson).toString();
        } catch (JSONException e) {
            return;
        }

        // Store for plugin access
        P2000BackgroundPlugin.lastNotificationAlertJson = detailJson;

        // Dispatch to WebView (best-effort; WebView may not be ready yet during cold start)
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                // The JS event is raised on the WebView's own thread through post.
                getBridge().getWebView().post(() -> {
                    getBridge().triggerWindowJSEvent(
                        "p2000:launch-alert",
                        "{\"detail\":" + detailJson + "}"
                    );
                });
            }
        } catch (Exception e) {
            // WebView not ready yet; the stored alert remains available via getLaunchAlert()
        }
    }
}
