/*
 * Runs as an Android foreground service that watches motion and records walks, with the current
 * mode kept in `state`, the walk in progress in `activeWalk`, and both shown through notification
 * 1001. Each start command first promotes the service to the foreground, then handles its action:
 * start, pause, resume, stop, auto start, dismiss or stop tracking. Each of these moves `state`
 * and drives the motion detector to match. The walk is saved through `WalkRepository` at each
 * change, so `onCreate` can restore it or close it when the process is recreated. Recurring work
 * is posted to one main-thread handler, and each task is kept in a field so it can be cancelled
 * before a new one is posted. `onCreate` must run before the other methods, since it sets up the
 * repository, the notification manager and the detector that they use.
 */
package com.renmetra.svetdushi.walk

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.motion.ActiveWalk
import app.motion.CompletedWalk
import app.motion.Environment
import app.motion.MotionDetector
import app.motion.StepUpdateTask
import app.motion.WalkNotificationTask
import app.motion.WalkRepository
import app.motion.WalkState
import app.motion.WalkTimeoutTask
import com.renmetra.svetdushi.MainActivity
import com.renmetra.svetdushi.R

class WalkDetectionService : Service() {


    /**
     * All tasks are posted here, so they run on the main thread between start commands, and the
     * cancel methods can only remove them from this same handler.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    lateinit var repository: WalkRepository

    /**
     * Created on the first `acquireWakeLock` call and reused after that; `onDestroy` releases it
     * and sets it back to null.
     */
    var wakeLock: PowerManager.WakeLock? = null
    lateinit var motionDetector: MotionDetector


    lateinit var notificationManager: NotificationManager

    /**
     * Set by `startWalk` or by the restore in `onCreate`, and cleared by `stopWalk` and stop
     * tracking; `updateNotification` and the pause and resume actions do nothing while it is null.
     */
    @JvmField var activeWalk: ActiveWalk? = null
    @JvmField var stepCount: Int = DEFAULT_VALUE

    /**
     * Each task field holds the runnable last posted, so its cancel method can remove it; a null
     * field means nothing of that kind is pending.
     */
    var inactivityTask: WalkTimeoutTask? = null
    var tickTask: StepUpdateTask? = null
    @JvmField var autoStartTask: WalkTimeoutTask? = null


    /**
     * Guards the actions: pause works only from WALKING, resume only from PAUSED, auto start only
     * from DETECTED, and the fallback detection restart only from IDLE.
     */
    @JvmField var state = WalkState.IDLE


    // WAKELOCK
    fun acquireWakeLock() {

        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SvetDushi:WalkDetection"
            )
        }

        // Acquiring only when the lock is not held keeps repeated calls from stacking holds. The
        // timeout of 15 × 60 × 1000 = 900000 ms frees the lock by itself if `onDestroy` has not
        // released it first.
        if (wakeLock?.isHeld == false) {

            wakeLock?.acquire(15 * 60 * 1000L)

            Log.d("WalkDetectionService", "WakeLock acquired for 15 minutes")
        }
    }


    /**
     * Each cancel method removes the pending run before clearing its field. Because the code calls
     * these before posting a new task, at most one task of each kind stays queued.
     */
    fun cancelAutoStartTask() {
        autoStartTask?.let { handler.removeCallbacks(it) }
        autoStartTask = null
    }

    fun cancelInactivityTask() {
        inactivityTask?.let { handler.removeCallbacks(it) }
        inactivityTask = null
    }

    fun cancelTickTask() {
        tickTask?.let { handler.removeCallbacks(it) }
        tickTask = null
    }


    fun buildActionIntent(action: String, env: Environment?): PendingIntent {
        val intent =
            Intent(this, WalkDetectionService::class.java).apply {
                this.action = action
                env?.let { putExtra("environment", it.name) }
            }

        // The request code keeps pending intents apart: with env null it is just the action's
        // hash, and an environment with ordinal 2 adds 2. FLAG_UPDATE_CURRENT replaces the extras
        // of an earlier intent with the same code.
        return PendingIntent.getService(
            this,
            action.hashCode() + (env?.ordinal ?: 0),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }


    companion object {
        const val DEFAULT_VALUE = 0

        // True from onCreate to onDestroy.
        @Volatile
        var running = false

        /**
         * The context is not read; the answer comes only from the flag that `onCreate` and
         * `onDestroy` set.
         */
        @JvmStatic
        fun isServiceRunning(context: Context): Boolean = running

        // The explicit intent for this service with the given action.
        @JvmStatic
        fun buildIntent(kind: Int, context: Context, action: String): Intent =
            Intent(context, WalkDetectionService::class.java).setAction(action)
    }

    /**
     * Keeps the service in the foreground under the notification now shown as 1001, such as the
     * environment choice, or the detection notification when none is shown.
     */
    fun promoteToForeground() {
        // `activeNotifications` lists this app's posted notifications, so whatever is already
        // under 1001, whether walk or detection, stays on screen when the service goes foreground.
        val shown = notificationManager.activeNotifications.firstOrNull { it.id == 1001 }?.notification
        ServiceCompat.startForeground(
            this,
            1001,
            shown ?: buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
        )
    }

    // Asks the sensors to deliver the steps that they still hold, so the detector's count is current.
    fun refreshSensorSteps() {
        motionDetector.sensorManager.flush(motionDetector)
    }

    /**
     * The detection-mode notification uses the "walk_detection" channel and is silent, ongoing and
     * low priority; tapping it opens `MainActivity`.
     */
    fun buildNotification(): Notification {
        val tapIntent =
            PendingIntent.getActivity(
                this,
                DEFAULT_VALUE,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )

        return NotificationCompat.Builder(this, "walk_detection")
            .setContentTitle(
                "Свет Души",
            )
            .setContentText(
                "Отслеживание прогулок активно",
            )
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(tapIntent)
            .build()
    }

    fun scheduleInactivityCheck() {
        // Cancelling first means each call restarts the countdown, with a new timeout task posted
        // 5 × 60 × 1000 = 300000 ms later.
        cancelInactivityTask()
        inactivityTask = WalkTimeoutTask(this, 0)
        handler.postDelayed(
            inactivityTask!!,
            5 * 60 * 1000L
        )
    }

    fun updateNotification() {


        // With no walk, nothing is posted, and notification 1001 keeps its previous content.
        val walk = activeWalk ?: return

        val isPaused = state == WalkState.PAUSED

        // One button swaps between resume and pause according to `state`, so its request code
        // follows whichever action hash is used.
        val pauseResumeIntent =
            if (isPaused) {
                buildActionIntent("com.renmetra.svetdushi.ACTION_RESUME_WALK", null)
            } else {
                buildActionIntent("com.renmetra.svetdushi.ACTION_PAUSE_WALK", null)
            }

        val stopIntent =
            buildActionIntent("com.renmetra.svetdushi.ACTION_STOP_WALK", null)

        val tapIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )

        // The text reads the elapsed time and step count from the walk object, not from the
        // service's own `stepCount` field.
        val contentText =
            if (isPaused) {
                "⏸ ${walk.formatElapsed()}  •  👣 ${walk.stepCount} steps"
            } else {
                "⏱ ${walk.formatElapsed()}  •  👣 ${walk.stepCount} steps"
            }

        val actionTitle =
            if (isPaused) "▶ Resume" else "⏸ Pause"

        val notification =
            NotificationCompat.Builder(this, "walk_tracking")
                .setContentTitle(
                    "${walk.environment.emoji} Прогулка: ${walk.environment.label}",

                    )
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .addAction(
                    0,
                    actionTitle,
                    pauseResumeIntent
                )
                .addAction(
                    0,
                    "⏹ Stop",
                    stopIntent
                )
                .setContentIntent(tapIntent)
                .build()

        // Posting under the foreground id 1001 replaces the detection notification in place, so
        // the walk view becomes the foreground notification.
        notificationManager.notify(
            1001,
            notification
        )
    }



    fun startWalk(env: Environment) {
        Log.d("WalkDetectionService", "Starting walk: $env")

        // Cancelling first stops a pending auto-start task from running once this walk has begun.
        cancelAutoStartTask()

        state = WalkState.WALKING
        // Walking mode is set and the old step times are cleared before `reset` and `start`, so
        // the detector restarts in walking mode with no step history from detection.
        motionDetector.walkingMode = true
        motionDetector.stepTimes.clear()
        stepCount = 0

        motionDetector.reset()
        motionDetector.start()

        activeWalk =
            ActiveWalk(
                System.currentTimeMillis(),
                env,
                0,
                System.currentTimeMillis(),
                0L,
                null,
                false
            )

        // The chosen environment is kept under "last_environment" in the repository preferences.
        repository.prefs.edit()
            .putString("last_environment", env.name)
            .apply()

        // The new walk is saved at once, so a process restart right after the start can still
        // restore it in `onCreate`.
        activeWalk?.let {
            repository.saveActiveWalk(it)
        }

        updateNotification()

        cancelTickTask()

        // The tick task is posted with no delay, so it first runs on the next pass of the main
        // looper.
        tickTask = StepUpdateTask(this)

        handler.post(tickTask!!)

        // Schedule inactivity timeout
        scheduleInactivityCheck()
    }


    /**
     * Stops all tasks and the detector but leaves `activeWalk` in place, which lets `onDestroy`
     * save it afterwards. While `state` is STOPPING, the fallback in `onStartCommand` returns
     * without restarting detection.
     */
    fun stopDetection() {
        Log.d("WalkDetectionService", "Stopping detection")

        cancelAutoStartTask()
        cancelInactivityTask()
        cancelTickTask()

        motionDetector.stop()

        state = WalkState.STOPPING
    }


    fun stopWalk() {
        Log.d("WalkDetectionService", "Stopping walk")

        cancelInactivityTask()
        cancelTickTask()

        motionDetector.stop()

        // With no active walk, nothing is recorded, but the stored walk is still cleared and
        // detection mode is restored below.
        activeWalk?.let { walk ->

            val steps = walk.stepCount

            val duration = walk.getElapsedSeconds()

            val completedWalk =
                CompletedWalk(
                    walk.startTime,
                    System.currentTimeMillis(),
                    walk.environment,
                    steps,
                    duration
                )

            repository.saveCompletedWalk(completedWalk)

            // For example, a duration of 754 seconds gives 12 minutes and 34 seconds and is logged
            // as 12:34.
            val minutes = duration / 60

            val seconds = duration % 60

            Log.d(
                "WalkDetectionService",
                "Walk saved: %02d:%02d, $steps steps".format(minutes, seconds)
            )
        }

        // Removing the stored walk under "active_walk" keeps a later `onCreate` from finding a
        // walk that has already been recorded.
        repository.prefs.edit()
            .remove("active_walk")
            .apply()

        activeWalk = null
        stepCount = 0

        state = WalkState.IDLE

        // The detector goes back to detection mode, and notification 1001 goes back to the
        // detection text.
        motionDetector.walkingMode = false

        // Restart detector for next walk
        motionDetector.reset()

        motionDetector.start()

        Log.d("WalkDetectionService", "Motion detector switched back to detection mode")

        notificationManager.notify(
            1001,
            buildNotification()
        )
    }


    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The flag is set before anything else, so `isServiceRunning` reports true while this
        // method is still running.
        running = true

        Log.d("WalkDetectionService", "Service onCreate, initial state: $state")

        // The repository, notification manager and detector are created here, before the restore
        // below or any start command uses them.
        repository = WalkRepository.getInstance(this)
        notificationManager = getSystemService(NotificationManager::class.java)

        // Initialize motion detector
        motionDetector =
            MotionDetector(
                this,
                WalkNotificationTask(this, 0),
                WalkNotificationTask(this, 1)
            )

        Log.d("WalkDetectionService", "Available sensors: " + motionDetector.describeSensors())

        // The result is only logged; the service carries on the same way when no step or motion
        // sensor is found.
        val hasSensor =
            motionDetector.stepDetector != null ||
                    motionDetector.stepCounter != null ||
                    motionDetector.accelerometer != null

        Log.d("WalkDetectionService", "Has required sensors: $hasSensor")



        acquireWakeLock()

        // A walk is found here only if an earlier process saved one and neither `stopWalk` nor the
        // expiry branch below has cleared it.
        val saved = repository.loadActiveWalk()

        if (saved != null) {

            // A paused walk is always restored; a walking one only if its last step was under
            // five minutes ago. This matches the delay in scheduleInactivityCheck.
            val maxGap = 5 * 60 * 1000L

            val timeSinceLastStep =
                System.currentTimeMillis() - saved.lastStepTime

            // Otherwise the walk is closed at its last step, not at the current time, so the idle
            // gap is not counted, and neither is paused time. For example, a start at 10:00 with a
            // last step at 10:20 and no pause stores 1200 seconds.
            if (saved.isPaused || timeSinceLastStep < maxGap) {

                Log.d("WalkDetectionService", "Restoring active walk: ${saved.environment}")

                activeWalk = saved

                val notification =
                    buildNotification()

                // Foreground service types exist only from Android Q, so older versions use the
                // plain two-argument `startForeground`.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    ServiceCompat.startForeground(
                        this,
                        1001,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    )

                } else {

                    startForeground(
                        1001,
                        notification
                    )
                }

                // A paused walk gets the walk notification but no detector start and no tasks,
                // matching the stopped state that the pause action leaves.
                if (saved.isPaused) {

                    state = WalkState.PAUSED

                    updateNotification()

                } else {

                    state = WalkState.WALKING

                    motionDetector.walkingMode = true
                    motionDetector.stepTimes.clear()

                    // The service count is taken from the saved walk, so the count goes on from
                    // where the walk left off.
                    stepCount = saved.stepCount

                    motionDetector.reset()
                    motionDetector.start()

                    updateNotification()

                    cancelTickTask()

                    tickTask = StepUpdateTask(this)

                    handler.post(tickTask!!)

                    scheduleInactivityCheck()
                }

            } else {

                Log.d("WalkDetectionService", "Active walk expired, saving as completed")

                val completedWalk =
                    CompletedWalk(
                        saved.startTime,
                        saved.lastStepTime,
                        saved.environment,
                        saved.stepCount,
                        (saved.lastStepTime - saved.startTime - saved.totalPausedMs) / 1000
                    )

                repository.saveCompletedWalk(completedWalk)

                // Once the expired walk is saved as completed, its stored copy is removed, so
                // `state` stays IDLE and the next start command begins detection.
                repository.prefs.edit()
                    .remove("active_walk")
                    .apply()
            }
        }

        Log.d("WalkDetectionService", "After restore, state: $state")
    }


    override fun onDestroy() {
        Log.d("WalkDetectionService", "Service onDestroy")

        // Save active walk state before destroying
        activeWalk?.let { repository.saveActiveWalk(it) }

        // `stopDetection` does not clear `activeWalk`, so the copy saved just above is the walk
        // that the next `onCreate` will see.
        stopDetection()

        // The lock may already have been freed by its 15-minute timeout, so it is released only
        // while still held.
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d("WalkDetectionService", "WakeLock released")
            }
        }
        wakeLock = null

        // The flag is cleared before `super.onDestroy`, so `isServiceRunning` reports false from
        // this point on.
        running = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(
            "WalkDetectionService",
            "Service onStartCommand, action: ${intent?.action}, " +
                    "current state: $state"
        )

        // Every start goes foreground first, keeping the 1001 notification that shows. Only a null
        // or unknown action, such as a restart after START_STICKY, reaches the detection-mode code
        // below.
        promoteToForeground()

        when (intent?.action) {

            "com.renmetra.svetdushi.ACTION_START_WALK" -> {

                // A missing extra falls back to "CITY".
                val envName =
                    intent?.getStringExtra("environment") ?: "CITY"

                // `valueOf` throws for a name that matches no constant, and the catch maps it to
                // CITY, so any start action begins a walk.
                val env =
                    try {
                        Environment.valueOf(envName)
                    } catch (e: Exception) {
                        Environment.CITY
                    }

                startWalk(env)

                // Every action returns START_STICKY, so after a kill the system may recreate the
                // service and call this method with a null intent.
                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_PAUSE_WALK" -> {

                // A pause without a walk, or while not WALKING, changes nothing.
                val walk = activeWalk ?: return START_STICKY

                if (state == WalkState.WALKING) {

                    Log.d("WalkDetectionService", "Pausing walk")

                    walk.isPaused = true

                    // The pause time is kept on the walk and saved, so resume can compute the
                    // pause even after a restore.
                    walk.pausedAt = System.currentTimeMillis()

                    repository.saveActiveWalk(walk)

                    state = WalkState.PAUSED

                    cancelInactivityTask()

                    cancelTickTask()

                    // The detector is stopped so no steps are counted while paused.
                    motionDetector.stop()

                    updateNotification()
                }

                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_RESUME_WALK" -> {

                val walk = activeWalk ?: return START_STICKY

                if (state == WalkState.PAUSED) {

                    Log.d("WalkDetectionService", "Resuming walk")

                    // With no recorded pause time the current time is used, which adds 0. A pause
                    // at 1000000 ms resumed at 1180000 ms adds 180000 ms.
                    val pausedAt =
                        walk.pausedAt ?: System.currentTimeMillis()

                    walk.totalPausedMs +=
                        System.currentTimeMillis() - pausedAt

                    walk.pausedAt = null

                    walk.isPaused = false

                    // Setting the last step time to now starts the restore window in `onCreate`
                    // from the resume, not from the last step before the pause.
                    walk.lastStepTime = System.currentTimeMillis()

                    state = WalkState.WALKING

                    motionDetector.walkingMode = true
                    motionDetector.stepTimes.clear()

                    stepCount = walk.stepCount

                    motionDetector.reset()
                    motionDetector.start()

                    // The walk is saved only after every field above has changed, so the stored
                    // copy never mixes paused and walking values.
                    repository.saveActiveWalk(walk)

                    updateNotification()

                    cancelTickTask()

                    tickTask = StepUpdateTask(this)

                    handler.post(tickTask!!)

                    scheduleInactivityCheck()
                }

                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_STOP_WALK" -> {
                stopWalk()
                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_AUTO_START" -> {

                // An auto start is ignored in every state except DETECTED, so it cannot replace a
                // walk already in progress.
                if (state == WalkState.DETECTED) {
                    startWalk(Environment.CITY)
                }

                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_DISMISS" -> {

                Log.d("WalkDetectionService", "Detection dismissed")

                // Dismissing drops any pending auto start, resets the detector without stopping or
                // restarting it, and shows the detection notification again.
                cancelAutoStartTask()

                // Reset motion detector
                motionDetector.reset()

                state = WalkState.IDLE

                notificationManager.notify(
                    1001,
                    buildNotification()
                )

                return START_STICKY
            }

            "com.renmetra.svetdushi.ACTION_STOP_TRACKING" -> {

                Log.d("WalkDetectionService", "Stopping tracking service")

                // A walk in progress is recorded as completed through `stopWalk` before the
                // service is disabled.
                if (state == WalkState.WALKING || state == WalkState.PAUSED) {
                    stopWalk()
                }

                // `setServiceEnabled(false)` is called in the repository before the service shuts
                // down.
                repository.setServiceEnabled(false)

                activeWalk = null
                stepCount = 0

                // `stopDetection` leaves `state` as STOPPING, and `activeWalk` is already null, so
                // `onDestroy` has nothing to save.
                stopDetection()

                notificationManager.cancel(1001)

                // STOP_FOREGROUND_REMOVE takes the notification down together with the foreground
                // status, and `stopSelf` then leads to `onDestroy`.
                stopForeground(STOP_FOREGROUND_REMOVE)

                stopSelf()

                return START_STICKY
            }
        }

        // Normal detection mode
        // A walk or the environment choice keeps its notification; the detector is not restarted.
        if (state != WalkState.IDLE) {

            Log.d(
                "WalkDetectionService",
                "Cannot start detection, state is: $state"
            )

            return START_STICKY
        }

        Log.d("WalkDetectionService", "Starting motion detection")

        // Restart detector for fresh detection
        motionDetector.walkingMode = false
        // The detector is reset with walking mode off, so the new detection run does not carry
        // over steps from the last run.
        motionDetector.reset()

        motionDetector.start()

        state = WalkState.IDLE

        Log.d(
            "WalkDetectionService",
            "Motion detector started, sensors: ${motionDetector.describeSensors()}"
        )

        return START_STICKY
    }
}
