/*
 * Kinds 0 and 1 both call owner.task.execute(), and any other kind calls owner.runTask(). The
 * argument is ignored.
 */
package unnamed

class DelegatingSuspendAction(
    val owner: TaskHost,
    val kind: Int,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(scope: Any?) {
        when (kind) {
            0 -> owner.task.execute()
            1 -> owner.task.execute()
            else -> owner.runTask()
        }
    }
}
