// Stand-in for the ad network's banner, which can't be had here: an empty banner-sized view.
package app.billing

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class AdBanner(activity: Activity, @Suppress("UNUSED_PARAMETER") large: Boolean) {
    // Banner-sized even where a parent (such as an AlertDialog) makes it match_parent, as a real banner is
    private val adView = FrameLayout(activity).apply {
        minimumHeight = (50 * activity.resources.displayMetrics.density).toInt()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minimumHeight)
    }

    fun getAdView(): View = adView

    fun pause() = Log.d("AdBanner", "pause")

    fun resume() = Log.d("AdBanner", "resume")

    fun destroy() = Log.d("AdBanner", "destroy")
}
