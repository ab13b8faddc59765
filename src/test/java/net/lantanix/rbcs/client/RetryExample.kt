/*
 * Command-line demo of executeWithRetry: the callback fails a given number of times before it
 * succeeds, and the handler asks for a retry after every failure. The program prints each call,
 * then either the final value or the failure that ended the retries.
 */
package net.lantanix.rbcs.client

import io.netty.util.concurrent.DefaultEventExecutorGroup
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.random.Random

// Usage: RetryExample <failures before success> <maxAttempts>
fun main(args: Array<String>) {
    val failures = args[0].toInt()
    val maxAttempts = args[1].toInt()
    val group = DefaultEventExecutorGroup(1)
    // Only the kind of outcome is checked, so every failure is retried until the attempts run out.
    val handler = OutcomeHandler<String> { outcome ->
        when (outcome) {
            is OperationOutcome.Failure -> OutcomeHandlerResult.Retry()
            is OperationOutcome.Success -> OutcomeHandlerResult.DoNotRetry
        }
    }
    var calls = 0
    try {
        val result = executeWithRetry(group, maxAttempts, 50.0, 2.0, handler, Random.Default) {
            calls++
            println("call $calls")
            // With failures = 2 and maxAttempts = 3, calls 1 and 2 fail and call 3 returns "call 3
            // succeeded"; with maxAttempts = 2, the failure of call 2 is printed.
            if (calls <= failures) CompletableFuture.failedFuture(IllegalStateException("call $calls failed"))
            else CompletableFuture.completedFuture("call $calls succeeded")
        }.get()
        println("result: $result")
    } catch (e: ExecutionException) {
        // The cause is the failure of the last attempt.
        println("failure: ${e.cause}")
    } finally {
        group.shutdownGracefully()
    }
}
