/*
 * Checks how CompositeAdapter fills an OptionBundle for stream sharing. Capture type and target
 * class are set, and a fresh target name is generated unless one is preset. A foreign target class
 * is refused.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test
import java.util.UUID

class StreamSharingConfigTest {
    @Test
    fun fillsTheStreamSharingOptionsAndSnapshotsThem() {
        val options = OptionBundle()
        val adapter = CompositeAdapter(options)
        assertEquals(CaptureType.STREAM_SHARING, adapter.getConfig().retrieve(UseCaseSettings.CAPTURE_TYPE, null))
        assertEquals(StreamSharingCase::class.java, options.retrieve(TargetOptions.TARGET_CLASS, null))
        val name = options.retrieve(TargetOptions.TARGET_NAME, null) as String
        // The generated name is the case's canonical name, a dash and a UUID; fromString throws if
        // the rest is not one.
        UUID.fromString(name.removePrefix(StreamSharingCase::class.java.canonicalName + "-"))
        assertNotEquals(name, CompositeAdapter(OptionBundle()).getConfig().retrieve(TargetOptions.TARGET_NAME, null))
        val settings = adapter.createSettings()
        options.insert(TargetOptions.TARGET_NAME, "later")
        assertTrue(settings is StreamSharingSettings)
        // The settings hold a snapshot, so the later insert of "later" leaves the generated name
        // in them.
        assertEquals(name, settings.options.retrieve(TargetOptions.TARGET_NAME, null))
    }

    @Test
    fun keepsAPresetNameAndRefusesAnotherTargetClass() {
        val named = OptionBundle().apply {
            insert(TargetOptions.TARGET_NAME, "front")
            insert(TargetOptions.TARGET_CLASS, StreamSharingCase::class.java)
        }
        assertEquals("front", CompositeAdapter(named).getConfig().retrieve(TargetOptions.TARGET_NAME, null))
        val refused = assertThrows(IllegalArgumentException::class.java) {
            CompositeAdapter(OptionBundle().apply { insert(TargetOptions.TARGET_CLASS, String::class.java) })
        }
        // The message joins the text, the adapter's default toString and the refused class with no
        // extra separators.
        assertTrue(refused.message!!.matches(Regex("Invalid target class configuration for unnamed.CompositeAdapter@\\w+: class java.lang.String")))
    }
}
