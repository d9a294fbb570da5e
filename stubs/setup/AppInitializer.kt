// Stand-in for the ad SDK's start-up, which can't be had here: it only logs.
package setup

import android.content.Context
import android.util.Log

object AppInitializer {
    fun initialize(context: Context) {
        Log.d("AppInitializer", "ads initialised for " + context.packageName)
    }
}
