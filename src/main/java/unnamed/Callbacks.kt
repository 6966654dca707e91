/*
 * Collects the framework-side pieces behind a menu callback, audio release callbacks and a remote
 * call into a bound service. ServiceClient wraps a binder in a fresh ServiceProxy that records the
 * binder's interface descriptor. ParcelHelper writes a nullable Parcelable behind a presence
 * marker. TaskResultSink is a CompletableFuture, so its first completion wins.
 */
package unnamed

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.Toolbar
import java.util.concurrent.CompletableFuture

typealias MenuModel = Menu

interface MenuCallback {
    fun openOptionsPanel(menu: MenuModel)
    fun onPanelItemSelected(menu: MenuModel, item: MenuItem): Boolean
}

class ToolbarWrapper(val toolbar: Toolbar)

class ToolbarWindowBridge(val toolbarWrapper: ToolbarWrapper, val windowCallback: Window.Callback)

interface ResultCallback {
    fun onReleased(result: Any?)
    fun onReleaseError(error: Throwable)
}

class AudioSourceHandle

object LogUtil {
    fun debug(tag: String, message: String) = Log.d(tag, message)
}

interface RemoteCall {
    fun accept(client: Any?, resultSink: Any?)
}

/** A Play services client connected to the service behind [binder]. */
class ServiceClient(val binder: IBinder) {
    fun getService() = ServiceProxy(binder)
}

open class BinderProxyBase(val remote: IBinder, val descriptor: String)

/**
 * The !! throws NullPointerException at construction when the binder reports no interface
 * descriptor.
 */
class ServiceProxy(remote: IBinder) : BinderProxyBase(remote, remote.interfaceDescriptor!!)

class RequestPayload(val content: String?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(content)
}

object ParcelHelper {
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        // A reader must take this int first: 1 means the value's fields follow, 0 means null and
        // nothing more was written.
        parcel.writeInt(if (value == null) 0 else 1)
        value?.writeToParcel(parcel, 0)
    }
}

class TaskResultSink : CompletableFuture<Any?>() {
    fun setResult(result: Any?) = complete(result)
}
