/*
 * The pieces HealthRecordsReader joins to the platform's android.health.connect API: the client,
 * the two queries, conversions of their parts to platform types, the record classes each platform
 * version knows, and the report of a record type it does not.
 */
package unnamed

import android.content.Context
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SkinTemperatureRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.WeightRecord
import android.os.Build
import android.os.OutcomeReceiver
import android.util.Log
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.time.TimeRangeFilter
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import androidx.health.connect.client.records.HeartRateRecord as ClientHeartRate
import androidx.health.connect.client.records.SleepSessionRecord as ClientSleep
import androidx.health.connect.client.records.StepsRecord as ClientSteps
import androidx.health.connect.client.records.TotalCaloriesRecord as ClientCalories
import androidx.health.connect.client.records.WeightRecord as ClientWeight

/** The platform manager is looked up on first use, so a device without one fails only when asked. */
class PlatformHealthClient(context: Context) {
  /**
   * The !! turns a missing system service into a NullPointerException on the first read of this
   * property, not at construction; because lazy stores no value when its initializer throws, a
   * failed lookup is tried again on the next read.
   */
  val healthConnectManager: HealthConnectManager by lazy { context.getSystemService(HealthConnectManager::class.java)!! }
  /**
   * Work handed to the context's main executor runs on the main thread.
   */
  val executor: Executor = context.mainExecutor
}

/**
 * Each metric here must be a key of MetricSupport.aggregationTypes, or
 * PlatformConversions.toAggregationType throws when converting it.
 */
class AggregateQuery(
  val timeRange: TimeRangeFilter,
  val metrics: Set<AggregateMetric<*>>,
  val dataOrigins: Set<String> = emptySet(),
)

/**
 * A read request held as plain values; with only the type and window given it asks for pages of up
 * to 1000 records, with no page token, in ascending order and an empty origin set.
 */
class ReadQuery(
  val recordType: String,
  val timeRange: TimeRangeFilter,
  val pageSize: Int = 1000,
  val pageToken: String? = null,
  val ascending: Boolean = true,
  val dataOrigins: Set<String> = emptySet(),
)

/**
 * Turns the client library's request parts into their android.health.connect counterparts, one
 * value at a time.
 */
object PlatformConversions {
  /**
   * Only the two instant bounds are copied into the platform filter.
   */
  fun toTimeRangeFilter(timeRange: TimeRangeFilter): TimeInstantRangeFilter =
    TimeInstantRangeFilter.Builder().setStartTime(timeRange.startTime).setEndTime(timeRange.endTime).build()

  /**
   * A data origin is identified here by nothing but its package name.
   */
  fun toDataOrigin(packageName: String): DataOrigin = DataOrigin.Builder().setPackageName(packageName).build()

  /**
   * An unmapped metric makes getValue throw NoSuchElementException, and isSupported asks the same
   * question without throwing; the cast erases the aggregation's result type, which is why the
   * unchecked warning is suppressed.
   */
  @Suppress("UNCHECKED_CAST")
  fun toAggregationType(metric: AggregateMetric<*>): AggregationType<Any> =
    MetricSupport.aggregationTypes.getValue(metric) as AggregationType<Any>
}

object MetricSupport {
  /**
   * Pairs each client metric with the platform aggregation of the same meaning, for example
   * ClientHeartRate.MEASUREMENTS_COUNT with HeartRateRecord.HEART_MEASUREMENTS_COUNT; a metric
   * missing here cannot be aggregated through the platform.
   */
  internal val aggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
    ClientSteps.COUNT_TOTAL to StepsRecord.STEPS_COUNT_TOTAL,
    ClientCalories.ENERGY_TOTAL to TotalCaloriesBurnedRecord.ENERGY_TOTAL,
    ClientHeartRate.BPM_MIN to HeartRateRecord.BPM_MIN,
    ClientHeartRate.BPM_MAX to HeartRateRecord.BPM_MAX,
    ClientHeartRate.BPM_AVG to HeartRateRecord.BPM_AVG,
    ClientHeartRate.MEASUREMENTS_COUNT to HeartRateRecord.HEART_MEASUREMENTS_COUNT,
    ClientSleep.SLEEP_DURATION_TOTAL to SleepSessionRecord.SLEEP_DURATION_TOTAL,
    ClientWeight.WEIGHT_AVG to WeightRecord.WEIGHT_AVG,
  )

  /**
   * Membership in the key set above, so it is true for exactly the eight mapped metrics.
   */
  fun isSupported(metric: AggregateMetric<*>): Boolean = metric in aggregationTypes
}

/** Resumes the suspended call with the platform's answer or its error. */
class ContinuationReceiver<R>(private val continuation: CancellableContinuation<R>) : OutcomeReceiver<R, HealthConnectException> {
  /**
   * A CancellableContinuation that was already cancelled ignores this resume, so a late answer is
   * dropped.
   */
  override fun onResult(result: R) = continuation.resume(result)

  /**
   * The error is rethrown at the suspension point; the receiver must get a single callback, as a
   * second resume of the same continuation throws IllegalStateException.
   */
  override fun onError(error: HealthConnectException) = continuation.resumeWithException(error)
}

object PlatformVersions {
  /**
   * True on SDK 35 and above, the level whose record types newerRecordClasses lists.
   */
  fun isNewerSupported(): Boolean = Build.VERSION.SDK_INT >= 35

  /**
   * True on SDK 36 and above.
   */
  fun isLatestSupported(): Boolean = Build.VERSION.SDK_INT >= 36
}

object RecordClassMaps {
  /**
   * Keys are matched exactly as written, so "steps" does not find the "Steps" entry.
   */
  val baseRecordClasses: Map<String, Class<out Record>> = mapOf(
    "Steps" to StepsRecord::class.java,
    "HeartRate" to HeartRateRecord::class.java,
    "TotalCaloriesBurned" to TotalCaloriesBurnedRecord::class.java,
    "SleepSession" to SleepSessionRecord::class.java,
    "OxygenSaturation" to OxygenSaturationRecord::class.java,
    "Weight" to WeightRecord::class.java,
  )

  /** Record types added in SDK 35. */
  val newerRecordClasses: Map<String, Class<out Record>> = mapOf("SkinTemperature" to SkinTemperatureRecord::class.java)

  /** Record types added after SDK 35; this build knows none. */
  val latestRecordClasses: Map<String, Class<out Record>> = emptyMap()
}

/**
 * Reports a record type that cannot be read instead of throwing.
 */
object Failures {
  /**
   * The message and record type are joined with nothing between them, so message "Unsupported: "
   * with "Pulse" logs "Unsupported: Pulse"; the caller supplies any separator.
   */
  fun reportUnsupported(recordType: String, message: String) {
    // Logged at warning level under the reader's tag.
    Log.w("HealthRecordsReader", message + recordType)
  }
}
