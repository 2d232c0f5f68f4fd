// The example: plays the host's part (see Host) under Robolectric. Each line of standard input is
// a method call on co.elteren.flutter_twilio_plugin with key=value arguments, or a user's press:
// "tap ID", "answer ID", "decline ID" (the newest notification without an ID), or the library call
// "eachCount WORD..." / "eachCountByFirstLetter WORD...". Run it with `mvn -q test-compile exec:java`.
package example

import grouping.eachCount
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host(::println)
        host.start()
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val rest = words.drop(1)
            if (words.isNotEmpty()) runCatching {
                when (words[0]) {
                    "tap" -> host.press(rest.firstOrNull()?.toInt())
                    "answer" -> host.press(rest.firstOrNull()?.toInt(), "Answer")
                    "decline" -> host.press(rest.firstOrNull()?.toInt(), "Decline")
                    "eachCount" -> println(rest.groupingBy { it }.eachCount())
                    "eachCountByFirstLetter" -> println(rest.groupingBy { it.first() }.eachCount())
                    else -> host.call(words[0], if (rest.isEmpty()) null else rest.associate { it.substringBefore('=') to it.substringAfter('=') })
                }
            }.onFailure { println("error: $it") }
        }
        host.stop()
    }
}

/** Robolectric leaves a thread running, so the example ends the process itself. */
fun main() {
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
