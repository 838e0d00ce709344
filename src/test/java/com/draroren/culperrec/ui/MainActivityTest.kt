/*
 * Runs MainActivity with the real RecordingService; SystemHost plays the system's part, and
 * SystemDialogs and Devices play the dialogs and hardware. Each test opens the screen, answers its
 * dialogs, clicks buttons by label and reads the texts by position: status first, elapsed time
 * second, file third, message last. The service's log and the MediaStore rows confirm what
 * happened underneath.
 */
package com.draroren.culperrec.ui

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.SurfaceView

import androidx.lifecycle.ViewModelProvider

import com.draroren.culperrec.click
import com.draroren.culperrec.screenTexts
import com.draroren.culperrec.screenViews
import com.draroren.culperrec.stubs.Devices
import com.draroren.culperrec.stubs.SystemDialogs
import com.draroren.culperrec.stubs.SystemHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new host per test, since JUnit creates an instance per test.
     */
    private val host = SystemHost(app)

    /**
     * Answers the permission request that onCreate makes; grant false denies all of it.
     */
    private fun open(grant: Boolean = true): MainActivity {
        val activity = host.launch().get()
        SystemDialogs.answerPermissions(activity, grant)
        return activity
    }

    /** The shown file, which must be the MediaStore row's path and name. */
    private fun savedFile(activity: MainActivity, collection: Uri): String {
        val projection = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
        // Fails unless the collection holds exactly one row, and the screen's third text must show
        // that row.
        val saved = app.contentResolver.query(collection, projection, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            it.getString(0) + it.getString(1)
        }
        assertEquals("File: $saved", screenTexts(activity)[2])
        return saved
    }

    /**
     * Throws if no service is running.
     */
    private fun log(): String = host.service!!.readLog()

    @Test
    fun launchShowsIdleAndRecordsThePermissionAnswers() {
        val activity = open(grant = false)
        // Uses the same store as the activity's own lookup, so this is the activity's view model.
        val viewModel = ViewModelProvider(activity)[RecordingViewModel::class.java]
        assertEquals("Idle", screenTexts(activity)[0])
        // SystemHost binds during launch, so the service is already set here.
        assertTrue(viewModel.service.value != null)
        assertFalse(viewModel.audioPermission.value)

        // A second answer, granting everything, updates both stored permissions.
        SystemDialogs.answerPermissions(activity, true)
        assertTrue(viewModel.audioPermission.value)
        assertTrue(viewModel.cameraPermission.value)
    }

    @Test
    fun audioRecordingTicksAndShowsTheSavedFile() {
        val activity = open()
        click(activity, host, "Record audio")
        // Two seconds on the main looper's clock show as 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        host.settle()
        assertEquals(listOf("Recording AUDIO", "00:02"), screenTexts(activity).take(2))

        click(activity, host, "Stop")
        assertEquals("Idle", screenTexts(activity)[0])
        assertTrue(savedFile(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).startsWith("Music"))
    }

    @Test
    fun videoRecordingUsesTheCameraAndThePreview() {
        Devices.addBackCamera(app)
        val activity = open()
        // The surface is shown before the click, so the video setup finds a preview, unlike in
        // RecordingServiceTest's stop case.
        Devices.showSurface(screenViews(activity).filterIsInstance<SurfaceView>().single())
        click(activity, host, "Record video")
        assertEquals("Recording VIDEO", screenTexts(activity)[0])
        // 0 is the id that Devices.addBackCamera registers.
        assertTrue(log().contains("Camera opened: 0"))
        assertTrue(log().contains("Camera capture session configured, recorder started"))

        click(activity, host, "Stop")
        val saved = savedFile(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        // The path may or may not end in a slash.
        assertTrue(saved.matches(Regex("Movies/?REC_\\d{8}_\\d{6}\\.mp4")))
    }

    /**
     * The click starts the consent activity; the answer comes back through onActivityResult, which
     * sends the start intent that settle delivers.
     */
    private fun recordScreen(consent: Boolean): MainActivity {
        val activity = open()
        click(activity, host, "Record screen")
        SystemDialogs.answerScreenCapture(activity, consent)
        host.settle()
        return activity
    }

    @Test
    fun screenRecordingAfterConsent() {
        val activity = recordScreen(consent = true)
        assertEquals("Recording SCREEN_AUDIO", screenTexts(activity)[0])
        assertTrue(log().contains("virtualDisplay=VirtualDisplay"))

        click(activity, host, "Stop")
        assertTrue(savedFile(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).startsWith("Movies"))
    }

    @Test
    fun refusedScreenConsentIsReported() {
        val activity = recordScreen(consent = false)
        assertEquals("Idle", screenTexts(activity)[0])
        // A refusal is reported in the message view.
        assertEquals("Screen capture permission was not granted", screenTexts(activity).last())
        assertFalse(ViewModelProvider(activity)[RecordingViewModel::class.java].screenCapturePermission.value)
    }

    @Test
    fun missingCameraIsShown() {
        // No camera is added here, so the video start fails.
        val activity = open()
        click(activity, host, "Record video")
        assertEquals("Idle", screenTexts(activity)[0])
        assertEquals("No camera found", screenTexts(activity).last())
    }

    @Test
    fun logIsShownOnRequest() {
        val activity = open()
        click(activity, host, "Log")
        assertTrue(screenTexts(activity).last().contains("Service onCreate"))
    }

    @Test
    fun leavingWhileRecordingKeepsRecordingAndLeavingIdleStopsTheService() {
        val first = host.launch()
        SystemDialogs.answerPermissions(first.get(), true)
        click(first.get(), host, "Record audio")
        // The activity is torn down while recording: the service, started by intent, survives the
        // last unbind, and a new launch finds the same one.
        first.pause().stop().destroy()
        host.settle()
        val service = host.service!!
        assertTrue(service.isRecording.value)

        val back = host.launch()
        assertTrue(host.service === service)
        assertEquals("Recording AUDIO", screenTexts(back.get())[0])
        click(back.get(), host, "Stop")
        // Leaving after a stop leaves the service stopped with nothing bound, so SystemHost
        // destroys it.
        back.pause().stop().destroy()
        host.settle()
        assertNull(host.service)
    }

    @Test
    fun backCameraIsPreferredOverTheFirst() {
        // A front camera is registered first under the id front; the log must still name the back
        // camera, 0.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("front", front)
        Devices.addBackCamera(app)
        val activity = open()
        click(activity, host, "Record video")
        assertTrue(log().contains("Camera opened: 0"))
    }

    @Test
    fun aSecondStartWhileRecordingIsIgnored() {
        Devices.addBackCamera(app)
        val activity = open()
        click(activity, host, "Record audio")
        // A video start during an audio recording changes nothing and is logged as ignored.
        click(activity, host, "Record video")
        assertEquals("Recording AUDIO", screenTexts(activity)[0])
        assertTrue(log().contains("startRecording ignored: already recording"))
    }
}
