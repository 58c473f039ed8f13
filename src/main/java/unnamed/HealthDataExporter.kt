/*
 * Each kind reads records through withTimeout with a limit of 2000. HealthReadBlock
 * gets a selector of 0, 2, 4 or 7, and each record is cast to the type that kind expects. The
 * records are then flattened into string-keyed maps. Times are turned into text with toString,
 * while counts, kilocalories and bpm stay numeric.
 */
package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.withTimeout
import java.time.Duration

/**
 * Reads one kind of health data (kind 0 calories, 1 heart rate, 2 sleep, otherwise steps)
 * within a time limit and turns the records into plain maps.
 */
class HealthDataExporter(
    val health: HealthConnectClient,
    val timeRange: TimeRangeFilter,
    val kind: Int,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // The non-null as-cast throws if withTimeout returns anything other than a
                // ReadRecordsResponse<*>, including null.
                val records = withTimeout(2000L, HealthReadBlock(health, timeRange, null, 0)) as ReadRecordsResponse<*>

                records.records.map {
                    val record = it as TotalCaloriesRecord
                    mapOf(
                        "start" to record.startTime.toString(),
                        "end" to record.endTime.toString(),
                        "kcal" to record.energy.inKilocalories,
                    )
                }
            }

            1 -> {
                val result = withTimeout(2000L, HealthReadBlock(health, timeRange, null, 2)) as ReadRecordsResponse<*>

                // flatMap merges the samples of all series into one list. Two series with 3 and 2
                // samples give five maps, and no map records which series it came from.
                result.records.flatMap { record ->
                    (record as HeartRateRecord).samples.map { sample ->
                        mapOf(
                            "time" to sample.time.toString(),
                            "bpm" to sample.beatsPerMinute,
                        )
                    }
                }
            }

            2 -> {
                val result = withTimeout(2000L, HealthReadBlock(health, timeRange, null, 4)) as ReadRecordsResponse<*>

                result.records.map { item ->
                    val record = item as SleepSessionRecord
                    // Stages stay nested inside their session's map rather than being flattened.
                    val stages = record.stages.map { stage ->
                        mapOf(
                            "stage" to stage.stageType.toString(),
                            "start" to stage.startTime.toString(),
                            "end" to stage.endTime.toString(),
                        )
                    }
                    // toMinutes truncates the duration. A session lasting 7h 59m 30s gives 479,
                    // not 480.
                    mapOf(
                        "start" to record.startTime.toString(),
                        "end" to record.endTime.toString(),
                        "duration_minutes" to Duration.between(
                            record.startTime,
                            record.endTime
                        ).toMinutes(),
                        "stages" to stages,
                    )
                }
            }

            else -> {
                val result = withTimeout(2000L, HealthReadBlock(health, timeRange, null, 7)) as ReadRecordsResponse<*>

                result.records.map {
                    // A record that is not a StepsRecord makes this cast throw, which aborts
                    // the whole mapping.
                    val record = it as StepsRecord
                    mapOf(
                        "start" to record.startTime.toString(),
                        "end" to record.endTime.toString(),
                        "count" to record.count,
                    )
                }
            }
        }
    }

    companion object {
        private suspend fun read(client: HealthConnectClient, timeRange: TimeRangeFilter, selector: Int): List<Any?> =
            (withTimeout(2000L, HealthReadBlock(client, timeRange, null, selector)) as ReadRecordsResponse<*>).records

        suspend fun readTotalCaloriesRecords(client: HealthConnectClient, timeRange: TimeRangeFilter) =
            read(client, timeRange, 0).map { it as TotalCaloriesRecord }

        suspend fun readHeartRateRecords(client: HealthConnectClient, timeRange: TimeRangeFilter) =
            read(client, timeRange, 2).map { it as HeartRateRecord }

        suspend fun readSleepSessions(client: HealthConnectClient, timeRange: TimeRangeFilter) =
            read(client, timeRange, 4).map { it as SleepSessionRecord }

        suspend fun readStepsRecords(client: HealthConnectClient, timeRange: TimeRangeFilter) =
            read(client, timeRange, 7).map { it as StepsRecord }

        suspend fun readWeightRecords(client: HealthConnectClient, timeRange: TimeRangeFilter) =
            read(client, timeRange, 8).map { it as WeightRecord }

        fun totalCaloriesRecordMap(record: TotalCaloriesRecord): Map<String, Any?> =
            mapOf("start" to record.startTime.toString(), "end" to record.endTime.toString(), "kcal" to record.energy.inKilocalories)

        fun heartRateRecordMap(record: HeartRateRecord): Map<String, Any?> =
            mapOf(
                "start" to record.startTime.toString(),
                "end" to record.endTime.toString(),
                "samples" to record.samples.map { mapOf("time" to it.time.toString(), "bpm" to it.beatsPerMinute) },
            )

        /** Stages stay nested in their session's map, as in the exporter's own read. */
        fun sleepSessionMap(record: SleepSessionRecord): Map<String, Any?> =
            mapOf(
                "start" to record.startTime.toString(),
                "end" to record.endTime.toString(),
                "duration_minutes" to Duration.between(record.startTime, record.endTime).toMinutes(),
                "stages" to record.stages.map { mapOf("stage" to it.stageType.toString(), "start" to it.startTime.toString(), "end" to it.endTime.toString()) },
            )

        fun stepsRecordMap(record: StepsRecord): Map<String, Any?> =
            mapOf("start" to record.startTime.toString(), "end" to record.endTime.toString(), "count" to record.count)

        fun weightRecordMap(record: WeightRecord): Map<String, Any?> =
            mapOf("time" to record.time.toString(), "kg" to record.weight.inKilograms)
    }
}
