/*
 * Holds list item state for RecyclerView updates: an adapter position plus a flag bitmask that
 * addFlags only ever grows, where bit 8 means removed and bit 128 means ignored.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

interface UpdateOpCallback

class AdapterOp(val command: Int, val start: Int, val count: Int)

class ListItemHolder(val itemView: View, var position: Int) {
    var flags = 0
    fun addFlags(flags: Int) {
        this.flags = this.flags or flags
    }
    fun isRemoved() = flags and 8 != 0
    fun isIgnored() = flags and 128 != 0
    fun offsetPosition(offset: Int, applyToPreLayout: Boolean) {
        position += offset
    }
}

/**
 * Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; holder leads from a child view back to
 * its item.
 */
class ItemLayoutParams(val holder: ListItemHolder) : ViewGroup.LayoutParams(-1, -2) {
    var insetsDirty = false
}
