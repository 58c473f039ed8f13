/*
 * Robolectric tests that drive FlamesBackgroundService only through onStartCommand intents and
 * check what each action leaves behind: the foreground notification and its updates, the released
 * wake lock on stop, bubble gestures turned into service intents, actions forwarded over the
 * action channel, and the quick tile's drawn or pending state. Bubble, channel and tile state are
 * static, so the tests read and set them directly on BubbleController, FlamesBackgroundService and
 * FlamesQuickTile.
 */
package ai.hermes.flames

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import unnamed.BackgroundChannel
import unnamed.BubbleController
import unnamed.QuickTileState

@RunWith(RobolectricTestRunner::class)
class FlamesBackgroundServiceTest {
  /**
   * Prefixes the action with the app's namespace and adds string extras, so intent("STOP_SERVICE")
   * carries "ai.hermes.flames.action.STOP_SERVICE".
   */
  private fun intent(action: String, vararg extras: Pair<String, String>) =
    Intent(RuntimeEnvironment.getApplication(), FlamesBackgroundService::class.java).setAction("ai.hermes.flames.action.$action")
      .apply { extras.forEach { putExtra(it.first, it.second) } }

  /**
   * JUnit makes a new test instance per test, so each test gets a freshly created service.
   */
  private val service = Robolectric.buildService(FlamesBackgroundService::class.java).create().get()

  /**
   * A missing extra yields the string "null" rather than an exception, so the assertion fails on
   * the text instead.
   */
  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

  @Test
  fun startUpdateAndStopDriveTheForegroundNotification() {
    service.onStartCommand(intent("START_SERVICE", "extra_title" to "Busy"), 0, 1)
    val shadow = shadowOf(service)
    val shown = shadow.lastForegroundNotification
    // The notification id the service is expected to use; the update check looks the notification
    // up by the same id.
    assertEquals(9001, shadow.lastForegroundNotificationId)
    assertEquals("flames_agent_foreground", shown.channelId)
    assertEquals("Busy", shown.text(Notification.EXTRA_TITLE))
    // No "extra_content" was sent, so this is the default text.
    assertEquals("Listening and ready in background", shown.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("Voice Input", "Quick Status", "Stop"), shown.actions.map { it.title.toString() })
    assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0 && shown.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)

    // Only the content changes; the title from START_SERVICE must survive the update.
    service.onStartCommand(intent("UPDATE_NOTIFICATION", "extra_content" to "Working"), 0, 2)
    val updated = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(9001)
    assertEquals("Busy", updated.text(Notification.EXTRA_TITLE))
    assertEquals("Working", updated.text(Notification.EXTRA_TEXT))

    // A held lock planted in the static that ServiceHelper.release reads, so stopping has
    // something to release.
    val lock = service.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flames:test")
    lock.acquire()
    FlamesBackgroundService.wakeLock = lock
    // 2 is the value of Service.START_NOT_STICKY.
    assertEquals(2, service.onStartCommand(intent("STOP_SERVICE"), 0, 3))
    assertFalse(lock.isHeld)
    assertTrue(shadow.isStoppedBySelf)
    assertFalse(FlamesBackgroundService.foregroundActive)
  }

  @Test
  fun bubbleDragsTapsLongPressesAndHides() {
    // Overlay permission is granted first so SHOW_BUBBLE can add the bubble window.
    ShadowSettings.setCanDrawOverlays(true)
    service.onStartCommand(intent("SHOW_BUBBLE"), 0, 1)
    val bubble = BubbleController.bubbleView!!
    val params = bubble.layoutParams as WindowManager.LayoutParams
    val y = params.y
    // The first point is ACTION_DOWN at time down, the last is ACTION_UP, and any between are
    // ACTION_MOVE; every event after the first is stamped down plus held.
    fun touch(held: Long, vararg points: Pair<Float, Float>) {
      val down = SystemClock.uptimeMillis()
      points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        bubble.dispatchTouchEvent(MotionEvent.obtain(down, down + if (i == 0) 0 else held, action, x, y, 0))
      }
    }
    // The move is 50 across and 60 down, past the touch slop, so the bubble moves from x 0 to 50
    // and from y to y + 60, and the lift starts nothing.
    touch(50, 10f to 10f, 60f to 70f, 60f to 70f)
    assertEquals(50 to y + 60, params.x to params.y)
    assertNull(shadowOf(service).nextStartedService)
    // No movement and 50 ms held, under the long-press timeout, so the lift counts as a tap.
    touch(50, 10f to 10f, 10f to 10f)
    assertEquals("ai.hermes.flames.action.VOICE_INPUT", shadowOf(service).nextStartedService.action)
    // 2000 ms held exceeds the long-press timeout, so the lift counts as a long press and asks to
    // hide the bubble.
    touch(2000, 10f to 10f, 10f to 10f)
    assertEquals("ai.hermes.flames.action.HIDE_BUBBLE", shadowOf(service).nextStartedService.action)

    // Delivering HIDE_BUBBLE itself must clear both bubble statics.
    service.onStartCommand(intent("HIDE_BUBBLE"), 0, 2)
    assertNull(BubbleController.bubbleView)
    assertNull(BubbleController.bubbleManager)
  }

  @Test
  fun voiceInputAndCancelReachTheChannel() {
    val seen = mutableListOf<Any?>()
    // The peer records each call's arguments, here the action name.
    FlamesBackgroundService.actionChannel = BackgroundChannel("actions").apply { attachPeer { call, _ -> seen += call.arguments } }
    service.onStartCommand(intent("VOICE_INPUT"), 0, 1)
    service.onStartCommand(intent("CANCEL_VOICE"), 0, 2)
    // The calls are checked only after the main looper is drained, so calls queued there have
    // reached the peer.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("voice_input", "cancel_voice"), seen)
    assertEquals("Voice turn cancelled", service.notificationText)
    // Without a channel, a voice turn cannot reach the UI side and the notification shows a hint
    // instead.
    FlamesBackgroundService.actionChannel = null
    service.onStartCommand(intent("VOICE_INPUT"), 0, 3)
    assertEquals("Flames is not running - open it once to enable voice turns", service.notificationText)
  }

  @Test
  fun quickTileDrawsThePublishedStateAndStartsAVoiceTurn() {
    val tile = Robolectric.buildService(FlamesQuickTile::class.java).create().get()
    // A listening tile makes publish redraw at once rather than leave the state pending.
    tile.onStartListening()
    QuickTileState.publish(true)
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    assertEquals("Listening", tile.qsTile.subtitle)
    assertFalse(FlamesQuickTile.tileState.dirty)
    tile.onClick()
    assertEquals("ai.hermes.flames.action.VOICE_INPUT", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
    // Once the tile stops listening, publish takes the pending path, and the drawn tile keeps its
    // old active state.
    tile.onStopListening()
    QuickTileState.publish(false)
    assertEquals(false, FlamesQuickTile.tileState.pending)
    assertTrue(FlamesQuickTile.tileState.dirty)
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
  }
}
