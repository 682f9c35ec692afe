/*
 * Serves as the Android side of the app's voice messages, update installs and call audio. onCreate
 * binds four named channels to handlers, and the methods below are what those handlers can call.
 * startRecording and stopRecording share mediaRecorder, recordingFile and recordingStartMillis, so
 * they must run as a pair. startCallAudio and stopCallAudio share audioRouteActive, the proximity
 * listener, the wake lock and focusRequest. inCall, set outside this code, makes both of them keep
 * the current routing and focus.
 */
package ru.obrolia.s_chat

import activity.BaseActivity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.FileProvider
import app.call.channel.VoiceCallChannelHandler
import audiofocus.AudioFocusHelper
import callaudio.ChannelCompat
import callaudio.CommunicationDeviceCompat
import callaudio.ProximitySensorListener
import java.io.File

class MainActivity : BaseActivity() {
  /**
   * Non-null only while a recording runs; it is set together with recordingFile and
   * recordingStartMillis, and stopRecording clears all three.
   */
  var mediaRecorder: MediaRecorder? = null
  var recordingFile: File? = null
  var recordingStartMillis: Long = 0
  var inCall: Boolean = false
  private var proximityLock: PowerManager.WakeLock? = null
  /**
   * Set only by startCallAudio, so stopCallAudio does nothing unless a session was started, and
   * repeated stops such as the one in onDestroy are harmless.
   */
  private var audioRouteActive: Boolean = false
  private var proximityListener: ProximitySensorListener? = null
  /**
   * Built once on API 26+ and kept, so stopCallAudio can abandon the same request that was granted
   * and later calls can reuse it.
   */
  var focusRequest: AudioFocusRequest? = null

  companion object {
    const val defaultState = 0
    /**
     * On API 31+, keeps communication devices of the listed types and describes each by the
     * category from deviceTypeName. A blank product name, or the literal text "null", falls back
     * to a category label, so a nameless wired headset shows "Наушники". distinctBy keeps only the
     * first device per category. An empty result, or an older API, gives a fixed earpiece and
     * speaker pair selected by isSpeakerphoneOn.
     */
    fun listAudioOutputs(am: AudioManager): List<Map<String, Any>> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val selected = am.communicationDevice
        val devices = am.availableCommunicationDevices
          .filter {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
              it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
              it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
              it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
              it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
              it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
              it.type == AudioDeviceInfo.TYPE_USB_HEADSET
          }
          .map {
            mapOf(
              "id" to deviceTypeName(it),
              "label" to (it.productName?.toString()?.trim().orEmpty()
                .takeIf { label -> label.isNotEmpty() && label != "null" }
                ?: when (deviceTypeName(it)) {
                  "bluetooth" -> "Bluetooth"
                  "headset" -> "Наушники"
                  "speaker" -> "Динамик"
                  else -> "Телефон"
                }),
              "type" to deviceTypeName(it),
              "selected" to (selected?.id == it.id)
            )
          }
          .distinctBy { it["id"] }
        if (devices.isNotEmpty()) return devices
      }
      return listOf(
        mapOf(
          "id" to "earpiece",
          "label" to "Телефон",
          "type" to "earpiece",
          "selected" to !am.isSpeakerphoneOn
        ),
        mapOf(
          "id" to "speaker",
          "label" to "Динамик",
          "type" to "speaker",
          "selected" to am.isSpeakerphoneOn
        )
      )
    }

    /**
     * Folds device types into four category names; every type not listed, the built-in earpiece
     * included, becomes "earpiece".
     */
    fun deviceTypeName(device: AudioDeviceInfo): String {
      return when (device.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "headset"
        else -> "earpiece"
      }
    }

    /**
     * On API 31+, picks the first available device in the target category and syncs the
     * speakerphone flag with it. With no match, or on older APIs, it falls back to the legacy SCO
     * and speakerphone toggles, where any target other than "speaker" or "bluetooth" means
     * earpiece.
     */
    fun routeAudioTo(target: String, am: AudioManager) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val device = am.availableCommunicationDevices.firstOrNull { deviceTypeName(it) == target }
        if (device != null) {
          CommunicationDeviceCompat.setCommunicationDevice(am, device)
          am.isSpeakerphoneOn = target == "speaker"
          return
        }
      }
      when (target) {
        "speaker" -> {
          am.stopBluetoothSco()
          am.isSpeakerphoneOn = true
        }
        "bluetooth" -> {
          am.isSpeakerphoneOn = false
          am.startBluetoothSco()
          am.isBluetoothScoOn = true
        }
        else -> {
          am.stopBluetoothSco()
          am.isBluetoothScoOn = false
          am.isSpeakerphoneOn = false
        }
      }
    }
  }

  /**
   * Reordering or inserting channel names shifts the kind every later handler receives.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The handler's kind is the channel's index here.
    listOf(
      "s_chat/voice_recorder",
      "s_chat/voice_playback",
      "s_chat/apk_install",
      "s_chat/call_audio_session"
    ).forEachIndexed { kind, name ->
      methodChannels[name] = VoiceCallChannelHandler(this, kind)
    }
  }

  /**
   * Without install permission on API 26+, opens this package's unknown-sources settings and
   * throws so the user can retry. Otherwise it shares the file through the FileProvider and starts
   * the package installer with a read grant.
   */
  fun installUpdate(path: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !packageManager.canRequestPackageInstalls()
    ) {
      startActivity(
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:$packageName")
        )
      )
      throw SecurityException(
        "Разрешите установку обновлений для S-Chat и повторите действие"
      )
    }
    // Both paths are canonicalized before the prefix check, so "updates/../x.apk" resolves outside
    // the directory and is refused. The appended separator stops a sibling such as "updates2" from
    // matching.
    val allowed = File(filesDir, "updates").canonicalFile
    val file = File(path).canonicalFile
    // Only regular files inside the app's "updates" directory may be installed
    if (!file.exists() || !file.isFile || !file.path.startsWith(allowed.path + File.separator)) {
      throw SecurityException("Недопустимый файл обновления")
    }
    val uri = FileProvider.getUriForFile(
      this,
      "$packageName.fileprovider",
      file
    )
    val intent =
      Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

  /**
   * Focus changes reported to the listener are ignored. Before API 26 the legacy stream-based
   * request is used instead of a request object.
   */
  fun requestCallAudioFocus(am: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (
        focusRequest == null
      ) {
        ChannelCompat.prepareFocusRequest()
        focusRequest =
          ChannelCompat
            .applyFocusFlags(
              ChannelCompat
                .newFocusBuilder()
                .setAudioAttributes(
                  AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                )
            )
            .setOnAudioFocusChangeListener { }
            .build()
      }
      am.requestAudioFocus(focusRequest!!)
    } else {
      @Suppress("DEPRECATION")
      am.requestAudioFocus(
        null,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN
      )
    }
  }

  /**
   * Tears down call audio, the wake lock and the foreground service before the superclass is
   * destroyed.
   */
  override fun onDestroy() {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    stopCallAudio(am)
    setProximityLock(false)
    stopService(Intent(this, CallForegroundService::class.java))
    super.onDestroy()
  }

  fun startCallService(video: Boolean, screenShare: Boolean) {
    val intent =
      Intent(this, CallForegroundService::class.java)
        .putExtra("video", video)
        .putExtra("screenShare", screenShare)
    // On API 26+ the service is started through ChannelCompat; older versions use a plain
    // startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ChannelCompat.startForegroundCall(this, intent)
    } else {
      @Suppress("DEPRECATION")
      startService(intent)
    }
  }

  fun startCallAudio(am: AudioManager) {
    // During a call, routing, focus and the proximity lock are left untouched.
    if (inCall) return
    // The flag is set before any other step, so a later stopCallAudio undoes the session even if a
    // step below throws.
    audioRouteActive = true
    requestCallAudioFocus(am)
    // Communication mode is set before routing, so the speaker route applies to the call mode.
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    routeAudioTo("speaker", am)
    setProximityLock(true)
    // A listener left by an earlier start is removed first, so only one stays registered. Devices
    // without a proximity sensor get no listener.
    proximityListener?.let {
      (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(it)
      proximityListener = null
    }
    val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let { sensor ->
      proximityListener = ProximitySensorListener(this, am, sensor)
      sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }
  }

  @Suppress("DEPRECATION")
  fun startRecording() {
    if (mediaRecorder != null) return
    // The MediaRecorder setters run in the order its state machine requires: source, format,
    // encoder and file, then prepare and start. Mono AAC at 32 kbps is about 4,000 bytes per
    // second of audio.
    val file = File.createTempFile("s-chat-voice-", ".m4a", cacheDir)
    val recorder: MediaRecorder
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      recorder = CommunicationDeviceCompat.createMediaRecorder(this)
    } else {
      recorder = MediaRecorder()
    }
    try {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      recorder.setAudioSamplingRate(24_000)
      recorder.setAudioEncodingBitRate(32_000)
      recorder.setAudioChannels(1)
      recorder.setOutputFile(file.absolutePath)
      recorder.prepare()
      recorder.start()
    } catch (error: Exception) {
      // A failed start releases the recorder and deletes its file.
      recorder.release()
      file.delete()
      throw error
    }
    // State is stored only after start succeeds, so a failed start leaves no half-set recording.
    mediaRecorder = recorder
    recordingFile = file
    recordingStartMillis = System.currentTimeMillis()
  }

  fun stopCallAudio(am: AudioManager) {
    if (!audioRouteActive) return
    audioRouteActive = false
    proximityListener?.let {
      (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(it)
      proximityListener = null
    }
    // The sensor and wake lock are released before the inCall check, so they are freed even during
    // a call.
    setProximityLock(false)
    // During a call only the sensor and wake lock are released. Audio mode and routing are left
    // as they are.
    if (inCall) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // This clears the device chosen by routeAudioTo on API 31+. The legacy toggles below reset
      // the older routing path as well.
      am.clearCommunicationDevice()
    }
    am.stopBluetoothSco()
    am.isBluetoothScoOn = false
    am.isSpeakerphoneOn = false
    am.mode = AudioManager.MODE_NORMAL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let {
        AudioFocusHelper.abandonFocusRequest(am, it)
      }
    } else {
      @Suppress("DEPRECATION")
      am.abandonAudioFocus(null)
    }
  }

  /**
   * Returns null when no recording is active. The fields are cleared before the file is read. A
   * negative duration, caused by the wall clock moving back, becomes 0. The whole file is loaded
   * into memory and deleted before encoding. For example, 10 s at 32 kbps is about 40,000 bytes,
   * or 53,336 Base64 characters.
   */
  fun stopRecording(): Map<String, Any>? {
    val recorder = mediaRecorder ?: return null
    val file = recordingFile ?: return null
    recorder.stop()
    recorder.release()
    mediaRecorder = null
    recordingFile = null
    var durationMillis = System.currentTimeMillis() - recordingStartMillis
    if (durationMillis < 0) durationMillis = 0
    recordingStartMillis = 0
    val bytes = file.readBytes()
    file.delete()
    val encoded =
      android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    return mapOf(
      "data_url" to "data:audio/mp4;base64,$encoded",
      "duration_ms" to durationMillis,
      "size_bytes" to bytes.size
    )
  }

  /**
   * Does nothing on devices without proximity screen-off support. The lock is created once and is
   * not reference counted, so a single release undoes any number of acquires. The isHeld checks
   * skip repeated acquire or release calls, and disabling before any lock exists simply returns.
   */
  fun setProximityLock(enabled: Boolean) {
    val powerManager =
      getSystemService(Context.POWER_SERVICE) as PowerManager
    if (
      !powerManager.isWakeLockLevelSupported(
        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
      )
    ) return
    if (enabled) {
      val lock = proximityLock ?: powerManager.newWakeLock(
        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
        "SChat:Proximity"
      ).also {
        it.setReferenceCounted(false)
        proximityLock = it
      }
      if (!lock.isHeld) lock.acquire()
    } else {
      val lock = proximityLock ?: return
      if (lock.isHeld) lock.release()
    }
  }
}
