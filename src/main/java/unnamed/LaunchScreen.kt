package unnamed

import android.app.Activity

/** Shows the activity's launch theme until install() moves it to the application's theme. */
open class LaunchScreen(val activity: Activity) {
    open fun install() = activity.setTheme(activity.applicationInfo.theme)
}

/** On API 31+ the platform draws the splash from the launch theme; its view is removed once it exits. */
class LaunchScreenApi31(activity: Activity) : LaunchScreen(activity) {
    override fun install() {
        super.install()
        activity.splashScreen.setOnExitAnimationListener { it.remove() }
    }
}
