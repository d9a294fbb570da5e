/*
 * Shows one number at a time from 1 to 100, as digits and as a spelled-out string resource, and
 * steps forward or back through them with two buttons. onCreate wires the views, listeners and
 * helpers, then calls showNumber("N") so the screen opens at 1. Each button click is mapped to "P"
 * or "N" and goes through that same showNumber path. The activity uses the shared application
 * object for the speech flag, the speak call, the sound flag and event logging. It forwards pause,
 * resume and destroy to the ad banner and the exit dialog, and finishes only from onExitConfirmed.
 */
package com.syrilor.kidsmathlearning

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import app.billing.AdBanner
import app.billing.DialogCallback
import app.billing.ExitDialog

class MainBackNumbers : AppCompatActivity(), DialogCallback, View.OnClickListener {
    private lateinit var app: MainTTSApplication
    /**
     * Current position in numberTextIds. It is 0 only until the first showNumber call and stays
     * within 1..100 after that.
     */
    private var index: Int = 0
    private lateinit var numberTextView: TextView
    private lateinit var numberView: TextView
    /**
     * Digit colour and spelled-text colour, each applied once in onCreate.
     */
    private var numberColor: Int = Color.BLACK
    private var numberTextColor: Int = Color.rgb(253, 86, 34)
    private lateinit var prevButton: Button
    private lateinit var nextButton: Button
    private lateinit var exitDialog: ExitDialog
    /**
     * Stays null unless isSoundEnabled was true in onCreate, which is why the lifecycle methods
     * reach it through ?.
     */
    private var adBanner: AdBanner? = null
    private lateinit var adsContainer: LinearLayout

    /**
     * Indexed directly by the number shown, so entry 0 is app_number_string_0 and entry 100 is
     * app_number_string_100. The array must keep all 101 entries in this order, or showNumber
     * reads the wrong text or fails at 100.
     */
    private val numberTextIds = intArrayOf(
        R.string.app_number_string_0, R.string.app_number_string_1,
        R.string.app_number_string_2, R.string.app_number_string_3,
        R.string.app_number_string_4, R.string.app_number_string_5,
        R.string.app_number_string_6, R.string.app_number_string_7,
        R.string.app_number_string_8, R.string.app_number_string_9,
        R.string.app_number_string_10, R.string.app_number_string_11,
        R.string.app_number_string_12, R.string.app_number_string_13,
        R.string.app_number_string_14, R.string.app_number_string_15,
        R.string.app_number_string_16, R.string.app_number_string_17,
        R.string.app_number_string_18, R.string.app_number_string_19,
        R.string.app_number_string_20, R.string.app_number_string_21,
        R.string.app_number_string_22, R.string.app_number_string_23,
        R.string.app_number_string_24, R.string.app_number_string_25,
        R.string.app_number_string_26, R.string.app_number_string_27,
        R.string.app_number_string_28, R.string.app_number_string_29,
        R.string.app_number_string_30, R.string.app_number_string_31,
        R.string.app_number_string_32, R.string.app_number_string_33,
        R.string.app_number_string_34, R.string.app_number_string_35,
        R.string.app_number_string_36, R.string.app_number_string_37,
        R.string.app_number_string_38, R.string.app_number_string_39,
        R.string.app_number_string_40, R.string.app_number_string_41,
        R.string.app_number_string_42, R.string.app_number_string_43,
        R.string.app_number_string_44, R.string.app_number_string_45,
        R.string.app_number_string_46, R.string.app_number_string_47,
        R.string.app_number_string_48, R.string.app_number_string_49,
        R.string.app_number_string_50, R.string.app_number_string_51,
        R.string.app_number_string_52, R.string.app_number_string_53,
        R.string.app_number_string_54, R.string.app_number_string_55,
        R.string.app_number_string_56, R.string.app_number_string_57,
        R.string.app_number_string_58, R.string.app_number_string_59,
        R.string.app_number_string_60, R.string.app_number_string_61,
        R.string.app_number_string_62, R.string.app_number_string_63,
        R.string.app_number_string_64, R.string.app_number_string_65,
        R.string.app_number_string_66, R.string.app_number_string_67,
        R.string.app_number_string_68, R.string.app_number_string_69,
        R.string.app_number_string_70, R.string.app_number_string_71,
        R.string.app_number_string_72, R.string.app_number_string_73,
        R.string.app_number_string_74, R.string.app_number_string_75,
        R.string.app_number_string_76, R.string.app_number_string_77,
        R.string.app_number_string_78, R.string.app_number_string_79,
        R.string.app_number_string_80, R.string.app_number_string_81,
        R.string.app_number_string_82, R.string.app_number_string_83,
        R.string.app_number_string_84, R.string.app_number_string_85,
        R.string.app_number_string_86, R.string.app_number_string_87,
        R.string.app_number_string_88, R.string.app_number_string_89,
        R.string.app_number_string_90, R.string.app_number_string_91,
        R.string.app_number_string_92, R.string.app_number_string_93,
        R.string.app_number_string_94, R.string.app_number_string_95,
        R.string.app_number_string_96, R.string.app_number_string_97,
        R.string.app_number_string_98, R.string.app_number_string_99,
        R.string.app_number_string_100
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backnumbers_h)

        app = application as MainTTSApplication
        adsContainer = findViewById(R.id.ll_ads)

        numberView = findViewById(R.id.ivnumber)
        numberTextView = findViewById(R.id.tvnumbertext)
        prevButton = findViewById(R.id.btn_prev)
        nextButton = findViewById(R.id.btn_next)

        prevButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)

        numberView.setTextColor(numberColor)
        numberTextView.setTextColor(numberTextColor)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(numberView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(numberTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

        // With speech on, this speaks entry 0 first, and the showNumber("N") call at the end of
        // onCreate then moves to 1 and speaks again.
        index = 0
        if (app.speechEnabled) {
            val text = resources.getString(numberTextIds[index])
            app.speak(text)
        }

        // show runs only when the application's helper is not null.
        app.helper?.show(this)
        // Assigned here because onPause, onResume and onDestroy read this lateinit field without a
        // check.
        exitDialog = ExitDialog(this, this, false, app.isSoundEnabled)

        if (app.isSoundEnabled) {
            adBanner = AdBanner(this, false)
            // The !! holds because adBanner was assigned on the line above.
            adsContainer.addView(adBanner!!.getAdView())
        }

        // Moves index from 0 to 1, so 1 is the first number shown.
        showNumber("N")
    }

    override fun onDestroy() {
        super.onDestroy()
        adBanner?.destroy()
        exitDialog.destroy()
    }

    override fun onPause() {
        super.onPause()
        adBanner?.pause()
        exitDialog.pause()
    }

    override fun onResume() {
        super.onResume()
        adBanner?.resume()
        exitDialog.resume()
    }

    override fun onExitConfirmed() {
        finish()
    }

    override fun onDialogShown() {
    }

    override fun onDialogDismissed() {
    }

    override fun onDialogCancelled() {
    }

    /**
     * Back opens the exit dialog instead of closing the screen; the activity ends only when
     * onExitConfirmed calls finish.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    private fun showExitDialog() {
        val exitYes = baseContext.resources.getString(R.string.exitYes)
        val exitNo = baseContext.resources.getString(R.string.exitNo)
        // Only the yes and no labels come from resources; the other arguments are fixed.
        exitDialog.show("", "", exitYes, exitNo, "", "EXIT")
    }

    // Steps through the numbers 1..100, wrapping around at both ends.
    private fun showNumber(navDirection: String) {
        // Any value other than "N" steps backward. For example, "N" at 100 gives 101, which wraps
        // to 1; "P" at 1 gives 0, which wraps to 100.
        if (navDirection == "N") {
            index++
            if (index == 101) index = 1
        } else {
            index--
            if (index == 0) index = 100
        }

        // After the wrap, index lies within 1..100, so both lookups stay inside the 101-entry
        // array.
        numberView.text = index.toString()
        numberTextView.text = resources.getString(numberTextIds[index])

        if (app.speechEnabled) {
            // Looks up the same string again for the speak call when speech is enabled.
            val str = resources.getString(numberTextIds[index])
            app.speak(str)
        }

        // Logs one event per step, including the first step made from onCreate.
        app.logEvent("BACK_NUMBER", "Done", 1)
    }

    override fun onClick(view: View) {
        // A click from any other view returns here without changing index.
        val navDirection = when (view.id) {
            R.id.btn_prev -> "P"
            R.id.btn_next -> "N"
            else -> return
        }
        showNumber(navDirection)
    }
}
