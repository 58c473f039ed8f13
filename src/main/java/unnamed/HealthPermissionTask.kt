/*
 * Answers channel calls about Health Connect access from the main activity, replying with an error
 * code if any step throws.
 */
package unnamed

import ai.hermes.flames.MainActivity

suspend fun MainActivity.requestWeightPermission(ownerResult: ChannelResult) {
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

suspend fun MainActivity.requestHealthPermissions(ownerResult: ChannelResult) {
    try {
        // Replies with the granted set converted to a list.
        ownerResult.success(HealthConnectReader.grantedPermissions(this).toList())
    } catch (cause: Throwable) {
        ownerResult.error("HEALTH_CONNECT_ERROR", cause.message, null)
    }
}
