// Stand-in for the Flutter engine's method call, which no reachable registry serves: a method name
// and its arguments, as the UI side sends them.
package B3

/**
 * Arguments that are not a map give null here, unlike Flutter, which also reads JSONObject
 * arguments and throws for anything else.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
