/*
 * The coroutine pieces the app is built from: the workers the activity's scope runs, and the time
 * limit every health read goes through.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

interface Worker {
  suspend fun execute()
}

class TaskHost(val task: Worker) {
  suspend fun runTask() = runWorker(task)
}

suspend fun <T> runWithTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T = withTimeout(timeMillis, block)

object TimeLimits {
  suspend fun withTimeLimit(timeMillis: Long, block: suspend CoroutineScope.() -> Any?): Any? = runWithTimeout(timeMillis, block)
}
