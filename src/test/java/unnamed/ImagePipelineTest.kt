/*
 * Drives the resize-and-rotate step with real bitmaps under Robolectric's native graphics.
 * Listener and next-consumer events are recorded as strings, so each test compares one ordered
 * list.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePipelineTest {
    private val events = ArrayList<String>()

    private val listener = object : ProducerListener {
        override fun onStart(context: ProducerContext, producer: String) { events += "start $producer" }
        override fun onSuccess(context: ProducerContext, producer: String, extras: ExtraMap?) { events += "success $extras" }
        override fun onFailure(context: ProducerContext, producer: String, error: Throwable, extras: ExtraMap?) {
            events += "failure $extras"
        }
    }

    private val next = object : ImageResultConsumer {
        override fun onNewResult(flags: Int, image: EncodedImageRef?) {
            val bitmap = image?.ref?.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            events += "result $flags ${image?.format} ${bitmap?.width}x${bitmap?.height}"
        }
        override fun onFailure(error: Throwable) { events += "next failure" }
    }

    private fun transcode(bytes: ByteArray?, flags: Int) {
        // Every request turns by 90 degrees and fits into 20x20, with buckets of 16 and 4096 for
        // output buffers.
        val request = ImageRequest(90, Size(20, 20))
        val pool = PoolProvider(lazyOf(BytePool(intArrayOf(16, 4096))))
        val producer = ResizeRotateConsumer(next, ProducerContext(listener, request), pool, ImageTranscoderFactory(), true)
        CompositeAdapter(3, producer).transcodeImage(bytes?.let { EncodedImageRef(ResourceRef.of(it)) }, flags)
    }

    @Test
    fun rotatesAndShrinksIntoAJpeg() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        transcode(png.toByteArray(), 1)
        // The 80x40 source turned is 40x80, scaled by 0.25 to 10x20. Status is 0 because it
        // shrank, the extras show the source format PNG, and flags 1 arrive as 17.
        assertEquals(
            listOf(
                "start ResizeAndRotateProducer",
                "success {Image format=PNG, Requested size=20x20, Transcoding result=0, Transcoder id=BitmapTranscoder}",
                "result 17 JPEG 10x20",
            ),
            events,
        )
    }

    @Test
    fun undecodableBytesFailAndANullImagePassesOn() {
        transcode(byteArrayOf(1, 2, 3), 0)
        transcode(byteArrayOf(1, 2, 3), 1)
        transcode(null, 5)
        val failed = listOf("start ResizeAndRotateProducer", "failure null")
        // Undecodable bytes give a start and a failure with null extras on each of the two calls.
        // The list ends with one failure passed to the next consumer and the null image passed on
        // with flags 5 unchanged.
        assertEquals(failed + failed + listOf("next failure", "result 5 null nullxnull"), events)
    }
}
