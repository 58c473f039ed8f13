/*
 * Each kind reads records through TimeLimits.withTimeLimit with a limit of 2000. HealthReadBlock
 * gets a selector of 0, 2, 4 or 7, and each record is cast to the type that kind expects. The
 * records are then flattened into string-keyed maps. Times are turned into text with toString,
 * while counts, kilocalories and bpm stay numeric.
 */
package unnamed

import androidx.health.connect.client.records.WeightRecord
import java.time.Duration

/**
 * Reads one kind of health data (kind 0 calories, 1 heart rate, 2 sleep, otherwise steps)
 * within a time limit and turns the records into plain maps.
 */
class HealthDataExporter(
    val health: HealthStore,
    val param1: ReadOptions,
    val typeParamCount: Int,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return when (typeParamCount) {
            0 -> {
                // The non-null as-cast throws if withTimeLimit returns anything other than a
                // RecordsPage, including null.
                val records = TimeLimits.withTimeLimit(2000L, HealthReadBlock(health, param1, null, 0)) as RecordsPage

                records.records.map {
                    val record = it as CaloriesRecord
                    mapOf(
                        "start" to record.startTime.toString(),
                        "end" to record.endTime.toString(),
                        "kcal" to record.energy.inKilocalories,
                    )
                }
            }

            1 -> {
                val result = TimeLimits.withTimeLimit(2000L, HealthReadBlock(health, param1, null, 2)) as RecordsPage

                // flatMap merges the samples of all series into one list. Two series with 3 and 2
                // samples give five maps, and no map records which series it came from.
                result.records.flatMap { record ->
                    (record as HeartRateSeries).samples.map {
                        val sample = it as HeartRateSample
                        mapOf(
                            "time" to sample.time.toString(),
                            "bpm" to sample.beatsPerMinute,
                        )
                    }
                }
            }

            2 -> {
                val result = TimeLimits.withTimeLimit(2000L, HealthReadBlock(health, param1, null, 4)) as RecordsPage

                result.records.map { item ->
                    val record = item as SleepSession
                    // Stages stay nested inside their session's map rather than being flattened.
                    val stages = record.stages.map {
                        val stage = it as SleepStage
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
                val result = TimeLimits.withTimeLimit(2000L, HealthReadBlock(health, param1, null, 7)) as RecordsPage

                result.records.map {
                    // A record that is not a StepCountRecord makes this cast throw, which aborts
                    // the whole mapping.
                    val record = it as StepCountRecord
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
        private suspend fun read(client: HealthStore, timeRange: ReadOptions, selector: Int): List<Any?> =
            (TimeLimits.withTimeLimit(2000L, HealthReadBlock(client, timeRange, null, selector)) as RecordsPage).records

        suspend fun readTotalCaloriesRecords(client: HealthStore, timeRange: ReadOptions) =
            read(client, timeRange, 0).map { it as CaloriesRecord }

        suspend fun readHeartRateRecords(client: HealthStore, timeRange: ReadOptions) =
            read(client, timeRange, 2).map { it as HeartRateSeries }

        suspend fun readSleepSessions(client: HealthStore, timeRange: ReadOptions) =
            read(client, timeRange, 4).map { it as SleepSession }

        suspend fun readStepsRecords(client: HealthStore, timeRange: ReadOptions) =
            read(client, timeRange, 7).map { it as StepCountRecord }

        suspend fun readWeightRecords(client: HealthStore, timeRange: ReadOptions) =
            read(client, timeRange, 8).map { it as WeightRecord }

        fun totalCaloriesRecordMap(record: CaloriesRecord): Map<String, Any?> =
            mapOf("start" to record.startTime.toString(), "end" to record.endTime.toString(), "kcal" to record.energy.inKilocalories)

        fun heartRateRecordMap(record: HeartRateSeries): Map<String, Any?> =
            mapOf(
                "start" to record.startTime.toString(),
                "end" to record.endTime.toString(),
                "samples" to record.samples.map { mapOf("time" to it.time.toString(), "bpm" to it.beatsPerMinute) },
            )

        /** Stages stay nested in their session's map, as in the exporter's own read. */
        fun sleepSessionMap(record: SleepSession): Map<String, Any?> =
            mapOf(
                "start" to record.startTime.toString(),
                "end" to record.endTime.toString(),
                "duration_minutes" to Duration.between(record.startTime, record.endTime).toMinutes(),
                "stages" to record.stages.map { mapOf("stage" to it.stageType.toString(), "start" to it.startTime.toString(), "end" to it.endTime.toString()) },
            )

        fun stepsRecordMap(record: StepCountRecord): Map<String, Any?> =
            mapOf("start" to record.startTime.toString(), "end" to record.endTime.toString(), "count" to record.count)

        fun weightRecordMap(record: WeightRecord): Map<String, Any?> =
            mapOf("time" to record.time.toString(), "kg" to record.weight.inKilograms)
    }
}
