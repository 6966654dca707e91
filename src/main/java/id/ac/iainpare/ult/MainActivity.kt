/*
 * Starts the app's activity, building a CompositeAdapter from it before the platform's own
 * onCreate work runs.
 */
package id.ac.iainpare.ult

import android.app.Activity
import android.os.Bundle
import unnamed.CompositeAdapter

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        CompositeAdapter(this)
        super.onCreate(savedInstanceState)
    }
}
