/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

object HealthPermission {
  /**
   * Only six record types map here; the library also has read permissions for its many other
   * types, which throw here.
   */
  fun getReadPermission(recordType: KClass<out Record>): String =
    "android.permission.health.READ_" + when (recordType) {
      StepsRecord::class -> "STEPS"
      HeartRateRecord::class -> "HEART_RATE"
      TotalCaloriesRecord::class -> "TOTAL_CALORIES_BURNED"
      SleepSessionRecord::class -> "SLEEP"
      OxygenSaturationRecord::class -> "OXYGEN_SATURATION"
      WeightRecord::class -> "WEIGHT"
      else -> throw IllegalArgumentException("Unsupported record type $recordType")
    }
}
