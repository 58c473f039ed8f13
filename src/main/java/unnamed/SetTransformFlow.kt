/*
 * Adapts a collector in one of two modes, chosen by which constructor ran. The three untyped
 * fields hold different objects in each mode, and kind tells emit how to cast them back.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * Collector with two behaviours:
 * kind 0 ignores each emitted value, runs a database query and forwards its result downstream;
 * kind 1 forwards each value downstream inside the given context without dispatching.
 */
class SetTransformFlow : FlowCollector<Any?> {
    /**
     * Set only by the constructors. emit treats 0 as the query mode and every other value as the
     * context mode, so the param fields must match this value or the casts throw.
     */
    val kind: Int
    val param0: Any
    val param1: Any
    val param2: Any

    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) {
        kind = 1
        param0 = context
        // The state is captured once here and passed to every later emit, not captured again on
        // each call.
        param1 = ContextState.capture(context)
        val forward: suspend (Any?) -> Unit = { value -> downstream.emit(value) }
        param2 = forward
    }

    constructor(downstream: FlowCollector<Any?>, database: Database, block: QueryBlock) {
        kind = 0
        param0 = downstream
        param1 = database
        param2 = block
    }

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val downstream = param0 as FlowCollector<Any?>
                // The incoming value is never read, so each upstream emission runs the query
                // again. Three values give three queries and three downstream results.
                val result = DatabaseCalls.runQuery(param1 as Database, true, false, param2 as QueryBlock)
                downstream.emit(result)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                ContextSwitching.runUndispatched(
                    param0 as CoroutineContext,
                    value,
                    param1,
                    param2 as suspend (Any?) -> Unit,
                )
            }
        }
    }
}
