/*
 * Drives WalkDetectionService under Robolectric through its start intents, fake sensor events and
 * the main looper's clock. It checks the service's state, its foreground notification and what
 * WalkRepository stores. Each test clears the repository singleton and registers a step detector,
 * a step counter and an accelerometer. startService creates the service and sends an intent with
 * no action; send then delivers actions with rising start ids. Walks saved before the start
 * exercise the restore path, and the broadcast relay and boot receiver are checked for the service
 * intents they produce.
 */
package com.renmetra.svetdushi.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import app.motion.ActiveWalk;
import app.motion.CompletedWalk;
import app.motion.Environment;
import app.motion.WalkRepository;
import app.motion.WalkState;

import com.renmetra.svetdushi.BootReceiver;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Walks, from the service's intents, the step sensors and the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WalkDetectionServiceTest {

    private static final String PREFIX = "com.renmetra.svetdushi.";

    private Application app;
    private ShadowSensorManager sensors;
    private Sensor stepDetector;
    private Sensor stepCounter;
    private Sensor accelerometer;
    /**
     * startService sets this, and send and deliverStartedService use it, so they must come after
     * startService.
     */
    private ServiceController<WalkDetectionService> controller;
    /**
     * Each command gets the next start id, as the system would assign.
     */
    private int startId;

    @Before
    public void freshProcess() {
        WalkRepository.instance = null;
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(stepDetector);
        sensors.addSensor(stepCounter);
        sensors.addSensor(accelerometer);
    }

    private SharedPreferences prefs() {
        // This is the repository's preferences file (mode 0 is private), read directly to check
        // what was persisted.
        return app.getSharedPreferences("walk_tracker_prefs", 0);
    }

    private WalkDetectionService service() {
        return controller.get();
    }

    private WalkDetectionService startService() {
        controller = Robolectric.buildService(WalkDetectionService.class).create();
        // An intent with no action and no environment puts the service in detection mode.
        return send(null, null);
    }

    private WalkDetectionService send(String action, String environment) {
        Intent intent = new Intent(app, WalkDetectionService.class);
        if (action != null) intent.setAction(PREFIX + action);
        if (environment != null) intent.putExtra("environment", environment);
        // withIntent followed by startCommand runs onStartCommand with that intent, as a real
        // start would.
        controller.withIntent(intent).startCommand(0, ++startId);
        return service();
    }

    /** Delivers what a notification's PendingIntent started, as the host would. */
    private void deliverStartedService() {
        // The next started service intent is consumed here and replayed into the running service.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    }

    private void steps(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each step is sent 260 ms after the previous one in real time, and a value of 1 marks
            // one detected step.
            Thread.sleep(260);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepDetector, new float[]{1f}).build());
        }
    }

    private Notification shown() {
        // The service's notification is looked up by id 1001, and this is null once it is removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void saveActiveWalk(long startAgo, long lastStepAgo, Long pausedAgo, int steps) {
        // Times are given as ages before now; a non-null pausedAgo makes the walk paused at that
        // age, with no paused time counted before it.
        long now = System.currentTimeMillis();
        WalkRepository.getInstance(app).saveActiveWalk(new ActiveWalk(now - startAgo, Environment.PARK, steps, now - lastStepAgo,
                0L, pausedAgo == null ? null : now - pausedAgo, pausedAgo != null));
    }

    @Test
    public void detectionModeRunsInTheForegroundAndListens() {
        WalkDetectionService service = startService();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Отслеживание прогулок активно", text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TEXT));
        // Detection mode listens to the step detector and the step counter.
        assertTrue(sensors.hasListener(service.motionDetector, stepDetector));
        assertTrue(sensors.hasListener(service.motionDetector, stepCounter));
        assertFalse("the accelerometer only without a step detector", sensors.hasListener(service.motionDetector, accelerometer));
        assertEquals(WalkState.IDLE, service.state);
    }

    @Test
    public void withoutAStepDetectorTheAccelerometerCountsSteps() throws Exception {
        // Removing the step detector makes the accelerometer the step source.
        sensors.removeSensor(stepDetector);
        WalkDetectionService service = startService();
        assertTrue(sensors.hasListener(service.motionDetector, accelerometer));
        send("ACTION_START_WALK", "CITY");
        // A low reading, a z spike of 11 after 260 ms, then a low again count as exactly one step.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 0f}).build());
        Thread.sleep(260);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 11f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 0f}).build());
        assertEquals(1, service.activeWalk.stepCount);
    }

    @Test
    public void eightStepsOfferTheEnvironmentsAndCityStartsAfterTenSeconds() throws Exception {
        WalkDetectionService service = startService();
        // Seven steps keep the state IDLE; the eighth switches it to DETECTED and offers the
        // choice.
        steps(7);
        assertEquals(WalkState.IDLE, service.state);
        steps(1);
        assertEquals(WalkState.DETECTED, service.state);
        Notification choice = shown();
        assertEquals("Похоже, вы идёте! 🚶", text(choice, Notification.EXTRA_TITLE));
        assertEquals("🏙️ Город", choice.actions[0].title.toString());
        assertEquals("🌳 Парк", choice.actions[1].title.toString());
        assertEquals("🌲 Лес", choice.actions[2].title.toString());
        // Swiping the choice away sends ACTION_DISMISS to the service.
        assertEquals(PREFIX + "ACTION_DISMISS", shadowOf(choice.deleteIntent).getSavedIntent().getAction());
        assertSame("the choice keeps the service in the foreground", choice, shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // With no answer, ten seconds of looper time start a city walk.
        idle(Duration.ofSeconds(10));
        assertEquals(WalkState.WALKING, service.state);
        assertEquals(Environment.CITY, service.activeWalk.environment);
    }

    @Test
    public void aChosenEnvironmentStartsThatWalkAndSwipingDismisses() throws Exception {
        WalkDetectionService service = startService();
        steps(8);
        // Swiping starts the service with ACTION_DISMISS, which is delivered by hand.
        shown().deleteIntent.send();
        deliverStartedService();
        assertEquals(WalkState.IDLE, service.state);
        assertEquals("Отслеживание прогулок активно", text(shown(), Notification.EXTRA_TEXT));
        // Waiting out the ten seconds after a dismissal starts nothing.
        idle(Duration.ofSeconds(10));
        assertNull("no auto-start after a dismissal", service.activeWalk);

        steps(8);
        // The third action is Forest; choosing it starts that walk and stores it as the last
        // environment.
        shown().actions[2].actionIntent.send();
        deliverStartedService();
        assertEquals(WalkState.WALKING, service.state);
        assertEquals(Environment.FOREST, service.activeWalk.environment);
        assertEquals("FOREST", prefs().getString("last_environment", null));
    }

    @Test
    public void inQuietHoursTheLastEnvironmentStartsAtOnce() throws Exception {
        // Starting at the current hour and ending at 0 covers now, e.g. 14 to 0 spans 14:00 to
        // midnight; at hour 0 the pair 23 to 1 is used instead.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Across midnight: start after end.
        prefs().edit().putInt("quiet_hours_start", hour == 0 ? 23 : hour).putInt("quiet_hours_end", hour == 0 ? 1 : 0)
                .putString("last_environment", "PARK").commit();
        WalkDetectionService service = startService();
        // Inside quiet hours, eight steps start the last environment at once with no choice.
        steps(8);
        assertEquals(WalkState.WALKING, service.state);
        assertEquals(Environment.PARK, service.activeWalk.environment);

        // Next the quiet hours run from the current hour to the next one, and the stored
        // environment is unknown, which falls back to CITY.
        send("ACTION_STOP_WALK", null);
        prefs().edit().putInt("quiet_hours_start", hour).putInt("quiet_hours_end", hour + 1)
                .putString("last_environment", "unknown").commit();
        steps(8);
        assertEquals(Environment.CITY, service.activeWalk.environment);

        send("ACTION_STOP_WALK", null);
        // Shifted an hour ahead, the quiet hours no longer include now; % 24 keeps both hours in
        // range near midnight.
        prefs().edit().putInt("quiet_hours_start", (hour + 1) % 24).putInt("quiet_hours_end", (hour + 2) % 24).commit();
        steps(8);
        assertEquals("outside quiet hours the choice is offered", WalkState.DETECTED, service.state);
    }

    @Test
    public void aWalkCountsStepsPausesResumesAndStopsIntoTheHistory() throws Exception {
        WalkDetectionService service = startService();
        send("ACTION_START_WALK", "PARK");
        assertEquals("🌳 Прогулка: Парк", text(shown(), Notification.EXTRA_TITLE));
        // The walk is persisted on each tenth step, so the saved JSON holds 10.
        steps(10);
        assertEquals(10, service.activeWalk.stepCount);
        assertTrue("every tenth step is saved", prefs().getString("active_walk", "").contains("\"stepCount\":10"));
        // One second of looper time lets the notification's timer update, which stays under ten
        // seconds.
        idle(Duration.ofSeconds(1));
        assertTrue(text(shown(), Notification.EXTRA_TEXT).startsWith("⏱ 00:0"));
        assertTrue(text(shown(), Notification.EXTRA_TEXT).endsWith("👣 10 steps"));

        // Pausing switches the notification to a paused text with a Resume action, and steps sent
        // while paused are ignored.
        send("ACTION_PAUSE_WALK", null);
        assertEquals(WalkState.PAUSED, service.state);
        assertTrue(text(shown(), Notification.EXTRA_TEXT).startsWith("⏸"));
        assertEquals("▶ Resume", shown().actions[0].title.toString());
        steps(2);
        assertEquals("paused steps do not count", 10, service.activeWalk.stepCount);

        send("ACTION_RESUME_WALK", null);
        steps(2);
        assertEquals(12, service.activeWalk.stepCount);

        // Stopping clears the active walk, appends it to the history, adds to the running totals
        // and returns to the detection notification.
        send("ACTION_STOP_WALK", null);
        assertEquals(WalkState.IDLE, service.state);
        assertNull(prefs().getString("active_walk", null));
        List<CompletedWalk> walks = WalkRepository.getInstance(app).loadCompletedWalks();
        assertEquals(1, walks.size());
        assertEquals(Environment.PARK, walks.get(0).environment);
        assertEquals(12, walks.get(0).stepCount);
        assertEquals(1, prefs().getInt("total_walks", 0));
        assertEquals(12L, prefs().getLong("total_steps", 0));
        assertEquals(walks.get(0).durationSeconds, prefs().getLong("total_duration", -1));
        assertEquals("Отслеживание прогулок активно", text(shown(), Notification.EXTRA_TEXT));
    }

    @Test
    public void pausedTimeIsLeftOutAfterResume() {
        // The walk started 120 s ago and was paused 60 s ago, so after resume its elapsed time is
        // about 120 − 60 = 60 s, with one second allowed either way.
        saveActiveWalk(120_000, 1_000, 60_000L, 5);
        WalkDetectionService service = startService();
        assertEquals(WalkState.PAUSED, service.state);
        send("ACTION_RESUME_WALK", null);
        assertEquals(WalkState.WALKING, service.state);
        long elapsed = service.activeWalk.getElapsedSeconds();
        assertTrue("elapsed " + elapsed, elapsed >= 59 && elapsed <= 61);
    }

    @Test
    public void fiveMinutesWithoutAStepStopTheWalk() throws Exception {
        WalkDetectionService service = startService();
        send("ACTION_START_WALK", "CITY");
        steps(1);
        // Four minutes of looper time after the last step keep the walk; one more minute ends it
        // and saves it.
        idle(Duration.ofMinutes(4));
        assertEquals(WalkState.WALKING, service.state);
        idle(Duration.ofMinutes(1));
        assertEquals(WalkState.IDLE, service.state);
        assertEquals(1, WalkRepository.getInstance(app).loadCompletedWalks().size());
    }

    @Test
    public void theStepCounterCountsFromItsFirstReading() {
        WalkDetectionService service = startService();
        send("ACTION_START_WALK", "CITY");
        // The counter reports a running total, so the first reading of 1200 is the baseline and
        // 1215 counts as 15 steps.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{1200f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{1215f}).build());
        assertEquals(15, service.motionDetector.stepCount);
    }

    @Test
    public void aRestartRestoresARecentWalkAndClosesAnOldOne() {
        // A walk started 600 s ago, last stepped 400 s ago and paused 360 s ago is restored as
        // paused, with Resume and Stop actions.
        saveActiveWalk(600_000, 400_000, 360_000L, 7);
        WalkDetectionService service = startService();
        assertEquals(WalkState.PAUSED, service.state);
        Notification paused = shown();
        assertTrue(text(paused, Notification.EXTRA_TEXT).startsWith("⏸"));
        assertEquals("▶ Resume", paused.actions[0].title.toString());
        assertEquals("⏹ Stop", paused.actions[1].title.toString());
        assertSame("kept in the foreground", paused, shadowOf(service).getLastForegroundNotification());
        controller.destroy();

        // An unpaused walk whose last step was 60 s ago is restored as walking, with its 42 steps,
        // and the service listens again.
        saveActiveWalk(600_000, 60_000, null, 42);
        service = startService();
        assertEquals(WalkState.WALKING, service.state);
        assertEquals(42, service.activeWalk.stepCount);
        assertEquals(42, service.stepCount);
        assertTrue(sensors.hasListener(service.motionDetector, stepDetector));
        controller.destroy();

        // Wiping the preferences makes the walk closed next the first entry in the history.
        WalkRepository.getInstance(app).prefs.edit().clear().commit();
        // The walk started 3600 s ago, last stepped 600 s ago and has 1000 s paused, so it is
        // closed at start instead of being restored.
        long now = System.currentTimeMillis();
        WalkRepository.getInstance(app).saveActiveWalk(new ActiveWalk(now - 3_600_000, Environment.PARK, 300, now - 600_000,
                1_000_000L, null, false));
        service = startService();
        assertEquals(WalkState.IDLE, service.state);
        assertNull(service.activeWalk);
        assertNull(prefs().getString("active_walk", null));
        CompletedWalk closed = WalkRepository.getInstance(app).loadCompletedWalks().get(0);
        assertEquals(300, closed.stepCount);
        // The duration runs to the last step and leaves out paused time: 3600 − 600 − 1000 = 2000
        // s.
        assertEquals("paused time left out", 2000, closed.durationSeconds);
        assertTrue(Math.abs(closed.endTime - (now - 600_000)) < 1000);
    }

    @Test
    public void stopTrackingSavesTheWalkAndStopsTheService() throws Exception {
        WalkDetectionService service = startService();
        send("ACTION_START_WALK", "CITY");
        steps(1);
        // Stopping tracking saves the walk in progress, turns service_enabled off, removes the
        // notification, stops the service and drops the detector's sensor listeners.
        send("ACTION_STOP_TRACKING", null);
        assertEquals(1, WalkRepository.getInstance(app).loadCompletedWalks().size());
        assertFalse(prefs().getBoolean("service_enabled", true));
        assertNull(shown());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(sensors.hasListener(service.motionDetector));
    }

    @Test
    public void autoStartOnlyWhenDetected() throws Exception {
        WalkDetectionService service = startService();
        // Auto-start is ignored while idle; once eight steps make the state DETECTED, it starts a
        // city walk.
        send("ACTION_AUTO_START", null);
        assertNull(service.activeWalk);
        steps(8);
        send("ACTION_AUTO_START", null);
        assertEquals(Environment.CITY, service.activeWalk.environment);
    }

    @Test
    public void notificationActionsAreRelayedToTheService() {
        String[] actions = {"ACTION_STOP_TRACKING", "ACTION_START_WALK", "ACTION_DISMISS", "ACTION_AUTO_START",
                "ACTION_RESUME_WALK", "ACTION_STOP_WALK", "ACTION_PAUSE_WALK"};
        for (String action : actions) {
            // Each broadcast is relayed as a service start with the same action; a START_WALK
            // without an environment gets CITY.
            app.sendBroadcast(new Intent(PREFIX + action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent relayed = shadowOf(app).getNextStartedService();
            assertEquals(PREFIX + action, relayed.getAction());
            assertEquals(WalkDetectionService.class.getName(), relayed.getComponent().getClassName());
            if (action.equals("ACTION_START_WALK")) assertEquals("CITY", relayed.getStringExtra("environment"));
        }
        // An environment given with the action is passed through, and an unknown action starts
        // nothing.
        new NotificationActionReceiver().onReceive(app, new Intent(PREFIX + "ACTION_START_WALK").putExtra("environment", "PARK"));
        assertEquals("PARK", shadowOf(app).getNextStartedService().getStringExtra("environment"));
        new NotificationActionReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsTheServiceUnlessDisabled() {
        // Boot starts the service in detection mode; other broadcasts, and a boot after tracking
        // was disabled, start nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertNull("detection mode", started.getAction());
        assertEquals(WalkDetectionService.class.getName(), started.getComponent().getClassName());

        new BootReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedService());
        WalkRepository.getInstance(app).setServiceEnabled(false);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
