/*
 * Test helpers that call MainActivity's channel handlers directly and synchronously. call looks
 * the handler up by channel name, which throws if none is registered, and records the reply in an
 * Answer.
 */
package ru.obrolia.s_chat

import B3.MethodCall
import B3.Result
import android.content.Context
import android.os.PowerManager
import org.robolectric.Shadows.shadowOf

/** What a channel answered, as the UI side would get it. */
class Answer : Result {
  /**
   * The reply summary that tests compare, such as success null or error CODE: message.
   */
  var text = ""
  /**
   * Only success sets this, so an error reply leaves it null.
   */
  var value: Any? = null

  override fun success(result: Any?) {
    value = result
    text = "success $result"
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    text = "error $errorCode: $errorMessage"
  }

  override fun notImplemented() {
    text = "notImplemented"
  }
}

/** Calls [method] on the handler that MainActivity registered under [channel], as the UI does. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
  Answer().also { methodChannels.getValue(channel).onMethodCall(MethodCall(method, arguments), it) }

/** Gives Robolectric's device the proximity wake lock, which it lacks by default. */
fun MainActivity.supportProximityLock() {
  val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
  shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
}
