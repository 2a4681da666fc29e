/*
 * Wraps a suspend block's outcome in a Result but rethrows cancellation, so coroutine cancellation
 * still propagates.
 */
package dev.zalsaza.mobile.data

import java.util.concurrent.CancellationException

internal suspend inline fun <T> runCatchingCancellable(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}
