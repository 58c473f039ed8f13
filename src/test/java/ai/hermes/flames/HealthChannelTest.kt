/*
 * Robolectric tests of MainActivity's "health" channel and the rationale screen. activity.call
 * sends a method with arguments and returns a reply whose value and done flag are checked. Records
 * are inserted through the Health Connect client, read back as metric summaries over a window
 * counted in minutes from a fixed start, and checked together with the provider status, the
 * permission round trip through an activity result, and the error codes for unknown metrics,
 * missing permissions and empty windows.
 */
package ai.hermes.flames

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.HealthConnectReader
import unnamed.ResultParser
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthChannelTest {
  /**
   * Each test instance gets its own activity that has gone through setup.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val start = Instant.parse("2026-12-01T00:00:00Z")

  /**
   * Minutes after the fixed start, for example at(60) is one hour in.
   */
  private fun at(minutes: Long) = start.plus(Duration.ofMinutes(minutes))

  /**
   * The default window runs from start to at(1440), one day, and the reply value is read as a map.
   */
  private fun read(metric: String, endMillis: Long = at(24 * 60).toEpochMilli()) =
    activity.call("health", "readMetric", mapOf("metric" to metric, "startMillis" to start.toEpochMilli(), "endMillis" to endMillis)).value as Map<*, *>

  @Test
  fun statusFollowsTheProvider() {
    fun status() = activity.call("health", "getHealthConnectStatus").value as Map<*, *>
    // No provider package is installed, so the status is unavailable and the provider is reported
    // absent.
    assertEquals(mapOf("status" to "unavailable", "sdk_int" to 35, "provider_installed" to false), status())
    val provider = PackageInfo().apply { packageName = ResultParser.PROVIDER }
    // The provider is present but with the default version code, which the status reports as
    // update_required.
    shadowOf(activity.packageManager).installPackage(provider)
    assertEquals("update_required", status()["status"])
    // Reinstalling with version code 2 moves the status to available.
    provider.longVersionCode = 2
    shadowOf(activity.packageManager).installPackage(provider)
    assertEquals(mapOf("status" to "available", "sdk_int" to 35, "provider_installed" to true), status())
  }

  @Test
  fun permissionRequestRoundTrip() {
    // Starts a permission request, checks that the reply stays open until the result arrives, then
    // answers with the given result code; when granting, the client's permissions and the granted
    // extra both carry the asked set.
    fun answer(resultCode: Int, grant: Boolean): Reply {
      val reply = activity.call("health", "requestWeightPermission")
      assertFalse(reply.done)
      val request = shadowOf(activity).nextStartedActivityForResult
      assertEquals(1002, request.requestCode)
      val asked = request.intent.getStringArrayExtra(ResultParser.EXTRA_PERMISSIONS)!!
      if (grant) HealthConnectClient.getOrCreate(activity).grantPermissions(asked.toSet())
      val data = Intent().putExtra(ResultParser.EXTRA_GRANTED_PERMISSIONS, if (grant) asked else emptyArray())
      shadowOf(activity).receiveResult(request.intent, resultCode, data)
      return reply
    }
    // A cancelled result answers false.
    assertEquals(false, answer(Activity.RESULT_CANCELED, grant = false).value)
    assertEquals(true, answer(Activity.RESULT_OK, grant = true).value)
    assertEquals(HealthConnectReader.SUPPORTED_METRIC_TYPES, (activity.call("health", "requestHealthPermissions").value as List<*>).toSet())
    // With the weight permission already granted, the request answers true.
    assertEquals(true, activity.call("health", "requestWeightPermission").value)
  }

  @Test
  fun eachMetricIsReadFromInsertedRecords() {
    val client = HealthConnectClient.getOrCreate(activity)
    client.grantPermissions(HealthConnectReader.SUPPORTED_METRIC_TYPES)
    runBlocking {
      client.insertRecords(
        listOf(
          StepsRecord(at(0), at(1), 120),
          StepsRecord(at(2), at(3), 30),
          TotalCaloriesRecord(at(0), at(60), Energy.kilocalories(250.5)),
          HeartRateRecord(at(0), at(1), listOf(HeartRateRecord.Sample(at(0), 60), HeartRateRecord.Sample(at(1), 91))),
          SleepSessionRecord(at(60), at(60 + 8 * 60)),
          OxygenSaturationRecord(at(5), Percentage(97.0)),
          OxygenSaturationRecord(at(6), Percentage(95.0)),
          WeightRecord(at(10), Mass.kilograms(70.0)),
          WeightRecord(at(20), Mass.kilograms(71.5)),
          StepsRecord(at(25 * 60), at(25 * 60 + 1), 999),
        ),
      )
    }
    // Steps total 120 + 30 = 150; the 999-step record starts at 25 hours, past the one-day window,
    // so only two records are returned.
    val steps = read("steps")
    assertEquals(mapOf("total" to 150L), steps["summary"])
    assertEquals(2, (steps["records"] as List<*>).size)
    // One calorie record, returned as its kilocalories.
    assertEquals(mapOf("total_kcal" to 250.5), read("calories")["summary"])
    assertEquals(mapOf("min" to 60L, "max" to 91L, "avg" to 75.0, "samples" to 2L), read("heart_rate")["summary"])
    // One session from at(60) to at(540) is 8 × 60 = 480 minutes.
    assertEquals(mapOf("sessions" to 1L, "total_minutes" to 480L), read("sleep")["summary"])
    // The two readings 97 and 95 give min 95, max 97 and average 96.
    assertEquals(mapOf("min" to 95.0, "max" to 97.0, "avg" to 96.0), read("spo2")["summary"])
    // The weight at minute 20 is newer than the one at minute 10, so 71.5 is reported.
    assertEquals(mapOf("latest_kg" to 71.5), read("weight")["summary"])
  }

  @Test
  fun unknownMetricMissingPermissionAndEmptyWindowAnswerErrors() {
    // An unknown metric name answers its own error code before permissions come into play.
    assertEquals("health_unsupported_metric", read("pulse")["error_code"])
    // Without granted permissions the read fails and the message starts with the exception's class
    // name.
    val denied = read("steps")
    assertEquals("health_platform_error", denied["error_code"])
    assertTrue((denied["error_message"] as String).startsWith("SecurityException"))
    HealthConnectClient.getOrCreate(activity).grantPermissions(HealthConnectReader.SUPPORTED_METRIC_TYPES)
    // With permissions granted, a window whose end equals its start still answers a platform
    // error.
    assertEquals("health_platform_error", read("steps", endMillis = start.toEpochMilli())["error_code"])
  }

  @Test
  fun rationaleOpensHealthConnectSettingsAndFinishes() {
    // Setup alone makes the rationale screen open the Health Connect settings and finish.
    val rationale = Robolectric.buildActivity(RationaleActivity::class.java).setup().get()
    assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", shadowOf(rationale).nextStartedActivity.action)
    assertTrue(rationale.isFinishing)
  }
}
