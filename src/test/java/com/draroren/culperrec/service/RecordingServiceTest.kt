/*
 * Drives RecordingService on its own through Robolectric's service controller, with no activity or
 * binding: each command is an intent given straight to onStartCommand. It checks the foreground
 * notification and its per-second update, and the finished MediaStore row after a stop. It also
 * checks a start refused for lack of microphone permission, and a stop sent while the video setup
 * waits for a preview. JUnit builds a new instance per test, so each test has its own created
 * service.
 */
package com.draroren.culperrec.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore

import com.draroren.culperrec.stubs.Devices
import com.draroren.culperrec.stubs.SystemHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(RecordingService::class.java).create()
    private val service = controller.get()

    /**
     * Every command carries a type, the stop too, with flags 0 and start id 1 each time.
     */
    private fun command(action: String, type: RecordingType = RecordingType.AUDIO) {
        controller.withIntent(
            Intent(app, RecordingService::class.java)
                .setAction(action)
                .putExtra(RecordingService.EXTRA_RECORDING_TYPE, type.name)
        ).startCommand(0, 1)
    }

    @Test
    fun audioRecordingShowsItsNotificationAndSavesAFinishedRow() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        command(RecordingService.ACTION_START_RECORDING)
        assertTrue(service.isRecording.value)
        val notification = shadowOf(service).lastForegroundNotification
        // 1001 is NotificationHelper.NOTIFICATION_ID.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Recording audio", shadowOf(notification).contentTitle)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each pass advances the main looper's clock by one second: elapsed time reads 1, 2 and 3,
        // and the text reads 00:01 to 00:03. The string template works only below ten.
        for (second in 1L..3L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(second, service.elapsedTime.value)
            assertEquals("00:0$second", shadowOf(notifications.getNotification(1001)).contentText)
        }

        command(RecordingService.ACTION_STOP_RECORDING)
        assertFalse(service.isRecording.value)
        // Stopping removes the notification.
        assertEquals(0, notifications.size())
        val projection = arrayOf(
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING
        )
        // Expects exactly one audio row: under Music, named by date and time with an .m4a ending,
        // no longer pending, and equal to outputFile as path plus name.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertTrue(it.getString(0).startsWith("Music"))
            assertTrue(it.getString(1).matches(Regex("REC_\\d{8}_\\d{6}\\.m4a.*")))
            assertEquals(0, it.getInt(2))
            assertEquals(it.getString(0) + it.getString(1), service.outputFile.value)
        }
    }

    @Test
    fun startWithoutMicrophonePermissionRecordsNothing() {
        val messages = mutableListOf<String>()
        // Unconfined starts the collector at once, so it subscribes before the command and catches
        // the messages emitted during it.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { service.error.collect { messages.add(it) } }
        command(RecordingService.ACTION_START_RECORDING)
        collector.cancel()
        // Without the RECORD_AUDIO grant the service stays idle.
        assertFalse(service.isRecording.value)
        assertEquals(listOf("Required permissions not granted"), messages)
    }

    @Test
    fun stopWhileVideoSetupWaitsForThePreviewLeavesNothingRunning() {
        // The camera and permissions exist but no preview surface is shown, so the video setup
        // waits; the stop must end it cleanly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        Devices.addBackCamera(app)
        val messages = mutableListOf<String>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { service.error.collect { messages.add(it) } }
        command(RecordingService.ACTION_START_RECORDING, RecordingType.VIDEO)
        // The setup on the background thread has made its entry and now waits for a preview.
        var tries = 0
        // Polls up to 100 times at 10 ms; if outputFile is still null after about a second, the
        // stop is sent anyway.
        while (service.outputFile.value == null && tries++ < 100) Thread.sleep(10)
        command(RecordingService.ACTION_STOP_RECORDING)
        // settle idles every looper, the service's background one included, until none has work
        // left.
        SystemHost(app).settle()
        // Two more seconds let any delayed main-thread work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        collector.cancel()

        assertEquals(emptyList<String>(), messages)
        assertFalse(service.isRecording.value)
        assertEquals(0L, service.elapsedTime.value)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        assertFalse(service.readLog().contains("Camera opened"))
    }
}
