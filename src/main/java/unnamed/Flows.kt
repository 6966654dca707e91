/*
 * Supports flow collection and coroutine-context plumbing. CheckedCollector guards a downstream
 * ValueCollector, so values pass only from the context it was built with and only until
 * releaseIntercepted is called. WrappedBlock lets a two-argument function travel as an untyped
 * lambda. AtomicStateRef keeps a LifecycleStage that threads can swap atomically.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

interface ValueCollector {
    suspend fun emit(value: Any?)
}

interface FlowSource {
    suspend fun runSuspending(collector: ValueCollector)
}

/** Passes values on, refusing those emitted from another coroutine context or after releaseIntercepted(). */
class CheckedCollector(private val collector: ValueCollector, private val context: CoroutineContext) : ValueCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        // This check runs before the context check, so a late emission fails with the completion
        // message even from a foreign context; both checks throw IllegalStateException.
        check(!released) { "Emission after the flow has completed" }
        check(coroutineContext == context) { "Emission from another context than $context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

interface RunContext

class ResumeHandle

interface ContextRunner {
    fun getDelegate(): RunContext
    fun runWith(function: Function2<*, *, *>, handle: ResumeHandle): Any?
}

class WrappedBlock(val function: Function2<*, *, *>, val receiver: Any?, val flags: Int) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?) = (function as (Any?, Any?) -> Any?)(first, second)
}

interface Initializer

enum class LifecycleStage { PENDING, CREATING, CREATED }

class AtomicStateRef(stage: LifecycleStage) : AtomicReference<LifecycleStage>(stage)

object StateFlows {
    fun create(stage: LifecycleStage) = AtomicStateRef(stage)
}
