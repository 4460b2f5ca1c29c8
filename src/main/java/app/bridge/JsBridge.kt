/*
 * Exposes native Android features to JavaScript in the activity's WebView, one
 * @JavascriptInterface method per call the page can make, with anything that touches views or
 * toasts moved to the UI thread through runOnUiThread. A schedule arrives as a JSON array and
 * becomes one-shot exact alarms for ScheduleReceiver under request codes 10000 plus the event's
 * array index, while setReminder makes daily repeating alarms for ReminderReceiver under codes
 * hour * 100 + minute, and cancelAllNotifications sweeps both code ranges. Walk calls either send
 * action intents to WalkDetectionService through startForegroundService or read WalkRepository
 * state and return it to the page as JSON strings. Vibration, screen, power and version queries
 * are thin wrappers over system services and settings.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.motion.Environment
import app.motion.WalkRepository
import com.renmetra.svetdushi.MainActivity
import com.renmetra.svetdushi.ReminderReceiver
import com.renmetra.svetdushi.ScheduleReceiver
import com.renmetra.svetdushi.walk.WalkDetectionService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * JavaScript interface providing native Android bridge for WebView.
 * Handles notifications, vibration, and settings.
 */
class JsBridge(val activity: MainActivity) {
    
    /**
     * WebView calls bridge methods on a background thread, so the toast is posted to the UI
     * thread; the text is shown exactly as the page passes it.
     */
    @JavascriptInterface
    fun showToast(message: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Replaces the whole schedule in one pass: alarms left from the previous call are cancelled
     * first, then each enabled event gets a new alarm, so sending the same JSON twice leaves one
     * alarm per event, not two. Any parse error (bad JSON, a time with no colon, a missing title
     * or id) jumps to the catch and shows the error toast; alarms already set for earlier events
     * in the array stay set.
     */
    @JavascriptInterface
    fun scheduleNotifications(scheduleJson: String, strictnessLevel: String) {
        val context = activity
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // Parse schedule JSON
            val schedule = org.json.JSONArray(scheduleJson)
            
            // Cancel all existing alarms
            for (i in 0 until 100) {
                // FLAG_NO_CREATE makes getBroadcast return null instead of creating a
                // PendingIntent, so only codes 10000..10099 that already exist get cancelled. The
                // intent has no extras, but PendingIntent matching ignores extras, so it still
                // matches the alarms created below with the same component and code.
                val cancelIntent = Intent(context, ScheduleReceiver::class.java)
                val cancelPending = PendingIntent.getBroadcast(
                    context, 
                    10000 + i, 
                    cancelIntent, 
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                cancelPending?.let { alarmManager.cancel(it) }
            }
            
            // Schedule new alarms for enabled and notify events
            for (i in 0 until schedule.length()) {
                val event = schedule.getJSONObject(i)
                // Both flags default to true when the keys are absent. A skipped event still uses
                // up its index, so request codes follow array positions, not the number of alarms
                // actually set.
                val enabled = event.optBoolean("enabled", true)
                val notify = event.optBoolean("notify", true)
                
                if (enabled && notify) {
                    // Parse time (e.g., "7:00", "12:00")
                    val timeStr = event.getString("time")
                    val timeParts = timeStr.split(":")
                    // Example: "7:05" splits into "7" and "05", giving hour 7 and minute 5. A
                    // string with no colon throws on timeParts[1], and non-digits throw
                    // NumberFormatException; both end in the catch below.
                    val hour = timeParts[0].toInt()
                    val minute = timeParts[1].toInt()
                    
                    val title = event.getString("title")
                    val icon = event.optString("icon", "⏰")
                    val eventId = event.getString("id")
                    
                    // Create intent for the alarm with message set key
                    val alarmIntent = Intent(context, ScheduleReceiver::class.java).apply {
                        // The title shown is the icon, one space, then the event title; events
                        // without an icon get the alarm clock emoji.
                        putExtra("title", "$icon $title")
                        // The event id doubles as the message-set key, so ids such as "wake" or
                        // "lunch" get their own texts and any other id gets the generic fallback.
                        // The text is chosen now, when the alarm is set, not when it fires.
                        putExtra("message", pickRandomMessage(eventId))
                        putExtra("eventId", eventId)
                        putExtra("strictnessLevel", strictnessLevel)
                        // ScheduleReceiver sets the same event again for the next day at this time.
                        putExtra("originalTime", timeStr)
                    }
                    
                    // Code 10000 + i is the same one the cancel loop searches for.
                    // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with
                    // that code, so a rescheduled event carries its new title and message.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context, 
                        10000 + i, 
                        alarmIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    
                    // Set the alarm for today at the specified time
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    calendar.set(Calendar.SECOND, 0)
                    
                    // If the time has passed today, schedule for tomorrow
                    if (calendar.timeInMillis <= System.currentTimeMillis()) {
                        // A time equal to or earlier than now moves one day ahead; e.g. at 12:30 a
                        // "7:00" event first fires tomorrow at 7:00, while a "13:00" event fires
                        // today.
                        calendar.add(Calendar.DAY_OF_YEAR, 1)
                    }
                    
                    // Use setExactAndAllowWhileIdle for precise notifications
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                }
            }
            
            // Reached only after every event has been handled; any exception skips this and shows
            // the error toast instead.
            activity.runOnUiThread {
                Toast.makeText(activity, "✅ Расписание обновлено", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.runOnUiThread {
                Toast.makeText(activity, "❌ Ошибка обновления расписания", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    companion object {
        /**
         * Pick a random message from the message set identified by [messageSetKey].
         * Falls back to a generic message if the key is unknown.
         */
        @JvmStatic
        fun pickRandomMessage(messageSetKey: String): String {
            // Static message data: key → messages
            val messageSets = mapOf(
                "wake" to listOf(
                    "Доброе утро! Новый день — новые возможности 🌅",
                    "Время вставать. Ты справишься с этим днём 💪"
                ),
                "morning_practice" to listOf(
                    "Время для утренней практики 🧘",
                    "15 минут для себя — лучшее начало дня"
                ),
                "breakfast" to listOf(
                    "Время завтрака. Питай тело осознанно 🍳"
                ),
                "work_start" to listOf(
                    "Начинаем рабочий день 💼",
                    "Фокус и спокойствие. Ты готов(а)"
                ),
                "break_morning" to listOf(
                    "Перерыв! Встань, потянись, подыши ☕"
                ),
                "lunch" to listOf(
                    "Обеденный перерыв 🥗",
                    "Время восстановить силы"
                ),
                "walk" to listOf(
                    "Время прогулки! Природа ждёт 🚶"
                ),
                "work_afternoon" to listOf(
                    "Возвращаемся к делам 💻"
                ),
                "break_afternoon" to listOf(
                    "Короткий перерыв 🍵"
                ),
                "work_end" to listOf(
                    "Рабочий день завершается 🏁"
                ),
                "dinner" to listOf(
                    "Время ужина 🍽️"
                ),
                "evening_practice" to listOf(
                    "Вечерняя практика 🌙"
                ),
                "journal" to listOf(
                    "Время для дневника 📝"
                ),
                "sleep_prep" to listOf(
                    "Готовимся ко сну 🛁"
                ),
                "sleep" to listOf(
                    "Время спать 😴",
                    "Спокойной ночи. Завтра — новый день"
                )
            )
            
            // The map is rebuilt on every call. Any key not in it, including an empty or mistyped
            // one, gets a one-item fallback list. Every list has at least one message, so random()
            // below never sees an empty list.
            val messages = messageSets[messageSetKey]
                ?: listOf("Время для запланированного события ⏰")
            
            // One-message sets always return the same text; two-message sets return either text
            // with equal chance.
            return messages.random()
        }
    }
    
    /**
     * Turns off both kinds of alarms and clears shown notifications without setting anything new.
     * Failures are only printed: unlike scheduleNotifications there is no error toast, and the
     * success toast is skipped.
     */
    @JavascriptInterface
    fun cancelAllNotifications() {
        val context = activity
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // Cancel all existing alarms
            for (i in 0 until 100) {
                // Same sweep as in scheduleNotifications, over codes 10000..10099 for
                // ScheduleReceiver.
                val cancelIntent = Intent(context, ScheduleReceiver::class.java)
                val cancelPending = PendingIntent.getBroadcast(
                    context, 
                    10000 + i, 
                    cancelIntent, 
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                cancelPending?.let { alarmManager.cancel(it) }
            }
            
            // Cancel the daily reminders, whose request codes are hour * 100 + minute
            for (hour in 0 until 24) for (minute in 0 until 60) {
                // Tries all 24 * 60 = 1440 hour and minute pairs, e.g. 23:59 gives code 2359.
                // These codes stay below 10000 and name a different receiver, so this loop never
                // matches a ScheduleReceiver alarm. Extras are ignored in matching, so the bare
                // intent finds reminders whatever their text.
                PendingIntent.getBroadcast(
                    context,
                    hour * 100 + minute,
                    Intent(context, ReminderReceiver::class.java),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )?.let { alarmManager.cancel(it) }
            }
            
            // Cancel all existing notifications
            context.getSystemService(NotificationManager::class.java).cancelAll()
            
            // cancelAll removes every notification this app has posted, whatever code posted it.
            activity.runOnUiThread {
                Toast.makeText(activity, "✅ Уведомления отключены", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Takes hour and minute straight from the page, with no range check and no try/catch. Calendar
     * is lenient by default, so an hour such as 25 rolls into the next day rather than throwing,
     * and the request code becomes 2500.
     */
    @JavascriptInterface
    fun setReminder(hour: Int, minute: Int, title: String, message: String) {
        val context = activity
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        
        // Title and message are fixed into the PendingIntent here, so ReminderReceiver gets the
        // same texts on every repeat until the reminder is set again.
        val reminderIntent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
        }
        
        // The request code is hour * 100 + minute, so 7:30 gives 730, within 0..2359. Setting a
        // second reminder at the same time replaces the first one's title and message.
        // cancelAllNotifications cancels every such code with ReminderReceiver.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            hour * 100 + minute,
            reminderIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        
        // If the time has passed today, start from tomorrow
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            // Example: at 08:00 a 07:30 reminder first fires tomorrow at 07:30. setRepeating then
            // adds INTERVAL_DAY (24 hours) each time, and repeating alarms are inexact on Android
            // 4.4 and later, so delivery can drift from the set minute.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        
        // Repeat every day at the same time
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }
    
    /**
     * createOneShot needs a positive duration and throws otherwise, and nothing here catches it.
     * The default amplitude leaves the strength to the device.
     */
    @JavascriptInterface
    fun vibrate(durationMs: Int) {
        val context = activity
        // VibratorManager exists from API 31 (S); older versions get the Vibrator directly from
        // VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
    }
    
    @JavascriptInterface
    fun vibratePattern(pattern: String) {
        // Parse pattern like "0,100,200,300" (wait, vibrate, wait, vibrate...)
        try {
            // Each comma-separated item is trimmed and read as milliseconds, so "0, 100" also
            // works. An empty item or a non-number throws NumberFormatException, and the catch
            // drops the whole call without vibrating.
            val patternArray = pattern.split(",").map { it.trim().toLong() }.toLongArray()
            val context = activity
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            
            // Repeat index -1 plays the waveform once; createWaveform throws on a negative timing,
            // and that also lands in the catch.
            vibrator.vibrate(VibrationEffect.createWaveform(patternArray, -1))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    @JavascriptInterface
    fun setKeepScreenOn(keepScreenOn: Boolean) {
        // Window flags must change on the UI thread. The flag applies only while this activity's
        // window is on screen.
        activity.runOnUiThread {
            if (keepScreenOn) {
                activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    
    @JavascriptInterface
    fun isKeepScreenOn(): Boolean {
        // Reads the flag on the calling thread, so a call made right after setKeepScreenOn can
        // still see the old value until the posted change has run.
        return (activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    }
    
    @JavascriptInterface
    fun getScreenTimeout(): Int {
        return try {
            val timeout = Settings.System.getInt(
                activity.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT
            )
            // The setting is stored in milliseconds, and integer division drops the remainder:
            // 30000 gives 30 and 15500 gives 15. If the setting is absent, getInt throws
            // SettingNotFoundException and the fallback of 30 is returned.
            timeout / 1000 // Convert ms to seconds
        } catch (e: Exception) {
            30 // Default fallback
        }
    }
    
    @JavascriptInterface
    fun isBatteryOptimized(): Boolean {
        // Inverts MainActivity's answer, so true means the app is not exempt from battery
        // optimization.
        return !activity.isIgnoringBatteryOptimizations()
    }
    
    @JavascriptInterface
    fun isPowerSaveMode(): Boolean {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Reflects battery saver only at the moment of the call; the page must ask again to see
        // changes.
        return pm.isPowerSaveMode
    }
    
    /**
     * Get app version name from PackageInfo
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        return try {
            val pm = activity.packageManager
            val packageInfo = pm.getPackageInfo(activity.packageName, 0)
            // versionName may be null, and getPackageInfo throws NameNotFoundException for an
            // unknown package; both cases return the same fixed string.
            packageInfo.versionName ?: "3.3.0"
        } catch (e: Exception) {
            "3.3.0" // Fallback version
        }
    }
    
    // ==================== WALK DETECTION ====================
    
    /**
     * Check if walk tracking is enabled (service_enabled in SharedPreferences)
     */
    @JavascriptInterface
    fun isWalkTrackingEnabled(): Boolean {
        val repository = WalkRepository.getInstance(activity)
        // A missing key counts as enabled, the same default used by getWalkDiagnostics and
        // getActiveWalkState, so tracking reads as on until something writes false.
        return repository.prefs.getBoolean("service_enabled", true)
    }
    
    /**
     * Check if walk tracking service is currently running
     */
    @JavascriptInterface
    fun isWalkTrackingRunning(): Boolean {
        return WalkDetectionService.isServiceRunning(activity)
    }
    
    /**
     * Start walk tracking service
     */
    @JavascriptInterface
    fun startWalkTracking() {
        // Check permission first (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q), so older
            // versions skip the check. Without the permission the method shows a long toast and
            // returns before startWalkDetection, and it requests nothing itself.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Сначала разреши доступ к 'Physical activity' в настройках",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }
        }
        
        // Start the service
        activity.startWalkDetection()
    }
    
    /**
     * Stop walk tracking service and disable it
     */
    @JavascriptInterface
    fun stopWalkTracking() {
        // First send stop action
        val stopIntent = WalkDetectionService.buildIntent(
            4,
            activity,
            "com.renmetra.svetdushi.ACTION_STOP_TRACKING"
        )
        // The stop action is sent first, then service_enabled is written as false, so
        // isWalkTrackingEnabled returns false after this call whether or not the service was
        // running.
        activity.startForegroundService(stopIntent)
        
        // Then update preference
        val repository = WalkRepository.getInstance(activity)
        repository.setServiceEnabled(false)
        
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "❌ Слежение за прогулками отключено",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * Get comprehensive diagnostics for walk tracking
     * Returns JSON string with all status info for troubleshooting
     */
    @JavascriptInterface
    fun getWalkDiagnostics(): String {
        val context = activity
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        
        // Each flag is true when getDefaultSensor finds a sensor of that type, so the page can
        // tell which step sources the device offers.
        val hasStepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null
        val hasStepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
        val hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        
        val repository = WalkRepository.getInstance(context)
        val prefs = repository.prefs
        
        val isServiceRunning = WalkDetectionService.isServiceRunning(context)
        
        // Only whether loadActiveWalk returns a walk is reported, not the walk's details.
        val hasActiveWalk = repository.loadActiveWalk() != null
        
        val isServiceEnabled = prefs.getBoolean("service_enabled", true)
        
        // Unset quiet hours read as 0 and 0. Values are reported as stored, and currentHour gives
        // the device's local hour so the page can compare against them.
        val quietHoursStart = prefs.getInt("quiet_hours_start", 0)
        val quietHoursEnd = prefs.getInt("quiet_hours_end", 0)
        
        val diagnostics = JSONObject().apply {
            put("serviceRunning", isServiceRunning)
            put("serviceEnabled", isServiceEnabled)
            put("hasStepDetector", hasStepDetector)
            put("hasStepCounter", hasStepCounter)
            put("hasAccelerometer", hasAccelerometer)
            put("hasActiveWalk", hasActiveWalk)
            put("quietHoursStart", quietHoursStart)
            put("quietHoursEnd", quietHoursEnd)
            put("currentHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        }
        
        // The result is one flat JSON object, e.g. {"serviceRunning":true,...,"currentHour":14}.
        return diagnostics.toString()
    }
    
    // ==================== WALK SESSION METHODS ====================
    
    /**
     * Start a new walk session
     * @param environment environment name; unknown values fall back to CITY
     */
    @JavascriptInterface
    fun startWalkSession(environment: String) {
        val env = try {
            // uppercase(Locale.US) keeps the match independent of the device locale; with a
            // Turkish locale, for example, "i" would not become "I". So "city" maps to CITY, and a
            // name valueOf rejects throws IllegalArgumentException and falls back to CITY.
            Environment.valueOf(environment.uppercase(Locale.US))
        } catch (e: Exception) {
            Environment.CITY
        }
        
        // This intent is built directly so the environment name can go in as an extra; the other
        // walk actions go through WalkDetectionService.buildIntent.
        val intent = Intent(activity, WalkDetectionService::class.java).apply {
            action = "com.renmetra.svetdushi.ACTION_START_WALK"
            putExtra("environment", env.name)
        }
        // startForegroundService requires the service to call startForeground within a few seconds
        // of starting, or the system raises an error for the app.
        activity.startForegroundService(intent)
    }
    
    /**
     * Pause the active walk session
     */
    @JavascriptInterface
    fun pauseActiveWalk() {
        // Pause, resume and stop only send an action and return at once; the page sees the outcome
        // later through getActiveWalkState.
        val intent = WalkDetectionService.buildIntent(
            4,
            activity,
            "com.renmetra.svetdushi.ACTION_PAUSE_WALK"
        )
        activity.startForegroundService(intent)
    }
    
    /**
     * Resume a paused walk session
     */
    @JavascriptInterface
    fun resumeActiveWalk() {
        // Sent the same way as the pause action; what resuming does depends on how the service
        // handles this action.
        val intent = WalkDetectionService.buildIntent(
            4,
            activity,
            "com.renmetra.svetdushi.ACTION_RESUME_WALK"
        )
        activity.startForegroundService(intent)
    }
    
    /**
     * Stop the active walk session
     */
    @JavascriptInterface
    fun stopActiveWalk() {
        val intent = WalkDetectionService.buildIntent(
            4,
            activity,
            "com.renmetra.svetdushi.ACTION_STOP_WALK"
        )
        activity.startForegroundService(intent)
    }
    
    /**
     * Get the state of the active walk session
     * @return JSON string with state: "IDLE", "WALKING", or "PAUSED"
     */
    @JavascriptInterface
    fun getActiveWalkState(): String {
        val repository = WalkRepository.getInstance(activity)
        val walk = repository.loadActiveWalk()
        
        // No stored walk means IDLE; a stored walk is PAUSED when isPaused is set and WALKING
        // otherwise, so state and hasActiveWalk always agree.
        val state = when {
            walk == null -> "IDLE"
            walk.isPaused -> "PAUSED"
            else -> "WALKING"
        }
        
        return JSONObject().apply {
            put("state", state)
            put("serviceEnabled", repository.prefs.getBoolean("service_enabled", true))
            put("serviceRunning", WalkDetectionService.isServiceRunning(activity))
            put("hasActiveWalk", walk != null)
            
            // Walk fields are added only when a walk exists. pausedAt goes in as JSONObject.NULL
            // when unset, because JSONObject.put with a null value removes the key and the page
            // would find the field missing.
            if (walk != null) {
                put("startTime", walk.startTime)
                put("environment", walk.environment.name)
                put("environmentName", walk.environment.label)
                put("stepCount", walk.stepCount)
                put("durationSeconds", walk.getElapsedSeconds())
                put("isPaused", walk.isPaused)
                put("totalPausedMs", walk.totalPausedMs)
                put("pausedAt", walk.pausedAt ?: JSONObject.NULL)
            }
        }.toString()
    }
    
    /**
     * Get recent completed walks
     * @param limit Maximum number of walks to return
     * @return JSON array string
     */
    @JavascriptInterface
    fun getRecentWalks(limit: Int): String {
        val repository = WalkRepository.getInstance(activity)
        // take keeps the first walks in the order loadCompletedWalks returns them. It returns
        // every walk when limit is larger than the count and none for 0, and a negative limit
        // throws IllegalArgumentException.
        val walks = repository.loadCompletedWalks().take(limit)
        
        val array = JSONArray()
        for (walk in walks) {
            val obj = JSONObject().apply {
                put("id", walk.id)
                put("startTime", walk.startTime)
                put("endTime", walk.endTime)
                put("environment", walk.environment.name)
                put("environmentEmoji", walk.environment.emoji)
                put("environmentName", walk.environment.label)
                put("stepCount", walk.stepCount)
                put("durationSeconds", walk.durationSeconds)
                // Minutes are not capped at 59: 3725 seconds gives "62:05".
                put("durationFormatted", "%02d:%02d".format(walk.durationSeconds / 60, walk.durationSeconds % 60))
            }
            array.put(obj)
        }
        
        return array.toString()
    }
    
    /**
     * Get walk statistics for today
     * @return JSON string with today's stats
     */
    @JavascriptInterface
    fun getWalkStats(): String {
        // Today's figures are summed from the completed walk list, while the totals are read from
        // separate counters in prefs, not from that list.
        val repository = WalkRepository.getInstance(activity)
        val prefs = repository.prefs
        
        // Calculate today's stats
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // todayStart is local midnight. A walk counts as today's by its startTime, so a walk that
        // began before midnight and ended after it is left out.
        val todayStart = calendar.timeInMillis
        
        val walks = repository.loadCompletedWalks()
        val todayWalks = walks.filter { it.startTime >= todayStart }
        
        val todayWalksCount = todayWalks.size
        // Sums over an empty list are 0, so a day with no walks reports zeros and a formatted
        // duration of "0 мин".
        val todaySteps = todayWalks.sumOf { it.stepCount }
        val todayDuration = todayWalks.sumOf { it.durationSeconds }
        
        return JSONObject().apply {
            // Today's stats
            put("todayWalks", todayWalksCount)
            put("todaySteps", todaySteps)
            put("todayDuration", todayDuration)
            put("todayDurationFormatted", formatDuration(todayDuration))
            // Total stats (from prefs)
            put("totalWalks", prefs.getInt("total_walks", 0))
            put("totalSteps", prefs.getLong("total_steps", 0L))
            put("totalDuration", prefs.getLong("total_duration", 0L))
        }.toString()
    }
    
    /**
     * Format duration in seconds to readable string
     */
    private fun formatDuration(seconds: Long): String {
        // Example: 3900 seconds gives 1 hour and 5 minutes, printed with two-digit minutes; 1500
        // seconds gives 25 minutes with no hour part. Leftover seconds are dropped.
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return if (hours > 0) {
            "%d ч %02d мин".format(hours, minutes)
        } else {
            "%d мин".format(minutes)
        }
    }
    
    // ==================== NOTIFICATION PERMISSION ====================
    
    /**
     * Request POST_NOTIFICATIONS permission (Android 13+)
     */
    @JavascriptInterface
    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU); on older versions the method just
        // shows a confirming toast. On every path it returns right away, before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ - need POST_NOTIFICATIONS permission
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                // The long toast is queued first, then ToastRunnable runs on the UI thread in the
                // same block.
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Разрешите уведомления для работы напоминаний",
                        Toast.LENGTH_LONG
                    ).show()
                    // The answer reaches the page through ActivityResultHandler kind 0.
                    ToastRunnable(activity, 5).run()
                }
            } else {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "✅ Уведомления уже разрешены",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            // Android 12 and below - notifications always allowed
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "✅ Уведомления разрешены",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
