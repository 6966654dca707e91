// Stand-in for androidx RecyclerView (served only as an AAR): only the members that unnamed.CompositeAdapter uses.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import unnamed.ItemLayoutParams
import unnamed.ListItemHolder

/**
 * The empty onLayout never lays out children, unlike RecyclerView, and recycleCachedViewAt only
 * drops the cached holder instead of passing it to the recycled view pool.
 */
class RecyclerView(context: Context) : ViewGroup(context) {
    abstract class LayoutManager {
        abstract fun onItemsAdded(start: Int, count: Int)
        abstract fun onItemsRemoved(start: Int, count: Int)
        abstract fun onItemsUpdated(start: Int, count: Int)
        abstract fun onItemsMoved(from: Int, to: Int)
    }

    /** Attached child views, hidden ones included. */
    inner class ChildHelper {
        val hiddenViews = ArrayList<View>()
        fun childCount() = getChildCount()
        fun childAt(index: Int): View = getChildAt(index)
    }

    inner class Recycler {
        val cachedViews = ArrayList<ListItemHolder>()
        fun recycleCachedViewAt(index: Int) = cachedViews.removeAt(index)
    }

    class State(var structureChanged: Boolean = false)

    lateinit var layoutManager: LayoutManager
    val childHelper = ChildHelper()
    val recycler = Recycler()
    val state = State()
    var itemsChanged = false
    var itemsAddedOrRemoved = false

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    companion object {
        @JvmStatic
        fun getChildViewHolderInt(view: View) = (view.layoutParams as? ItemLayoutParams)?.holder
    }
}
