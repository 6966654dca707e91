/*
 * Covers the coroutine roles: a suspending block run against a CheckedCollector, a ContextRunner
 * receiving a wrapped function, and the initializer's lifecycle stage.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.*
import org.junit.Test

class FlowsTest {
    @Test
    fun blockEmitsInOrderAndLateOrForeignEmitsAreRefused() = runBlocking<Unit> {
        val received = ArrayList<Any?>()
        val collector = object : ValueCollector {
            override suspend fun emit(value: Any?) { received += value }
        }
        var kept: CheckedCollector? = null
        val failing: suspend (CheckedCollector) -> Unit = { kept = it; it.emit(1); it.emit(2); error("block failed") }
        // The block emits 1 and 2 and then fails. Its error reaches the caller unchanged, and the
        // kept collector refuses emit(3) afterwards, so it is released even when the block throws.
        assertEquals("block failed", runCatching { CompositeAdapter(3, failing).runSuspending(collector) }.exceptionOrNull()?.message)
        assertTrue(runCatching { kept!!.emit(3) }.exceptionOrNull() is IllegalStateException)
        val foreign: suspend (CheckedCollector) -> Unit = { withContext(CoroutineName("other")) { it.emit(4) } }
        // CoroutineName changes the coroutine context, so emit(4) fails the context check and
        // never reaches the collector.
        assertTrue(runCatching { CompositeAdapter(3, foreign).runSuspending(collector) }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf(1, 2), received)
    }

    @Test
    fun runWithHandsTheWrappedFunctionToTheHeldRunner() {
        val delegate = object : RunContext {}
        val runner = object : ContextRunner {
            override fun getDelegate() = delegate
            @Suppress("UNCHECKED_CAST")
            override fun runWith(function: Function2<*, *, *>, handle: ResumeHandle) = (function as (Any?, Any?) -> Any?)(handle, 2)
        }
        val adapter = CompositeAdapter(3, runner)
        val handle = ResumeHandle()
        // The runner calls the wrapped function with the handle and 2, and the adapter returns
        // that result as is.
        assertEquals(listOf(handle, 2), adapter.runWith({ first: Any?, second: Any? -> listOf(first, second) }, handle))
        assertSame(delegate, adapter.getDelegate())
    }

    @Test
    fun ensureNotCreatingLeavesCreatedAndThrowsOnlyFromCreating() {
        val adapter = CompositeAdapter(object : Initializer {})
        val stage = adapter.target as AtomicStateRef
        adapter.ensureNotCreating()
        assertEquals(LifecycleStage.CREATED, stage.get())
        stage.set(LifecycleStage.CREATING)
        // From CREATING the call throws NullPointerException, yet the stage still ends CREATED.
        assertThrows(NullPointerException::class.java) { adapter.ensureNotCreating() }
        assertEquals(LifecycleStage.CREATED, stage.get())
    }
}
