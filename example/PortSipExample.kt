package com.dravevo.expo.modules.port.sip

import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/**
 * Does the app's part, under Robolectric: loads PortSipModule as Expo would, then reads one call a
 * line from standard input, `functionName arg1 arg2 ...` ("double quotes" for an argument with
 * spaces, or an empty one), and prints how each call settles and each event the module sends.
 * Start it with `bash example/run com.dravevo.expo.modules.port.sip.PortSipExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PortSipExample {
  @Test
  fun run() {
    val module = PortSipModule()
    module.appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body -> println("event $name $body") }
    val definition = module.definition()
    println("module ${definition.name}")
    definition.functions.forEach { (name, function) -> println("function $name${function.argTypes.map { (it.classifier as KClass<*>).simpleName }}") }
    println("events ${definition.events}")
    System.`in`.bufferedReader().forEachLine { line ->
      val words = Regex("\"([^\"]*)\"|\\S+").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
      // A blank line has no first word, so it finds no function.
      val function = definition.functions[words.firstOrNull()] ?: return@forEachLine println("no such function: $line")
      // Words are paired with parameter types by position. Only Int and Long are parsed, and every
      // other type gets the word as a String.
      val args = words.drop(1).zip(function.argTypes) { word, type ->
        when (type.classifier) {
          Int::class -> word.toInt()
          Long::class -> word.toLong()
          else -> word
        }
      }
      function.call(args, object : Promise {
        override fun resolve(value: Any?) = println("${words[0]} resolved: $value")
        override fun reject(code: String, message: String?, cause: Throwable?) = println("${words[0]} rejected: $code $message")
      })
      // Runs what the module posted to the main looper, so the call has printed before the next
      // line is read.
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
