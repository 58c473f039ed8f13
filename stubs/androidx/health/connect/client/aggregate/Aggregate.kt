/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/** An aggregate over one record type; it has no value where the window holds no data. */
class AggregateMetric<T : Any> internal constructor(
  internal val recordType: KClass<out Record>,
  internal val compute: (List<Record>) -> T?,
)

@Suppress("UNCHECKED_CAST")
internal inline fun <reified R : Record, T : Any> aggregateOf(crossinline compute: (List<R>) -> T?) =
  AggregateMetric<T>(R::class) { records -> if (records.isEmpty()) null else compute(records as List<R>) }

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
