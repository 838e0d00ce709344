/*
 * Shows the recording state and sends RecordingService its commands as start and stop intents. The
 * binding, held from onStart to onStop, only hands over the preview surface, collects error
 * messages and reads the log. The view model holds the bound service, the permission answers and
 * the state that one coroutine mirrors into the text views. Screen recording first asks the
 * system's consent activity, whose answer travels to the service inside the start intent.
 */
package com.draroren.culperrec.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.draroren.culperrec.service.RecordingService
import com.draroren.culperrec.service.RecordingType
import com.draroren.culperrec.utils.NotificationHelper

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The launcher screen: binds RecordingService, starts and stops recordings, shows their state. */
class MainActivity : Activity(), ViewModelStoreOwner {

    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 1
    }

    /**
     * Plain Activity has no store, so each instance makes its own: the view model lives only as
     * long as this activity object.
     */
    override val viewModelStore = ViewModelStore()
    private lateinit var viewModel: RecordingViewModel
    private val scope = MainScope()
    /**
     * Collects the current binding's errors; it is cancelled on disconnect and in onStop.
     */
    private var errorJob: Job? = null

    private lateinit var statusView: TextView
    private lateinit var elapsedView: TextView
    private lateinit var fileView: TextView
    private lateinit var messageView: TextView
    /**
     * Kept because the surface and the binding can arrive in either order; whichever comes second
     * hands it to the service.
     */
    private var previewSurface: Surface? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only an in-process LocalBinder works here; any other binder throws
            // ClassCastException.
            val service = (binder as RecordingService.LocalBinder).getService()
            viewModel.setService(service)
            service.setPreviewSurface(previewSurface)
            errorJob = scope.launch { service.error.collect { messageView.text = it } }
        }

        // Android calls this only when the service's process is lost, not on unbindService, so
        // onStop repeats this cleanup.
        override fun onServiceDisconnected(name: ComponentName?) {
            errorJob?.cancel()
            viewModel.setService(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[RecordingViewModel::class.java]

        statusView = TextView(this)
        elapsedView = TextView(this)
        fileView = TextView(this)
        messageView = TextView(this)
        val previewView = SurfaceView(this)
        previewView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                previewSurface = holder.surface
                // With no service bound yet, onServiceConnected hands the surface over instead.
                viewModel.service.value?.setPreviewSurface(previewSurface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                previewSurface = null
                viewModel.service.value?.setPreviewSurface(null)
            }
        })
        // The tests' screenTexts relies on this order: status first, file third, and the message
        // view last among the texts, since the preview is not a TextView.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusView)
            addView(elapsedView)
            addView(fileView)
            addView(button("Record audio") { startRecording(RecordingType.AUDIO) })
            addView(button("Record video") { startRecording(RecordingType.VIDEO) })
            addView(button("Record screen") {
                // No intent goes to the service yet: the consent activity's answer comes back in
                // onActivityResult, which starts the recording.
                val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    RecordingService.REQUEST_CODE_SCREEN_CAPTURE
                )
            })
            addView(button("Stop") {
                // Stopping goes by intent, like starting, so it reaches the service whether or not
                // it is bound, and creates it if it is not running.
                startService(
                    Intent(this@MainActivity, RecordingService::class.java)
                        .setAction(RecordingService.ACTION_STOP_RECORDING)
                )
            })
            // With no bound service the text is set to null, which a TextView shows as empty.
            addView(button("Log") { messageView.text = viewModel.service.value?.readLog() })
            addView(messageView)
            addView(previewView, LinearLayout.LayoutParams(480, 640))
        })

        scope.launch {
            // combine waits until all four flows have a value, then reruns the block on every
            // change; collect only keeps it running.
            combine(
                viewModel.isRecording, viewModel.recordingType, viewModel.elapsedTime, viewModel.outputFile
            ) { recording, type, elapsed, file ->
                statusView.text = if (recording) "Recording ${type.name}" else "Idle"
                // For example, 125 seconds shows as 02:05.
                elapsedView.text = NotificationHelper.formatElapsed(elapsed)
                fileView.text = file?.let { "File: $it" } ?: ""
            }.collect {}
        }

        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is asked for only
        // there; its answer is not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        requestPermissions(permissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    // A plain start: the screen is in the foreground, and a refused start never calls
    // startForeground, which a foreground-service start would be killed for.
    private fun startRecording(type: RecordingType, extras: Intent.() -> Unit = {}) {
        // extras runs last, so the screen-capture start adds its result code and data to this same
        // intent.
        startService(
            Intent(this, RecordingService::class.java)
                .setAction(RecordingService.ACTION_START_RECORDING)
                .putExtra(RecordingService.EXTRA_RECORDING_TYPE, type.name)
                .apply(extras)
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE_PERMISSIONS) return
        permissions.forEachIndexed { i, permission ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            when (permission) {
                Manifest.permission.RECORD_AUDIO -> viewModel.setAudioPermission(granted)
                Manifest.permission.CAMERA -> viewModel.setCameraPermission(granted)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RecordingService.REQUEST_CODE_SCREEN_CAPTURE) return
        // The service checks the answer itself and reports a refusal through its error flow.
        viewModel.setScreenCapturePermission(resultCode == RESULT_OK)
        startRecording(RecordingType.SCREEN_AUDIO) {
            putExtra(RecordingService.EXTRA_RESULT_CODE, resultCode)
            putExtra(RecordingService.EXTRA_RESULT_DATA, data)
        }
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, RecordingService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // unbindService does not call onServiceDisconnected, so the error collector and the view
        // model's service are cleared here first.
        errorJob?.cancel()
        viewModel.setService(null)
        unbindService(connection)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // Clearing runs the view model's onCleared.
        viewModelStore.clear()
    }
}
