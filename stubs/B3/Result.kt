// Stand-in for the Flutter engine's method-call result: the answer that goes back to the UI side.
package B3

interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
