/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import java.util.WeakHashMap
import kotlin.reflect.KClass

interface PermissionController {
  suspend fun getGrantedPermissions(): Set<String>
}

/** One store per application: the records inserted into it and the permissions granted on it. */
class HealthConnectClient private constructor() {
  private val records = mutableListOf<Record>()
  private val granted = mutableSetOf<String>()

  val permissionController = object : PermissionController {
    override suspend fun getGrantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }
  }

  /** What the provider does when the user grants a request. */
  fun grantPermissions(permissions: Set<String>) = synchronized(granted) { granted.addAll(permissions) }

  suspend fun insertRecords(newRecords: List<Record>) = synchronized(records) { records.addAll(newRecords) }

  suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> =
    @Suppress("UNCHECKED_CAST")
    ReadRecordsResponse(select(request.recordType, request.timeRangeFilter) as List<T>)

  suspend fun aggregate(request: AggregateRequest): AggregationResult =
    AggregationResult(request.metrics.associateWith { it.compute(select(it.recordType, request.timeRangeFilter)) })

  private fun select(type: KClass<out Record>, filter: androidx.health.connect.client.time.TimeRangeFilter): List<Record> {
    val permission = HealthPermission.getReadPermission(type)
    if (synchronized(granted) { permission !in granted }) throw SecurityException("Caller doesn't have $permission")
    return synchronized(records) { records.filter { type.isInstance(it) && filter.contains(it) } }
  }

  companion object {
    const val SDK_UNAVAILABLE = 1
    const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
    const val SDK_AVAILABLE = 3
    /** A provider that reports no version code is taken as one that needs an update. */
    const val MIN_PROVIDER_VERSION_CODE = 1L

    private val clients = WeakHashMap<Context, HealthConnectClient>()

    fun getSdkStatus(context: Context, providerPackageName: String): Int {
      val info = runCatching { context.packageManager.getPackageInfo(providerPackageName, 0) }.getOrNull()
        ?: return SDK_UNAVAILABLE
      return if (info.longVersionCode < MIN_PROVIDER_VERSION_CODE) SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED else SDK_AVAILABLE
    }

    fun getOrCreate(context: Context): HealthConnectClient =
      synchronized(clients) { clients.getOrPut(context.applicationContext) { HealthConnectClient() } }
  }
}
