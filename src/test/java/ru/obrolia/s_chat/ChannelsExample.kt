/*
 * Runs a script of channel calls against MainActivity and prints each reply.
 */
package ru.obrolia.s_chat

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity and plays the UI's part. Each line of the file named by -Dcalls,
 * `<channel> <method> [JSON object of arguments]`, goes to the handler registered under that
 * channel, and what it answered is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Blank lines are skipped, and the calls system property must be set.
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val parts = line.trim().split(" ", limit = 3)
      // Values stay org.json types, so a nested object arrives as JSONObject and not as Map.
      val arguments = parts.getOrNull(2)?.let { JSONObject(it) }?.let { json ->
        json.keys().asSequence().associateWith { json.get(it) }
      }
      println("${parts[0]} ${parts[1]} -> ${activity.call(parts[0], parts[1], arguments).text}")
    }
  }
}
