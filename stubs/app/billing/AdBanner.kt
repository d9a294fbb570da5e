// Stand-in for the ad network's banner, which can't be had here: an empty banner-sized view.
package app.billing

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup

class AdBanner(activity: Activity, @Suppress("UNUSED_PARAMETER") large: Boolean) {
    private val adView = View(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (50 * activity.resources.displayMetrics.density).toInt())
    }

    fun getAdView(): View = adView

    fun pause() = Log.d("AdBanner", "pause")

    fun resume() = Log.d("AdBanner", "resume")

    fun destroy() = Log.d("AdBanner", "destroy")
}
