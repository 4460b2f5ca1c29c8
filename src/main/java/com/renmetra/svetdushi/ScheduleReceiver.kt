/*
 * Shows a schedule notification whose channel, vibration, priority and dismissibility follow a
 * strictness extra, vibrates at once, and sets alarms that deliver back to this receiver. The hash
 * of eventId keys the notification id, the tap intent, the accept broadcast (+1000), the repeat
 * alarm (+5000) and the next-day alarm. Moderate and strict deliveries schedule a repeat some
 * minutes later; any delivery carrying an originalTime of the form HH:MM also schedules that time
 * tomorrow.
 */
package com.renmetra.svetdushi

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import app.bridge.Quadruple
import app.bridge.ReceiverBase

import java.util.Calendar

/**
 * BroadcastReceiver для показа уведомлений расписания
 * 
 * Три уровня строгости:
 * - gentle (мягкий): Одноразовое уведомление, можно смахнуть
 * - moderate (умеренный): Повтор через 5 мин
 * - strict (строгий): Критичный, требует действия, повтор через 3 мин, обходит DND
 */
class ScheduleReceiver : ReceiverBase() {

  /**
   * An unknown or missing level falls to the else branch below: gentle channel and pattern, not
   * persistent, repeat 0; "moderate" instead gives its own channel, the triple pulse, not
   * persistent, 5 minutes.
   */
  override fun onReceive(context: Context, intent: Intent) {
    val title = intent.getStringExtra("title") ?: "Свет Души"
    val message = intent.getStringExtra("message") ?: "Время для события"
    val eventId = intent.getStringExtra("eventId") ?: "custom"
    val strictnessLevel = intent.getStringExtra("strictnessLevel") ?: "gentle"

    // Create multiple channels for different strictness levels
    val manager = context.getSystemService(NotificationManager::class.java)

    // GENTLE channel — soft vibration, regular alert
    manager.createNotificationChannel(
      NotificationChannel("svet_dushi_schedule_gentle", "Мягкие уведомления", NotificationManager.IMPORTANCE_DEFAULT).apply {
        // These channels are created on every delivery, but after the first creation the platform
        // keeps their importance and vibration, so a changed pattern reaches users only under a
        // new channel id.
        description = "Можно смахнуть, без повтора"
        enableVibration(true)
        vibrationPattern = gentleVibrationPattern
      },
    )

    // MODERATE channel — stronger vibration
    manager.createNotificationChannel(
      NotificationChannel("svet_dushi_schedule_moderate", "Умеренные уведомления", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Повтор через 5 минут если не открыто"
        enableVibration(true)
        vibrationPattern = moderateVibrationPattern
      },
    )

    // STRICT channel — aggressive vibration, visible on lock screen
    manager.createNotificationChannel(
      NotificationChannel("svet_dushi_schedule_strict", "Строгие уведомления", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Нельзя смахнуть, требует действия"
        enableVibration(true)
        vibrationPattern = strictVibrationPattern
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        setBypassDnd(true) // Bypass Do Not Disturb
      },
    )

    // Choose channel, vibration, persistence and repeat interval based on level
    val (channelId, vibrationPattern, persistent, repeatInterval) =
      when (strictnessLevel) {
        "strict" -> Quadruple("svet_dushi_schedule_strict", strictVibrationPattern, true, 3) // Repeat every 3 min
        "moderate" -> Quadruple("svet_dushi_schedule_moderate", moderateVibrationPattern, false, 5) // Repeat every 5 min
        else -> Quadruple("svet_dushi_schedule_gentle", gentleVibrationPattern, false, 0) // No repeat
      }

    // Vibrate immediately
    val vibrator =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
    // Passing -1 plays the waveform once without looping.
    vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1))

    // Intent to open app
    val mainIntent =
      PendingIntent.getActivity(
        context,
        eventId.hashCode(),
        Intent(context, MainActivity::class.java).apply {
          // CLEAR_TASK works only together with NEW_TASK; the tap replaces any existing task with
          // a fresh MainActivity.
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    // Build notification based on strictness
    val builder =
      NotificationCompat.Builder(context, channelId)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setPriority(
          when (strictnessLevel) {
            "strict" -> NotificationCompat.PRIORITY_MAX
            "moderate" -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
          },
        ).setContentIntent(mainIntent)
        .setAutoCancel(!persistent) // Can't dismiss for strict
        .setOngoing(persistent) // Ongoing = cannot be dismissed
        .setVibrate(vibrationPattern)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

    // Add action button for the strict level
    if (persistent) {
      // Only strict notifications get this action, since they are ongoing and cannot be swiped
      // away.
      val dismissIntent =
        PendingIntent.getBroadcast(
          context,
          eventId.hashCode() + 1000,
          Intent(context, ScheduleAcceptReceiver::class.java).apply {
            // This equals the id passed to notify below, where a later delivery for the same
            // event, repeats included, replaces the shown notification.
            putExtra("notificationId", eventId.hashCode())
          },
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

      builder.addAction(
        android.R.drawable.ic_menu_close_clear_cancel,
        "✓ Принято",
        dismissIntent,
      )
    }

    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(eventId.hashCode(), builder.build())

    // Schedule repeat for moderate/strict
    if (repeatInterval > 0) {
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // The repeat carries the same level, so when it fires it schedules another; a newer repeat
      // for the same event replaces the pending one because the request code and component match.
      val repeatIntent =
        Intent(context, ScheduleReceiver::class.java).apply {
          putExtra("title", intent.getStringExtra("title"))
          // A repeat of a repeat drops the prefix that it received, so it shows only once.
          putExtra("message", "⚠️ Напоминание: ${intent.getStringExtra("message")?.removePrefix("⚠️ Напоминание: ")}")
          putExtra("eventId", eventId)
          // originalTime is not copied, so a repeat's rescheduleNextDay returns at once and leaves
          // the daily alarm alone.
          putExtra("strictnessLevel", intent.getStringExtra("strictnessLevel"))
        }
      val repeatPending =
        PendingIntent.getBroadcast(
          context,
          eventId.hashCode() + 5000,
          repeatIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

      // Minutes become milliseconds in Long arithmetic: 3 gives 180000 ms, 5 gives 300000 ms.
      val triggerTime = System.currentTimeMillis() + (repeatInterval * 60 * 1000L)
      alarmManager.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        triggerTime,
        repeatPending,
      )
    }

    // Also reschedule ourselves for next day
    rescheduleNextDay(context, intent, eventId)
  }

  /**
   * Schedules only when originalTime splits on ':' into exactly two integers: "07:30" gives 7 and
   * 30, while "07:30:00" or a missing extra returns. The new alarm carries originalTime again, so
   * each daily delivery sets up the next.
   */
  private fun rescheduleNextDay(
    context: Context,
    originalIntent: Intent,
    eventId: String,
  ) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val originalTime = originalIntent.getStringExtra("originalTime") ?: return
    val timeParts = originalTime.split(":")
    if (timeParts.size != 2) return

    val hour = timeParts[0].toIntOrNull() ?: return
    val minute = timeParts[1].toIntOrNull() ?: return

    val newIntent =
      Intent(context, ScheduleReceiver::class.java).apply {
        putExtra("title", originalIntent.getStringExtra("title"))
        putExtra("message", originalIntent.getStringExtra("message"))
        putExtra("eventId", eventId)
        putExtra("strictnessLevel", originalIntent.getStringExtra("strictnessLevel"))
        putExtra("originalTime", originalTime)
      }

    // Same component and request code as the previous daily alarm for this event, so it replaces
    // that alarm instead of adding one.
    val pendingIntent =
      PendingIntent.getBroadcast(
        context,
        eventId.hashCode(),
        newIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    // Tomorrow counts from now: firing at 07:30 on the 10th for "07:30" gives 07:30:00 on the
    // 11th, with milliseconds kept from the current time.
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_YEAR, 1)
    calendar.set(Calendar.HOUR_OF_DAY, hour)
    calendar.set(Calendar.MINUTE, minute)
    calendar.set(Calendar.SECOND, 0)

    alarmManager.setExactAndAllowWhileIdle(
      AlarmManager.RTC_WAKEUP,
      calendar.timeInMillis,
      pendingIntent,
    )
  }

  /**
   * Each pattern starts with a 0 ms delay; gentle lasts 250 ms in all, moderate 800 ms, strict
   * 1800 ms.
   */
  companion object {
    // Vibration patterns (ms off, ms on, ms off, ...)
    @JvmField
    val gentleVibrationPattern = longArrayOf(0, 100, 50, 100) // Soft double tap

    @JvmField
    val moderateVibrationPattern = longArrayOf(0, 200, 100, 200, 100, 200) // Triple pulse

    @JvmField
    val strictVibrationPattern = longArrayOf(
      0, 300, 200,
      300, 200, 300, 200, 300,
    ) // Long pulses
  }
}
