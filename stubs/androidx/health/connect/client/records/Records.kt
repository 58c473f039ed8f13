/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.aggregateOf
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import java.time.Duration
import java.time.Instant

/**
 * The library's Record also declares a metadata property, which this stub's Record lacks.
 */
interface Record

interface IntervalRecord : Record {
  val startTime: Instant
  val endTime: Instant
}

interface InstantaneousRecord : Record {
  val time: Instant
}

/**
 * The library's interval records also take start and end zone offsets and metadata; these stub
 * constructors take only times and values.
 */
class StepsRecord(override val startTime: Instant, override val endTime: Instant, val count: Long) : IntervalRecord {
  companion object {
    val COUNT_TOTAL = aggregateOf<StepsRecord, Long> { records -> records.sumOf { it.count } }
  }
}

class HeartRateRecord(override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>) : IntervalRecord {
  class Sample(val time: Instant, val beatsPerMinute: Long)

  companion object {
    private fun bpm(records: List<HeartRateRecord>) = records.flatMap { it.samples }.map { it.beatsPerMinute }
    val BPM_MIN = aggregateOf<HeartRateRecord, Long> { bpm(it).minOrNull() }
    val BPM_MAX = aggregateOf<HeartRateRecord, Long> { bpm(it).maxOrNull() }
    val BPM_AVG = aggregateOf<HeartRateRecord, Long> { records -> bpm(records).takeIf { it.isNotEmpty() }?.let { it.sum() / it.size } }
    val MEASUREMENTS_COUNT = aggregateOf<HeartRateRecord, Long> { bpm(it).size.toLong() }
  }
}

class TotalCaloriesRecord(override val startTime: Instant, override val endTime: Instant, val energy: Energy) : IntervalRecord {
  companion object {
    val ENERGY_TOTAL = aggregateOf<TotalCaloriesRecord, Energy> { records -> Energy.kilocalories(records.sumOf { it.energy.inKilocalories }) }
  }
}

class SleepSessionRecord(
  override val startTime: Instant,
  override val endTime: Instant,
  val stages: List<Stage> = emptyList(),
) : IntervalRecord {
  class Stage(val startTime: Instant, val endTime: Instant, val stageType: Int)

  companion object {
    val SLEEP_DURATION_TOTAL = aggregateOf<SleepSessionRecord, Duration> { records ->
      records.fold(Duration.ZERO) { total, it -> total + Duration.between(it.startTime, it.endTime) }
    }
  }
}

class OxygenSaturationRecord(override val time: Instant, val percentage: Percentage) : InstantaneousRecord

class WeightRecord(override val time: Instant, val weight: Mass) : InstantaneousRecord {
  companion object {
    val WEIGHT_AVG = aggregateOf<WeightRecord, Mass> { records -> Mass.kilograms(records.sumOf { it.weight.inKilograms } / records.size) }
  }
}
