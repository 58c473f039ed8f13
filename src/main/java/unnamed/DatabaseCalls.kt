/*
 * The pieces SetTransformFlow is built from: its query mode runs a block against an SQLite
 * database, in a transaction when asked, and its context mode hands values on under a context.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.withContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class Database(val sqlite: SQLiteDatabase)

fun interface QueryBlock {
  fun query(db: SQLiteDatabase): Any?
}

object DatabaseCalls {
  /**
   * Runs block on the database. In a transaction the block's result is committed only when it
   * returns; readOnly then takes a read-only transaction.
   */
  suspend fun runQuery(db: Database, inTransaction: Boolean, readOnly: Boolean, block: QueryBlock): Any? {
    val sqlite = db.sqlite
    if (!inTransaction) return block.query(sqlite)
    if (readOnly) sqlite.beginTransactionReadOnly() else sqlite.beginTransaction()
    try {
      val result = block.query(sqlite)
      sqlite.setTransactionSuccessful()
      return result
    } finally {
      sqlite.endTransaction()
    }
  }
}

object ContextState {
  /** The context's elements without its dispatcher, applied later without a dispatch. */
  fun capture(context: CoroutineContext): Any = context.minusKey(ContinuationInterceptor)
}

object ContextSwitching {
  /** Hands value to block under the captured elements, on the caller's own dispatcher. */
  suspend fun runUndispatched(context: CoroutineContext, value: Any?, state: Any, block: suspend (Any?) -> Unit) =
    withContext(state as CoroutineContext) { block(value) }
}
