/*
 * Checks with Robolectric that a fully set-up MainActivity no longer shows the launch background.
 */
package id.ac.iainpare.ult

import android.util.TypedValue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startEndsOnTheAppTheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        val launchColor = activity.resources.getIdentifier("launch_background", "color", activity.packageName)
        // getIdentifier looks up launch_background by name, and the resolved windowBackground data
        // must differ from that colour.
        assertNotEquals(activity.getColor(launchColor), background.data)
    }
}
