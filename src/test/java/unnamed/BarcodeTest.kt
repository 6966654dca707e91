/*
 * Checks the barcode read view that CompositeAdapter(5, raw) gives over a RawBarcode: which parts
 * come back equal, which come back renumbered or copied, and which are null.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test

class BarcodeTest {
    @Test
    fun readsEveryPartBack() {
        val phone = PhoneEntry("555", 1)
        val email = EmailEntry("a@b.c", "Hi", "Body")
        val address = AddressEntry(listOf("1 Main St"))
        val contact = RawContact(
            ChildTracker("Ann", "B", "Cole", 0), "Org", "Dr", arrayOf(null, phone), arrayOf(email, null),
            arrayOf("http://a", null), arrayOf(null, address),
        )
        val raw = RawBarcode(
            7, 3, "label", "text", byteArrayOf(1), BuildInfo(5, 0, "app", "1.0"), phone,
            MediaSpec("video/mp4", "h264", "main", "mp4", "en", "T", "A", "Al", "G"), UrlEntry("http://x", 9),
            Dimensions(1, 2, 3, Marker(), null), RangeEntry(1, 9, 10), contact, email, MessageEntry("hello", "me"),
        )
        val source: BarcodeSource = CompositeAdapter(5, raw)
        // Expected numbers differ from the input where the view renumbers them: BuildInfo level 0
        // reads as 2, UrlEntry type 9 as 0, RangeEntry step 9 as 0 and the contact kind 0 as 6.
        // Rect and corner points are null, and null entries are dropped from phones, emails and
        // addresses but kept in links.
        assertEquals(
            listOf(
                7, 3, "label", "text", raw.rawBytes, BuildInfo(5, 2, "app", "1.0"), phone, raw.mediaSpec,
                UrlEntry("http://x", 0), RangeEntry(1, 0, 10), email, raw.message, null, null,
                SnapshotInfo(ChildTracker("Ann", "B", "Cole", 6), "Org", "Dr", listOf(phone), listOf(email), listOf("http://a", null), listOf(address)),
            ),
            with(source) {
                listOf(
                    getFormat(), getStride(), getLabel(), getDescription(), getRawBytes(), getBuildInfo(), getPhone(),
                    getMediaSpec(), getUrl(), getRange(), getEmail(), getMessage(), getRect(), getCornerPoints(), getSnapshot(),
                )
            },
        )
        // The phone comes back equal but not the same object, so the view builds a new PhoneEntry
        // rather than handing back the scanned one.
        assertNotSame(phone, source.getPhone())
        // Dimensions is checked field by field because its start Marker is expected to be a
        // different object, and Marker compares only by identity.
        val dimensions = source.getDimensions()!!
        assertEquals(listOf(1, 2, 3, null), listOf(dimensions.width, dimensions.height, dimensions.depth, dimensions.end))
        assertNotSame(raw.dimensions!!.start, dimensions.start!!)
    }

    @Test
    fun missingPartsGiveNullAndAnEmptyContactGivesEmptyLists() {
        val empty = CompositeAdapter(5, RawBarcode(0, 0, null, null, null))
        with(empty) {
            assertEquals(
                List(10) { null },
                listOf(getBuildInfo(), getPhone(), getMediaSpec(), getUrl(), getDimensions(), getRange(), getSnapshot(), getEmail(), getMessage(), getRawBytes()),
            )
        }
        val contact = RawContact(null, null, null, null, null, null, null)
        val partial = CompositeAdapter(5, RawBarcode(0, 0, null, null, null, dimensions = Dimensions(0, 0, 0, null, Marker()), snapshot = contact))
        // A contact whose arrays are all null still reads as a SnapshotInfo, with each null array
        // becoming an empty list.
        assertEquals(SnapshotInfo(null, null, null, listOf(), listOf(), listOf(), listOf()), partial.getSnapshot())
        assertNull(partial.getDimensions()!!.start)
        assertNotNull(partial.getDimensions()!!.end)
    }
}
