/*
 * Tests walk tracking as the page sees it: calls on the "Android" bridge, the permission and
 * battery-exemption results MainActivity handles, and the JSON the bridge returns. Each test
 * resets the retained WebView, the WalkRepository singleton and the service's running flag, then
 * launches MainActivity and takes its bridge and the shared repository. Starting detection needs
 * activity recognition and then a pass through the battery-exemption screen, and only then is the
 * service started. Walks saved straight into the repository are read back through the bridge's
 * JSON.
 */
package com.renmetra.svetdushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.provider.Settings;

import app.bridge.JsBridge;
import app.motion.ActiveWalk;
import app.motion.CompletedWalk;
import app.motion.Environment;
import app.motion.WalkRepository;

import com.renmetra.svetdushi.walk.WalkDetectionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Walk tracking from the page: the bridge's walk calls and MainActivity's result callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WalkBridgeTest {

    /**
     * This is the prefix of the service action strings checked here.
     */
    private static final String PREFIX = "com.renmetra.svetdushi.";

    private Application app;
    private MainActivity activity;
    private JsBridge bridge;
    private WalkRepository repository;

    @Before
    public void launch() {
        // These statics outlive a test's activity; clearing them gives each test no retained
        // WebView, a fresh repository and detection marked as not running.
        MainActivity.retainedWebView = null;
        WalkRepository.instance = null;
        WalkDetectionService.Companion.setRunning(false);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // This is the same singleton the bridge answers from, so walks saved here show up in its
        // JSON.
        repository = WalkRepository.getInstance(activity);
    }

    private void exemptFromBatteryOptimization() {
        // Marks the app as exempt in the shadow PowerManager, so the battery check passes without
        // opening the settings screen.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    }

    /**
     * Checks what a successful start leaves: a detection-mode service start with no action,
     * service_enabled stored as true, the toast, and a call to the page's walkTrackingEnabled
     * hook; the started intent is consumed.
     */
    private void assertDetectionStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WalkDetectionService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());
        assertTrue(repository.prefs.getBoolean("service_enabled", false));
        assertEquals("Детекция ходьбы запущена", ShadowToast.getTextOfLatestToast());
        assertEquals("window.walkTrackingEnabled && window.walkTrackingEnabled()", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startWalkTrackingNeedsActivityRecognitionAndTheBatteryExemption() {
        // Without the activity-recognition permission there is only the hint toast, and nothing is
        // started.
        bridge.startWalkTracking();
        assertEquals("Сначала разреши доступ к 'Physical activity' в настройках", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // With the permission granted but no exemption, the user is first sent to the system
        // exemption screen for this package.
        bridge.startWalkTracking();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        // A cancelled screen still starts detection, with a warning toast, and the screen is not
        // opened again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast("⚠️ Оптимизация батареи не отключена. Детекция может останавливаться."));
        assertNull("not asked again", shadowOf(activity).getNextStartedActivityForResult());
        assertDetectionStarted();

        bridge.startWalkTracking();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The exemption is granted while the screen is up, as if the user turned it on there; a
        // cancelled result then starts detection the same way.
        exemptFromBatteryOptimization();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertDetectionStarted();

        bridge.stopWalkTracking();
        // Stopping sends the stop action to the service and stores service_enabled as false.
        assertEquals(PREFIX + "ACTION_STOP_TRACKING", shadowOf(app).getNextStartedService().getAction());
        assertFalse(repository.prefs.getBoolean("service_enabled", true));
        assertEquals("❌ Слежение за прогулками отключено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationResultsEndInWalkDetection() {
        exemptFromBatteryOptimization();
        // Fine location granted leads to a request for background location; detection starts even
        // when that is denied, and the exemption set above keeps the settings screen out of the
        // way.
        activity.locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_DENIED);
        assertDetectionStarted();

        activity.locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        // When fine location is denied, the page gets a warning and its walkTrackingDisabled hook,
        // and the service is not started.
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("⚠️ Разрешение на геолокацию не получено. Трекинг ходьбы недоступен.", ShadowToast.getTextOfLatestToast());
        assertEquals("window.walkTrackingDisabled && window.walkTrackingDisabled()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackingStateAndDiagnostics() throws Exception {
        // Only a step detector is registered, and the diagnostics report exactly that.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        // service_enabled reads as on until something switches it off.
        assertTrue("enabled until switched off", bridge.isWalkTrackingEnabled());
        assertFalse(bridge.isWalkTrackingRunning());
        // The running flag follows the service's life: creating it sets the flag that launch
        // cleared, and destroying it clears the flag again.
        ServiceController<WalkDetectionService> service = Robolectric.buildService(WalkDetectionService.class).create();
        assertTrue(bridge.isWalkTrackingRunning());

        JSONObject diagnostics = new JSONObject(bridge.getWalkDiagnostics());
        assertTrue(diagnostics.getBoolean("serviceRunning"));
        assertTrue(diagnostics.getBoolean("hasStepDetector"));
        assertFalse(diagnostics.getBoolean("hasStepCounter"));
        assertFalse(diagnostics.getBoolean("hasActiveWalk"));
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY), diagnostics.getInt("currentHour"));

        service.destroy();
        assertFalse(bridge.isWalkTrackingRunning());
        repository.setServiceEnabled(false);
        assertFalse(bridge.isWalkTrackingEnabled());
    }

    @Test
    public void walkSessionCallsReachTheService() {
        // Environment names are sent upper-cased, and an unknown name such as "moon" falls back to
        // CITY.
        bridge.startWalkSession("park");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "ACTION_START_WALK", start.getAction());
        assertEquals("PARK", start.getStringExtra("environment"));
        bridge.startWalkSession("moon");
        assertEquals("CITY", shadowOf(app).getNextStartedService().getStringExtra("environment"));

        bridge.pauseActiveWalk();
        assertEquals(PREFIX + "ACTION_PAUSE_WALK", shadowOf(app).getNextStartedService().getAction());
        bridge.resumeActiveWalk();
        assertEquals(PREFIX + "ACTION_RESUME_WALK", shadowOf(app).getNextStartedService().getAction());
        bridge.stopActiveWalk();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "ACTION_STOP_WALK", stop.getAction());
        assertEquals(WalkDetectionService.class.getName(), stop.getComponent().getClassName());

        // Starting the service with the recorded start intent puts it in the foreground under
        // notification id 1001.
        WalkDetectionService service = Robolectric.buildService(WalkDetectionService.class, start).create().startCommand(0, 1).get();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void activeWalkState() throws Exception {
        assertEquals("IDLE", new JSONObject(bridge.getActiveWalkState()).getString("state"));

        long now = System.currentTimeMillis();
        // The walk started 65 s ago with 5 s paused in total, so walking time is 65 − 5 = 60 s.
        repository.saveActiveWalk(new ActiveWalk(now - 65_000, Environment.FOREST, 80, now, 5_000L, null, false));
        JSONObject walking = new JSONObject(bridge.getActiveWalkState());
        assertEquals("WALKING", walking.getString("state"));
        // environmentName is the localized name of the enum value.
        assertEquals("Лес", walking.getString("environmentName"));
        assertEquals(80, walking.getInt("stepCount"));
        assertEquals(60, walking.getLong("durationSeconds"));
        assertTrue(walking.isNull("pausedAt"));

        // The walk was paused 10 s ago, so the current pause is left out too: 65 − 5 − 10 = 50 s.
        repository.saveActiveWalk(new ActiveWalk(now - 65_000, Environment.FOREST, 80, now, 5_000L, now - 10_000, true));
        JSONObject paused = new JSONObject(bridge.getActiveWalkState());
        assertEquals("PAUSED", paused.getString("state"));
        assertEquals(now - 10_000, paused.getLong("pausedAt"));
        assertEquals(50, paused.getLong("durationSeconds"));
    }

    @Test
    public void recentWalksAndStats() throws Exception {
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        // today is local midnight in milliseconds.
        long today = midnight.getTimeInMillis();
        // Started yesterday at 23:50, ended today: not today's.
        repository.saveCompletedWalk(new CompletedWalk(today - 600_000, today + 3_000_000, Environment.CITY, 7000, 3600));
        // A 125 s park walk and a 3600 s forest walk, both started after midnight.
        repository.saveCompletedWalk(new CompletedWalk(today + 1_000, today + 126_000, Environment.PARK, 150, 125));
        repository.saveCompletedWalk(new CompletedWalk(today + 2_000, today + 3_602_000, Environment.FOREST, 5000, 3600));

        // The forest walk comes first and the park walk second; the limit of 2 leaves out the city
        // walk, and 125 s formats as 02:05.
        JSONArray recent = new JSONArray(bridge.getRecentWalks(2));
        assertEquals(2, recent.length());
        assertEquals("FOREST", recent.getJSONObject(0).getString("environment"));
        assertEquals("🌳", recent.getJSONObject(1).getString("environmentEmoji"));
        assertEquals("Парк", recent.getJSONObject(1).getString("environmentName"));
        assertEquals("02:05", recent.getJSONObject(1).getString("durationFormatted"));

        JSONObject stats = new JSONObject(bridge.getWalkStats());
        // Today counts only walks started since midnight: 150 + 5000 = 5150 steps and 125 + 3600 =
        // 3725 s, which shows as 1 ч 02 мин.
        assertEquals(2, stats.getInt("todayWalks"));
        assertEquals(5150, stats.getInt("todaySteps"));
        assertEquals("1 ч 02 мин", stats.getString("todayDurationFormatted"));
        // Totals include yesterday's walk: 7000 + 150 + 5000 = 12150 steps and 3600 + 125 + 3600 =
        // 7325 s.
        assertEquals(3, stats.getInt("totalWalks"));
        assertEquals(12150, stats.getLong("totalSteps"));
        assertEquals(7325, stats.getLong("totalDuration"));
    }

    @Test
    public void theHistoryKeepsTheNewestHundredAndABrokenEntryHidesIt() throws Exception {
        // Saves 101 walks with start times 1 to 101.
        for (int i = 1; i <= 101; i++) {
            repository.saveCompletedWalk(new CompletedWalk(i, i + 1_000, Environment.CITY, 1, 1));
        }
        JSONArray recent = new JSONArray(bridge.getRecentWalks(500));
        // The history keeps 100 entries even though the limit asked for is 500, so the walk with
        // start 1 is dropped.
        assertEquals(100, recent.length());
        assertEquals(101, recent.getJSONObject(0).getLong("startTime"));
        assertEquals(2, recent.getJSONObject(99).getLong("startTime"));
        // The total counter still counts all 101 saves.
        assertEquals(101, new JSONObject(bridge.getWalkStats()).getInt("totalWalks"));

        // A stored list holding an entry without the walk fields makes the bridge answer an empty
        // array instead of a partial one.
        repository.prefs.edit().putString("completed_walks", "[{\"id\":\"x\"}]").commit();
        assertEquals("[]", bridge.getRecentWalks(5));
    }
}
