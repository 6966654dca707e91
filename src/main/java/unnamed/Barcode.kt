/*
 * Carries scanned barcode data in two shapes. RawBarcode and RawContact hold the parts as the
 * scanner hands them over, with nullable arrays. BarcodeSource is the read side, answering each
 * part through a getter. Most of the small value classes are data classes, so readers can compare
 * them by field values. RawBarcode.snapshot is a RawContact, but getSnapshot answers a
 * SnapshotInfo whose lists are never null, so the read side has to turn arrays into lists.
 */
package unnamed

import android.graphics.Point
import android.graphics.Rect

/**
 * Read view of one barcode: every getter after format and stride may answer null when that part is
 * absent, and getRect and getCornerPoints give geometry that RawBarcode does not carry.
 */
interface BarcodeSource {
    fun getFormat(): Int
    fun getStride(): Int
    fun getLabel(): String?
    fun getDescription(): String?
    fun getRawBytes(): ByteArray?
    fun getRect(): Rect?
    fun getCornerPoints(): Array<Point>?
    fun getBuildInfo(): BuildInfo?
    fun getPhone(): PhoneEntry?
    fun getMediaSpec(): MediaSpec?
    fun getUrl(): UrlEntry?
    fun getDimensions(): Dimensions?
    fun getRange(): RangeEntry?
    fun getSnapshot(): SnapshotInfo?
    fun getEmail(): EmailEntry?
    fun getMessage(): MessageEntry?
}

/** A scanned barcode as the scanner gives it; each part may be null. */
class RawBarcode(
    val format: Int, val stride: Int, val label: String?, val description: String?, val rawBytes: ByteArray?,
    val buildInfo: BuildInfo? = null, val phone: PhoneEntry? = null, val mediaSpec: MediaSpec? = null,
    val url: UrlEntry? = null, val dimensions: Dimensions? = null, val range: RangeEntry? = null,
    val snapshot: RawContact? = null, val email: EmailEntry? = null, val message: MessageEntry? = null,
)

/**
 * Contact part as scanned: each array may itself be null and may hold null entries, unlike the
 * non-null lists of SnapshotInfo.
 */
class RawContact(
    val person: ChildTracker?, val organization: String?, val title: String?, val phones: Array<PhoneEntry?>?,
    val emails: Array<EmailEntry?>?, val links: Array<String?>?, val addresses: Array<AddressEntry?>?,
)

data class BuildInfo(val type: Int, val level: Int, val name: String?, val version: String?)
data class PhoneEntry(val number: String?, val type: Int)
data class MediaSpec(
    val mimeType: String?, val codec: String?, val profile: String?, val container: String?, val language: String?,
    val title: String?, val artist: String?, val album: String?, val genre: String?,
)
data class UrlEntry(val address: String?, val type: Int)
class Marker
/**
 * Marker defines no equals, so two Dimensions with the same numbers are equal only when their
 * start and end are the same Marker objects or both null.
 */
data class Dimensions(val width: Int, val height: Int, val depth: Int, val start: Marker?, val end: Marker?)
data class RangeEntry(val lower: Int, val step: Int, val upper: Int)
data class ChildTracker(val givenName: String?, val middleName: String?, val familyName: String?, val kind: Int)
data class EmailEntry(val address: String?, val subject: String?, val body: String?)
data class AddressEntry(val lines: List<String>?)
data class SnapshotInfo(
    val name: ChildTracker?, val organization: String?, val title: String?, val phones: List<PhoneEntry>,
    val emails: List<EmailEntry>, val links: List<String?>, val addresses: List<AddressEntry>,
)
data class MessageEntry(val text: String?, val sender: String?)
