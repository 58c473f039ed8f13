/*
 * The app's joins to the Health Connect client: the permission request's contract, the read block
 * that the exporter runs within a time limit, and where the weight loader keeps its reading.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope

/** The permission request: the intent that asks the provider, and the granted set in its answer. */
class ResultParser {
  fun createIntent(context: Context, permissions: Set<String>): Intent =
    Intent(ACTION_REQUEST_PERMISSIONS).setPackage(PROVIDER).putExtra(EXTRA_PERMISSIONS, permissions.toTypedArray())

  fun parse(data: Intent?, resultCode: Int): Set<String> =
    if (resultCode == Activity.RESULT_OK) data?.getStringArrayExtra(EXTRA_GRANTED_PERMISSIONS)?.toSet() ?: emptySet() else emptySet()

  companion object {
    const val PROVIDER = "com.google.android.apps.healthdata"
    const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
    const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"
    const val EXTRA_GRANTED_PERMISSIONS = "androidx.health.EXTRA_GRANTED_PERMISSIONS"
  }
}

/** Makes the activity's permission contract; kind numbers it among the app's lambdas. */
class PermissionContractFactory(val kind: Int) : () -> ResultParser {
  override fun invoke() = ResultParser()
}

/** Reads one record type in the window: 0 calories, 2 heart rate, 4 sleep, 7 steps, otherwise weight. */
class HealthReadBlock(
  val health: HealthConnectClient,
  val options: TimeRangeFilter,
  val completion: Any?,
  val selector: Int,
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    val type = when (selector) {
      0 -> TotalCaloriesRecord::class
      2 -> HeartRateRecord::class
      4 -> SleepSessionRecord::class
      7 -> StepsRecord::class
      else -> WeightRecord::class
    }
    return health.readRecords(ReadRecordsRequest(type, timeRangeFilter = options))
  }
}

/** Where the weight loader keeps the newest reading. */
class WeightStore {
  var latestKg: Double? = null
}
