/*
 * Posts a reminder notification built from a broadcast's title and message extras, with fixed
 * fallbacks when either is missing, on the reminders channel that MainActivity creates.
 */
package com.renmetra.svetdushi

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * Receiver для показа уведомлений напоминаний
 */
class ReminderReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Свет Души"
        val message = intent.getStringExtra("message") ?: "Время для практики"
        
        // Intent для открытия приложения
        val mainIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Создаём уведомление
        val notification = NotificationCompat.Builder(context, "svet_dushi_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(mainIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is the current time cut to an Int, so reminders posted at different moments stack
        // rather than replace each other; all share one tap PendingIntent, since the request code
        // is always 0.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
