/*
 * Runs a worker by suspending until its execute call returns.
 */
package unnamed

suspend fun runWorker(worker: Worker) {
    worker.execute()
}
