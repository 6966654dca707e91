/*
 * Runs the callback roles under Robolectric: the toolbar menu bridge talking to a recording
 * Window.Callback, audio release logging under the Recorder tag, and a remote call through a local
 * Binder.
 */
package unnamed

import android.os.Binder
import android.os.Parcel
import android.view.Window
import android.widget.PopupMenu
import android.widget.Toolbar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    @Test
    fun optionsPanelClosesWhileTheOverflowShowsAndOpensOnlyWhenPrepared() {
        val context = RuntimeEnvironment.getApplication()
        var showing = true
        var prepared = false
        val toolbar = object : Toolbar(context) {
            override fun isOverflowMenuShowing() = showing
        }
        val menu = PopupMenu(context, toolbar).menu
        val calls = ArrayList<String>()
        // The proxy records the method name, the first argument and whether the last argument is
        // the menu, and answers prepared, which serves as onPreparePanel's result.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            calls += "${method.name} ${args[0]} ${args.last() === menu}"
            prepared
        } as Window.Callback
        val adapter = CompositeAdapter(3, ToolbarWindowBridge(ToolbarWrapper(toolbar), callback))
        adapter.openOptionsPanel(menu)
        showing = false
        adapter.openOptionsPanel(menu)
        prepared = true
        adapter.openOptionsPanel(menu)
        // First call: the overflow is showing, so the panel is closed for feature 108. Second
        // call: onPreparePanel answers false, so nothing opens. Third call: preparation succeeds
        // and onMenuOpened follows for feature 108.
        assertEquals(listOf("onPanelClosed 108 true", "onPreparePanel 0 true", "onPreparePanel 0 true", "onMenuOpened 108 true"), calls)
        assertFalse(adapter.onPanelItemSelected(menu, menu.add("item")))
    }

    @Test
    fun audioReleaseIsLoggedUnderRecorder() {
        val handle = AudioSourceHandle()
        val adapter = CompositeAdapter(3, handle)
        adapter.onReleased(null)
        adapter.onReleaseError(IllegalStateException())
        // Each log line ends with the handle's identity hash in hex after 0x.
        val hex = Integer.toHexString(handle.hashCode())
        assertEquals(
            listOf("Released audio source successfully: 0x$hex", "An error occurred while attempting to release audio source: 0x$hex"),
            ShadowLog.getLogsForTag("Recorder").map { it.msg },
        )
    }

    @Test
    fun acceptSendsThePayloadOneWayAndCompletesTheSink() {
        var received: String? = null
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("test.Service")
                received = "$code $flags ${data.readInt()} ${data.readString()}"
                return true
            }
        }
        service.attachInterface(null, "test.Service")
        val sink = TaskResultSink()
        CompositeAdapter(3, RequestPayload("hello")).accept(ServiceClient(service), sink)
        // The string reads as transaction code 1 and flags 1, then the presence marker 1 that
        // ParcelHelper.writeParcelable puts before a non-null value, then the payload text.
        assertEquals("1 1 1 hello", received)
        // getNow returns its argument while the future is pending, so null here means the sink was
        // completed with null.
        assertNull(sink.getNow(sink))
    }
}
