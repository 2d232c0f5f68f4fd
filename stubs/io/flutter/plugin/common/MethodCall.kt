// Stand-in for Flutter's MethodCall (no reachable registry serves Flutter).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
