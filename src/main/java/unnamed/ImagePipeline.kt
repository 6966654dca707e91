/*
 * Resizes and rotates encoded images. BitmapTranscoder decodes an EncodedImageRef's bytes, turns
 * and shrinks the bitmap and writes JPEG, reporting a TranscodeResult. ResizeRotateConsumer builds
 * the extras its listener receives. Bytes sit in a ResourceRef, so after close() any read through
 * value!! throws NullPointerException. BytePool and PooledOutputStream recycle buffers by bucket
 * size.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream

typealias ExtraMap = Map<String, Any?>

interface ImageConsumer {
    fun transcodeImage(image: EncodedImageRef?, flags: Int)
}

/** The next consumer in the image pipeline. */
interface ImageResultConsumer {
    fun onNewResult(flags: Int, image: EncodedImageRef?)
    fun onFailure(error: Throwable)
}

interface ProducerListener {
    fun onStart(context: ProducerContext, producer: String)
    fun onSuccess(context: ProducerContext, producer: String, extras: ExtraMap?)
    fun onFailure(context: ProducerContext, producer: String, error: Throwable, extras: ExtraMap?)
}

/** rotationOptions: clockwise degrees; resizeOptions: the size to fit in, or null to keep the size. */
class ImageRequest(val rotationOptions: Int, val resizeOptions: Size?)

class ProducerContext(val listener: ProducerListener, val request: ImageRequest)

class PoolProvider(val poolRef: Lazy<BytePool>)

class ResizeRotateConsumer(
    val consumer: ImageResultConsumer, val context: ProducerContext, val poolProvider: PoolProvider,
    val transcoderFactory: ImageTranscoderFactory, val resizingEnabled: Boolean,
) {
    /**
     * mapOf keeps insertion order, so listeners print the keys as written, e.g. {Image format=PNG,
     * Requested size=20x20, Transcoding result=0, Transcoder id=BitmapTranscoder}.
     */
    fun extraMap(image: EncodedImageRef, resize: Size?, result: TranscodeResult, transcoderId: String): ExtraMap =
        mapOf("Image format" to image.format, "Requested size" to resize, "Transcoding result" to result.status,
            "Transcoder id" to transcoderId)
}

class ImageTranscoderFactory {
    fun createImageTranscoder(format: ImageFormatType?, resizingEnabled: Boolean) = BitmapTranscoder(resizingEnabled)
}

/** status: 0 resized, 1 not resized, 2 the bytes do not decode. */
class TranscodeResult(val status: Int, val outputFormat: ImageFormatType)

/** Decodes with BitmapFactory, rotates, scales down to fit when resizing is enabled, and writes JPEG. */
class BitmapTranscoder(private val resizingEnabled: Boolean) {
    fun identifier() = "BitmapTranscoder"

    fun transcode(image: EncodedImageRef, output: OutputStream, rotation: Int, resize: Size?, quality: Int): TranscodeResult {
        val bytes = image.ref.value!!
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return TranscodeResult(2, ImageFormatType.UNKNOWN)
        // A rotation that is not a multiple of 180 swaps the sides, so the fit below is measured
        // on the turned size: 90 and 270 turn, 0 and 180 do not.
        val turned = rotation % 180 != 0
        val width = if (turned) source.height else source.width
        val height = if (turned) source.width else source.height
        // Scale never exceeds 1, so images only shrink. An 80x40 source turned by 90 is 40x80, and
        // a 20x20 box gives min(1, 0.5, 0.25) = 0.25, so the output is 10x20.
        val scale = if (resizingEnabled && resize != null) {
            minOf(1f, resize.width.toFloat() / width, resize.height.toFloat() / height)
        } else 1f
        val matrix = Matrix().apply { postRotate(rotation.toFloat()); postScale(scale, scale) }
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            .compress(Bitmap.CompressFormat.JPEG, quality, output)
        // Status is 0 only when the scale actually shrank the image; an image already inside the
        // box, or resizing turned off, reports 1.
        return TranscodeResult(if (scale < 1f) 0 else 1, ImageFormatType.JPEG)
    }
}

enum class ImageFormatType { UNKNOWN, JPEG, PNG }

/** Encoded image bytes held through a [ResourceRef]. */
class EncodedImageRef(val ref: ResourceRef<ByteArray>) : Closeable {
    var format: ImageFormatType? = null
    var outputQuality = 85

    fun ensureMetadata() {
        if (format == null) readMetadata()
    }

    fun readMetadata() {
        // take(2) on fewer than two bytes yields a shorter list, which matches neither entry and
        // gives UNKNOWN.
        format = when (ref.value!!.take(2)) {
            listOf<Byte>(-119, 80) -> ImageFormatType.PNG
            listOf<Byte>(-1, -40) -> ImageFormatType.JPEG
            else -> ImageFormatType.UNKNOWN
        }
    }

    override fun close() = ref.close()
}

class ResourceRef<T>(var value: T?) : Closeable {
    override fun close() {
        value = null
    }

    companion object {
        fun <T> of(value: T) = ResourceRef(value)
        fun closeSafely(ref: ResourceRef<*>?) = ref?.close()
    }
}

/** Byte arrays kept for reuse, handed out at the first bucket size that fits. */
class BytePool(val bucketSizes: IntArray) {
    private val free = ArrayList<ByteArray>()

    fun get(size: Int): ByteArray {
        // Takes the first bucket at least size long, else size itself: with buckets 16 and 4096,
        // get(100) gives a 4096-byte array and get(5000) a 5000-byte one; a free array of that
        // length is reused before a new one is allocated.
        val fit = bucketSizes.firstOrNull { it >= size } ?: size
        return free.firstOrNull { it.size == fit }?.also { free.remove(it) } ?: ByteArray(fit)
    }

    fun release(array: ByteArray) {
        if (array.size in bucketSizes) free.add(array)
    }
}

/** Writes into a buffer taken from the pool, which goes back on close(). */
class PooledOutputStream(private val pool: BytePool, capacity: Int) : ByteArrayOutputStream(0) {
    init {
        buf = pool.get(capacity)
    }

    fun toPooledBuffer(): ByteArray = toByteArray()

    /**
     * If writes outgrew the pooled array, the stream has already swapped buf for a larger copy,
     * and release keeps that copy only when its length is a bucket size.
     */
    override fun close() {
        pool.release(buf)
    }
}
