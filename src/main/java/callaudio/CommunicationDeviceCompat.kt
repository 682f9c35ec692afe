/*
 * Wraps two API 31 calls: routing communication audio to a given device, and creating a
 * MediaRecorder tied to a context.
 */
package callaudio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder

/** The API 31 calls behind audio routing and recording. */
object CommunicationDeviceCompat {
    fun setCommunicationDevice(am: AudioManager, device: AudioDeviceInfo) {
        am.setCommunicationDevice(device)
    }

    fun createMediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)
}
