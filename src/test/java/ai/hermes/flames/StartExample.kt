/*
 * The start example: launches the real MainActivity with a quick action and plays the UI side of
 * its channels, printing each reply and each call the app makes back. Run it with the README's
 * start command.
 */
package ai.hermes.flames

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val launch = Intent().putExtra("extra_flames_action", "voice_input")
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    activity.actionChannel.attachPeer { call, _ -> println("app -> UI: ${call.method}(${call.arguments})") }
    val calls = listOf(
      Triple("exact_alarm", "canScheduleExactAlarms", null),
      Triple("health", "getHealthConnectStatus", null),
      Triple("health", "requestHealthPermissions", null),
      Triple("health", "readMetric", mapOf("metric" to "steps", "startMillis" to 0L, "endMillis" to 86_400_000L)),
      Triple("background_service", "startService", mapOf("title" to "Flames Agent Active", "content" to "Ready")),
      Triple("overlay_bubble", "showBubble", null),
      Triple("notification_listener", "isPermissionGranted", null),
      Triple("notification_listener", "getRecentNotifications", null),
      Triple("accessibility_inspector", "isServiceConnected", null),
    )
    for ((channel, method, arguments) in calls) {
      println("UI -> $channel.$method(${arguments ?: ""}): ${activity.call(channel, method, arguments)}")
    }
    activity.onNewIntent(Intent().putExtra("extra_flames_action", "quick_status"))
  }
}
