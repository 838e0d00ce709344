/*
 * Builds the ongoing notification of a running recording, titled with its kind and showing the
 * elapsed time. It reposts the notification under a fixed id, so each update replaces the last
 * one. Constructing the helper registers the channel, so the channel exists before any
 * notification is built or posted.
 */
package com.draroren.culperrec.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.draroren.culperrec.R
import com.draroren.culperrec.service.RecordingType
import com.draroren.culperrec.ui.MainActivity

/** The ongoing notification of a running recording: its kind and the elapsed time. */
class NotificationHelper(private val context: Context) {

    /**
     * formatElapsed keeps counting minutes past the hour: 3725 seconds gives 62:05.
     */
    companion object {
        const val CHANNEL_ID = "recording"
        /** The id RecordingService starts the foreground notification with. */
        const val NOTIFICATION_ID = 1001

        /** Elapsed seconds as mm:ss. */
        fun formatElapsed(seconds: Long): String = String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Registering an existing channel id again makes no second channel; low importance keeps the
     * notification silent.
     */
    init {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * The when is exhaustive, so a new RecordingType fails to compile until it gets a label.
     */
    fun buildNotification(type: RecordingType, elapsedSeconds: Long): Notification {
        val kind = when (type) {
            RecordingType.AUDIO -> "audio"
            RecordingType.VIDEO -> "video"
            RecordingType.SCREEN_AUDIO -> "screen + audio"
        }
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Recording $kind")
            .setContentText(formatElapsed(elapsedSeconds))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Posts with its own context argument, not the field; the same id replaces the notification
     * already shown.
     */
    fun updateNotification(context: Context, type: RecordingType, elapsedSeconds: Long) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, buildNotification(type, elapsedSeconds))
    }
}
