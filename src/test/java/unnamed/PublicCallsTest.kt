/*
 * Checks the app's health-reading and flow-database calls under Robolectric, over the stubbed
 * Health Connect client and an in-memory SQLite database. The health tests first expect a
 * SecurityException while nothing is granted. They then grant every supported type, insert records
 * and compare the plain maps or values that come back. The flow test checks that each value runs
 * its query in a transaction that rolls back on failure.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * getOrCreate keys clients by application context, so one record store and permission set is
   * shared within a test; each Robolectric test gets a fresh application, so each test starts
   * empty.
   */
  private val client = HealthConnectClient.getOrCreate(context)
  private val start = Instant.parse("2026-12-01T00:00:00Z")
  private val range = TimeRangeFilter.between(start, start.plus(Duration.ofDays(1)))

  private fun at(seconds: Long) = start.plusSeconds(seconds)

  @Test
  fun exporterReadsEachKindIntoMapsAndNeedsPermission() = runBlocking<Unit> {
    // Nothing is granted yet, so the stub's read check throws; assertThrows takes a non-suspending
    // block, hence the nested runBlocking.
    assertThrows(SecurityException::class.java) { runBlocking { HealthDataExporter(client, range, 3).invoke() } }
    client.grantPermissions(HealthConnectReader.SUPPORTED_METRIC_TYPES)
    client.insertRecords(
      listOf(
        StepsRecord(at(0), at(60), 42),
        TotalCaloriesRecord(at(0), at(60), Energy.kilocalories(12.5)),
        HeartRateRecord(at(0), at(60), listOf(HeartRateRecord.Sample(at(0), 70), HeartRateRecord.Sample(at(30), 80))),
        HeartRateRecord(at(100), at(160), listOf(HeartRateRecord.Sample(at(100), 75))),
        SleepSessionRecord(at(0), at(8 * 3600 - 30), listOf(SleepSessionRecord.Stage(at(0), at(60), 4))),
      ),
    )
    // As this test shows, the third argument picks the kind: 3 gives steps, 0 calories, 1
    // heart-rate samples and 2 sleep; times come back as ISO strings.
    assertEquals(listOf(mapOf("start" to at(0).toString(), "end" to at(60).toString(), "count" to 42L)), HealthDataExporter(client, range, 3).invoke())
    assertEquals(12.5, (HealthDataExporter(client, range, 0).invoke() as List<Map<*, *>>).single()["kcal"])
    // Samples of both heart-rate records are flattened into one map per sample, in insertion
    // order.
    assertEquals(listOf(70L, 80L, 75L), (HealthDataExporter(client, range, 1).invoke() as List<Map<*, *>>).map { it["bpm"] })
    val sleep = (HealthDataExporter(client, range, 2).invoke() as List<Map<*, *>>).single()
    // 8 h minus 30 s is 479.5 minutes, so 479 shows the minutes are truncated.
    assertEquals(479L, sleep["duration_minutes"])
    assertEquals(listOf(mapOf("stage" to "4", "start" to at(0).toString(), "end" to at(60).toString())), sleep["stages"])
  }

  @Test
  fun weightHistoryStoresTheNewestReading() = runBlocking<Unit> {
    val request = ReadRecordsRequest(WeightRecord::class, timeRangeFilter = range)
    val store = WeightStore()
    assertThrows(SecurityException::class.java) { runBlocking { loadWeightHistory(store, client, request) } }
    client.grantPermissions(HealthConnectReader.SUPPORTED_METRIC_TYPES)
    // The later reading, 70 kg at one hour, is inserted first, and the expected list keeps
    // insertion order.
    client.insertRecords(listOf(WeightRecord(at(3600), Mass.kilograms(70.0)), WeightRecord(at(0), Mass.kilograms(69.0))))
    assertEquals(listOf(70.0, 69.0), loadWeightHistory(store, client, request).map { it["kg"] })
    assertEquals(70.0, store.latestKg)
  }

  @Test
  fun setTransformFlowRunsTheQueryInATransactionPerValue() = runBlocking<Unit> {
    val sqlite = SQLiteDatabase.create(null)
    sqlite.execSQL("CREATE TABLE weights(kg REAL)")
    sqlite.execSQL("INSERT INTO weights VALUES (70.0), (71.0)")
    val seen = mutableListOf<Any?>()
    // Asserts that it runs inside a transaction and returns the row count, 2.
    val count = QueryBlock { db ->
      assertTrue(db.inTransaction())
      db.rawQuery("SELECT count(*) FROM weights", null).use { it.moveToFirst(); it.getLong(0) }
    }
    // Each of the two values runs the query once, so the collector receives 2L twice instead of
    // the strings.
    flowOf("a", "b").collect(SetTransformFlow(FlowCollector { seen += it }, Database(sqlite), count))
    assertEquals(listOf(2L, 2L), seen)

    val failing = QueryBlock { db ->
      db.execSQL("INSERT INTO weights VALUES (72.0)")
      throw IllegalStateException("query failed")
    }
    assertThrows(IllegalStateException::class.java) {
      runBlocking { flowOf(1).collect(SetTransformFlow(FlowCollector { }, Database(sqlite), failing)) }
    }
    // Still two rows: the failing block's insert was rolled back.
    assertEquals(2L, sqlite.rawQuery("SELECT count(*) FROM weights", null).use { it.moveToFirst(); it.getLong(0) })

    // Given a coroutine context instead of a database, the collector runs with CoroutineName "db".
    flowOf(1).collect(SetTransformFlow(FlowCollector { seen += currentCoroutineContext()[CoroutineName]?.name }, CoroutineName("db")))
    assertEquals("db", seen.last())
  }

  @Test
  fun platformReaderReportsAnUnknownRecordTypeAndSendsNothing() = runBlocking<Unit> {
    val platform = PlatformHealthClient(context)
    // An unknown record type yields null and a log line, captured by Robolectric's ShadowLog,
    // rather than a throw.
    assertNull(HealthRecordsReader(platform, ReadQuery("Unknown", range), 1).invoke())
    assertTrue(ShadowLog.getLogsForTag("HealthRecordsReader").any { it.msg == "Unsupported record type Unknown" })
    assertThrows(ClassCastException::class.java) { runBlocking { HealthRecordsReader(platform, ReadQuery("Steps", range), 0).invoke() } }
  }
}
