/*
 * Checks the smaller roles: resolving a wrapped key, choosing a schema source, shifting timings by
 * a clock offset, printing a property host, a named thread pool and React parameters.
 */
package unnamed

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.ThreadPoolExecutor

class RolesTest {
    @Test
    fun resolveKeyAsksTheResolverWithTheUnwrappedKey() {
        val resolver = object : KeyResolver {
            override fun resolveKey(o: Any?) = (o as String).length
        }
        // The resolver sees the unwrapped "hello", and its length 5 comes back.
        assertEquals(5, CompositeAdapter(object : ResolverSource {}, resolver).resolveKey(KeyedEntry(EntryKey("hello"))))
    }

    private fun source(vararg types: Class<*>) = object : MessageInfoSource {
        val info = MessageSchemaInfo(types[0])
        override fun supportsType(type: Class<*>) = type in types
        override fun getFactory(type: Class<*>) = info
    }

    @Test
    fun theFirstSourceSupportingATypeGivesItsFactory() {
        val first = source(String::class.java)
        val second = source(Integer::class.java, String::class.java)
        val adapter = CompositeAdapter(3, arrayOf<MessageInfoSource>(first, second))
        // Both sources support String, but the first in the array wins; Integer is supported only
        // by the second.
        assertSame(first.info, adapter.getFactory(String::class.java))
        assertSame(second.info, adapter.getFactory(Integer::class.java))
        assertTrue(adapter.supportsType(Integer::class.java))
        assertFalse(adapter.supportsType(Long::class.java))
        val refused = assertThrows(UnsupportedOperationException::class.java) { adapter.getFactory(Long::class.java) }
        // Long::class.java is the primitive long class, so its name prints as long.
        assertEquals("No factory is available for message type: long", refused.message)
    }

    @Test
    fun getWithDelayShiftsAllButFixedTimingsBackByTheOffset() {
        val adapter = CompositeAdapter(3, Clocked(40))
        val fixed = FixedTiming()
        assertSame(fixed, adapter.getWithDelay(fixed))
        // FixedTiming comes back as the same object, while any other timing is wrapped with the
        // negated offset, here -40.
        assertEquals(OffsetTiming(-40, OffsetTiming(5, fixed)), adapter.getWithDelay(OffsetTiming(5, fixed)))
    }

    @Test
    fun kindOnePrintsTheKeysUnderTheHostsFirstProperty() {
        val host = PropertyHost(mapOf("entries" to mapOf("a" to 1, "b" to 2)))
        // Kind 1 prints the host, a colon and the keys of the map stored under entries; kind 2
        // keeps the default Object toString.
        assertEquals("$host: [a, b]", CompositeAdapter(1, host).toString())
        assertTrue(CompositeAdapter(2, host).toString().startsWith("unnamed.CompositeAdapter@"))
    }

    @Test
    fun poolRunsTasksOnNamedThreads() {
        val pool = CompositeAdapter(NamedThreadFactory("worker")).target as ThreadPoolExecutor
        // The submitted task reports its own thread name, which shows the factory's threads run
        // the pool's work.
        assertEquals("worker", pool.submit<String> { Thread.currentThread().name }.get())
        pool.shutdown()
    }

    @Test
    fun reactParametersKeepTheFactory() {
        val factory = object : JavaScriptExecutorFactory {}
        assertSame(factory, CompositeAdapter(factory, object : JSBundleLoader {}).target)
    }
}
