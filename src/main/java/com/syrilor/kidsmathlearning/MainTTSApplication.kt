/*
 * Holds app-wide services and state for the process: an ad controller, a TextToSpeech engine,
 * Firebase Analytics, shared preferences and a few game flags, all set up in onCreate. Speech
 * setup runs through initTts's listener, which records in ttsReady whether the engine is usable
 * and then fires any callback that continueFromSplash parked, so a splash screen can wait for the
 * engine before moving on. speak then talks only when both ttsReady and speechEnabled are true.
 * Screens also get helpers: a times-table text builder, a network check, analytics logging and a
 * lookup from digit and colour to a drawable id.
 */
package com.syrilor.kidsmathlearning

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.preference.PreferenceManager
import app.billing.AdController
import com.google.firebase.analytics.FirebaseAnalytics
import setup.AppInitializer
import base.BaseApplication
import java.util.HashMap
import java.util.Locale

class MainTTSApplication : BaseApplication() {

    /**
     * Null until onCreate runs initHelper; code outside this class can read it but not replace it.
     */
    var helper: AdController? = null
        private set
    /**
     * Assigned in initTts during onCreate; because it is lateinit, any use before that throws.
     */
    private lateinit var tts: TextToSpeech
    /**
     * True only when the engine reported SUCCESS and English was accepted; speak checks it so a
     * failed engine stays silent.
     */
    private var ttsReady = false
    /**
     * Set once the init listener has run, whether or not it succeeded, so continueFromSplash never
     * waits forever on a failed engine.
     */
    private var ttsInitialized = false
    /**
     * Holds at most one pending splash continuation; a second call to continueFromSplash before
     * init replaces the first.
     */
    private var onTtsInitialized: (() -> Unit)? = null

    lateinit var firebaseAnalytics: FirebaseAnalytics


    var currentLevel = 0
    /**
     * Besides sound, this flag also decides whether runHelper shows the ad controller.
     */
    var isSoundEnabled = true
    /**
     * Changed only through enableSpeech and disableSpeech; speak reads it together with ttsReady.
     */
    var speechEnabled = true
        private set


    lateinit var preferences: SharedPreferences
    /**
     * A single editor created in onCreate and shared by all callers, so edits from different
     * screens pile up in it until someone commits or applies them.
     */
    lateinit var preferencesEditor: SharedPreferences.Editor

    /**
     * Implemented by the caller of continueFromSplash; onTtsFinished runs on that activity's UI
     * thread once the engine has finished initialising.
     */
    interface TtsCallback {
        fun onTtsFinished()
    }


    /**
     * Runs AppInitializer.initialize on this application before creating the AdController, which
     * is then exposed through helper.
     */
    private fun initHelper(){
        AppInitializer.initialize(this)
        helper = AdController(this)
    }


    /**
     * The listener fires after the constructor returns. It marks the engine as initialised, sets
     * ttsReady from the status and the English language check, then runs and clears any parked
     * splash continuation so that continuation fires only once.
     */
    private fun initTts() {
        tts = TextToSpeech(this,
                TextToSpeech.OnInitListener { status ->
                    ttsInitialized = true
                    Log.v("TTSService", "oninit")
                    var res = true
                    if (status == TextToSpeech.SUCCESS) {
                        val langav = tts.setLanguage(Locale.ENGLISH)
                        // Missing data or an unsupported language leaves ttsReady false even
                        // though the engine itself started.
                        if (langav == TextToSpeech.LANG_MISSING_DATA || langav == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.v("TTSService", "Language is not available.")
                            res = false
                        }
                    } else {
                        Log.v("TTSService", "Could not initialize TextToSpeech.")

                        res = false
                    }
                    ttsReady = res
                    onTtsInitialized?.invoke()
                    onTtsInitialized = null
                })
    }

    /**
     * Builds a header plus 11 rows, from 0 to 10, joined with the platform line separator and with
     * no trailing separator. For tableof = 3 the rows run from " 3 X  0 = 0" to " 3 X  10 = 30",
     * with the double space after X kept in every row.
     */
    fun buildTimesTable(tableof: Int): String {

        return  "Table of " + tableof + System.getProperty("line.separator") +  " " + tableof + " X  0 = " +  (tableof * 0).toString() + System.getProperty("line.separator") +  " " + tableof + " X  1 = " + (tableof * 1).toString() + System.getProperty("line.separator") +  " " + tableof + " X  2 = " + (tableof * 2).toString() + System.getProperty("line.separator") + " " + tableof + " X  3 = " + (tableof * 3).toString() + System.getProperty("line.separator") + " " + tableof + " X  4 = " + (tableof * 4).toString() + System.getProperty("line.separator") +  " " + tableof + " X  5 = " + (tableof * 5).toString() + System.getProperty("line.separator") +  " " + tableof + " X  6 = " + (tableof * 6).toString() + System.getProperty("line.separator") +  " " + tableof + " X  7 = " + (tableof * 7).toString() + System.getProperty("line.separator") +  " " + tableof + " X  8 = " + (tableof * 8).toString() + System.getProperty("line.separator") +  " " + tableof + " X  9 = " + (tableof * 9).toString() + System.getProperty("line.separator") +  " " + tableof + " X  10 = " + (tableof * 10).toString();
    }

     /**
      * Treats the device as online only when the active network uses Wi-Fi, cellular or Ethernet;
      * with no active network it returns false. Only the transport type is checked, not whether
      * the network actually reaches the internet.
      */
     fun isNetworkAvailable(): Boolean {
            val connectivityManager = baseContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // From API 23 the capabilities of the active network are inspected; earlier versions
            // fall back to activeNetworkInfo, where only the Wi-Fi and mobile types count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                val activeNetwork = connectivityManager.activeNetworkInfo
                return activeNetwork != null && (activeNetwork.type == ConnectivityManager.TYPE_WIFI || activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
            }
        }

    /**
     * Shows the ad controller only while isSoundEnabled is true; before onCreate has created
     * helper, the call does nothing.
     */
    fun runHelper() {
        if (isSoundEnabled) {
            helper?.show()
        }
    }


    /**
     * Strips every space from the event name and cuts it to its first 39 characters before logging
     * one integer parameter; for example, "Level Complete" is logged as "LevelComplete". Any
     * exception is swallowed, including a call made before firebaseAnalytics is set in onCreate,
     * so such an event is simply lost.
     */
    fun logEvent(strEvent: String, strParameter: String, lValue: Int) {

        try {
            var strEventDataValidated = strEvent.replace(" ", "")
            if (strEventDataValidated.length > 39) {
                strEventDataValidated = strEventDataValidated.substring(0, 39)
            }
            val bundle = Bundle()
            bundle.putInt(strParameter, lValue)
            firebaseAnalytics.logEvent(strEventDataValidated, bundle)
        } catch (e: Exception) {
            // Ignored
        }

    }
    // Hands on from the splash screen once TextToSpeech has finished initialising
    fun continueFromSplash(activity: Activity, callback: TtsCallback) {
        // runOnUiThread makes the callback run on the UI thread, whichever thread the init
        // listener calls from.
        val proceed = { activity.runOnUiThread { callback.onTtsFinished() } }
        // If the engine is already initialised, run now; otherwise park the continuation for the
        // listener to invoke.
        if (ttsInitialized) proceed() else onTtsInitialized = proceed
    }

    fun disableSpeech() {
        speechEnabled = false
    }

    fun enableSpeech() {
        speechEnabled = true
    }

    fun speak(txt: String) {
        // QUEUE_FLUSH drops anything still queued or speaking, so a new phrase cuts off the
        // previous one.
        if (ttsReady && speechEnabled) {
            // API 21 and later take the utterance id as a string argument; older versions pass it
            // in a parameter map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "id")
            } else {
                val ttsMap = HashMap<String, String>()
                ttsMap[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "MessageId"
                tts.speak(txt, TextToSpeech.QUEUE_FLUSH, ttsMap)
            }
        }
    }

    /**
     * Returns 0 when the colour or digit has no match. RED and GREEN cover 0 to 9, BLUE and BLACK
     * cover 0 to 19, and the colour is matched ignoring case; for example, (12, "blue") gives
     * twelve_blue while (12, "red") gives 0.
     */
    fun getDigitDrawable(digit: Int, color: String) : Int{
        var drawable = 0
        if (color.equals("RED", ignoreCase = true)) {
            if (digit == 0) drawable =
                    R.drawable.zero_red else if (digit == 1) drawable =
                    R.drawable.one_red else if (digit == 2) drawable =
                    R.drawable.two_red else if (digit == 3) drawable =
                    R.drawable.three_red else if (digit == 4) drawable =
                    R.drawable.four_red else if (digit == 5) drawable =
                    R.drawable.five_red else if (digit == 6) drawable =
                    R.drawable.six_red else if (digit == 7) drawable =
                    R.drawable.seven_red else if (digit == 8) drawable =
                    R.drawable.eight_red else if (digit == 9) drawable =
                    R.drawable.nine_red
        } else if (color.equals("GREEN", ignoreCase = true)) {
            if (digit == 0) drawable =
                    R.drawable.zero_green else if (digit == 1) drawable =
                    R.drawable.one_green else if (digit == 2) drawable =
                    R.drawable.two_green else if (digit == 3) drawable =
                    R.drawable.three_green else if (digit == 4) drawable =
                    R.drawable.four_green else if (digit == 5) drawable =
                    R.drawable.five_green else if (digit == 6) drawable =
                    R.drawable.six_green else if (digit == 7) drawable =
                    R.drawable.seven_green else if (digit == 8) drawable =
                    R.drawable.eight_green else if (digit == 9) drawable =
                    R.drawable.nine_green
        } else if (color.equals("BLUE", ignoreCase = true)) {
            if (digit == 0) drawable =
                    R.drawable.zero_blue else if (digit == 1) drawable =
                    R.drawable.one_blue else if (digit == 2) drawable =
                    R.drawable.two_blue else if (digit == 3) drawable =
                    R.drawable.three_blue else if (digit == 4) drawable =
                    R.drawable.four_blue else if (digit == 5) drawable =
                    R.drawable.five_blue else if (digit == 6) drawable =
                    R.drawable.six_blue else if (digit == 7) drawable =
                    R.drawable.seven_blue else if (digit == 8) drawable =
                    R.drawable.eight_blue else if (digit == 9) drawable =
                    R.drawable.nine_blue else if (digit == 10) drawable =
                    R.drawable.ten_blue else if (digit == 11) drawable =
                    R.drawable.eleven_blue else if (digit == 12) drawable =
                    R.drawable.twelve_blue else if (digit == 13) drawable =
                    R.drawable.thirteen_blue else if (digit == 14) drawable =
                    R.drawable.fourteen_blue else if (digit == 15) drawable =
                    R.drawable.fifteen_blue else if (digit == 16) drawable =
                    R.drawable.sixteen_blue else if (digit == 17) drawable =
                    R.drawable.seventeen_blue else if (digit == 18) drawable =
                    R.drawable.eighteen_blue else if (digit == 19) drawable =
                    R.drawable.ninteen_blue

        } else if (color.equals("BLACK", ignoreCase = true)) {

            // Black digits 0 to 9 use the drawables without a suffix; 10 to 19 use the _black
            // ones.
            if (digit == 0) drawable =
                    R.drawable.zero else if (digit == 1) drawable =
                    R.drawable.one else if (digit == 2) drawable =
                    R.drawable.two else if (digit == 3) drawable =
                    R.drawable.three else if (digit == 4) drawable =
                    R.drawable.four else if (digit == 5) drawable =
                    R.drawable.five else if (digit == 6) drawable =
                    R.drawable.six else if (digit == 7) drawable =
                    R.drawable.seven else if (digit == 8) drawable =
                    R.drawable.eight else if (digit == 9) drawable =
                    R.drawable.nine else if (digit == 10) drawable =
                    R.drawable.ten_black else if (digit == 11) drawable =
                    R.drawable.eleven_black else if (digit == 12) drawable =
                    R.drawable.twelve_black else if (digit == 13) drawable =
                    R.drawable.thirteen_black else if (digit == 14) drawable =
                    R.drawable.fourteen_black else if (digit == 15) drawable =
                    R.drawable.fifteen_black else if (digit == 16) drawable =
                    R.drawable.sixteen_black else if (digit == 17) drawable =
                    R.drawable.seventeen_black else if (digit == 18) drawable =
                    R.drawable.eighteen_black else if (digit == 19) drawable =
                    R.drawable.ninteen_black

        }
        return drawable
        }

    /**
     * Sets up preferences, the helper and TTS, then Firebase. TTS initialisation finishes
     * asynchronously, so screens must go through continueFromSplash to wait for it, and logEvent
     * calls made before the last line are dropped by its catch.
     */
    override fun onCreate() {
        super.onCreate()

        preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        preferencesEditor = preferences.edit()
        initHelper()
        initTts()



        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    }

    /**
     * Stops speech and releases the engine, then clears ttsReady so any later speak call does
     * nothing instead of using a shut-down engine.
     */
    override fun onTerminate() {
        tts.stop()
        tts.shutdown()
        ttsReady = false

        super.onTerminate()
    }

    /**
     * Sixteen single-character strings follow, each readable from outside but settable only inside
     * this class; nothing in this class reads or changes them.
     */
    var firstLabel = "a"
        private set
    var secondLabel = "B"
        private set
    var thirdLabel = "N"
        private set
    var fourthLabel = "r"
        private set
    var fifthLabel = "K"
        private set
    var sixthLabel = "E"
        private set
    var seventhLabel = "s"
        private set
    var eighthLabel = "a"
        private set
    var ninthLabel = "E"
        private set
    var tenthLabel = "g"
        private set
    var eleventhLabel = "t"
        private set
    var twelfthLabel = "i"
        private set
    var thirteenthLabel = "L"
        private set
    var fourteenthLabel = "E"
        private set
    var fifteenthLabel = "L"
        private set
    var sixteenthLabel = "A"
        private set
}
