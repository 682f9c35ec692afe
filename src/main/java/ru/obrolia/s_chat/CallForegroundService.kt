/*
 * Runs as the call's foreground service. Each start reads the video and screenShare extras, picks
 * the notification text and promotes itself with an ongoing notification under id 1. Screen share
 * wins when both extras are set, and the system does not restart the service after killing it.
 */
package ru.obrolia.s_chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps a call running in the foreground, with an ongoing notification that says what runs. */
class CallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or extra counts as false.
    val video = intent?.getBooleanExtra("video", false) ?: false
    val screenShare = intent?.getBooleanExtra("screenShare", false) ?: false
    val text = when {
      screenShare -> "Идёт демонстрация экрана"
      video -> "Идёт видеозвонок"
      else -> "Идёт звонок"
    }
    // From API 26 a notification needs a channel, and creating the same channel id again adds no
    // second one, so this runs on every start.
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
          NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(this, "calls")
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      }
    val notification =
      builder
        .setSmallIcon(android.R.drawable.sym_action_call)
        .setContentTitle("S-Chat")
        .setContentText(text)
        .setOngoing(true)
        .build()
    // Only from API 29 can screen share be declared as the media projection type through
    // startForeground.
    if (screenShare && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    } else {
      startForeground(1, notification)
    }
    return START_NOT_STICKY
  }
}
