/*
 * Deferred callback whose invoke runs one of three jobs picked by an int code fixed at
 * construction. Codes 0 and 1 cast the context to WalkDetectionService and any other code to
 * ComponentActivity, so a mismatched context throws ClassCastException. Code 0 reacts to detected
 * walking from IDLE: inside quiet hours it starts a walk at once with the last saved environment,
 * otherwise it enters DETECTED, posts a notification offering three environments and schedules a
 * ten-second auto-start. Code 1 folds the current step totals into the active walk, re-arms the
 * inactivity check and saves progress every tenth step.
 */
package app.motion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.util.Log;

import com.renmetra.svetdushi.R;
import com.renmetra.svetdushi.walk.WalkDetectionService;

import java.util.Calendar;

import androidx.activity.ComponentActivity;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

public final class WalkNotificationTask implements Function0 {

    public final int action;

    public final ContextWrapper context;

    public WalkNotificationTask(ContextWrapper context, int action) {
        this.action = action;
        this.context = context;
    }

    // action 0: walking detected, 1: step update, otherwise the activity reports being fully drawn.
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0:
                WalkDetectionService walkDetectionService = (WalkDetectionService) this.context;
                // Only an idle service reacts; detections while DETECTED, WALKING or any other
                // state fall through and return Unit.
                if (walkDetectionService.state == WalkState.IDLE) {
                    Log.d("WalkDetectionService", "Walking detected!");
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    WalkRepository walkRepository = walkDetectionService.repository;
                    if (walkRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Both bounds default to 0; with equal bounds the range test below is never
                    // true, so quiet hours are off.
                    int quietStart = walkRepository.prefs.getInt("quiet_hours_start", 0);
                    WalkRepository walkRepository2 = walkDetectionService.repository;
                    if (walkRepository2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    int quietEnd = walkRepository2.prefs.getInt("quiet_hours_end", 0);
                    // Quiet hours may wrap past midnight.
                    if (quietStart > quietEnd ? hour >= quietStart || hour < quietEnd : hour >= quietStart && hour < quietEnd) {
                        // Example: start 22, end 7 wraps, so hours 22, 23 and 0 to 6 are quiet;
                        // start 13, end 15 makes only 13 and 14 quiet.
                        Log.d("WalkDetectionService", "Quiet hours active, auto-starting walk without notification");
                        WalkRepository walkRepository3 = walkDetectionService.repository;
                        if (walkRepository3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("repository");
                            throw null;
                        }
                        // A missing value falls back to CITY, and an unrecognised name makes
                        // valueOf throw, which also yields CITY.
                        String storedEnvironment = walkRepository3.prefs.getString("last_environment", "CITY");
                        String environmentName = storedEnvironment != null ? storedEnvironment : "CITY";
                        Environment environment;
                        try {
                            environment = Environment.valueOf(environmentName);
                        } catch (Exception unused) {
                            environment = Environment.CITY;
                        }
                        // Returning here skips the DETECTED state, the notification and the
                        // auto-start timer.
                        walkDetectionService.startWalk(environment);
                        return Unit.INSTANCE;
                    }
                    // Set before scheduling so the auto-start task, which acts only in DETECTED,
                    // sees this state.
                    walkDetectionService.state = WalkState.DETECTED;
                    // The three start intents share one action and differ only in environment; the
                    // dismiss intent below carries none.
                    PendingIntent cityIntent = walkDetectionService.buildActionIntent("com.renmetra.svetdushi.ACTION_START_WALK", Environment.CITY);
                    PendingIntent parkIntent = walkDetectionService.buildActionIntent("com.renmetra.svetdushi.ACTION_START_WALK", Environment.PARK);
                    PendingIntent forestIntent = walkDetectionService.buildActionIntent("com.renmetra.svetdushi.ACTION_START_WALK", Environment.FOREST);
                    PendingIntent dismissIntent = walkDetectionService.buildActionIntent("com.renmetra.svetdushi.ACTION_DISMISS", null);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(walkDetectionService, "walk_detection");
                    notificationBuilder.setContentTitle("Похоже, вы идёте! 🚶");
                    notificationBuilder.setContentText("Выберите окружение для прогулки");
                    notificationBuilder.setSmallIcon(R.drawable.ic_launcher_foreground);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
                    // Not auto-cancelled and ongoing, so it stays until an action or dismissal.
                    notificationBuilder.setAutoCancel(false);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.addAction(0, "🏙️ Город", cityIntent);
                    notificationBuilder.addAction(0, "🌳 Парк", parkIntent);
                    notificationBuilder.addAction(0, "🌲 Лес", forestIntent);
                    // Sent when the notification is cleared, built by the same buildActionIntent
                    // as the start actions.
                    notificationBuilder.setDeleteIntent(dismissIntent);
                    Notification notification = notificationBuilder.build();
                    Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                    NotificationManager notificationManager = walkDetectionService.notificationManager;
                    if (notificationManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("notificationManager");
                        throw null;
                    }
                    // Posting again with the same id replaces this notification rather than adding
                    // another.
                    notificationManager.notify(1001, notification);
                    walkDetectionService.promoteToForeground();
                    // Kind 1 starts a CITY walk if the state is still DETECTED after 10 000 ms;
                    // the task is kept in autoStartTask where the service can reach it.
                    WalkTimeoutTask walkTimeoutTask = new WalkTimeoutTask(walkDetectionService, 1);
                    walkDetectionService.autoStartTask = walkTimeoutTask;
                    walkDetectionService.handler.postDelayed(walkTimeoutTask, 10000L);
                }
                return Unit.INSTANCE;
            case 1:
                WalkDetectionService service = (WalkDetectionService) this.context;
                // Steps are merged only in WALKING, so updates during PAUSED or DETECTED are
                // dropped.
                if (service.state == WalkState.WALKING) {
                    // Called before stepCount is read below, so the sum reads the value left after
                    // it.
                    service.refreshSensorSteps();
                    ActiveWalk activeWalk = service.activeWalk;
                    if (activeWalk != null) {
                        int baseSteps = service.stepCount;
                        MotionDetector motionDetector = service.motionDetector;
                        if (motionDetector == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("motionDetector");
                            throw null;
                        }
                        // The walk's count is replaced, not incremented: service 120 plus detector
                        // 30 sets it to 150.
                        activeWalk.stepCount = baseSteps + motionDetector.stepCount;
                        activeWalk.lastStepTime = System.currentTimeMillis();
                        service.scheduleInactivityCheck();
                        // Saves only on exact multiples of ten: 150 is saved, 151 to 159 are not,
                        // and a jump from 148 to 152 skips a save.
                        if (activeWalk.stepCount % 10 == 0) {
                            WalkRepository walkRepository4 = service.repository;
                            if (walkRepository4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("repository");
                                throw null;
                            }
                            walkRepository4.saveActiveWalk(activeWalk);
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                ((ComponentActivity) this.context).reportFullyDrawn();
                return null;
        }
    }
}
