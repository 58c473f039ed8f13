/*
 * Robolectric tests of MainActivity's platform channels, each on a freshly launched activity:
 * which quick actions reach the action channel at launch and through new intents, the exact-alarm
 * answers and settings intent, the service and bubble methods that start service actions, the
 * notification listener's kept list and access check, and the accessibility inspector's connection
 * and last package.
 */
package ai.hermes.flames

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup takes the activity through create, start and resume, with the optional intent as its
   * launch intent.
   */
  private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  @Test
  fun quickActionsReachTheUiSideAtLaunchAndThroughNewIntents() {
    // The launch intent's action is still seen by the peer attached afterwards, as the assertion
    // below shows.
    val activity = launch(Intent().putExtra("extra_flames_action", "voice_input"))
    val seen = mutableListOf<String>()
    activity.actionChannel.attachPeer { call, _ -> seen += "${call.method}:${call.arguments}" }
    // Neither the unknown "foo" nor the "quick_status" sent with ACTION_SEND reaches the peer.
    activity.onNewIntent(Intent().putExtra("extra_flames_action", "foo"))
    activity.onNewIntent(Intent(Intent.ACTION_SEND).putExtra("extra_flames_action", "quick_status"))
    activity.onNewIntent(Intent().putExtra("extra_flames_action", "cancel_voice"))
    assertEquals(listOf("onActionReceived:voice_input", "onActionReceived:cancel_voice"), seen)
    // The service's static channel must be this very activity channel.
    assertSame(activity.actionChannel, FlamesBackgroundService.actionChannel)
  }

  @Test
  fun exactAlarmChannelAnswersOnSdk35() {
    val activity = launch()
    // The answer follows the alarm manager's state at the moment of each call.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals(false, activity.call("exact_alarm", "canScheduleExactAlarms").value)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(true, activity.call("exact_alarm", "canScheduleExactAlarms").value)
    assertEquals(true, activity.call("exact_alarm", "openExactAlarmSettings").value)
    assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(activity).nextStartedActivity.action)
    // Unknown methods reply as not implemented.
    assertTrue(activity.call("exact_alarm", "cancelAlarm").notImplemented)
  }

  @Test
  fun serviceAndBubbleChannelsStartTheServiceActions() {
    val activity = launch()
    // The "title" argument becomes the intent's "extra_title" extra.
    assertEquals(true, activity.call("background_service", "startService", mapOf("title" to "Busy")).value)
    val started = shadowOf(activity).nextStartedService
    assertEquals("ai.hermes.flames.action.START_SERVICE", started.action)
    assertEquals("Busy", started.getStringExtra("extra_title"))
    activity.call("overlay_bubble", "hideBubble")
    assertEquals("ai.hermes.flames.action.HIDE_BUBBLE", shadowOf(activity).nextStartedService.action)
    // The bubble channel does not offer startService.
    assertTrue(activity.call("overlay_bubble", "startService").notImplemented)
  }

  @Test
  fun notificationListenerKeepsTheNewestCopyOfEachAndReportsAccess() {
    // The kept list is static, so it is emptied before this test.
    FlamesNotificationListenerService.recentNotifications.clear()
    val listener = Robolectric.buildService(FlamesNotificationListenerService::class.java).create().get()
    // Post time is 100 ms times the id, so both copies of id 1 carry the same post time of 100.
    fun post(id: Int, title: String, text: String) {
      val notification = android.app.Notification()
      notification.extras.putCharSequence("android.title", title)
      notification.extras.putCharSequence("android.text", text)
      listener.onNotificationPosted(
        android.service.notification.StatusBarNotification(
          "com.example", "com.example", id, null, 0, 0, notification, android.os.Process.myUserHandle(), null, 100L * id,
        ),
      )
    }
    post(1, "Hello", "one")
    post(2, "Mail", "two")
    post(1, "Hello", "again")
    // A blank title with empty text is not kept.
    post(3, " ", "")
    val activity = launch()
    @Suppress("UNCHECKED_CAST")
    val kept = activity.call("notification_listener", "getRecentNotifications").value as List<Map<String, Any?>>
    // The repost of id 1 replaces its first copy and comes before id 2 even though its post time
    // is earlier.
    assertEquals(listOf("again", "two"), kept.map { it["text"] })
    assertEquals(listOf("1_", "2_"), kept.map { (it["id"] as String).take(2) })
    // Listener access starts ungranted and becomes granted only through the notification manager.
    assertEquals(false, activity.call("notification_listener", "isPermissionGranted").value)
    shadowOf(activity.getSystemService(NotificationManager::class.java))
      .setNotificationListenerAccessGranted(ComponentName(activity, FlamesNotificationListenerService::class.java), true)
    assertEquals(true, activity.call("notification_listener", "isPermissionGranted").value)
  }

  @Test
  fun accessibilityInspectorReportsConnectionAndWhatTheServiceRead() {
    val activity = launch()
    assertEquals(false, activity.call("accessibility_inspector", "isServiceConnected").value)
    val service = Robolectric.buildService(FlamesAccessibilityService::class.java).create().get()
    // Connecting and one event from a package give the inspector its state; onDestroy later turns
    // connected back to false.
    service.onServiceConnected()
    service.onAccessibilityEvent(AccessibilityEvent().apply { packageName = "com.example.mail" })
    assertEquals(true, activity.call("accessibility_inspector", "isServiceConnected").value)
    assertEquals("com.example.mail", activity.call("accessibility_inspector", "getLastEventPackage").value)
    service.onDestroy()
    assertEquals(false, activity.call("accessibility_inspector", "isServiceConnected").value)
  }
}
