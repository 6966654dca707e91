/*
 * Defines small roles a CompositeAdapter can wrap: a key resolver fed through EntryKey, message
 * schema sources, timings shifted by a clock offset, a property host read by name, and a thread
 * factory. Checks.fail and Require.notNull turn bad input into exceptions.
 */
package unnamed

import java.util.concurrent.ThreadFactory

interface KeyResolver {
    fun resolveKey(o: Any?): Int
}

interface ResolverSource

class EntryKey(private val value: Any?) {
    fun unwrap() = value
}

class KeyedEntry(val key: EntryKey)

interface MessageInfoSource {
    fun supportsType(type: Class<*>): Boolean
    fun getFactory(type: Class<*>): MessageSchemaInfo?
}

/** What a [MessageInfoSource] gives for a message type. */
class MessageSchemaInfo(val type: Class<*>)

object Checks {
    /**
     * Declared as returning Unit but never returns; every call throws.
     */
    fun fail(message: String): Unit = throw UnsupportedOperationException(message)
}

interface Timing

class FixedTiming : Timing

data class OffsetTiming(val offset: Long, val timing: Timing) : Timing

class Clocked(private val offset: Long) {
    fun offset() = offset
}

/** Holds its properties' values in [storage], keyed by the names in [PROPERTIES]. */
class PropertyHost(val storage: Map<String, Any?>) {
    companion object {
        val PROPERTIES = listOf("entries")
    }
}

object PropertyReader {
    /**
     * Returns null both for a missing name and for a name stored with null.
     */
    fun read(storage: Map<String, Any?>, property: String) = storage[property]
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    /**
     * Every thread from this factory gets the same name.
     */
    override fun newThread(runnable: Runnable) = Thread(runnable, name)
}

object Require {
    fun notNull(value: Any?) = value ?: throw NullPointerException()
}

class BoundAction(val action: Int, val receiver: Any)

class LazyValue(val action: BoundAction)
