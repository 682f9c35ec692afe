// Stand-in for the Flutter engine's host activity: it keeps the method-channel handlers by channel
// name, where the engine would route the UI's calls to them.
package activity

import B3.MethodCallHandler
import android.app.Activity

open class BaseActivity : Activity() {
    val methodChannels = mutableMapOf<String, MethodCallHandler>()
}
