/*
 * Exercises holder bookkeeping on a real RecyclerView. attach adds a child whose layout params
 * link back to its holder, optionally listed as hidden; cache puts a holder in the recycler's
 * cached views.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecyclerHoldersTest {
    private val recyclerView = RecyclerView(RuntimeEnvironment.getApplication())
    private val adapter = CompositeAdapter(3, recyclerView)

    private fun attach(position: Int, hidden: Boolean = false) = ListItemHolder(View(recyclerView.context), position).also {
        it.itemView.layoutParams = ItemLayoutParams(it)
        recyclerView.addView(it.itemView)
        if (hidden) recyclerView.childHelper.hiddenViews.add(it.itemView)
    }

    private fun cache(position: Int) = ListItemHolder(View(recyclerView.context), position).also { recyclerView.recycler.cachedViews.add(it) }

    @Test
    fun applyUpdateSendsEachCommandToTheLayoutManager() {
        val calls = ArrayList<String>()
        recyclerView.layoutManager = object : RecyclerView.LayoutManager() {
            override fun onItemsAdded(start: Int, count: Int) { calls += "added $start $count" }
            override fun onItemsRemoved(start: Int, count: Int) { calls += "removed $start $count" }
            override fun onItemsUpdated(start: Int, count: Int) { calls += "updated $start $count" }
            override fun onItemsMoved(from: Int, to: Int) { calls += "moved $from $to" }
        }
        // Each op uses its command as start and 2 as count. Commands 1, 2, 4 and 8 map to added,
        // removed, updated and moved, a move reads the count as its destination, and 3 reaches no
        // call.
        for (command in listOf(1, 2, 3, 4, 8)) adapter.applyUpdate(AdapterOp(command, command, 2))
        assertEquals(listOf("added 1 2", "removed 2 2", "updated 4 2", "moved 8 2"), calls)
    }

    @Test
    fun findViewHolderPrefersShownHoldersAndSkipsRemovedOnes() {
        attach(1).addFlags(8)
        attach(1, hidden = true)
        val shown = attach(1)
        attach(2, hidden = true)
        // The removed holder is skipped and the shown one wins over the hidden one; a position
        // held only by a hidden holder gives null.
        assertSame(shown, adapter.findViewHolderForPosition(1))
        assertNull(adapter.findViewHolderForPosition(2))
    }

    @Test
    fun markRangeUpdatedFlagsTheHalfOpenRange() {
        val attached = (2..5).map { attach(it) }
        val ignored = attach(3).apply { addFlags(128) }
        val cached = (2..5).map { cache(it) }
        adapter.markRangeUpdated(3, 2)
        // markRangeUpdated(3, 2) covers positions 3 and 4 only: attached holders there get 1026,
        // which is 1024 plus 2, and dirty insets, while the ignored holder keeps 128 alone.
        assertEquals(listOf(0, 1026, 1026, 0, 128), (attached + ignored).map { it.flags })
        assertEquals(listOf(false, true, true, false), attached.map { (it.itemView.layoutParams as ItemLayoutParams).insetsDirty })
        assertEquals(listOf(0, 2, 2, 0), cached.map { it.flags })
        // Cached holders in range get 2 and leave the cache, so only positions 2 and 5 remain.
        assertEquals(listOf(cached[0], cached[3]), recyclerView.recycler.cachedViews)
        assertTrue(recyclerView.itemsChanged)
    }

    @Test
    fun shiftAndMoveRenumberAttachedAndCachedHolders() {
        val holders = (0..5).map { attach(it) } + (0..5).map { cache(it) }
        adapter.shiftPositionsForAdd(2, 3)
        // Adding 3 at 2 moves positions 2 and above up by 3: 0 to 5 become 0, 1, 5, 6, 7, 8 for
        // attached and cached holders alike.
        assertEquals(listOf(0, 1, 5, 6, 7, 8).let { it + it }, holders.map { it.position })
        adapter.moveRange(5, 8)
        // Moving 5 to 8 puts the holder at 5 on 8 and pulls 6, 7 and 8 down by one.
        assertEquals(listOf(0, 1, 8, 5, 6, 7).let { it + it }, holders.map { it.position })
        adapter.moveRange(7, 5)
        // Moving 7 back to 5 puts 7 on 5 and pushes 5 and 6 up by one.
        assertEquals(listOf(0, 1, 8, 6, 7, 5).let { it + it }, holders.map { it.position })
        assertTrue(recyclerView.state.structureChanged && recyclerView.itemsAddedOrRemoved)
    }
}
