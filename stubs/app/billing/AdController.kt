// Stand-in for the ad network's interstitial controller, which can't be had here: it shows nothing and logs.
package app.billing

import android.app.Activity
import android.app.Application
import android.util.Log

class AdController(private val application: Application) {
    fun show(activity: Activity) {
        Log.d("AdController", "interstitial for " + activity.localClassName)
    }

    fun show() {
        Log.d("AdController", "interstitial for " + application.packageName)
    }
}
