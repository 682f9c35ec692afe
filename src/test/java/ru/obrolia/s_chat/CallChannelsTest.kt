/*
 * Drives the call audio channel through the handler MainActivity registered, then checks what it
 * left in AudioManager, the proximity wake lock, the window flags and the started services. Each
 * test gets a freshly started activity whose PowerManager supports the proximity lock, because
 * call mode and earpiece routing acquire that lock. The fake speaker and earpiece are visible to
 * the handler only after a test lists them as available communication devices. Until then the
 * handler uses the older speakerphone and Bluetooth SCO switches.
 */
package ru.obrolia.s_chat

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CallChannelsTest {
  /**
   * setup() takes the activity through create, start and resume, so it is fully started before any
   * channel call.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
  private val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()

  /**
   * This must run before the handler takes a wake lock, because the Robolectric PowerManager does
   * not support the proximity level by default.
   */
  init {
    activity.supportProximityLock()
  }

  private fun call(method: String, arguments: Map<String, Any?>? = null) =
    activity.call("s_chat/call_audio_session", method, arguments)

  /**
   * The latest wake lock Robolectric records is the proximity lock. If no lock has been taken yet,
   * it counts as not held.
   */
  private fun proximityLockHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld ?: false

  /**
   * Without communication devices the routes are the fixed earpiece and speaker pair, and selected
   * follows isSpeakerphoneOn. Once devices are listed, each one becomes a route labelled with its
   * product name.
   */
  @Test
  fun getAudioRoutesListsCommunicationDevicesElseEarpieceAndSpeaker() {
    am.isSpeakerphoneOn = true
    assertEquals(listOf("earpiece" to false, "speaker" to true),
      (call("getAudioRoutes").value as List<*>).map { (it as Map<*, *>)["id"] to it["selected"] })
    // Robolectric gives its devices one id, so none is made the communication device here.
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    val routes = call("getAudioRoutes").value as List<*>
    val name = speaker.productName.toString()
    assertEquals(listOf(listOf("earpiece", name, false), listOf("speaker", name, false)),
      routes.map { (it as Map<*, *>).let { route -> listOf(route["type"], route["label"], route["selected"]) } })
  }

  /**
   * With no device list, bluetooth goes through the SCO switch and turns the speaker off. With
   * devices, earpiece sets the communication device. The proximity lock is held only while audio
   * is at the earpiece, and turning the speaker on releases it.
   */
  @Test
  fun setAudioRoutePicksTheDeviceElseTheLegacySwitchesAndSetsTheLock() {
    call("setCallMode", mapOf("enabled" to true, "speaker" to true))
    call("setAudioRoute", mapOf("route" to "bluetooth"))
    assertTrue(am.isBluetoothScoOn)
    assertFalse(am.isSpeakerphoneOn)
    assertFalse(proximityLockHeld())
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    call("setAudioRoute", mapOf("route" to "earpiece"))
    assertEquals(earpiece, am.communicationDevice)
    assertTrue(proximityLockHeld())
    call("setSpeakerphone", mapOf("speaker" to true))
    assertTrue(am.isSpeakerphoneOn)
    assertFalse(proximityLockHeld())
  }

  /**
   * Checks both halves of a call. Enabling keeps the screen on, starts CallForegroundService with
   * both extras false, takes focus, enters communication mode with the mic and speaker off, and
   * holds the lock. Disabling undoes each of these.
   */
  @Test
  fun setCallModeStartsAndEndsTheCall() {
    assertEquals("success null", call("setCallMode", mapOf("enabled" to true, "video" to false, "speaker" to false)).text)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    val service = shadowOf(activity).nextStartedService
    assertEquals(CallForegroundService::class.java.name, service.component!!.className)
    assertFalse(service.getBooleanExtra("video", true) || service.getBooleanExtra("screenShare", true))
    // The request is kept so the disable step can check that this same request is abandoned.
    val focus = shadowOf(am).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertFalse(am.isMicrophoneMute || am.isSpeakerphoneOn)
    assertTrue(proximityLockHeld())
    // Bluetooth and then an earpiece device are set during the call, so the end of the call must
    // clear the SCO switch and the communication device.
    call("setAudioRoute", mapOf("route" to "bluetooth"))
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    call("setAudioRoute", mapOf("route" to "earpiece"))

    // speaker is passed as true so the test shows that ending the call still leaves the speaker
    // off.
    call("setCallMode", mapOf("enabled" to false, "speaker" to true))
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    assertEquals(CallForegroundService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    assertEquals(focus, shadowOf(am).lastAbandonedAudioFocusRequest)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertFalse(am.isSpeakerphoneOn || proximityLockHeld() || am.isBluetoothScoOn)
    assertNull(am.communicationDevice)
  }

  /**
   * Outside a call, screen share mode answers success but starts no service. During a call it
   * starts the service again with screenShare true.
   */
  @Test
  fun setScreenShareModeRestartsTheServiceOnlyDuringACall() {
    assertEquals("success null", call("setScreenShareMode", mapOf("enabled" to true)).text)
    assertNull(shadowOf(activity).nextStartedService)
    call("setCallMode", mapOf("enabled" to true, "video" to true))
    // Clears the service start made by the call itself, so the next started service can only come
    // from the screen share restart.
    shadowOf(activity).clearStartedServices()
    call("setScreenShareMode", mapOf("enabled" to true, "video" to true))
    assertTrue(shadowOf(activity).nextStartedService.getBooleanExtra("screenShare", false))
  }

  /**
   * Each pair of extras must give its own notification text, an ongoing flag, and the media
   * projection type only when screen share is on.
   */
  @Test
  fun callServiceRunsInTheForegroundWithAnOngoingNotification() {
    // Each entry reads as (video to screenShare) to the expected text.
    for ((extras, text) in listOf(false to false to "Идёт звонок", true to false to "Идёт видеозвонок", true to true to "Идёт демонстрация экрана")) {
      val intent = Intent(activity, CallForegroundService::class.java)
        .putExtra("video", extras.first).putExtra("screenShare", extras.second)
      // startCommand(0, 1) calls onStartCommand with flags 0 and startId 1.
      val service = Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1).get()
      val notification = shadowOf(service).lastForegroundNotification
      assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT))
      assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
      assertEquals(extras.second, service.foregroundServiceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }
  }
}
