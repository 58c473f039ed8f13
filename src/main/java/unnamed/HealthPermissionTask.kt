/*
 * Answers channel calls about Health Connect access from the main activity, replying with an error
 * code if any step throws.
 */
package unnamed

import ai.hermes.flames.MainActivity
import kotlinx.coroutines.launch

suspend fun MainActivity.requestWeightPermission(ownerResult: ReplyResult) {
    try {
        val granted = HealthConnectReader.grantedPermissions(this)
        // Only a full grant of every supported type answers at once.
        if (granted.containsAll(HealthConnectReader.SUPPORTED_METRIC_TYPES)) {
            ownerResult.success(true)
            return
        }
        // Kept on the activity for a later reply, since this path returns without answering
        // ownerResult.
        healthResult = ownerResult
        val contract = healthPermissionLauncher.value
        @Suppress("DEPRECATION")
        startActivityForResult(
            contract.createIntent(this, HealthConnectReader.SUPPORTED_METRIC_TYPES),
            healthPermissionRequestCode,
        )
    } catch (cause: Throwable) {
        ownerResult.error(
            "HEALTH_PERMISSION_ERROR",
            cause.message,
            null,
        )
    }
}

suspend fun MainActivity.requestHealthPermissions(ownerResult: ReplyResult) {
    try {
        // Replies with the granted set converted to a list.
        ownerResult.success(HealthConnectReader.grantedPermissions(this).toList())
    } catch (cause: Throwable) {
        ownerResult.error("HEALTH_CONNECT_ERROR", cause.message, null)
    }
}

/**
 * The health channel: status answers at once, and the permission requests and metric reads run on
 * the activity's scope and answer when done.
 */
fun MainActivity.handleHealthCall(call: ChannelCall, result: ReplyResult) {
    when (call.method) {
        "getHealthConnectStatus" -> result.success(HealthConnectReader.getHealthConnectStatus(this))
        "requestWeightPermission" -> scope.launch { requestWeightPermission(result) }
        "requestHealthPermissions" -> scope.launch { requestHealthPermissions(result) }
        "readMetric" -> {
            val job = MetricReadJob(
                this,
                call.argument<String>("metric") ?: "",
                call.argument<Number>("startMillis")?.toLong() ?: 0L,
                call.argument<Number>("endMillis")?.toLong() ?: 0L,
                result,
            )
            scope.launch(block = DelegatingSuspendAction(TaskHost(job), 2))
        }
        else -> result.notImplemented()
    }
}
