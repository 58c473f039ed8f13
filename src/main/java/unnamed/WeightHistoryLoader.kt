/*
 * Reads weight records through withTimeout with a 2000 limit, maps each to its time string and
 * kilograms, and saves the newest reading's kilograms to the store.
 */
package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import kotlinx.coroutines.withTimeout
import java.time.Instant

suspend fun loadWeightHistory(
    store: WeightStore,
    source: HealthConnectClient,
    request: ReadRecordsRequest<WeightRecord>,
): List<Map<String, Any>> {
    val response = withTimeout(2000L) {
        source.readRecords(request)
    }
    var latestWeightTime: Instant? = null
    return response.records.mapNotNull { weightRecord ->
        val kilograms = weightRecord.weight.inKilograms
        val time = weightRecord.time
        val measurement =
            mapOf(
                "time" to time.toString(),
                "kg" to kilograms,
            )
        // The newest reading becomes the latest known weight
        val latest = latestWeightTime
        // Strict isAfter keeps the earlier-seen value on equal times; readings at 10:00 then 09:00
        // leave the 10:00 value stored.
        if (latest == null || time.isAfter(latest)) {
            latestWeightTime = time
            store.latestKg = kilograms
        }
        measurement
    }
}
