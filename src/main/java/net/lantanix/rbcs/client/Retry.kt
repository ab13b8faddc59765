/*
 * Runs an asynchronous operation and retries it with exponential backoff on an event executor
 * group, letting a caller-supplied handler decide after each outcome whether to try again. The
 * loop builds a chain of maxAttempts - 1 stages up front. Each stage turns the previous result or
 * exception into an OperationOutcome, asks the OutcomeHandler, and then either schedules a fresh
 * call of cb or passes the outcome through. A shared shortCircuit flag makes later stages skip the
 * handler once it has declined.
 */
package net.lantanix.rbcs.client

import io.netty.util.concurrent.EventExecutorGroup
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random

sealed interface OutcomeHandlerResult {
    object DoNotRetry : OutcomeHandlerResult
    /**
     * A suggested delay can only shorten the computed backoff, because it is capped at the
     * scheduled delay.
     */
    class Retry(val suggestedDelayMillis: Long? = null) : OutcomeHandlerResult
}

sealed interface OperationOutcome<T> {
    class Failure<T>(val ex: Throwable) : OperationOutcome<T>
    class Success<T>(val result: T) : OperationOutcome<T>
}

fun interface OutcomeHandler<T> {
    fun shouldRetry(result: OperationOutcome<T>): OutcomeHandlerResult
}

fun <T> executeWithRetry(
    eventExecutorGroup: EventExecutorGroup,
    maxAttempts : Int,
    initialDelay: Double,
    exp: Double,
    outcomeHandler: OutcomeHandler<T>,
    randomizer: Random?,
    cb: () -> CompletableFuture<T>
) : CompletableFuture<T> {
    // A maxAttempts of 1 or less builds no retry stages, so the first call's future is returned
    // unchanged.
    val maxRetries = maxAttempts - 1
    var future = cb()
    // Once the handler declines a retry, the remaining stages just pass the outcome through
    var shortCircuit = false
    for (attempt in 1 .. maxRetries) {
        future = future
            .handle { result, ex ->
                val outcome = if (ex == null) OperationOutcome.Success(result)
                else OperationOutcome.Failure((ex as? CompletionException)?.cause ?: ex)
                if(shortCircuit) {
                    when (outcome) {
                        is OperationOutcome.Failure -> throw outcome.ex
                        is OperationOutcome.Success -> CompletableFuture.completedFuture(outcome.result)
                    }
                } else {
                    when (val outcomeHandlerResult = outcomeHandler.shouldRetry(outcome)) {
                        is OutcomeHandlerResult.Retry -> {
                            val res = CompletableFuture<T>()
                            // For example, initialDelay 100, exp 2 and attempt 3 give 800 ms; a
                            // randomizer scales this by 0.5 to 1.5, giving 400 to 1200 ms.
                            val scheduledDelayMillis = (initialDelay * exp.pow(attempt)
                                * (1.0 + (randomizer?.nextDouble(-0.5, 0.5) ?: 0.0))).toLong()
                            val delayMillis = outcomeHandlerResult.suggestedDelayMillis?.let {
                                it.coerceAtMost(scheduledDelayMillis)
                            } ?: scheduledDelayMillis
                            eventExecutorGroup.schedule(
                                {
                                    // A synchronous throw from cb becomes a failed future, so res
                                    // is still completed.
                                    runCatching(cb).getOrElse { CompletableFuture.failedFuture(it) }.handle { r, e ->
                                        if (e == null) res.complete(r)
                                        else res.completeExceptionally(e)
                                    }
                                }, delayMillis, TimeUnit.MILLISECONDS
                            )
                            res
                        }

                        is OutcomeHandlerResult.DoNotRetry -> {
                            // The flag stays set, so every later stage forwards this outcome
                            // without calling the handler again.
                            shortCircuit = true
                            when (outcome) {
                                is OperationOutcome.Failure -> throw outcome.ex
                                is OperationOutcome.Success ->  CompletableFuture.completedFuture(outcome.result)
                            }
                        }
                    }
                }
            }.thenCompose { it }
    }

    return future
}
