/*
 * The three kinds of recording; NotificationHelper gives each a title word.
 */
package com.draroren.culperrec.service

/** What the service records; start intents carry the name under EXTRA_RECORDING_TYPE. */
enum class RecordingType {
    AUDIO,
    VIDEO,
    SCREEN_AUDIO
}
