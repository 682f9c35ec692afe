/*
 * Checks MainActivity's own wiring under Robolectric. It tests that each channel name reaches a
 * handler, and that installApk passes an APK to the installer through the file provider only when
 * the permission is granted and the file is inside updates. It also tests that destroying the
 * activity ends playback, the proximity lock and the call service.
 */
package ru.obrolia.s_chat

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The controller is kept so a test can drive the activity on to destroy.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Each reply proves a handler is registered under that name. The two routes are the earpiece and
   * speaker pair given when there are no communication devices.
   */
  @Test
  fun startRegistersEachChannelUnderItsName() {
    assertEquals("success null", activity.call("s_chat/voice_recorder", "stop").text)
    assertEquals("success null", activity.call("s_chat/voice_playback", "setVoicePlaybackMode").text)
    assertEquals(2, (activity.call("s_chat/call_audio_session", "getAudioRoutes").value as List<*>).size)
    // Job 6: the supported ABIs.
    assertEquals(Build.SUPPORTED_ABIS.toList(), activity.call("s_chat/apk_install", "getSupportedAbis").value)
  }

  @Test
  fun installApkHandsAnUpdateToTheInstallerThroughTheFileProvider() {
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    // The file goes in filesDir/updates, the folder whose files installApk accepts.
    val apk = File(activity.filesDir, "updates/s-chat.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
    assertEquals("success null", activity.call("s_chat/apk_install", "installApk", mapOf("path" to apk.path)).text)
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals("ru.obrolia.s_chat.fileprovider", intent.data!!.authority)
    // Reading through the content URI gives back the file's bytes, so the URI is really served by
    // the provider.
    assertEquals(listOf<Byte>(1, 2, 3), activity.contentResolver.openInputStream(intent.data!!)!!.readBytes().toList())
  }

  /**
   * The refusals come in order. Missing permission opens the unknown-sources settings for this
   * package, a path that leaves updates through .. is rejected although the file exists, and a
   * missing path gets its own message. Only the permission case starts an activity.
   */
  @Test
  fun installApkRefusesWithoutPermissionOutsideUpdatesAndWithoutPath() {
    // Robolectric keeps this flag from test to test.
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    val answer = activity.call("s_chat/apk_install", "installApk", mapOf("path" to "/sdcard/a.apk"))
    assertEquals("error APK_INSTALL: Разрешите установку обновлений для S-Chat и повторите действие", answer.text)
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:ru.obrolia.s_chat", settings.dataString)

    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    File(activity.filesDir, "updates").mkdirs()
    // The path begins with updates but resolves to filesDir/a.apk, which is outside that folder.
    val outside = File(activity.filesDir, "updates/../a.apk").apply { writeBytes(byteArrayOf(1)) }
    assertEquals("error APK_INSTALL: Недопустимый файл обновления",
      activity.call("s_chat/apk_install", "installApk", mapOf("path" to outside.path)).text)
    assertEquals("error APK_INSTALL: APK path is missing", activity.call("s_chat/apk_install", "installApk").text)
    assertEquals(null, shadowOf(activity).nextStartedActivity)
  }

  /**
   * Playback mode is turned on first, so destroy has a held lock, communication mode and the
   * speaker to undo. The call service is expected to stop even though no call was started.
   */
  @Test
  fun onDestroyStopsPlaybackAudioTheProximityLockAndTheCallService() {
    activity.supportProximityLock()
    activity.call("s_chat/voice_playback", "setVoicePlaybackMode", mapOf("enabled" to true))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    controller.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertFalse(am.isSpeakerphoneOn)
    assertEquals(CallForegroundService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
  }
}
