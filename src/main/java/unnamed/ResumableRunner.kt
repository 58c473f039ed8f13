/*
 * Runs a worker by suspending until its execute call returns; a TaskHost runs its worker so.
 */
package unnamed

suspend fun runWorker(worker: Worker) {
    worker.execute()
}

interface Worker {
  suspend fun execute()
}

class TaskHost(val task: Worker) {
  suspend fun runTask() = runWorker(task)
}
