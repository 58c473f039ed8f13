/*
 * The coroutine pieces the app is built from: context holders that combine into the activity's
 * scope, the workers that scope runs, and the time limit every health read goes through.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.CoroutineContext

open class CoroutineContextHolder(val context: CoroutineContext)

object MainContext {
  @JvmField val dispatcher = CoroutineContextHolder(Dispatchers.Main)
}

/** A supervisor job, so one failed launch does not cancel the scope's other work. */
class JobHolder(parent: Job?) : CoroutineContextHolder(SupervisorJob(parent))

object ScopeLauncher {
  @JvmStatic fun combine(first: CoroutineContextHolder, second: CoroutineContextHolder) =
    CoroutineContextHolder(first.context + second.context)
}

object ScopeFactory {
  @JvmStatic fun create(holder: CoroutineContextHolder) = ActionScope(holder.context)
}

class ActionScope(override val coroutineContext: CoroutineContext) : CoroutineScope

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
