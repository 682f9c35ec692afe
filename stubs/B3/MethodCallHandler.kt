// Stand-in for the Flutter engine's method-call handler: what a channel hands each call to.
package B3

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
}
