/*
 * Exposes native calls to the web frontend through the Capacitor bridge, and each method resolves
 * or rejects its PluginCall with a small JSON result. Configuration from the frontend is written
 * into the private SharedPreferences file p2000_background_prefs before P2000BackgroundService is
 * started or stopped. Status reads combine that file with the service's static isServiceRunning
 * flag, and the foreground flag and alarm stop go straight to static members of the service. A
 * notification tap reaches the frontend through lastNotificationAlertJson, which MainActivity
 * fills and getLaunchAlert empties.
 */
package nl.bravebex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Capacitor Bridge-plugin die communicatie tussen JavaScript (Frontend)
 * en de native P2000BackgroundService regelt.
 */
@CapacitorPlugin(name = "P2000Background")
public class P2000BackgroundPlugin extends Plugin {

    // Buffer: slaat het alert-JSON op als de gebruiker via een notificatie de app opent.
    // Volatile zodat de UI-thread hem kan lezen nadat de MainActivity het heeft gezet.
    public static volatile String lastNotificationAlertJson = null;

    /**
     * Persists the enabled flag and the configuration on one editor, then starts the service; any
     * exception on the way rejects the call with the exception message.
     */
    @PluginMethod
    public void startService(PluginCall call) {
        try {
            Context ctx = getContext();
            SharedPreferences prefs = ctx.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("background_enabled", true);
            
            // intervalSeconds is always written here and falls back to 15 when the call omits it,
            // unlike syncConfig, which writes it only when present.
            int intervalSeconds = call.getInt("intervalSeconds", 15);
            editor.putInt("interval_seconds", intervalSeconds);
            
            // Filters are stored as the raw string without parsing, and a missing option leaves
            // the previously stored filters unchanged.
            String filtersJson = call.getString("filtersJson", null);
            if (filtersJson != null) {
                editor.putString("custom_filters_json", filtersJson);
            }
            
            String settingsJson = call.getString("settingsJson", null);
            if (settingsJson != null) {
                editor.putString("settings_json", settingsJson);
                // Values from settingsJson are put after intervalSeconds on the same editor, so
                // they win: intervalSeconds 30 with settingsJson {"backgroundInterval":60} stores
                // 60. Malformed JSON or a wrong type is ignored here, but the raw string has
                // already been kept under settings_json.
                try {
                    JSONObject sObj = new JSONObject(settingsJson);
                    if (sObj.has("backgroundInterval")) {
                        editor.putInt("interval_seconds", sObj.getInt("backgroundInterval"));
                    }
                    if (sObj.has("screenOffBatterySaver")) {
                        editor.putBoolean("screen_off_battery_saver", sObj.getBoolean("screenOffBatterySaver"));
                    }
                } catch (Exception ignored) {}
            }
            
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so reads in this process right afterwards already see the new values.
            editor.apply();

            Intent serviceIntent = new Intent(ctx, P2000BackgroundService.class);
            ContextCompat.startForegroundService(ctx, serviceIntent);

            JSObject ret = new JSObject();
            ret.put("running", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon achtergrondservice niet starten: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void stopService(PluginCall call) {
        try {
            Context ctx = getContext();
            SharedPreferences prefs = ctx.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
            // The disabled flag is stored before the stop, so it reads false even if stopService
            // then throws.
            prefs.edit().putBoolean("background_enabled", false).apply();

            Intent serviceIntent = new Intent(ctx, P2000BackgroundService.class);
            ctx.stopService(serviceIntent);

            JSObject ret = new JSObject();
            ret.put("running", false);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon achtergrondservice niet stoppen: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the same preference keys as startService but leaves background_enabled alone and
     * starts nothing, so it works whether the service is running or not. The same override order
     * holds: backgroundInterval inside settingsJson replaces intervalSeconds.
     */
    @PluginMethod
    public void syncConfig(PluginCall call) {
        try {
            Context ctx = getContext();
            SharedPreferences prefs = ctx.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // hasOption guards the write, so an omitted interval keeps the stored value instead of
            // being reset to 15.
            if (call.hasOption("intervalSeconds")) {
                editor.putInt("interval_seconds", call.getInt("intervalSeconds", 15));
            }
            
            String filtersJson = call.getString("filtersJson", null);
            if (filtersJson != null) {
                editor.putString("custom_filters_json", filtersJson);
            }
            
            String settingsJson = call.getString("settingsJson", null);
            if (settingsJson != null) {
                editor.putString("settings_json", settingsJson);
                // Extract background interval and battery saver from settings_json into separate prefs
                try {
                    JSONObject sObj = new JSONObject(settingsJson);
                    if (sObj.has("backgroundInterval")) {
                        editor.putInt("interval_seconds", sObj.getInt("backgroundInterval"));
                    }
                    if (sObj.has("screenOffBatterySaver")) {
                        editor.putBoolean("screen_off_battery_saver", sObj.getBoolean("screenOffBatterySaver"));
                    }
                } catch (Exception ignored) {}
            }
            
            editor.apply();

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fout bij synchroniseren instellingen: " + e.getMessage(), e);
        }
    }

    /**
     * running is the service's static flag in this process, while enabled is the persisted
     * setting; enabled defaults to true while neither startService nor stopService has ever
     * written it, so it can read true with the service stopped.
     */
    @PluginMethod
    public void checkStatus(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("p2000_background_prefs", Context.MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean("background_enabled", true);

        JSObject ret = new JSObject();
        ret.put("running", P2000BackgroundService.isServiceRunning);
        ret.put("enabled", isEnabled);
        call.resolve(ret);
    }

    /**
     * Wordt aangeroepen door de frontend zodra de app zichtbaar/actief wordt
     * (isForeground = true) resp. naar de achtergrond gaat (isForeground = false).
     * Wanneer de app naar de voorgrond komt worden eventuele alert-geluiden gestopt.
     */
    @PluginMethod
    public void setAppForeground(PluginCall call) {
        // A missing isForeground counts as true, which also stops any playing alarm.
        boolean isForeground = call.getBoolean("isForeground", true);
        P2000BackgroundService.isAppInForeground = isForeground;
        if (isForeground) {
            // User opened the app page -> stop alarm sound immediately
            P2000BackgroundService.stopAlarmSound();
        }
        JSObject ret = new JSObject();
        ret.put("isForeground", isForeground);
        call.resolve(ret);
    }

    @PluginMethod
    public void markAlertsAsSeen(PluginCall call) {
        try {
            // Zero and negative IDs are dropped; without an alertIds array the service is not
            // called but the call still resolves success. A non-numeric entry makes getLong throw
            // and rejects the call before anything is marked.
            JSArray jsonArray = call.getArray("alertIds");
            if (jsonArray != null) {
                List<Long> ids = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    long id = jsonArray.getLong(i);
                    if (id > 0) ids.add(id);
                }
                P2000BackgroundService.markAlertsAsSeen(getContext(), ids);
            }
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fout bij markeren van meldingen: " + e.getMessage(), e);
        }
    }

    /**
     * Haal het queued alert-JSON op dat bij een notificatie-tap is opgeslagen.
     * Na ophalen wordt de buffer gewist zodat het maar één keer gebruikt wordt.
     */
    @PluginMethod
    public void getLaunchAlert(PluginCall call) {
        // Hands out the buffered JSON once, so a second call after the same tap resolves hasAlert
        // false. The buffer is not cleared when MainActivity dispatches its p2000:launch-alert
        // event, so the alert stays readable here after that event.
        JSObject ret = new JSObject();
        if (lastNotificationAlertJson != null) {
            ret.put("hasAlert", true);
            ret.put("alertJson", lastNotificationAlertJson);
            lastNotificationAlertJson = null; // consume
        } else {
            ret.put("hasAlert", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void stopAlarmSound(PluginCall call) {
        try {
            P2000BackgroundService.stopAlarmSound();
            JSObject ret = new JSObject();
            ret.put("stopped", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon alarmgeluid niet stoppen: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void playTestSound(PluginCall call) {
        try {
            String soundId = call.getString("soundId", "pager");
            int durationSeconds = call.getInt("durationSeconds", 0);
            boolean isAlarm = call.getBoolean("isAlarm", true);
            P2000BackgroundService.playNativeAlarm(getContext(), soundId, durationSeconds, isAlarm);
            JSObject ret = new JSObject();
            ret.put("played", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon testgeluid niet afspelen: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void clearAllDeliveredNotifications(PluginCall call) {
        try {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // getActiveNotifications lists only this app's notifications; the tag is passed
                // along because a notification posted with a tag is cancelled only by that tag and
                // ID together.
                StatusBarNotification[] active = nm.getActiveNotifications();
                for (StatusBarNotification sbn : active) {
                    // Do not clear the notification with ID 1001
                    if (sbn.getId() != 1001) {
                        nm.cancel(sbn.getTag(), sbn.getId());
                    }
                }
            }
            JSObject ret = new JSObject();
            ret.put("cleared", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon notificaties niet wissen: " + e.getMessage(), e);
        }
    }

    /**
     * Takes at most one permission step per call: foreground location first, then on Android 10
     * and later background location once foreground is held. requestPermissions does not wait for
     * the user, so the call resolves requested:true at once and the frontend must call again to
     * learn the outcome and reach the next step.
     */
    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        try {
            boolean hasFineLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasBackgroundLocation = false;
            
            // Background location is a separate permission from Android 10 on; on older versions
            // fine location alone gives granted, with no backgroundGranted key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasBackgroundLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                
                if (!hasFineLocation) {
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 1002);
                    }
                } else if (!hasBackgroundLocation) {
                    if (getActivity() != null) {
                        // Background location is asked for alone, after fine location is held,
                        // because Android 11 and later do not grant it when it is requested
                        // together with foreground location.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, 1003);
                    }
                } else {
                    JSObject ret = new JSObject();
                    ret.put("granted", true);
                    ret.put("backgroundGranted", true);
                    call.resolve(ret);
                    return;
                }
            } else {
                if (!hasFineLocation) {
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 1002);
                    }
                } else {
                    JSObject ret = new JSObject();
                    ret.put("granted", true);
                    call.resolve(ret);
                    return;
                }
            }
            
            JSObject ret = new JSObject();
            ret.put("requested", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fout bij aanvragen locatiepermissie: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // Opens this app's system details page; FLAG_ACTIVITY_NEW_TASK is needed because
            // getContext() need not be an Activity, and starting an activity from a non-Activity
            // context without it throws.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            
            JSObject ret = new JSObject();
            ret.put("opened", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Kon app instellingen niet openen: " + e.getMessage(), e);
        }
    }

    /**
     * Reads only cached last-known fixes from enabled providers and never asks for a fresh one, so
     * the position can be stale or absent.
     */
    @PluginMethod
    public void getNativeLocation(PluginCall call) {
        try {
            Context ctx = getContext();
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                call.reject("LocationManager niet beschikbaar");
                return;
            }
            
            boolean hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            
            // Either fine or coarse permission is enough to go on; with neither, the call resolves
            // granted:false instead of rejecting.
            if (!hasFine && !hasCoarse) {
                JSObject ret = new JSObject();
                ret.put("granted", false);
                call.resolve(ret);
                return;
            }
            
            Location bestLocation = null;
            List<String> providers = lm.getProviders(true);
            // Example: a network fix at 20 m and a GPS fix at 5 m give the GPS fix; two fixes at
            // 10 m keep the one with the later getTime().
            for (String provider : providers) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null) {
                    // A fix replaces the current best when it is more accurate, or as accurate and
                    // newer, so the order the providers are listed does not matter.
                    if (bestLocation == null || loc.getAccuracy() < bestLocation.getAccuracy()
                            || (loc.getAccuracy() == bestLocation.getAccuracy() && loc.getTime() > bestLocation.getTime())) {
                        bestLocation = loc;
                    }
                }
            }
            
            JSObject ret = new JSObject();
            ret.put("granted", true);
            if (bestLocation != null) {
                ret.put("lat", bestLocation.getLatitude());
                ret.put("lng", bestLocation.getLongitude());
                ret.put("accuracy", bestLocation.getAccuracy());
            } else {
                // Without any cached fix the result still says granted:true, with lat and lng 0
                // and no accuracy key, so a missing accuracy marks a missing position.
                ret.put("lat", 0);
                ret.put("lng", 0);
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fout bij ophalen GPS: " + e.getMessage(), e);
        }
    }
}
