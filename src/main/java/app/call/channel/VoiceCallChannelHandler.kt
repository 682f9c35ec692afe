/*
 * Dispatches platform method calls to one of four behaviours chosen by the constructor's kind:
 * voice-message recording, call-style audio for voice playback, ABI reporting with APK install,
 * and call audio sessions for any other value. Each branch catches exceptions and turns them into
 * an error result with its own code. Recorder, recording file, inCall flag and focus request live
 * on the activity, so these handlers change state other activity code reads. The route and speaker
 * methods read inCall, so the proximity lock only engages once setCallMode has enabled the call.
 */
package app.call.channel

import B3.MethodCall
import B3.MethodCallHandler
import B3.Result
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.view.WindowManager
import audiofocus.AudioFocusHelper
import ru.obrolia.s_chat.CallForegroundService
import ru.obrolia.s_chat.MainActivity

/**
 * kind fixes the branch for the instance's whole lifetime; any value other than 0, 1 or 2 selects
 * the call-session branch.
 */
class VoiceCallChannelHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: Result) = when (kind) {
        0 -> try {
            when (call.method) {
                "start" -> {
                    activity.startRecording()
                    result.success(null)
                }
                "stop" -> result.success(activity.stopRecording())
                "cancel" -> {
                    // A failing stop is swallowed so that release, file deletion and the field
                    // resets below still run.
                    try {
                        activity.mediaRecorder?.stop()
                    } catch (ignored: Exception) {
                    }
                    activity.mediaRecorder?.release()
                    activity.mediaRecorder = null
                    activity.recordingFile?.delete()
                    activity.recordingFile = null
                    // Together with the nulled recorder and file, a zero start time leaves no
                    // trace of the cancelled recording.
                    activity.recordingStartMillis = 0L
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("VOICE_RECORDER", error.localizedMessage, null)
        }
        1 -> {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            try {
                if (call.method == "setVoicePlaybackMode") {
                    // A missing or null "enabled" counts as false, so the call stops call audio.
                    if (call.argument<Boolean>("enabled") ?: false) {
                        activity.startCallAudio(audioManager)
                    } else {
                        activity.stopCallAudio(audioManager)
                    }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            } catch (error: Exception) {
                result.error("VOICE_PLAYBACK", error.localizedMessage, null)
            }
        }
        2 -> try {
            when (call.method) {
                "getSupportedAbis" -> result.success(Build.SUPPORTED_ABIS.toList())
                "installApk" -> {
                    // A missing path throws here; the catch below reports it as APK_INSTALL with
                    // this message.
                    val path = call.argument<String>("path") ?: throw IllegalArgumentException("APK path is missing")
                    activity.installUpdate(path)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("APK_INSTALL", error.localizedMessage, null)
        }
        else -> {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Read for every method, before the method is dispatched
        val speaker = call.argument<Boolean>("speaker") ?: false
        try {
            when (call.method) {
                "getAudioRoutes" -> result.success(MainActivity.listAudioOutputs(audioManager))
                "setAudioRoute" -> {
                    val route = call.argument<String>("route") ?: "default"
                    MainActivity.routeAudioTo(route, audioManager)
                    // The lock is taken only during a call
                    // on a route other than speaker, bluetooth or headset.
                    activity.setProximityLock(activity.inCall && route != "speaker" && route != "bluetooth" && route != "headset")
                    result.success(null)
                }
                "setCallMode" -> {
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    val video = call.argument<Boolean>("video") ?: false
                    // Entering a call first runs the same stopCallAudio used when voice playback
                    // mode is switched off, before the call setup takes over.
                    if (enabled) {
                        activity.stopCallAudio(audioManager)
                    }
                    // inCall is set here, so later setAudioRoute and setSpeakerphone calls decide
                    // the proximity lock from it.
                    activity.inCall = enabled
                    if (enabled) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        activity.startCallService(video, false)
                        activity.requestCallAudioFocus(audioManager)
                        audioManager.isMicrophoneMute = false
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        // Leaving a call stops the foreground service, then clears the
                        // communication device, Bluetooth SCO and audio focus.
                        activity.stopService(Intent(activity, CallForegroundService::class.java))
                        // A route chosen during the call is cleared with it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            audioManager.clearCommunicationDevice()
                        }
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.focusRequest?.let { AudioFocusHelper.abandonFocusRequest(audioManager, it) }
                        } else {
                            @Suppress("DEPRECATION")
                            audioManager.abandonAudioFocus(null)
                        }
                    }
                    // Example: enabled true, speaker false, video false gives
                    // MODE_IN_COMMUNICATION, speakerphone off and the lock on; video true keeps
                    // the lock off; enabled false gives MODE_NORMAL, speakerphone off and the lock
                    // off.
                    audioManager.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
                    audioManager.isSpeakerphoneOn = enabled && speaker
                    activity.setProximityLock(enabled && !speaker && !video)
                    result.success(null)
                }
                "setSpeakerphone" -> {
                    audioManager.isSpeakerphoneOn = speaker
                    // Outside a call the lock is released whatever speaker says.
                    activity.setProximityLock(activity.inCall && !speaker)
                    result.success(null)
                }
                "setScreenShareMode" -> {
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    // video defaults to true here, unlike setCallMode where it defaults to false;
                    // outside a call nothing changes but success is still returned.
                    val video = call.argument<Boolean>("video") ?: true
                    if (activity.inCall) {
                        activity.startCallService(video, enabled)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            // Any exception in this branch, including one from the audio manager, is reported
            // under this single code.
            result.error("CALL_AUDIO_SESSION", error.localizedMessage, null)
        }
        }
    }
}
