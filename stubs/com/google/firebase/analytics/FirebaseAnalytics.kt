// Stand-in for Firebase Analytics, which no registry here serves: it logs each event.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "$name $params")
    }

    companion object {
        /**
         * Gives a new object on every call, unlike Firebase's shared instance.
         */
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = FirebaseAnalytics()
    }
}
