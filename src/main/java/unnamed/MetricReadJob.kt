/*
 * Runs one metric read and passes the map to callback.success, or passes any exception to
 * callback.error as HEALTH_CONNECT_ERROR with its message, including an exception thrown by
 * success itself.
 */
package unnamed

import ai.hermes.flames.MainActivity

class MetricReadJob(private val activity: MainActivity, private val metric: String, private val startMillis: Long,
  private val endMillis: Long, private val callback: ReplyResult) : Worker {
  override suspend fun execute() {
    runCatching {
      val map = HealthConnectReader.readMetric(activity, metric, startMillis, endMillis)
      callback.success(map)
    }.onFailure { cause ->
      callback.error("HEALTH_CONNECT_ERROR", cause.message, null)
    }
  }
}
