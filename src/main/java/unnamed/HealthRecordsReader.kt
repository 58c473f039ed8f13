/*
 * Turns the platform health client's callback API into a suspend call. A request is built from a
 * query object and handed to the client with its executor, along with a ContinuationReceiver that
 * wraps the suspended continuation. query must be an AggregateQuery when kind is 0 and
 * a ReadQuery otherwise, or the as-cast throws ClassCastException.
 */
package unnamed

import android.health.connect.AggregateRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.datatypes.Record
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Kind 0 runs an aggregate request, any other kind reads records,
 * both through the platform health client.
 */
class HealthRecordsReader(
    val client: PlatformHealthClient,
    val query: Any,
    val kind: Int,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val params = query as AggregateQuery
                val requestBuilder =
                    AggregateRecordsRequest.Builder<Any>(PlatformConversions.toTimeRangeFilter(params.timeRange))
                params.dataOrigins.forEach { requestBuilder.addDataOriginsFilter(PlatformConversions.toDataOrigin(it)) }
                // Metrics that MetricSupport rejects are skipped without an error, so the request
                // can ask for fewer aggregations than the query listed.
                params.metrics.filter(MetricSupport::isSupported).forEach {
                    requestBuilder.addAggregationType(PlatformConversions.toAggregationType(it))
                }
                val request = requestBuilder.build()
                // Suspends this coroutine until the client answers through the receiver, which is
                // called with the client's executor.
                suspendCancellableCoroutine {
                    client.healthConnectManager.aggregate(
                        request,
                        client.executor,
                        ContinuationReceiver(it),
                    )
                }
            }

            else -> {
                val request = query as ReadQuery
                val pageToken = request.pageToken
                val recordType = request.recordType
                // Newer platform record sets are preferred, falling back to the base set.
                val recordClass =
                    (if (PlatformVersions.isLatestSupported()) RecordClassMaps.latestRecordClasses[recordType] else null)
                        ?: (if (PlatformVersions.isNewerSupported()) RecordClassMaps.newerRecordClasses[recordType] else null)
                        ?: RecordClassMaps.baseRecordClasses[recordType]
                        ?: run {
                            // An unknown record type is reported and the whole invoke returns
                            // null. No request is sent to the client.
                            Failures.reportUnsupported(recordType, "Unsupported record type ")
                            return null
                        }

                // recordClass comes from untyped maps, so it is cast to Class<Record> unchecked.
                // The builder needs that type.
                @Suppress("UNCHECKED_CAST")
                val filter = ReadRecordsRequestUsingFilters.Builder(recordClass as Class<Record>)
                    .setTimeRangeFilter(PlatformConversions.toTimeRangeFilter(request.timeRange))
                    .setPageSize(request.pageSize).apply {
                        request.dataOrigins.forEach { origin ->
                            addDataOrigins(PlatformConversions.toDataOrigin(origin))
                        }
                    }
                // A page token and the sort order are never set together. With token "42" the
                // builder gets setPageToken(42L) and no setAscending. A token that is not numeric
                // makes toLong throw NumberFormatException.
                if (pageToken != null) filter.setPageToken(pageToken.toLong())
                if (pageToken == null) filter.setAscending(request.ascending)
                suspendCancellableCoroutine {
                    client.healthConnectManager.readRecords(
                        filter.build(),
                        client.executor,
                        ContinuationReceiver(it),
                    )
                }
            }
        }
    }
}
