// Stand-in for androidx RecyclerView (served only as an AAR): only the members that unnamed.CompositeAdapter uses.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import unnamed.ItemLayoutParams
import unnamed.ListItemHolder

class RecyclerView(context: Context) : ViewGroup(context) {
    /** Told of adapter changes: X added, a0 removed, b0 updated, Z moved. */
    abstract class LayoutManager {
        abstract fun X(start: Int, count: Int)
        abstract fun a0(start: Int, count: Int)
        abstract fun b0(start: Int, count: Int)
        abstract fun Z(from: Int, to: Int)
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

    /** f: the structure changed. */
    class State(var f: Boolean = false)

    lateinit var n0: LayoutManager
    val g0_2 = ChildHelper()
    val y = Recycler()
    val c1 = State()
    var g1 = false
    var f1 = false

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    companion object {
        @JvmStatic
        fun I(view: View) = (view.layoutParams as? ItemLayoutParams)?.holder
    }
}
