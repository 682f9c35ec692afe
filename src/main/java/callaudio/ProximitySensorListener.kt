/*
 * Turns proximity readings into audio routes: each reading is compared with the sensor's maximum
 * range and passed to MainActivity.routeAudioTo as earpiece or speaker.
 */
package callaudio

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.AudioManager
import ru.obrolia.s_chat.MainActivity

/** During voice playback, routes audio to the earpiece while the phone is at the ear. */
class ProximitySensorListener(
    activity: Activity,
    private val am: AudioManager,
    private val sensor: Sensor,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // A reading below the sensor's maximum range means something is near.
        val near = event.values[0] < sensor.maximumRange
        // With a maximum range of 5, a reading of 0 picks the earpiece and a reading of 5 picks
        // the speaker.
        MainActivity.routeAudioTo(if (near) "earpiece" else "speaker", am)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
