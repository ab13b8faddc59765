/*
 * Tests executeWithRetry with callbacks whose outcome depends on a shared call counter, on a
 * single-thread executor group that is shut down after each test. Each test builds a callback with
 * call and runs it through run, which blocks for the result. It then checks the returned value, or
 * the exception that ended the retries as returned by failureOf. The cases cover retrying until
 * success, stopping when the handler declines or the attempts run out, thrown exceptions,
 * suggested delays and which exception the handler sees.
 */
package net.lantanix.rbcs.client

import io.netty.util.concurrent.DefaultEventExecutorGroup
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.fail

class RetryTest {
    private val group = DefaultEventExecutorGroup(1)
    /**
     * Numbers the calls within a test; a test that runs several cases resets it to 0 so the
     * messages start again at 1.
     */
    private val calls = AtomicInteger()

    // Retries an IllegalStateException and declines anything else
    private val retryIllegalState = OutcomeHandler<String> {
        if (it is OperationOutcome.Failure && it.ex is IllegalStateException) OutcomeHandlerResult.Retry()
        else OutcomeHandlerResult.DoNotRetry
    }

    @AfterTest
    fun shutdown() {
        // A zero quiet period and timeout let the group stop without waiting.
        group.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
    }

    // The n-th call fails with "fail n" while n <= failures, then returns "ok n"
    private fun call(failures: Int, cause: Throwable? = null): () -> CompletableFuture<String> = {
        val n = calls.incrementAndGet()
        if (n <= failures) CompletableFuture.failedFuture(IllegalStateException("fail $n", cause))
        else CompletableFuture.completedFuture("ok $n")
    }

    private fun run(
        maxAttempts: Int,
        handler: OutcomeHandler<String>,
        cb: () -> CompletableFuture<String>,
        initialDelay: Double = 1.0
    ) = executeWithRetry(group, maxAttempts, initialDelay, 2.0, handler, Random(1), cb).get(5, TimeUnit.SECONDS)

    /**
     * Unwraps the ExecutionException thrown by get to the failure that ended the retries.
     */
    private fun failureOf(block: () -> Unit) = assertFailsWith<ExecutionException> { block() }.cause

    @Test
    fun retriesUntilTheCallSucceeds() {
        assertEquals("ok 3", run(5, retryIllegalState, call(2)))
        assertEquals(3, calls.get())
    }

    @Test
    fun retriesEndWhenDeclinedOrAttemptsRunOut() {
        val asked = AtomicInteger()
        // The handler declines the first failure, so it is asked once and "fail 1" ends the run.
        assertEquals("fail 1", failureOf { run(5, { asked.incrementAndGet(); OutcomeHandlerResult.DoNotRetry }, call(5)) }?.message)
        assertEquals(1, asked.get())

        calls.set(0)
        // All three attempts fail, and only the last failure, "fail 3", is reported.
        assertEquals("fail 3", failureOf { run(3, retryIllegalState, call(5)) }?.message)
        assertEquals(3, calls.get())

        // A retried call that throws ends like one that returns a failed future
        calls.set(0)
        // The first call goes through call(5), which sets calls to 1 and fails with "fail 1"; the
        // retry then sees calls at 1 and throws.
        val throwing: () -> CompletableFuture<String> = { if (calls.get() == 0) call(5)() else throw IllegalStateException("thrown") }
        assertEquals("thrown", failureOf { run(2, retryIllegalState, throwing) }?.message)
    }

    @Test
    fun handlerIsNotAskedWithOneAttempt() {
        // A failing handler proves it is never consulted when no further attempt is allowed.
        assertEquals("fail 1", failureOf { run(1, { fail("handler asked") }, call(1)) }?.message)
    }

    @Test
    fun suggestedDelayShortensTheBackoff() {
        val handler = OutcomeHandler<String> {
            if (it is OperationOutcome.Failure) OutcomeHandlerResult.Retry(0) else OutcomeHandlerResult.DoNotRetry
        }
        // Retry(0) must replace the 60-second initial delay, or the 5-second get would time out.
        assertEquals("ok 2", run(2, handler, call(1), initialDelay = 60000.0))
    }

    @Test
    fun firstFailureIsJudgedAsItself() {
        // The first failure is an IllegalStateException wrapping a RuntimeException; the handler
        // must see the outer exception to retry and reach "ok 2".
        assertEquals("ok 2", run(3, retryIllegalState, call(1, RuntimeException("inner"))))
    }
}
