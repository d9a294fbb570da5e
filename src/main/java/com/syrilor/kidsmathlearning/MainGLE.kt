/*
 * Runs a ten-row number comparison quiz. Each round, startNewRound fills every row with two
 * numbers and a hidden relation, stores each cell's expected text in its view tag, and makes only
 * the middle operator cells clickable. Tapping one opens showKeypadDialog, where each of the three
 * buttons compares its symbol with that tag: a right choice turns the cell green, locks it and
 * raises solvedCount, while a wrong one shows the choice in red and leaves the cell open. When
 * solvedCount reaches 10, onRoundCompleted celebrates, blocks input through roundActive and
 * schedules the next round on the main-thread handler. The digit count comes from the
 * BIG_GLE_DIGIT preference and is read again at each round.
 */
package com.syrilor.kidsmathlearning

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.billing.AdBanner
import app.billing.DialogCallback
import app.billing.ExitDialog
import kotlin.random.Random
import particles.ParticleEmitter

class MainGLE : AppCompatActivity(), View.OnClickListener, DialogCallback {
    private lateinit var ivNoAfter1: TextView
    private lateinit var ivNoAfter2: TextView
    private lateinit var ivNoBetween2: TextView
    private lateinit var ivNoBefore2: TextView
    private lateinit var ivNoBetween1: TextView
    private lateinit var ivNoBefore1: TextView
    private lateinit var ivNoBefore3: TextView
    private lateinit var ivNoBetween3: TextView
    private lateinit var ivNoAfter3: TextView
    private lateinit var ivNoBefore4: TextView
    private lateinit var ivNoBetween4: TextView
    private lateinit var ivNoAfter4: TextView
    private lateinit var ivNoBetween5: TextView
    private lateinit var ivNoAfter5: TextView
    private lateinit var ivNoBefore5: TextView
    private lateinit var ivNoBetween6: TextView
    private lateinit var ivNoAfter6: TextView
    private lateinit var ivNoBefore6: TextView
    private lateinit var ivNoBetween7: TextView
    private lateinit var ivNoAfter7: TextView
    private lateinit var ivNoBefore7: TextView
    private lateinit var ivNoBetween8: TextView
    private lateinit var ivNoAfter8: TextView
    private lateinit var ivNoBefore8: TextView
    private lateinit var ivNoBetween9: TextView
    private lateinit var ivNoAfter9: TextView
    private lateinit var ivNoBefore9: TextView
    private lateinit var ivNoBetween10: TextView
    private lateinit var ivNoAfter10: TextView
    private lateinit var ivNoBefore10: TextView
    private lateinit var tvGLEHeader: TextView
    private lateinit var dlgClose: ExitDialog
    /**
     * Main-looper handler that holds the delayed next-round callback. onResetConfirmed and
     * onDestroy clear it, so a pending round cannot start after a reset or after the activity is
     * gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var llAds: LinearLayout
    private lateinit var llMain: LinearLayout
    private lateinit var ivGLERefresh: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var appObject: MainTTSApplication
    /**
     * Digits per number (1, 2 or 3), parsed from the BIG_GLE_DIGIT preference. Any other value
     * falls to the zero ranges in startNewRound and logs no completion event.
     */
    private var digitCount: Int = 0
    /**
     * Operators answered correctly in the current round. startNewRound resets it to 0, and it is
     * checked against 10 after each correct answer.
     */
    private var solvedCount = 0
    /**
     * Stays null unless onCreate created a banner, so the lifecycle methods reach it only through
     * ?.
     */
    private var adsView: AdBanner? = null
    /**
     * Screen width in pixels, used to size the keypad dialog.
     */
    private var screenWidth = 0
    /**
     * False from the end of a round until the next one is fully built, so onClick ignores every
     * tap during the celebration delay.
     */
    private var roundActive = false

    /**
     * Row-ordered cell views: index i holds row i+1's left number, operator and right number.
     * onCreate fills them once from the individual fields.
     */
    private var beforeCells = arrayOfNulls<TextView>(10)
    private var operatorCells = arrayOfNulls<TextView>(10)
    private var afterCells = arrayOfNulls<TextView>(10)
    /**
     * Numbers already drawn for the row being built. It is cleared at the start of each row, so
     * randomUnusedNumber only avoids repeats within one row.
     */
    private var usedNumbers = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gle)

        appObject = application as MainTTSApplication

        screenWidth = getResources().getDisplayMetrics().widthPixels

        // The preference is stored as text and parsed. A missing key yields the default of two
        // digits, while a non-numeric value would make toInt throw.
        val currentVal: String? = appObject.preferences.getString("BIG_GLE_DIGIT", "2")
        digitCount = currentVal!!.toInt()

        llAds = findViewById(R.id.ll_ads)
        llMain = findViewById(R.id.ll_main)
        tvGLEHeader = findViewById(R.id.tv_gle_header)
        ivGLERefresh = findViewById(R.id.iv_gle_refresh)
        ivGLERefresh.setOnClickListener(this)
        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this)
        ivNoBefore1 = findViewById(R.id.iv_no_before1)
        ivNoBetween1 = findViewById(R.id.iv_no_between1)
        ivNoAfter1 = findViewById(R.id.iv_no_after1)
        ivNoBefore2 = findViewById(R.id.iv_no_before2)
        ivNoBetween2 = findViewById(R.id.iv_no_between2)
        ivNoAfter2 = findViewById(R.id.iv_no_after2)
        ivNoBefore3 = findViewById(R.id.iv_no_before3)
        ivNoBetween3 = findViewById(R.id.iv_no_between3)
        ivNoAfter3 = findViewById(R.id.iv_no_after3)
        ivNoBefore4 = findViewById(R.id.iv_no_before4)
        ivNoBetween4 = findViewById(R.id.iv_no_between4)
        ivNoAfter4 = findViewById(R.id.iv_no_after4)
        ivNoBefore5 = findViewById(R.id.iv_no_before5)
        ivNoBetween5 = findViewById(R.id.iv_no_between5)
        ivNoAfter5 = findViewById(R.id.iv_no_after5)
        ivNoBefore6 = findViewById(R.id.iv_no_before6)
        ivNoBetween6 = findViewById(R.id.iv_no_between6)
        ivNoAfter6 = findViewById(R.id.iv_no_after6)
        ivNoBefore7 = findViewById(R.id.iv_no_before7)
        ivNoBetween7 = findViewById(R.id.iv_no_between7)
        ivNoAfter7 = findViewById(R.id.iv_no_after7)
        ivNoBefore8 = findViewById(R.id.iv_no_before8)
        ivNoBetween8 = findViewById(R.id.iv_no_between8)
        ivNoAfter8 = findViewById(R.id.iv_no_after8)
        ivNoBefore9 = findViewById(R.id.iv_no_before9)
        ivNoBetween9 = findViewById(R.id.iv_no_between9)
        ivNoAfter9 = findViewById(R.id.iv_no_after9)
        ivNoBefore10 = findViewById(R.id.iv_no_before10)
        ivNoBetween10 = findViewById(R.id.iv_no_between10)
        ivNoAfter10 = findViewById(R.id.iv_no_after10)

        beforeCells[0] = ivNoBefore1
        beforeCells[1] = ivNoBefore2
        beforeCells[2] = ivNoBefore3
        beforeCells[3] = ivNoBefore4
        beforeCells[4] = ivNoBefore5
        beforeCells[5] = ivNoBefore6
        beforeCells[6] = ivNoBefore7
        beforeCells[7] = ivNoBefore8
        beforeCells[8] = ivNoBefore9
        beforeCells[9] = ivNoBefore10

        operatorCells[0] = ivNoBetween1
        operatorCells[1] = ivNoBetween2
        operatorCells[2] = ivNoBetween3
        operatorCells[3] = ivNoBetween4
        operatorCells[4] = ivNoBetween5
        operatorCells[5] = ivNoBetween6
        operatorCells[6] = ivNoBetween7
        operatorCells[7] = ivNoBetween8
        operatorCells[8] = ivNoBetween9
        operatorCells[9] = ivNoBetween10

        afterCells[0] = ivNoAfter1
        afterCells[1] = ivNoAfter2
        afterCells[2] = ivNoAfter3
        afterCells[3] = ivNoAfter4
        afterCells[4] = ivNoAfter5
        afterCells[5] = ivNoAfter6
        afterCells[6] = ivNoAfter7
        afterCells[7] = ivNoAfter8
        afterCells[8] = ivNoAfter9
        afterCells[9] = ivNoAfter10

        // Attaches this activity to every cell, but startNewRound clears all of them again and
        // re-enables only the operator cells.
        bindClickListeners(null, this, "ALL")

        appObject.helper?.show(this)

        val soundOn = appObject.isSoundEnabled
        dlgClose = ExitDialog(this, this, false, soundOn)
        // The banner is created only while isSoundEnabled is true; otherwise adsView stays null.
        if (appObject.isSoundEnabled) {
            adsView = AdBanner(this, false)
            llAds.addView(adsView!!.getAdView())
        }
        startNewRound()
    }

    /**
     * Called after each correct answer. Reaching exactly 10 completes the round, because each
     * operator cell loses its listener once it is answered correctly and so can be counted only
     * once.
     */
    private fun checkRoundComplete() {
        if (solvedCount == 10) {
            onRoundCompleted()
        }
    }

    // Yields a value from min up to max - 2
    private fun randomInRange(min: Int, max: Int): Int {
        // Requires max - min >= 2, since nextInt throws for a bound of zero or less. For example,
        // randomInRange(1, 5) draws nextInt(3) and yields 1, 2 or 3.
        return Random.nextInt(max - (min + 1)) + min
    }

    // Draws until a number not yet used in the current row comes up
    private fun randomUnusedNumber(min: Int, max: Int): Int {
        var candidate: Int
        var found = false
        candidate = min
        // The loop ends only when an unused value comes up, so the range min..max - 2 must hold at
        // least one number not in usedNumbers. In the '<' case firstNum is already in usedNumbers,
        // so the result there is strictly greater than firstNum.
        while (!found) {
            candidate = randomInRange(min, max)
            if (!usedNumbers.contains(candidate)) {
                usedNumbers.add(candidate)
                found = true
            }
        }
        return candidate
    }

    private fun showExitDialog() {
        val exitYes = baseContext.getResources().getString(R.string.exitYes)
        val exitNo = baseContext.getResources().getString(R.string.exitNo)
        // Title and message are empty. The final argument tags the request as EXIT; the refresh
        // button reuses the same dialog with RESET.
        dlgClose.show("", "", exitYes, exitNo, "", "EXIT")
    }

    public override fun onResume() {
        super.onResume()
        adsView?.resume()
        dlgClose.resume()
    }

    public override fun onPause() {
        super.onPause()
        adsView?.pause()
        dlgClose.pause()
    }

    /**
     * Back never finishes the activity directly: it opens the exit confirmation, and finish runs
     * only in onExitConfirmed.
     */
    public override fun onBackPressed() {
        showExitDialog()
    }

    public override fun onResetConfirmed() {
        // Drops any pending next-round callback first, so a round scheduled by onRoundCompleted
        // cannot later replace the one built here.
        handler.removeCallbacksAndMessages(null)
        startNewRound()
    }

    public override fun onDialogDismissed() {
    }

    public override fun onDialogCancelled() {
    }

    public override fun onExitConfirmed() {
        finish()
    }

    /**
     * Runs once per round, when the tenth operator is solved.
     */
    private fun onRoundCompleted() {
        appObject.helper?.show(this)
        // Blocks all taps until the next round is built two seconds later.
        roundActive = false

        // Logs one completion event for the current digit count; other counts log nothing.
        when (digitCount) {
            1 -> appObject.logEvent("GLE_ONE_DGT", "Done", 1)
            2 -> appObject.logEvent("GLE_TWO_DGT", "Done", 1)
            3 -> appObject.logEvent("GLE_THREE_DGT", "Done", 1)
        }

        val message = getResources().getString(R.string.app_correct)
        appObject.speak(message)

        // Three emitters with the same settings, differing only in drawable, burst from llMain.
        val emitter1 = ParticleEmitter(this, 100, R.drawable.ic_partical_yellow, 2000)
            .setSpeedRange(0.2f, 0.1f)
        emitter1.oneShot(llMain, 100)

        val emitter2 = ParticleEmitter(this, 100, R.drawable.ic_partical_red, 2000)
            .setSpeedRange(0.2f, 0.1f)
        emitter2.oneShot(llMain, 100)

        val emitter3 = ParticleEmitter(this, 100, R.drawable.ic_partical_green, 2000)
            .setSpeedRange(0.2f, 0.1f)
        emitter3.oneShot(llMain, 100)

        // The next round starts 2000 ms later on the main thread. This is the callback that
        // onResetConfirmed and onDestroy remove.
        handler.postDelayed(object : Runnable {
            override fun run() {
                startNewRound()
            }
        }, 2000)
    }

    /**
     * Rebuilds all ten rows. It first clears listeners and text colours, then rereads the digit
     * preference so a change applies from this round, and then draws each row's numbers and
     * relation.
     */
    private fun startNewRound() {
        val nos = arrayOfNulls<String>(3)
        solvedCount = 0
        bindClickListeners(null, null, "ALL")
        tvGLEHeader.setText(getResources().getString(R.string.app_gle))

        val currentVal = appObject.preferences.getString("BIG_GLE_DIGIT", "2")
        digitCount = currentVal!!.toInt()

        var startRange: Int
        var endRange: Int
        var midValue: Int

        // startRange and endRange bound the numbers, and midValue splits the draws: '>' rows take
        // their left number from the upper part and '<' rows from the lower part.
        when (digitCount) {
            1 -> {
                midValue = 7
                startRange = 1
                endRange = 9
            }
            2 -> {
                midValue = 52
                startRange = 10
                endRange = 99
            }
            3 -> {
                midValue = 502
                startRange = 100
                endRange = 999
            }
            else -> {
                startRange = 0
                endRange = 0
                midValue = 0
            }
        }

        // Adds 2 because randomInRange stops at max - 2, so draws can reach the largest number of
        // the digit count. With two digits, endRange becomes 101 and the top draw is 99.
        endRange = endRange + 2
        // minRange is not reset per row. Once a '>' row sets it to startRange + 2, later '=' and
        // '<' rows in the same round also start from there.
        var minRange = startRange

        for (i in 0 until 10) {
            usedNumbers.clear()
            var gtAvailable = 0
            // randomInRange(1, 5) yields 1, 2 or 3, picking '>', '=' or '<' with equal odds.
            val comparisonType = randomInRange(1, 5)
            nos[0] = ""
            nos[1] = ""
            nos[2] = ""

            when (comparisonType) {
                1 -> {
                    // With two digits the left number is 52..99, and the right number is drawn
                    // from 12 up to bigNum - 2, so it is always at least 2 smaller. For example,
                    // bigNum 60 gives a right number in 12..58.
                    val bigNum = randomInRange(midValue, endRange)
                    usedNumbers.add(bigNum)
                    gtAvailable = bigNum
                    nos[0] = gtAvailable.toString()
                    nos[1] = ">"
                    minRange = startRange + 2
                    val smallNum = randomUnusedNumber(minRange, gtAvailable)
                    nos[2] = smallNum.toString()
                }
                2 -> {
                    // Both sides show the same value, drawn from minRange up to endRange - 2 (10
                    // or 12 up to 99 with two digits).
                    val sameNum = randomInRange(minRange, endRange)
                    usedNumbers.add(sameNum)
                    nos[0] = sameNum.toString()
                    nos[1] = "="
                    nos[2] = sameNum.toString()
                }
                3 -> {
                    var secondNum = 0
                    // With two digits the left number is minRange..50. Because it is recorded in
                    // usedNumbers, randomUnusedNumber(firstNum, endRange) returns a larger value
                    // up to 99; for example, firstNum 30 gives 31..99.
                    val firstNum = randomInRange(minRange, midValue)
                    usedNumbers.add(firstNum)
                    nos[0] = firstNum.toString()
                    nos[1] = "<"
                    secondNum = randomUnusedNumber(firstNum, endRange)
                    nos[2] = secondNum.toString()
                }
            }

            // The tags hold each cell's expected text, and showKeypadDialog reads the operator tag
            // as the correct answer.
            beforeCells[i]!!.setTag(nos[0])
            operatorCells[i]!!.setTag(nos[1])
            afterCells[i]!!.setTag(nos[2])

            beforeCells[i]!!.setText(nos[0])
            // The operator is hidden behind '?' while both numbers are shown.
            operatorCells[i]!!.setText("?")
            afterCells[i]!!.setText(nos[2])

            beforeCells[i]!!.setBackgroundResource(R.drawable.back_small)
            operatorCells[i]!!.setBackgroundResource(R.drawable.back_small_question)
            afterCells[i]!!.setBackgroundResource(R.drawable.back_small)
            // Only each row's operator cell gets a listener; the number cells stay unclickable
            // after the ALL reset above.
            bindClickListeners(operatorCells[i], this, "ONE")
        }

        // Set only after all ten rows exist, so no tap can reach a half-built row.
        roundActive = true
    }

    public override fun onClick(view: View) {
        // While no round is active, this also blocks the refresh and more-apps buttons, not just
        // the cells.
        if (!roundActive) return

        when (view.getId()) {
            R.id.iv_gle_refresh -> {
                val exitYes = baseContext.getResources().getString(R.string.exitYes)
                val exitNo = baseContext.getResources().getString(R.string.exitNo)
                // The same confirmation dialog as for exit, tagged RESET.
                dlgClose.show("", "", exitYes, exitNo, "", "RESET")
            }
            R.id.iv_moreapps -> {
                // Opens the page in whichever app handles ACTION_VIEW for that URI.
                val intent = Intent(Intent.ACTION_VIEW)
                val link = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"
                intent.setData(Uri.parse(link))
                startActivity(intent)
            }
            R.id.iv_no_before1, R.id.iv_no_between1, R.id.iv_no_after1,
            R.id.iv_no_before2, R.id.iv_no_between2, R.id.iv_no_after2,
            R.id.iv_no_before3, R.id.iv_no_between3, R.id.iv_no_after3,
            R.id.iv_no_before4, R.id.iv_no_between4, R.id.iv_no_after4,
            R.id.iv_no_before5, R.id.iv_no_between5, R.id.iv_no_after5,
            R.id.iv_no_before6, R.id.iv_no_between6, R.id.iv_no_after6,
            R.id.iv_no_before7, R.id.iv_no_between7, R.id.iv_no_after7,
            R.id.iv_no_before8, R.id.iv_no_between8, R.id.iv_no_after8,
            R.id.iv_no_before9, R.id.iv_no_between9, R.id.iv_no_after9,
            R.id.iv_no_before10, R.id.iv_no_between10, R.id.iv_no_after10 -> {
                // All thirty cell ids share this branch, but only views with a listener attached,
                // the unsolved operator cells, can reach it.
                showKeypadDialog(view as TextView)
            }
        }
    }

    /**
     * In ALL mode (compared ignoring case), sets the given listener on every cell, where null
     * removes it, and resets all text to black to undo the last round's green and red marks. In
     * any other mode it only sets the listener of view, which must then be non-null.
     */
    private fun bindClickListeners(view: TextView?, listener: View.OnClickListener?, mode: String) {
        if (mode.equals("ALL", true)) {
            for (i in beforeCells.indices) {
                beforeCells[i]!!.setOnClickListener(listener)
                operatorCells[i]!!.setOnClickListener(listener)
                afterCells[i]!!.setOnClickListener(listener)
                beforeCells[i]!!.setTextColor(Color.BLACK)
                operatorCells[i]!!.setTextColor(Color.BLACK)
                afterCells[i]!!.setTextColor(Color.BLACK)
            }
        } else {
            view!!.setOnClickListener(listener)
        }
    }

    private fun showKeypadDialog(clickedView: TextView) {
        val keypadView: View = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad_gle, null)
        val keypadDialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog)
        keypadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside the dialog do not close it.
        keypadDialog.setCanceledOnTouchOutside(false)
        keypadDialog.setContentView(keypadView)

        // Anchors the dialog to the bottom, offset by ivNoAfter7's Y position within its parent.
        // It is 95% of the screen width wide and 30% of it high; a 1080-pixel-wide screen gives
        // 1026 by 324 pixels.
        val window = keypadDialog.window
        val winParams = window!!.getAttributes()
        winParams.gravity = Gravity.BOTTOM
        winParams.y = ivNoAfter7.getY().toInt()
        winParams.width = (screenWidth * 0.95).toInt()
        winParams.height = (screenWidth * 0.3).toInt()
        window.setAttributes(winParams)

        val gtButton = keypadView.findViewById<TextView>(R.id.row0_no1)
        val eqButton = keypadView.findViewById<TextView>(R.id.row0_no2)
        val ltButton = keypadView.findViewById<TextView>(R.id.row0_no3)

        // Captured once per dialog. Each button compares its own symbol with it, ignoring case.
        val correctAnswer = clickedView.getTag().toString()

        gtButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                if (correctAnswer.equals(">", true)) {
                    // Correct: counts the answer, shows it in green, removes the cell's listener
                    // so it cannot be counted again, then checks for the tenth solve.
                    solvedCount = solvedCount + 1
                    clickedView.setText(correctAnswer)
                    clickedView.setTextColor(Color.rgb(8, 102, 21))
                    bindClickListeners(clickedView, null, "ONE")
                    checkRoundComplete()
                } else {
                    // Wrong: shows the chosen symbol in red but keeps the listener, so the child
                    // can tap the cell and try again.
                    clickedView.setText(">")
                    clickedView.setTextColor(Color.RED)
                }
                // The dialog closes after either outcome.
                keypadDialog.dismiss()
            }
        })

        // Same flow as the '>' button, for '='.
        eqButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                if (correctAnswer.equals("=", true)) {
                    solvedCount = solvedCount + 1
                    clickedView.setText(correctAnswer)
                    clickedView.setTextColor(Color.rgb(8, 102, 21))
                    bindClickListeners(clickedView, null, "ONE")
                    checkRoundComplete()
                } else {
                    clickedView.setText("=")
                    clickedView.setTextColor(Color.RED)
                }
                keypadDialog.dismiss()
            }
        })

        // Same flow as the '>' button, for '<'.
        ltButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                if (correctAnswer.equals("<", true)) {
                    solvedCount = solvedCount + 1
                    clickedView.setText(correctAnswer)
                    clickedView.setTextColor(Color.rgb(8, 102, 21))
                    bindClickListeners(clickedView, null, "ONE")
                    checkRoundComplete()
                } else {
                    clickedView.setText("<")
                    clickedView.setTextColor(Color.RED)
                }
                keypadDialog.dismiss()
            }
        })

        keypadDialog.show()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Removes the pending next-round callback so startNewRound cannot run on the destroyed
        // activity, then releases the banner and the dialog.
        handler.removeCallbacksAndMessages(null)
        adsView?.destroy()
        dlgClose.destroy()
    }
}
