/*
 * Runs a foreground service that records microphone audio, camera video with audio, or the screen
 * with microphone audio into MP4 containers. Output goes through a MediaStore row on Android 10
 * and later, or to a file in a public directory on older versions. A start intent, or a bound
 * client calling startScreenRecording, picks the type. startRecording then checks permissions,
 * publishes the state flows, takes a wake lock and enters the foreground before handing off to one
 * of three start paths. Video setup runs on a HandlerThread and chains openCamera,
 * createCaptureSession and the recorder start through camera callbacks, while audio and screen
 * setup run inline. Each failure emits to error and calls stopRecording, which finalizes or
 * deletes the output, releases every resource and stops the service once no client is bound.
 */
package com.draroren.culperrec.service

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.draroren.culperrec.utils.NotificationHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Clients either send start and stop intents or bind through LocalBinder and observe the
 * StateFlows and the error SharedFlow directly.
 */
class RecordingService : Service() {

    companion object {
        const val ACTION_START_RECORDING = "com.draroren.culperrec.action.START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.draroren.culperrec.action.STOP_RECORDING"
        /**
         * onStartCommand compares this extra against RecordingType names, so a missing or
         * unrecognized value records AUDIO.
         */
        const val EXTRA_RECORDING_TYPE = "com.draroren.culperrec.extra.RECORDING_TYPE"
        const val EXTRA_RESULT_CODE = "com.draroren.culperrec.extra.RESULT_CODE"
        const val EXTRA_RESULT_DATA = "com.draroren.culperrec.extra.RESULT_DATA"
        const val REQUEST_CODE_SCREEN_CAPTURE = 1001
    }

    /**
     * The same binder instance is returned to every client, and getService hands out this service
     * so clients can call its public methods and collect its flows.
     */
    private val binder = LocalBinder()

    // Service scope
    private val serviceJob = SupervisorJob()
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failing child, such as the timer,
     * from cancelling the scope. onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    // Recording state
    private val _isRecording = MutableStateFlow(false)
    /**
     * Set to true before any hardware setup and set back to false only at the end of
     * stopRecording. It guards both startRecording, where a second start is ignored, and
     * stopRecording, where a stop with nothing running returns at once.
     */
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _recordingType = MutableStateFlow(RecordingType.AUDIO)
    val recordingType: StateFlow<RecordingType> = _recordingType.asStateFlow()

    /**
     * Whole seconds since the recorder started, reset to 0 at each start and advanced by
     * startTimer.
     */
    private val _elapsedTime = MutableStateFlow(0L)
    val elapsedTime: StateFlow<Long> = _elapsedTime.asStateFlow()

    /**
     * Holds the planned location during setup, either relative directory plus name or an absolute
     * path. After a successful stop on Android 10 and later it holds the name read back from
     * MediaStore. A failed stop sets it to null.
     */
    private val _outputFile = MutableStateFlow<String?>(null)
    val outputFile: StateFlow<String?> = _outputFile.asStateFlow()

    /**
     * With no replay, a client that subscribes late misses earlier messages. The buffer of 5 lets
     * non-suspending callbacks use tryEmit, and a message is lost only when five are already
     * waiting for a slow collector.
     */
    private val _error = MutableSharedFlow<String>(extraBufferCapacity = 5)
    val error: SharedFlow<String> = _error.asSharedFlow()

    // MediaProjection fields for SCREEN_AUDIO recording
    private var mediaProjectionResultCode: Int = Activity.RESULT_CANCELED
    /**
     * Filled by onStartCommand extras, setMediaProjectionResult or startScreenRecording, and read
     * by hasPermissions and startScreenRecordingInternal. Nothing clears it after a recording
     * ends, so a later screen start reuses the same pair.
     */
    private var mediaProjectionResultData: Intent? = null

    /**
     * Stores the pair without checking it. isScreenCaptureGranted and hasPermissions perform the
     * check later.
     */
    fun setMediaProjectionResult(resultCode: Int, resultData: Intent?) {
        mediaProjectionResultCode = resultCode
        mediaProjectionResultData = resultData
    }

    fun isScreenCaptureGranted(): Boolean =
        mediaProjectionResultCode == Activity.RESULT_OK && mediaProjectionResultData != null

    // >>> DIAGNOSTIC: fichier log simple
    private fun writeLog(msg: String) {
        // Appends a timestamped line to a text file in the app-specific external files directory.
        // Any exception is swallowed, so logging never interrupts recording.
        try {
            val f = File(getExternalFilesDir(null), "culperrec_log.txt")
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            f.appendText("$ts $msg\n")
        } catch (_: Exception) {}
    }

    /**
     * Called only at the start of the screen path. Lines written earlier in the same start,
     * including those from onStartCommand and startRecording, are erased with the rest of the
     * file.
     */
    private fun clearLog() {
        try {
            val f = File(getExternalFilesDir(null), "culperrec_log.txt")
            if (f.exists()) f.delete()
        } catch (_: Exception) {}
    }

    /**
     * Returns the whole log, or a fixed French message when the file is absent or cannot be read.
     */
    fun readLog(): String {
        return try {
            val f = File(getExternalFilesDir(null), "culperrec_log.txt")
            if (f.exists()) f.readText() else "Pas de log"
        } catch (e: Exception) {
            "Erreur lecture log: ${e.message}"
        }
    }

    // Recording components
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Only one output target is used per recording. setupOutputFile fills the URI and the
     * descriptor on Android 10 and later, or this legacy File on older versions, and stopRecording
     * clears them.
     */
    private var currentOutputFile: File? = null
    private var currentOutputUri: Uri? = null
    private var currentOutputPFD: ParcelFileDescriptor? = null
    /**
     * Per-second counter coroutine, replaced on each startTimer and cancelled first in
     * stopRecording.
     */
    private var timerJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Camera
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * The MediaRecorder input surface in video mode. It is filled only after prepare() and is the
     * fixed target of every camera capture request.
     */
    private var recorderSurface: Surface? = null

    // Screen capture
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Screen dimensions are rounded down to even values before they reach the recorder and the
     * virtual display.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var screenDensity = 0

    // Preview
    private var previewSurface: Surface? = null

    // Notification
    private lateinit var notificationHelper: NotificationHelper

    // Background handler
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    /**
     * Counts active bindings, raised by onBind and onRebind and lowered by onUnbind. Both onUnbind
     * and stopRecording call stopSelf only when this reaches 0.
     */
    private var boundClients = 0

    inner class LocalBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
        startBackgroundThread()
        // >>> DIAGNOSTIC
        writeLog("Service onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts a sticky service, but this service always
        // returns START_NOT_STICKY.
        writeLog("onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_START_RECORDING -> {
                val typeName = intent?.getStringExtra(EXTRA_RECORDING_TYPE)
                // Maps the string extra to the enum. For example "VIDEO" gives VIDEO, while null
                // or any other text gives AUDIO.
                val recordingType = when (typeName) {
                    RecordingType.VIDEO.name -> RecordingType.VIDEO
                    RecordingType.SCREEN_AUDIO.name -> RecordingType.SCREEN_AUDIO
                    else -> RecordingType.AUDIO
                }
                if (recordingType == RecordingType.SCREEN_AUDIO) {
                    // A missing result code defaults to RESULT_CANCELED, so an intent without
                    // extras fails this check, emits an error and records nothing.
                    val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
                    @Suppress("DEPRECATION")
                    val resultData = intent?.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
                    writeLog("onStartCommand SCREEN_AUDIO resultCode=$resultCode resultData=$resultData")
                    if (resultCode != Activity.RESULT_OK || resultData == null) {
                        writeLog("Screen capture permission not granted: resultCode=$resultCode")
                        _error.tryEmit("Screen capture permission was not granted")
                        return START_NOT_STICKY
                    }
                    // Stored here so that hasPermissions and startScreenRecordingInternal see the
                    // granted pair.
                    mediaProjectionResultCode = resultCode
                    mediaProjectionResultData = resultData
                }
                startRecording(recordingType)
            }
            ACTION_STOP_RECORDING -> {
                stopRecording()
            }
        }
        // If the process is killed, the system does not recreate the service to resume a
        // recording.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        // Each new binding counts, and onUnbind lowers the count again.
        boundClients++
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true from onUnbind makes the system call onRebind for later bindings, which
        // keeps the count balanced. While recording continues, only stopRecording can end the
        // service.
        boundClients--
        if (boundClients == 0 && !_isRecording.value) {
            stopSelf()
        }
        return true
    }

    override fun onRebind(intent: Intent?) {
        boundClients++
        super.onRebind(intent)
    }

    /**
     * Bound clients use this path instead of the intent, so no validity check happens here. A
     * cancelled result is rejected later by hasPermissions with a generic permission error.
     */
    fun startScreenRecording(resultCode: Int, resultData: Intent) {
        writeLog("startScreenRecording (direct bind) resultCode=$resultCode")
        mediaProjectionResultCode = resultCode
        mediaProjectionResultData = resultData
        startRecording(RecordingType.SCREEN_AUDIO)
    }

    fun setPreviewSurface(surface: Surface?) {
        // Matching is by identity, so passing the same surface again does nothing.
        if (previewSurface == surface) return
        previewSurface = surface
        // If recording with Camera2 video, recreate the session to include/remove preview surface
        if (_isRecording.value && _recordingType.value == RecordingType.VIDEO && captureSession != null) {
            backgroundHandler?.post {
                recreateCaptureSession()
            }
        }
    }

    private fun startRecording(type: RecordingType) {
        // A second start while a recording is running is ignored, including one of a different
        // type.
        if (_isRecording.value) {
            writeLog("startRecording ignored: already recording")
            return
        }
        if (!hasPermissions(type)) {
            writeLog("startRecording: missing permissions for $type")
            _error.tryEmit("Required permissions not granted")
            return
        }

        // The state is published before any hardware is touched, so the failure paths'
        // stopRecording calls pass its isRecording guard and clean up.
        _recordingType.value = type
        _outputFile.value = null
        _elapsedTime.value = 0L
        _isRecording.value = true

        // The wake lock is taken before setup and released first thing in stopRecording.
        acquireWakeLock()
        val notification = notificationHelper.buildNotification(type, 0L)
        // From Android 14, startForeground must name service types that match the hardware in use.
        // For example, screen capture combines the media-projection and microphone flags with a
        // bitwise or.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val fgServiceType = when (type) {
                RecordingType.SCREEN_AUDIO -> {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                RecordingType.VIDEO -> {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            startForeground(NotificationHelper.NOTIFICATION_ID, notification, fgServiceType)
        } else {
            startForeground(NotificationHelper.NOTIFICATION_ID, notification)
        }

        writeLog("startRecording type=$type")
        // AUDIO and SCREEN_AUDIO set up synchronously on the calling thread. VIDEO returns at once
        // and continues on the background thread.
        when (type) {
            RecordingType.AUDIO -> startAudioRecording()
            RecordingType.VIDEO -> startVideoRecording()
            RecordingType.SCREEN_AUDIO -> startScreenRecordingInternal()
        }
    }

    // --- AUDIO ONLY ---

    private fun startAudioRecording() {
        // Any exception from setup, prepare() or start() lands in the catch block, which reports
        // it and stops.
        try {
            writeLog("startAudioRecording begin")
            val outputSetup = setupOutputFile(RecordingType.AUDIO)
            // setupOutputFile has already emitted its own error. stopRecording then finds no
            // recorder and takes its failure branch.
            if (!outputSetup) {
                stopRecording()
                return
            }
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output, then prepare() before start().
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // AAC at 128 kbps and 44.1 kHz, with the same values reused for the audio track of
                // both video modes.
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later, output goes through the descriptor that
                    // setupOutputFile opened in "rw" mode, and on older versions through the file
                    // path.
                    setOutputFile(currentOutputPFD!!.fileDescriptor)
                } else {
                    setOutputFile(currentOutputFile!!.absolutePath)
                }
                prepare()
                start()
            }

            writeLog("startAudioRecording started OK")
            // The timer starts only after start() succeeds, so elapsedTime counts actual recording
            // time.
            startTimer()
        } catch (e: Exception) {
            writeLog("startAudioRecording CRASH: ${e.javaClass.simpleName}: ${e.message}")
            _error.tryEmit("Failed to start audio recording: ${e.message}")
            stopRecording()
        }
    }

    // --- VIDEO ---

    private fun startVideoRecording() {
        // Runs on the background thread because the preview wait below sleeps, and the camera
        // callbacks share that thread.
        backgroundHandler?.post {
            try {
                writeLog("startVideoRecording begin")
                val outputSetup = setupOutputFile(RecordingType.VIDEO)
                if (!outputSetup) {
                    stopRecording()
                    return@post
                }

                // Wait for preview surface if not available yet
                var waitCount = 0
                // Waits up to 20 × 50 ms, which is one second, for a preview surface. When none
                // arrives, recording goes ahead without a preview.
                while (previewSurface == null && waitCount < 20) {
                    Thread.sleep(50)
                    waitCount++
                }
                // A stop during the wait has already cleaned up, so nothing more is set up.
                if (!_isRecording.value) return@post

                mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(this)
                } else {
                    @Suppress("DEPRECATION")
                    MediaRecorder()
                }

                mediaRecorder?.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setVideoSource(MediaRecorder.VideoSource.SURFACE)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    // Fixed at 640×480 and 30 fps, with video at 3,000,000 bits per second.
                    setVideoSize(640, 480)
                    setVideoFrameRate(30)
                    setVideoEncodingBitRate(3_000_000)
                    setAudioEncodingBitRate(128000)
                    setAudioSamplingRate(44100)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setOutputFile(currentOutputPFD!!.fileDescriptor)
                    } else {
                        setOutputFile(currentOutputFile!!.absolutePath)
                    }
                    // Set orientation hint for portrait recording
                    setOrientationHint(90)
                    // The recorder is only prepared here. start() waits for createCaptureSession's
                    // onConfigured, once the camera feeds the surface.
                    prepare()
                }

                // With VideoSource.SURFACE, this surface exists only after prepare().
                recorderSurface = mediaRecorder?.surface
                writeLog("startVideoRecording prepared, opening camera")
                openCamera()
            } catch (e: Exception) {
                writeLog("startVideoRecording CRASH: ${e.javaClass.simpleName}: ${e.message}")
                _error.tryEmit("Failed to prepare video recording: ${e.message}")
                stopRecording()
            }
        }
    }

    // --- SCREEN + AUDIO ---

    private fun startScreenRecordingInternal() {
        try {
            // Resets the diagnostic log, so the file then describes only the latest screen
            // attempt.
            clearLog()
            writeLog("startScreenRecordingInternal BEGIN")
            writeLog("resultCode=$mediaProjectionResultCode resultData=$mediaProjectionResultData")

            val outputSetup = setupOutputFile(RecordingType.SCREEN_AUDIO)
            writeLog("setupOutputFile ok=$outputSetup uri=$currentOutputUri pfd=$currentOutputPFD")
            // setupOutputFile has already emitted its own error on failure.
            if (!outputSetup) { stopRecording(); return }

            val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val resultData = mediaProjectionResultData
            if (resultData == null) {
                writeLog("ERROR: resultData is null")
                _error.tryEmit("Screen capture data is missing")
                stopRecording()
                return
            }
            // Turns the consent result into a projection. After a stop, a later screen start
            // reuses the same stored result.
            mediaProjection = projectionManager.getMediaProjection(mediaProjectionResultCode, resultData)
            writeLog("mediaProjection=$mediaProjection")

            if (mediaProjection == null) {
                writeLog("ERROR: mediaProjection is null")
                _error.tryEmit("Failed to obtain MediaProjection")
                stopRecording()
                return
            }

            // Android 14 requires a callback to be registered before capture begins. onStop, such
            // as when capture ends from the system UI, is moved to the main scope before
            // stopRecording runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mediaProjection!!.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() {
                        writeLog("MediaProjection.onStop() called")
                        serviceScope.launch { stopRecording() }
                    }
                }, Handler(mainLooper))
                writeLog("MediaProjection callback registered")
            }

            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            // getRealMetrics covers the full display, including system bars.
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
            screenDensity = metrics.densityDpi

            // Le MediaRecorder exige des dimensions paires
            if (screenWidth % 2 != 0) screenWidth--
            if (screenHeight % 2 != 0) screenHeight--

            writeLog("screen=${screenWidth}x${screenHeight} density=$screenDensity")

            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoSize(screenWidth, screenHeight)
                setVideoFrameRate(30)
                // Screen video is encoded at 4,000,000 bits per second at the full, even-rounded
                // screen resolution.
                setVideoEncodingBitRate(4_000_000)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setOutputFile(currentOutputPFD!!.fileDescriptor)
                } else {
                    setOutputFile(currentOutputFile!!.absolutePath)
                }
                setOrientationHint(0)
                prepare()
            }
            writeLog("MediaRecorder prepared OK")

            // The surface is needed as the virtual display's sink, so a null surface aborts before
            // any display is created.
            val inputSurface = mediaRecorder?.surface ?: run {
                writeLog("ERROR: MediaRecorder surface is null after prepare()")
                _error.tryEmit("MediaRecorder surface is null")
                stopRecording()
                return
            }
            writeLog("MediaRecorder surface OK: $inputSurface")

            // Mirrors the screen into the recorder's input surface at the same size and density.
            // Display callbacks run on the background handler.
            virtualDisplay = mediaProjection!!.createVirtualDisplay(
                "ScreenCapture",
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface, null, backgroundHandler
            )
            writeLog("virtualDisplay=$virtualDisplay")

            if (virtualDisplay == null) {
                writeLog("ERROR: virtualDisplay is null")
                _error.tryEmit("Failed to create VirtualDisplay")
                stopRecording()
                return
            }

            // The recorder starts only once the virtual display exists, so frames arrive as soon
            // as recording begins.
            mediaRecorder?.start()
            writeLog("MediaRecorder started OK !")
            startTimer()

        } catch (e: Exception) {
            writeLog("startScreenRecordingInternal CRASH: ${e.javaClass.simpleName}: ${e.message}")
            e.stackTrace.take(10).forEach { writeLog("  at $it") }
            _error.tryEmit("Screen recording crash: ${e.message}")
            stopRecording()
        }
    }

    @Suppress("MissingPermission")
    private fun openCamera() {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Prefers the first back-facing lens and falls back to the first camera listed. An
            // empty list gives null.
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                facing == CameraCharacteristics.LENS_FACING_BACK
            } ?: cameraManager.cameraIdList.firstOrNull()

            if (cameraId == null) {
                writeLog("openCamera: no camera found")
                _error.tryEmit("No camera found")
                stopRecording()
                return
            }

            // Checked again before opening, because hasPermissions ran earlier and openCamera is a
            // protected call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                writeLog("openCamera: no camera permission")
                _error.tryEmit("Camera permission not granted")
                stopRecording()
                return
            }

            // All three callbacks run on the background thread.
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    writeLog("Camera opened: $cameraId")
                    // A stop while the camera was opening has already cleaned up without it.
                    if (!_isRecording.value) { camera.close(); return }
                    cameraDevice = camera
                    createCaptureSession()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    // Only the device is released here. Unlike onError, this callback emits
                    // nothing and does not call stopRecording.
                    writeLog("Camera disconnected")
                    camera.close()
                    cameraDevice = null
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    // error is the integer code that CameraDevice.StateCallback delivers, and it
                    // is passed through to the log and to the message as it is.
                    writeLog("Camera error: $error")
                    camera.close()
                    cameraDevice = null
                    _error.tryEmit("Camera error: $error")
                    stopRecording()
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            writeLog("openCamera CRASH: ${e.javaClass.simpleName}: ${e.message}")
            _error.tryEmit("Failed to open camera: ${e.message}")
            stopRecording()
        }
    }

    private fun createCaptureSession() {
        // Both the opened device and the prepared recorder surface are required, and the method
        // quietly does nothing if either is missing.
        val camera = cameraDevice ?: return
        val surface = recorderSurface ?: return

        // The recorder surface is always a stream, and the preview is added only when one is set
        // at this moment.
        val surfaces = mutableListOf(surface)
        previewSurface?.let { surfaces.add(it) }

        try {
            @Suppress("DEPRECATION")
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    try {
                        // The record template aims both surfaces at every frame of the repeating
                        // request.
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        request.addTarget(surface)
                        previewSurface?.let { request.addTarget(it) }
                        session.setRepeatingRequest(request.build(), null, backgroundHandler)
                        // The recorder starts only after frames are requested, which keeps the
                        // start of the file free of a gap with no frames.
                        mediaRecorder?.start()
                        writeLog("Camera capture session configured, recorder started")
                        // onConfigured runs on the background thread. Launching in the main scope
                        // keeps timerJob assignment and its cancellation in stopRecording on the
                        // main thread.
                        serviceScope.launch { startTimer() }
                    } catch (e: Exception) {
                        writeLog("createCaptureSession onConfigured CRASH: ${e.message}")
                        _error.tryEmit("Failed to start recording session: ${e.message}")
                        // Any failure in the request or the recorder start ends the whole
                        // recording through stopRecording.
                        stopRecording()
                    }
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    writeLog("createCaptureSession onConfigureFailed")
                    _error.tryEmit("Failed to configure capture session")
                    stopRecording()
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            writeLog("createCaptureSession CRASH: ${e.message}")
            _error.tryEmit("Failed to create capture session: ${e.message}")
            stopRecording()
        }
    }

    /**
     * Rebuilds the session with the current preview while the recorder keeps running. No frames
     * reach the recorder between closing the old session and configuring the new one.
     */
    private fun recreateCaptureSession() {
        val camera = cameraDevice ?: return
        val surface = recorderSurface ?: return

        val surfaces = mutableListOf(surface)
        previewSurface?.let { surfaces.add(it) }

        try {
            // Stops the repeating request before closing, and clears the field so nothing uses the
            // closed session.
            captureSession?.stopRepeating()
            captureSession?.close()
            captureSession = null

            @Suppress("DEPRECATION")
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    try {
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        request.addTarget(surface)
                        previewSurface?.let { request.addTarget(it) }
                        session.setRepeatingRequest(request.build(), null, backgroundHandler)
                    } catch (e: Exception) {
                        // Unlike the first session, failures here are logged or emitted but do not
                        // stop the recording.
                        writeLog("recreateCaptureSession CRASH: ${e.message}")
                    }
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    _error.tryEmit("Failed to recreate capture session")
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            writeLog("recreateCaptureSession outer CRASH: ${e.message}")
        }
    }

    fun stopRecording() {
        // Many failure paths call this, sometimes more than once, and the guard makes every call
        // after the first return early.
        if (!_isRecording.value) return
        writeLog("stopRecording called")

        timerJob?.cancel()
        timerJob = null

        releaseWakeLock()

        // Stop MediaRecorder — c'est ici que le crash peut se produire
        try {
            // A missing recorder throws here, for example when video setup failed before
            // prepare(). It then takes the same path as a failed stop().
            checkNotNull(mediaRecorder) { "no recorder" }.stop()
            writeLog("MediaRecorder stopped")

            // Finalise le fichier (unpend)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The descriptor is closed before IS_PENDING is cleared, and clearing it makes the
                // item visible to other apps.
                currentOutputPFD?.close()
                currentOutputPFD = null
                currentOutputUri?.let { uri ->
                    val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    contentResolver.update(uri, values, null, null)
                    // When the name lookup returns null, the content URI string is reported
                    // instead.
                    val finalName = getDisplayNameOrPathFromUri(uri) ?: uri.toString()
                    _outputFile.value = finalName
                    writeLog("File saved: $finalName")
                }
                currentOutputUri = null
            } else {
                currentOutputFile?.let {
                    _outputFile.value = it.absolutePath
                    writeLog("File saved: ${it.absolutePath}")
                }
                currentOutputFile = null
            }
        } catch (e: Exception) {
            writeLog("stopRecording mediaRecorder.stop() CRASH: ${e.message}")
            // Si stop() échoue, supprimer le fichier vide
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { currentOutputPFD?.close() } catch (_: Exception) {}
                currentOutputPFD = null
                // A failed stop (for example when no frames were ever received) or a missing
                // recorder leaves an unusable file, so the MediaStore row or the legacy file is
                // removed and no output is reported.
                currentOutputUri?.let { contentResolver.delete(it, null, null) }
                currentOutputUri = null
            } else {
                // Below Android 10 the file is deleted by its path, and only if it exists.
                currentOutputFile?.let { if (it.exists()) it.delete() }
                currentOutputFile = null
            }
            _outputFile.value = null
            // On ne re-throw pas — on veut continuer le cleanup normalement
        } finally {
            // The recorder is released on both the success and the failure branch.
            mediaRecorder?.release()
            mediaRecorder = null
        }

        // Cleanup camera
        try {
            // Only the video mode sets these fields, so for the other modes these calls do
            // nothing.
            captureSession?.stopRepeating()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
        } catch (e: Exception) {
            writeLog("stopRecording camera cleanup CRASH: ${e.message}")
        }

        // Cleanup screen
        try {
            // The virtual display is released before the projection that created it is stopped.
            virtualDisplay?.release()
            virtualDisplay = null
            mediaProjection?.stop()
            mediaProjection = null
        } catch (e: Exception) {
            writeLog("stopRecording screen cleanup CRASH: ${e.message}")
        }

        recorderSurface = null
        // Set only after all resources are freed, so observers that see false can start again.
        _isRecording.value = false
        writeLog("stopRecording done")

        // Removes the notification along with the foreground state. The service stops itself only
        // when no client is bound.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (boundClients == 0) {
            stopSelf()
        }
    }

    /**
     * Cancels any earlier timer and counts from 0. Each tick waits a full second before adding
     * one, so 3.5 s after start the value is 3. The notification is refreshed on every tick.
     */
    private fun startTimer() {
        timerJob?.cancel()
        _elapsedTime.value = 0L
        timerJob = serviceScope.launch {
            while (isActive) {
                delay(1000)
                _elapsedTime.value++
                notificationHelper.updateNotification(this@RecordingService, _recordingType.value, _elapsedTime.value)
            }
        }
    }

    private fun acquireWakeLock() {
        // The null check keeps repeated calls from creating a second lock.
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "CulperRec::RecordingWakeLock"
            ).apply {
                // 2 × 60 × 60 × 1000 = 7,200,000 ms. After that the lock lapses by itself, even
                // while recording continues.
                acquire(2 * 60 * 60 * 1000L) // 2 hours max
            }
        }
    }

    private fun releaseWakeLock() {
        // Releases only a held lock, since an expired timeout may already have dropped it, and
        // forgets it either way.
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }

    private fun hasPermissions(type: RecordingType): Boolean {
        // Microphone access is needed by every mode.
        val audioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        return when (type) {
            RecordingType.AUDIO -> audioGranted
            RecordingType.VIDEO -> {
                val cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                audioGranted && cameraGranted
            }
            RecordingType.SCREEN_AUDIO -> {
                // Screen capture is not a runtime permission here. It counts as granted when the
                // stored consent result is RESULT_OK and its data is not null.
                audioGranted && mediaProjectionResultCode == Activity.RESULT_OK && mediaProjectionResultData != null
            }
        }
    }

    private fun setupOutputFile(type: RecordingType): Boolean {
        // Names take the form REC_ plus the yyyyMMdd_HHmmss stamp plus .m4a for audio or .mp4
        // otherwise. Two starts within the same second therefore produce the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val extension = if (type == RecordingType.AUDIO) ".m4a" else ".mp4"
        val mimeType = if (type == RecordingType.AUDIO) "audio/mp4" else "video/mp4"
        val directory = if (type == RecordingType.AUDIO) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        val fileName = "REC_$timestamp$extension"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = if (type == RecordingType.AUDIO) {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
                // The row stays hidden from other apps until stopRecording sets IS_PENDING back to
                // 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            return try {
                val uri = contentResolver.insert(collection, values)
                if (uri == null) {
                    writeLog("setupOutputFile: insert returned null")
                    _error.tryEmit("Failed to create MediaStore entry")
                    return false
                }
                val pfd = contentResolver.openFileDescriptor(uri, "rw")
                if (pfd == null) {
                    writeLog("setupOutputFile: openFileDescriptor returned null")
                    _error.tryEmit("Failed to open file descriptor")
                    // The row that was just inserted is removed, so a failed open leaves nothing
                    // behind.
                    contentResolver.delete(uri, null, null)
                    return false
                }
                currentOutputUri = uri
                currentOutputPFD = pfd
                // Reports the relative location, for example the Movies directory plus the file
                // name, until stopRecording replaces it.
                _outputFile.value = "$directory/$fileName"
                writeLog("setupOutputFile OK: $directory/$fileName")
                true
            } catch (e: Exception) {
                writeLog("setupOutputFile CRASH: ${e.message}")
                _error.tryEmit("MediaStore error: ${e.message}")
                false
            }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(directory)
            // The legacy path creates the public directory when it is missing and hands back only
            // the File. MediaRecorder creates the file itself when it writes.
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            currentOutputFile = file
            _outputFile.value = file.absolutePath
            writeLog("setupOutputFile OK (legacy): ${file.absolutePath}")
            return true
        }
    }

    private fun getDisplayNameOrPathFromUri(uri: Uri): String? {
        return try {
            // Asks for the display name plus RELATIVE_PATH on Android 10 and later, or the DATA
            // column on older versions.
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
            )
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val name = cursor.getString(nameIndex)
                    val pathIndex = cursor.getColumnIndexOrThrow(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
                    )
                    val path = cursor.getString(pathIndex)
                    // Joins path and name as they are when a path is present, and otherwise
                    // returns just the name. It returns null when there is no row or a query
                    // fails.
                    if (path != null) "$path$name" else name
                } else null
            }
        } catch (e: Exception) {
            writeLog("getDisplayNameOrPathFromUri CRASH: ${e.message}")
            null
        }
    }

    private fun startBackgroundThread() {
        // This thread carries video setup, the camera and session callbacks, preview-driven
        // session rebuilds and the virtual display's callbacks.
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    override fun onDestroy() {
        writeLog("Service onDestroy")
        // Recording is stopped while the background thread still runs, so its resources are
        // released before the thread ends.
        stopRecording()
        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // end.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
        } catch (e: Exception) {
            // Ignore
        }
        // Cancelling the job also ends any timer coroutine still running.
        serviceJob.cancel()
        super.onDestroy()
    }
}
