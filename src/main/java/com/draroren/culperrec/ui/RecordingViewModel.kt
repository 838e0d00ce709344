/*
 * Mirrors the state of a bound RecordingService into StateFlows the UI can observe, and stores
 * three permission flags that callers set. Each call to setService publishes the new service
 * reference, cancels the previous mirroring job and, for a non-null service, starts one parent
 * coroutine whose four children copy the service's flows. onCleared cancels that job.
 */
package com.draroren.culperrec.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.culperrec.service.RecordingService
import com.draroren.culperrec.service.RecordingType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** ViewModel léger pour observer le service de façon réactive. */
class RecordingViewModel : ViewModel() {
    /**
     * Parent of the four collector coroutines, so one cancel stops all of them when the service is
     * replaced or the ViewModel is cleared.
     */
    private var serviceCollectJob: Job? = null

    private val _service = MutableStateFlow<RecordingService?>(null)
    val service: StateFlow<RecordingService?> = _service.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _recordingType = MutableStateFlow(RecordingType.AUDIO)
    val recordingType: StateFlow<RecordingType> = _recordingType.asStateFlow()

    private val _elapsedTime = MutableStateFlow(0L)
    val elapsedTime: StateFlow<Long> = _elapsedTime.asStateFlow()

    private val _outputFile = MutableStateFlow<String?>(null)
    val outputFile: StateFlow<String?> = _outputFile.asStateFlow()

    private val _audioPermission = MutableStateFlow(false)
    val audioPermission: StateFlow<Boolean> = _audioPermission.asStateFlow()

    private val _cameraPermission = MutableStateFlow(false)
    val cameraPermission: StateFlow<Boolean> = _cameraPermission.asStateFlow()

    private val _screenCapturePermission = MutableStateFlow(false)
    val screenCapturePermission: StateFlow<Boolean> = _screenCapturePermission.asStateFlow()

    fun setService(recordingService: RecordingService?) {
        _service.value = recordingService
        // Cancelling before launching new collectors keeps an old service from writing into the
        // same flows as the new one.
        serviceCollectJob?.cancel()
        if (recordingService != null) {
            // Mirror the service's state flows into this ViewModel until the service changes
            serviceCollectJob = viewModelScope.launch {
                launch {
                    recordingService.isRecording.collectLatest { _isRecording.value = it }
                }
                launch {
                    recordingService.recordingType.collectLatest { _recordingType.value = it }
                }
                launch {
                    recordingService.elapsedTime.collectLatest { _elapsedTime.value = it }
                }
                launch {
                    recordingService.outputFile.collectLatest {
                        // Null emissions are skipped, so if the service emits "a.mp4" and then
                        // null, outputFile stays "a.mp4".
                        if (it != null) {
                            _outputFile.value = it
                        }
                    }
                }
            }
        } else {
            // Only isRecording is reset on unbind; recordingType, elapsedTime and outputFile keep
            // their last mirrored values.
            _isRecording.value = false
        }
    }

    /**
     * The permission setters only store the flag; nothing in this class reads them back.
     */
    fun setAudioPermission(granted: Boolean) {
        _audioPermission.value = granted
    }

    fun setCameraPermission(granted: Boolean) {
        _cameraPermission.value = granted
    }

    fun setScreenCapturePermission(granted: Boolean) {
        _screenCapturePermission.value = granted
    }

    override fun onCleared() {
        super.onCleared()
        serviceCollectJob?.cancel()
    }
}
