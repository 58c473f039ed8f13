/*
 * The UI side of a channel, as tests and the start example play it.
 */
package ai.hermes.flames

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import unnamed.ChannelActivity
import unnamed.ChannelCall
import unnamed.ReplyResult

class Reply : ReplyResult {
  var done = false
  var value: Any? = null
  var errorCode: String? = null
  var notImplemented = false

  override fun success(result: Any?) {
    value = result
    done = true
  }

  override fun error(code: String, message: String?, details: Any?) {
    errorCode = code
    value = message
    done = true
  }

  override fun notImplemented() {
    notImplemented = true
    done = true
  }

  override fun toString() = if (notImplemented) "not implemented" else if (errorCode != null) "error $errorCode: $value" else "$value"
}

/** Sends method to the named channel and lets the main looper run what the call started. */
fun ChannelActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
  val reply = Reply()
  channel("ai.hermes.flames/$channel").send(ChannelCall(method, arguments), reply)
  shadowOf(Looper.getMainLooper()).idle()
  return reply
}
