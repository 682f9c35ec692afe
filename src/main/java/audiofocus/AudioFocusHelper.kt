/*
 * Releases audio focus through the API 26 AudioManager call, using the request that took it.
 */
package audiofocus

import android.media.AudioFocusRequest
import android.media.AudioManager

object AudioFocusHelper {
    /** Gives up the audio focus that [request] took. API 26+. */
    fun abandonFocusRequest(am: AudioManager, request: AudioFocusRequest) {
        am.abandonAudioFocusRequest(request)
    }
}
