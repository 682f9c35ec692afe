/*
 * Tests the voice recorder and voice playback channels under Robolectric. The recorder tests reach
 * into MainActivity's recordingFile, mediaRecorder and recordingStartMillis to plant bytes or
 * break the file. The playback tests register a fake proximity sensor so playback mode can attach
 * its listener, then feed it readings to drive the audio route.
 */
package ru.obrolia.s_chat

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class VoiceChannelsTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val sm = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  /**
   * Tests add this sensor to the SensorManager only when they need a listener attached.
   */
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)

  private fun playback(arguments: Map<String, Any?>?) =
    activity.call("s_chat/voice_playback", "setVoicePlaybackMode", arguments).text

  /**
   * stop returns the file as an audio/mp4 base64 data URL, together with its size and elapsed
   * time, and then deletes it. The bytes 1, 2, 3 encode as AQID, giving a size of 3. A second stop
   * with nothing recording answers success null.
   */
  @Test
  fun stopAnswersTheRecordingAsADataUrlAndDeletesTheFile() {
    activity.call("s_chat/voice_recorder", "start")
    val file = activity.recordingFile!!
    // Robolectric's MediaRecorder writes nothing: the bytes stand for the recorded audio.
    file.writeBytes(byteArrayOf(1, 2, 3))
    val answer = activity.call("s_chat/voice_recorder", "stop").value as Map<*, *>
    assertEquals("data:audio/mp4;base64,AQID", answer["data_url"])
    assertEquals(3, answer["size_bytes"])
    assertTrue(answer["duration_ms"] as Long >= 0)
    assertFalse(file.exists())
    assertEquals("success null", activity.call("s_chat/voice_recorder", "stop").text)
  }

  /**
   * An unknown method gets notImplemented. Replacing the recording file with a directory makes the
   * read fail, and stop reports this under the VOICE_RECORDER code.
   */
  @Test
  fun recorderAnswersUnknownMethodsAndFailures() {
    assertEquals("notImplemented", activity.call("s_chat/voice_recorder", "pause").text)
    activity.call("s_chat/voice_recorder", "start")
    activity.recordingFile!!.apply { delete(); mkdir() }
    assertTrue(activity.call("s_chat/voice_recorder", "stop").text.startsWith("error VOICE_RECORDER: "))
  }

  /**
   * cancel clears all recorder state: the file is deleted, the recorder is null and the start time
   * is back to 0, so a later stop finds nothing.
   */
  @Test
  fun cancelReleasesTheRecorderAndDeletesTheFile() {
    activity.call("s_chat/voice_recorder", "start")
    val file = activity.recordingFile!!
    assertEquals("success null", activity.call("s_chat/voice_recorder", "cancel").text)
    assertFalse(file.exists())
    assertNull(activity.mediaRecorder)
    assertEquals(0L, activity.recordingStartMillis)
    assertEquals("success null", activity.call("s_chat/voice_recorder", "stop").text)
  }

  /**
   * Enabling playback takes full focus, switches to communication mode with the speaker on, holds
   * the proximity lock and registers one sensor listener. Disabling undoes each step and abandons
   * the same request.
   */
  @Test
  fun playbackModeTakesAndGivesBackFocusModeSpeakerLockAndSensor() {
    activity.supportProximityLock()
    shadowOf(sm).addSensor(sensor)
    assertEquals("success null", playback(mapOf("enabled" to true)))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertTrue(am.isSpeakerphoneOn)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(1, shadowOf(sm).listeners.size)
    val focus = shadowOf(am).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.focusGain)

    // No flag counts as false.
    assertEquals("success null", playback(null))
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertFalse(am.isSpeakerphoneOn)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(shadowOf(sm).listeners.isEmpty())
    assertEquals(focus, shadowOf(am).lastAbandonedAudioFocusRequest)

    // A second stop leaves the audio as it is.
    am.mode = AudioManager.MODE_IN_CALL
    playback(mapOf("enabled" to false))
    assertEquals(AudioManager.MODE_IN_CALL, am.mode)
    assertEquals("notImplemented", activity.call("s_chat/voice_playback", "play").text)
  }

  /**
   * While a call is active, playback mode keeps the call's speaker setting and attaches no sensor
   * listener.
   */
  @Test
  fun playbackModeChangesNothingDuringACall() {
    shadowOf(sm).addSensor(sensor)
    activity.call("s_chat/call_audio_session", "setCallMode", mapOf("enabled" to true, "speaker" to false))
    playback(mapOf("enabled" to true))
    assertFalse(am.isSpeakerphoneOn)
    assertTrue(shadowOf(sm).listeners.isEmpty())
  }

  /**
   * With a maximum range of 5, a reading of 0 counts as near and routes to the earpiece. A reading
   * of 5 is not below the range, so it counts as far and routes to the speaker.
   */
  @Test
  fun earDetectionRoutesToTheEarpieceWhenNearAndToTheSpeakerWhenFar() {
    shadowOf(sensor).setMaximumRange(5f)
    shadowOf(sm).addSensor(sensor)
    playback(mapOf("enabled" to true))
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f)).build())
    assertFalse(am.isSpeakerphoneOn)
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(5f)).build())
    assertTrue(am.isSpeakerphoneOn)
  }
}
