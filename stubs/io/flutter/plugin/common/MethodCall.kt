/* Stand-in for Flutter's MethodCall: the method name and its arguments as the codec hands them over. */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
