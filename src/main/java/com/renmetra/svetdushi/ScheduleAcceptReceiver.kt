package com.renmetra.svetdushi

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import app.bridge.BaseReceiver

/**
 * "✓ Принято" on a strict schedule notification: removes that notification and the repeat alarm
 * that the same event set, so the reminder stops.
 */
class ScheduleAcceptReceiver : BaseReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val notificationId = intent.getIntExtra("notificationId", 0)
    context.getSystemService(NotificationManager::class.java).cancel(notificationId)

    // ScheduleReceiver sets its repeat with the request code notificationId + 5000.
    val repeatPending =
      PendingIntent.getBroadcast(
        context,
        notificationId + 5000,
        Intent(context, ScheduleReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      ) ?: return
    context.getSystemService(AlarmManager::class.java).cancel(repeatPending)
    repeatPending.cancel()
  }
}
