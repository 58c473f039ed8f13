/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client.time

import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import java.time.Instant

/** Takes the records that start (or, for a single instant, fall) in [startTime, endTime). */
class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
  internal fun contains(record: Record): Boolean {
    val at = when (record) {
      is IntervalRecord -> record.startTime
      is InstantaneousRecord -> record.time
      else -> return false
    }
    return !at.isBefore(startTime) && at.isBefore(endTime)
  }

  companion object {
    fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
  }
}
