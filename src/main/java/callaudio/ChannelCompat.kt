/*
 * Wraps the API 26 calls behind a call's audio: newFocusBuilder asks for full focus,
 * applyFocusFlags must run before build, and the call's service is started in the foreground.
 */
package callaudio

import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager

/** The API 26 calls behind the call's audio focus and its foreground service. */
object ChannelCompat {
    fun prepareFocusRequest() {
        // Nothing has to be prepared before the builder is made.
    }

    fun newFocusBuilder(): AudioFocusRequest.Builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

    /** A call takes focus at once or not at all, and pauses rather than being ducked. */
    fun applyFocusFlags(builder: AudioFocusRequest.Builder): AudioFocusRequest.Builder =
        builder.setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)

    /**
     * The started service must then call startForeground promptly, which CallForegroundService
     * does in onStartCommand.
     */
    fun startForegroundCall(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
