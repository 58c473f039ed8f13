/*
 * Reads weight records through runWithTimeout with a 2000 limit, maps each to its time string and
 * kilograms, and saves the newest reading's kilograms to the store.
 */
package unnamed

import java.time.Instant

suspend fun loadWeightHistory(
    store: WeightStore,
    source: HealthSource,
    request: WeightReadRequest,
): List<Map<String, Any>> {
    val response = runWithTimeout(2000L) {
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
