/*
 * Reads one Health Connect metric over a time window and returns it as a string-keyed map, and
 * separately reports whether the Health Connect SDK and its provider app are present. readMetric
 * checks the metric name, opens a client, then hands one shared payload map to a single
 * add…Summary helper, which writes an aggregate "summary" and, through loadRecords, a "records"
 * list. Client or aggregate failures escape the helper, and readMetric then replaces the whole
 * payload with buildErrorResult. Record-list failures are absorbed by loadRecords, so the summary
 * already written survives them.
 */
package unnamed

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import java.time.Instant

object HealthConnectReader {
  val SUPPORTED_METRIC_TYPES = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(HeartRateRecord::class),
    HealthPermission.getReadPermission(TotalCaloriesRecord::class),
    HealthPermission.getReadPermission(SleepSessionRecord::class),
    HealthPermission.getReadPermission(OxygenSaturationRecord::class),
    HealthPermission.getReadPermission(WeightRecord::class),
  )

  fun getHealthConnectStatus(context: Context): Map<String, Any?> {
    val provider = "com.google.android.apps.healthdata"
    // Any exception from the status query becomes null, which the mapping below reports as
    // "unavailable".
    val status = runCatching {
      HealthConnectClient.getSdkStatus(context, provider)
    }.getOrNull()

    // 3: SDK available, 2: provider update required
    val sr = when (status) {
      3 -> "available"
      2 -> "update_required"
      else -> "unavailable"
    }

    // getPackageInfo throws when the package is absent, so reaching true means the package is
    // installed, and any throw gives false.
    val installed = runCatching {
      context.packageManager.getPackageInfo(provider, 0)
      true
    }.getOrElse { t: Throwable -> false }

    return mapOf(
      "status" to sr,
      "sdk_int" to Build.VERSION.SDK_INT,
      "provider_installed" to installed,
    )
  }

  /**
   * Shared by whole-metric errors and records-only errors, so both report the exception in the
   * same "Type: message" shape.
   */
  private fun formatError(error: Throwable): String {
    val simpleName = error.javaClass.simpleName
    val detail = error.message ?: "no message"
    return "$simpleName: $detail"
  }

  /**
   * Builds a fresh map instead of reusing the payload, so any summary written before the failure
   * is dropped from the result.
   */
  private fun buildErrorResult(
    metric: String,
    start: Instant,
    end: Instant,
    error: Throwable,
  ): Map<String, Any?> =
    mapOf(
      "metric" to metric,
      "start" to start.toString(),
      "end" to end.toString(),
      "error_code" to
        when (error) {
          is TimeoutCancellationException -> "health_timeout"
          else -> "health_platform_error"
        },
      "error_message" to formatError(error),
    )

  // Stores the loaded records; on failure stores an empty list with the error details and returns null.
  private suspend fun MutableMap<String, Any?>.loadRecords(
    block: suspend () -> List<Map<String, Any?>>,
  ): List<Map<String, Any?>>? =
    try {
      // The stored list is also returned, so addSleepSummary can count it and addWeightSummary can
      // read from it.
      block().also { put("records", it) }
    } catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      put("records", emptyList<Map<String, Any?>>())
      put("records_unavailable", true)
      put("records_error", formatError(t))
      null
    }

  suspend fun grantedPermissions(context: Context): Set<String> =
    runCatching {
      withTimeout(2000L) { HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions() }
    }.getOrElse { emptySet() }

  suspend fun readMetric(
    context: Context,
    metric: String,
    startMillis: Long,
    endMillis: Long,
  ): Map<String, Any?> {
    val start = Instant.ofEpochMilli(startMillis)
    val end = Instant.ofEpochMilli(endMillis)

    val payload =
      mutableMapOf<String, Any?>(
        "metric" to metric,
        "start" to start.toString(),
        "end" to end.toString(),
      )

    // Resolved only to reject unknown names before any client is created. The second when below
    // dispatches on the same strings, so a new metric must be added to both.
    val recordType =
      when (metric) {
        "steps" -> HealthPermission.getReadPermission(StepsRecord::class)
        "calories" -> HealthPermission.getReadPermission(TotalCaloriesRecord::class)
        "heart_rate" -> HealthPermission.getReadPermission(HeartRateRecord::class)
        "sleep" -> HealthPermission.getReadPermission(SleepSessionRecord::class)
        "spo2" -> HealthPermission.getReadPermission(OxygenSaturationRecord::class)
        "weight" -> HealthPermission.getReadPermission(WeightRecord::class)
        else -> null
      }

    if (recordType == null) {
      payload["error_code"] = "health_unsupported_metric"
      payload["error_message"] = "Unsupported metric: $metric"
      // An unsupported metric returns only the metric, window and error keys, with no "summary" or
      // "records".
      return payload
    }

    return try {
      val client = HealthConnectClient.getOrCreate(context)
      // Equal start and end also fail this check. For example, startMillis = endMillis = 1000
      // throws IllegalArgumentException, which the catch below reports as "health_platform_error".
      require(start.isBefore(end)) { "end time needs be after start time" }
      val timeRange = TimeRangeFilter.between(start, end)

      when (metric) {
        "steps" -> addStepsSummary(client, timeRange, payload)
        "calories" -> addCaloriesSummary(client, timeRange, payload)
        "heart_rate" -> addHeartRateSummary(client, timeRange, payload)
        "sleep" -> addSleepSummary(client, timeRange, payload)
        "spo2" -> addSpo2Records(client, timeRange, payload)
        "weight" -> addWeightSummary(client, timeRange, payload)
      }

      payload
    } catch (t: TimeoutCancellationException) {
      buildErrorResult(metric, start, end, t)
    } catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      buildErrorResult(metric, start, end, t)
    }
  }

  private suspend fun addStepsSummary(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    // The aggregate runs before the records are loaded. A timeout or error here escapes to
    // readMetric, while a failure inside loadRecords only marks the records unavailable. A window
    // with no steps yields null, so the total is 0.
    val total = withTimeout(2000L) {
      client.aggregate(
        AggregateRequest(
          metrics = setOf(StepsRecord.COUNT_TOTAL),
          timeRangeFilter = timeRange,
        ),
      )
    }[StepsRecord.COUNT_TOTAL] ?: 0L
    payload["summary"] = mapOf("total" to total)
    payload.loadRecords {
      HealthDataExporter.readStepsRecords(client, timeRange).map(HealthDataExporter::stepsRecordMap)
    }
  }

  private suspend fun addHeartRateSummary(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    val aggregate =
      withTimeout(2000L) {
        client.aggregate(
          AggregateRequest(
            metrics =
              setOf(
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.MEASUREMENTS_COUNT,
              ),
            timeRangeFilter = timeRange,
          ),
        )
      }

    // With no samples in the window, every field falls back to zero: min 0, max 0, avg 0.0,
    // samples 0.
    payload["summary"] =
      mapOf(
        "min" to (aggregate[HeartRateRecord.BPM_MIN] ?: 0L),
        "max" to (aggregate[HeartRateRecord.BPM_MAX] ?: 0L),
        "avg" to (aggregate[HeartRateRecord.BPM_AVG] ?: 0L).toDouble(),
        "samples" to (aggregate[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L),
      )
    payload.loadRecords {
      HealthDataExporter.readHeartRateRecords(client, timeRange).map(HealthDataExporter::heartRateRecordMap)
    }
  }

  private suspend fun addCaloriesSummary(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    // The energy total is converted to kilocalories, and an empty window gives 0.0.
    val total =
      withTimeout(2000L) {
        client.aggregate(
          AggregateRequest(
            metrics = setOf(TotalCaloriesRecord.ENERGY_TOTAL),
            timeRangeFilter = timeRange,
          ),
        )
      }[TotalCaloriesRecord.ENERGY_TOTAL]?.inKilocalories ?: 0.0
    payload["summary"] = mapOf("total_kcal" to total)
    payload.loadRecords {
      HealthDataExporter.readTotalCaloriesRecords(client, timeRange).map(HealthDataExporter::totalCaloriesRecordMap)
    }
  }

  private suspend fun addSleepSummary(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    // toMinutes truncates, so 90 seconds of sleep counts as 1 minute.
    val durationMinutes =
      withTimeout(2000L) {
        client.aggregate(
          AggregateRequest(
            metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
            timeRangeFilter = timeRange,
          ),
        )
      }[SleepSessionRecord.SLEEP_DURATION_TOTAL]?.toMinutes() ?: 0L
    // Records are loaded before the summary because the session count comes from them. If loading
    // fails, records is null and sessions is 0 even when total_minutes is not.
    val records = payload.loadRecords {
      HealthDataExporter.readSleepSessions(client, timeRange).map(HealthDataExporter::sleepSessionMap)
    }
    payload["summary"] =
      mapOf(
        "sessions" to (records?.size?.toLong() ?: 0L),
        "total_minutes" to durationMinutes,
      )
  }

  private suspend fun addSpo2Records(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    // Unlike the other helpers, this reads records directly without loadRecords. A failure here
    // therefore fails the whole metric, and no "records_unavailable" flag is set.
    val readRecordsResponse =
      withTimeout(2000L) {
        client.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class, timeRangeFilter = timeRange))
      }
    // The extremes start at opposite ends of the Double range so the first value replaces both.
    // For example, 97.0, 95.0 and 99.0 give min 95.0, max 99.0, sum 291.0, count 3 and avg 97.0.
    var min = Double.MAX_VALUE
    var max = -Double.MAX_VALUE
    var sum = 0.0
    var count = 0
    val spo2List =
      readRecordsResponse.records.map { record: OxygenSaturationRecord ->
        val percentage = record.percentage.value
        if (percentage < min) min = percentage
        if (percentage > max) max = percentage
        sum += percentage
        count += 1
        mapOf(
          "time" to record.time.toString(),
          "percent" to percentage,
        )
      }
    payload["records"] = spo2List
    // The count check covers the empty case, where min and max would still hold their starting
    // extremes.
    val avg = if (count > 0) sum / count else 0.0
    payload["summary"] =
      mapOf(
        "min" to if (count > 0) min else 0.0,
        "max" to if (count > 0) max else 0.0,
        "avg" to avg,
      )
  }

  private suspend fun addWeightSummary(
    client: HealthConnectClient,
    timeRange: TimeRangeFilter,
    payload: MutableMap<String, Any?>,
  ) {
    // Starts as the window's average weight and stays in the summary unless the record list
    // supplies a value.
    var latestKg =
      withTimeout(2000L) {
        client.aggregate(
          AggregateRequest(
            metrics = setOf(WeightRecord.WEIGHT_AVG),
            timeRangeFilter = timeRange,
          ),
        )
      }[WeightRecord.WEIGHT_AVG]?.inKilograms ?: 0.0
    // The loaded records replace the aggregate value with the latest recorded weight.
    payload.loadRecords {
      // Only the last map in the exporter's list counts, and a null "kg" is skipped. A non-numeric
      // "kg" fails the cast inside the block, so loadRecords marks the records unavailable and the
      // average stays.
      HealthDataExporter.readWeightRecords(client, timeRange).map(HealthDataExporter::weightRecordMap)
        .also { weights -> weights.lastOrNull()?.get("kg")?.let { kg -> latestKg = (kg as Number).toDouble() } }
    }
    payload["summary"] =
      mapOf(
        "latest_kg" to latestKg,
      )
  }
}
