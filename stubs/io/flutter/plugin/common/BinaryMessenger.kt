// Stand-in for Flutter's BinaryMessenger (no reachable registry serves Flutter). Messages stay in
// this process, uncoded: the host sends method calls to the handler set on a channel's name and
// hears what the plug-in invokes on a channel.
package io.flutter.plugin.common

class BinaryMessenger(private val onInvoke: (channel: String, method: String, arguments: Any?) -> Unit) {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun invoke(channel: String, method: String, arguments: Any?) = onInvoke(channel, method, arguments)

    /** Host side: a method call from the Dart side on [channel]; none handled gives notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
