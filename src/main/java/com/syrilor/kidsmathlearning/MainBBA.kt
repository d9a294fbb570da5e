/*
 * Runs a ten-row exercise in which each row shows three consecutive numbers with one of them
 * hidden behind "?". Tapping a hidden cell opens a four-key keypad dialog that offers the right
 * value and three distinct random distractors. startNewRound fills the rows from the digit and
 * layout settings and stores each cell's true value in its tag. showKeypad reads that tag, and
 * each correct pick raises correctCount and removes that cell's listener. When correctCount
 * reaches 10, showCorrectAnswer celebrates, blocks clicks through ready and posts the next round
 * on handler after two seconds.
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

/**
 * Handles its own clicks and receives the exit and reset confirmations from dlgClose through the
 * DialogCallback overrides below.
 */
class MainBBA : AppCompatActivity(), View.OnClickListener, DialogCallback {

    /**
     * Display width in pixels, read in onCreate and used only to size the keypad dialog.
     */
    private var screenWidth: Int = 0
    private lateinit var appObject: MainTTSApplication

    private lateinit var tvBBAHeader: TextView
    private lateinit var llMain: LinearLayout
    private lateinit var llAds: LinearLayout
    private lateinit var ivBBARefresh: ImageView
    private  lateinit var ivMoreApps: ImageView

    /**
     * Text color for a correctly answered cell. Wrong picks turn the cell red, and each new round
     * resets every cell to black.
     */
    private var highlightColor: Int = Color.rgb(8, 102, 21)

    /**
     * Copy of the BAN_LAYOUT setting, reread at the start of every round so a change applies from
     * the next round. Values 1, 2 and 3 hide the first, middle or last number, and 4 picks one of
     * those three at random for each row.
     */
    private var banLayout = 0
    /**
     * Copy of the BIG_BAN_DIGIT setting, reread each round. Values 1, 2 and 3 select one-, two- or
     * three-digit numbers, both for the rows and for the keypad distractors.
     */
    private var bigBanDigit = 0

    /**
     * Created in onCreate only when appObject.isSoundEnabled is true, so it may stay null. That is
     * why the lifecycle methods call it through ?.
     */
    private var bannerAds: AdBanner? = null
    /**
     * The thirty grid cells, named by row. onCreate copies them into the three arrays below, and
     * ivNoAfter7 also sets the keypad dialog's vertical offset.
     */
    private lateinit var ivNoBefore1: TextView
    private lateinit var ivNoBetween1: TextView
    private lateinit var ivNoAfter1: TextView
    private lateinit var ivNoBefore2: TextView
    private lateinit var ivNoBetween2: TextView
    private lateinit var ivNoAfter2: TextView
    private lateinit var ivNoBefore3: TextView
    private lateinit var ivNoBetween3: TextView
    private lateinit var ivNoAfter3: TextView
    private lateinit var ivNoBefore4: TextView
    private lateinit var ivNoBetween4: TextView
    private lateinit var ivNoAfter4: TextView
    private lateinit var ivNoBefore5: TextView
    private lateinit var ivNoBetween5: TextView
    private lateinit var ivNoAfter5: TextView
    private lateinit var ivNoBefore6: TextView
    private lateinit var ivNoBetween6: TextView
    private lateinit var ivNoAfter6: TextView
    private lateinit var ivNoBefore7: TextView
    private lateinit var ivNoBetween7: TextView
    private lateinit var ivNoAfter7: TextView
    private lateinit var ivNoBefore8: TextView
    private lateinit var ivNoBetween8: TextView
    private lateinit var ivNoAfter8: TextView
    private lateinit var ivNoBefore9: TextView
    private lateinit var ivNoBetween9: TextView
    private lateinit var ivNoAfter9: TextView
    private lateinit var ivNoBefore10: TextView
    private lateinit var ivNoBetween10: TextView
    private lateinit var ivNoAfter10: TextView

    /**
     * One confirmation dialog serves both the exit and the reset requests. Only the final string
     * passed to show differs between the two.
     */
    private lateinit var dlgClose: ExitDialog
    /**
     * Main-looper handler that holds the delayed next-round start. onResetConfirmed and onDestroy
     * clear it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Gate for onClick. It becomes true once a round is fully laid out and false during the
     * two-second celebration, so no cell, refresh or more-apps tap is handled in that window.
     */
    private var ready: Boolean = false

    /**
     * Correct answers in the current round. Each hidden cell can add at most one, because its
     * listener is removed once it is answered right, so a count of 10 means every row is solved.
     */
    private var correctCount = 0

    /**
     * Index i holds the cells of row i+1. The slots stay null until onCreate fills them, and every
     * helper dereferences them with !!.
     */
    private val beforeViews = arrayOfNulls<TextView>(10)
    private val betweenViews = arrayOfNulls<TextView>(10)
    private val afterViews = arrayOfNulls<TextView>(10)


    /**
     * Values already drawn, shared by nextUniqueRandom and showKeypad. showKeypad clears it and
     * seeds it with the correct answer before drawing distractors, and startNewRound also clears
     * it.
     */
    private val usedNumbers = ArrayList<Int>()

    /**
     * Runs after every correct pick. Only the tenth pick triggers the celebration and the
     * following round.
     */
    private fun checkRoundComplete() {
        if (correctCount == 10) {
            showCorrectAnswer()
        }
    }

    /**
     * Passes "EXIT" in the last argument, where the refresh button passes "RESET". onExitConfirmed
     * finishes the activity.
     */
    private fun showExitDialog() {
        val yesButton = baseContext.resources.getString(R.string.exitYes)
        val noButton = baseContext.resources.getString(R.string.exitNo)
        dlgClose.show("", "", yesButton, noButton, "", "EXIT")
    }

    // Random value from min up to max - 2
    private fun randomInRange(min: Int, max: Int): Int {
        // Random.nextInt(n) returns a value from 0 to n-1 and throws when n is not positive, so
        // max must be at least min + 2. For example, randomInRange(1, 5) is 1 + nextInt(3), which
        // gives 1, 2 or 3.
        return (min + (Random.nextInt(max - (min + 1))))
    }

    // Random value not yet in usedNumbers; it is added there
    private fun nextUniqueRandom(min: Int, max: Int): Int {
        // Keeps drawing until a value not yet in usedNumbers appears. The loop ends only if the
        // range still holds an unused value; showKeypad needs three distractors drawn from at
        // least nine candidates.
        var isUnique = false
        var randomValue: Int = 0

        while (!isUnique) {
            randomValue = randomInRange(min, max)

            if (!usedNumbers.contains(randomValue)) {
                usedNumbers.add(randomValue)
                isUnique = true
            }
        }
        return randomValue
    }

    private fun showCorrectAnswer() {
        appObject.helper?.show(this@MainBBA)
        // Stops onClick from opening keypads or dialogs until startNewRound sets ready back to
        // true.
        ready = false

        // Logs completion under one event name per digit setting. Digit values other than 1, 2 and
        // 3 log nothing.
        when (bigBanDigit) {
            1 -> appObject.logEvent("BBA_ONE_DGT", "Done", 1)
            2 -> appObject.logEvent("BBA_TWO_DGT", "Done", 1)
            3 -> appObject.logEvent("BBA_THREE_DGT", "Done", 1)
        }

        val correct = resources.getString(R.string.app_correct)
        appObject.speak(correct)

        // Three emitters that differ only in their drawable each fire once over llMain.
        val emitter1 = ParticleEmitter(this@MainBBA, 100, R.drawable.ic_partical_yellow, 2000).setSpeedRange(0.2f, 0.1f)
        emitter1.oneShot(llMain, 100)
        val emitter2 = ParticleEmitter(this@MainBBA, 100, R.drawable.ic_partical_red, 2000).setSpeedRange(0.2f, 0.1f)
        emitter2.oneShot(llMain, 100)
        val emitter3 = ParticleEmitter(this@MainBBA, 100, R.drawable.ic_partical_green, 2000).setSpeedRange(0.2f, 0.1f)
        emitter3.oneShot(llMain, 100)

        // The next round starts two seconds later on the main looper. Reset and destroy remove
        // this pending callback.
        handler.postDelayed({
            startNewRound()
        }, 2000)
    }

    /**
     * In mode "ALL" (matched in any letter case) targetView is ignored: all 30 cells get the given
     * listener and black text, so passing null makes the whole grid untappable. Any other mode
     * sets only targetView's listener, so targetView must then be non-null.
     */
    private fun setCellListener(targetView: TextView?, listener: View.OnClickListener?, mode: String) {
        if(mode.equals("ALL", ignoreCase = true)) {
            repeat(beforeViews.size) { index ->
                beforeViews[index]!!.setOnClickListener(listener)
                betweenViews[index]!!.setOnClickListener(listener)
                afterViews[index]!!.setOnClickListener(listener)

                beforeViews[index]!!.setTextColor(Color.BLACK)
                betweenViews[index]!!.setTextColor(Color.BLACK)
                afterViews[index]!!.setTextColor(Color.BLACK)
            }

        } else {
            targetView!!.setOnClickListener(listener)
        }
    }

    /**
     * Rebuilds the grid. It resets the round state and rereads the settings, then for each row
     * picks a hidden position and a missing number, writes texts, tags and backgrounds, and
     * enables only the "?" cell.
     */
    private fun startNewRound() {
        var start: Int = 0
        var end: Int = 0
        var missingNumber: Int =0
        val cellTexts = arrayOfNulls<String>(3)

        // Starting from zero lets checkRoundComplete fire after exactly ten fresh correct answers.
        correctCount = 0

        usedNumbers.clear()

        // Clears every listener and color first, including cells answered in the previous round.
        // After the loop, only the ten "?" cells respond to taps.
        setCellListener(null,null, "ALL")

        tvBBAHeader.text = resources.getString(R.string.app_ban)

        // Both settings are stored as strings that must parse as integers, otherwise toInt throws.
        // A missing key falls back to "2" and "4".
        bigBanDigit = appObject.preferences.getString("BIG_BAN_DIGIT", "2")!!.toInt()
        banLayout   = appObject.preferences.getString("BAN_LAYOUT", "4")!!.toInt()

        // Only the values 1, 2 and 3 set a range. Any other digit value leaves start and end at 0,
        // so randomInRange(3, 2) gets a bound of -2 and Random.nextInt throws.
        when (bigBanDigit) {
            1 -> { start = 0; end = 9 }
            2 -> { start = 10; end = 99 }
            3 -> { start = 100; end = 999 }
        }

        repeat(10) { i ->
            val beforeText: String
            val betweenText: String
            val afterText: String

            var layout = banLayout
            // randomInRange(1, 5) yields 1, 2 or 3, so setting 4 mixes the three layouts row by
            // row.
            if (layout == 4) {
                layout = randomInRange(1, 5)
            }
            // randomInRange(start + 3, end + 2) yields start+3 through end. Two digits give 13 +
            // nextInt(87), which is 13..99; one digit gives 3..9 and three digits give 103..999.
            // Layout 1 can show up to end+2, for example "? 10 11" when the missing number is 9.
            missingNumber = randomInRange(start + 3, end + 2)
            when (layout) {
                // Layout 1 hides the first number. With missingNumber 42 the row reads "? 43 44".
                1 -> {
                    beforeText = "?"
                    betweenText = (missingNumber + 1).toString()

                    afterText = (missingNumber + 2).toString()

                    cellTexts[0] = beforeText
                    cellTexts[1] = betweenText
                    cellTexts[2] = afterText

                    // The hidden cell gets back_small_question and the others get back_small.
                    beforeViews[i]!!.setBackgroundResource(R.drawable.back_small_question)
                    betweenViews[i]!!.setBackgroundResource(R.drawable.back_small)
                    afterViews[i]!!.setBackgroundResource(R.drawable.back_small)

                    // Each tag holds its cell's true value as an Int. showKeypad reads the hidden
                    // cell's tag as the answer.
                    beforeViews[i]!!.tag = missingNumber
                    betweenViews[i]!!.tag = missingNumber + 1
                    afterViews[i]!!.tag = missingNumber + 2

                    // Only the hidden cell regains the click listener. The other two cells stay
                    // inert after the "ALL" reset.
                    setCellListener(beforeViews[i],this@MainBBA,  "ONE")
                }

                // Layout 2 hides the middle number. With missingNumber 42 the row reads "41 ? 43".
                2 -> {
                    beforeText = (missingNumber - 1).toString()
                    betweenText = "?"

                    afterText = (missingNumber + 1).toString()

                    cellTexts[0] = beforeText
                    cellTexts[1] = betweenText
                    cellTexts[2] = afterText

                    beforeViews[i]!!.setBackgroundResource(R.drawable.back_small)
                    betweenViews[i]!!.setBackgroundResource(R.drawable.back_small_question)
                    afterViews[i]!!.setBackgroundResource(R.drawable.back_small)

                    beforeViews[i]!!.tag = missingNumber - 1
                    betweenViews[i]!!.tag = missingNumber
                    afterViews[i]!!.tag = missingNumber + 1

                    setCellListener(betweenViews[i], this@MainBBA, "ONE")
                }

                // Layout 3 hides the last number. With missingNumber 42 the row reads "40 41 ?".
                // Because missingNumber is at least start+3, the first shown value is at least
                // start+1.
                3 -> {
                    beforeText = (missingNumber - 2).toString()
                    betweenText = (missingNumber - 1).toString()
                    afterText = "?"

                    cellTexts[0] = beforeText
                    cellTexts[1] = betweenText
                    cellTexts[2] = afterText

                    beforeViews[i]!!.setBackgroundResource(R.drawable.back_small)
                    betweenViews[i]!!.setBackgroundResource(R.drawable.back_small)
                    afterViews[i]!!.setBackgroundResource(R.drawable.back_small_question)

                    beforeViews[i]!!.tag = missingNumber - 2
                    betweenViews[i]!!.tag = missingNumber - 1
                    afterViews[i]!!.tag = missingNumber

                    setCellListener(afterViews[i], this@MainBBA, "ONE")
                }
            }

            // Texts are written from cellTexts after the branch, and only layouts 1 to 3 fill it.
            beforeViews[i]!!.text = cellTexts[0]
            betweenViews[i]!!.text = cellTexts[1]
            afterViews[i]!!.text = cellTexts[2]
        }
        // The grid opens to taps only after all ten rows are set.
        ready = true
    }

    private fun showKeypad(targetView: TextView) {
        var start: Int = 1
        var end: Int = 0

        // Clearing usedNumbers and then adding the correct answer makes the three distractors
        // differ from the answer and from each other.
        usedNumbers.clear()

        val keypadView = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad_table, null)
        val keypadDialog = Dialog(this@MainBBA, android.R.style.Theme_DeviceDefault_Dialog)
        keypadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        keypadDialog.setCanceledOnTouchOutside(false)
        keypadDialog.setContentView(keypadView)

        // The dialog sits at the bottom of the screen, raised by ivNoAfter7's y position, spans
        // the full screen width and is 30% of that width high. On a 1080 px wide screen it is 324
        // px high.
        val params = keypadDialog.window!!.attributes
        params.gravity = Gravity.BOTTOM
        params.y = ivNoAfter7.getY().toInt()
        params.width = screenWidth
        params.height = (screenWidth * 0.3).toInt()
        keypadDialog.window!!.attributes = params


        val ivRowNo1 = keypadView.findViewById<TextView>(R.id.row0_no1)
        val ivRowNo2 = keypadView.findViewById<TextView>(R.id.row0_no2)
        val ivRowNo3 = keypadView.findViewById<TextView>(R.id.row0_no3)
        val ivRowNo4 = keypadView.findViewById<TextView>(R.id.row0_no4)

        // The tag that startNewRound set on this cell, read as text.
        val correctAnswer =  (targetView.tag.toString())

        usedNumbers.add(correctAnswer.toInt())

        // Bounds for nextUniqueRandom, which returns start through end-2. That gives 1..9, 10..99
        // or 100..998 for one, two or three digits.
        when (bigBanDigit) {
            1 -> { start = 1; end = 11 }
            2 -> { start = 10; end = 101 }
            3 -> { start = 100; end = 999 + 1 }
        }

        // Randomly assign incorrect values to other keys
        val correctPosition = randomInRange(1, 6)
        if(correctPosition == 1) {
            ivRowNo1.text =  correctAnswer
            // The correct key's tag is a String while the distractor tags are Ints. The click
            // handlers compare through toString().toInt(), so both forms work.
            ivRowNo1.tag =  correctAnswer
            var ra01 = nextUniqueRandom(start, end)

                ivRowNo2.text = ra01.toString()
                ivRowNo2.tag = ra01

            val ra02 = nextUniqueRandom(start, end)

                ivRowNo3.text = ra02.toString()
                ivRowNo3.tag = ra02

            val ra03 = nextUniqueRandom(start,  end)

                ivRowNo4.text = ra03.toString()
                ivRowNo4.tag = ra03
        }

        if(correctPosition == 2) {
            ivRowNo2.text =  correctAnswer
            ivRowNo2.tag =  correctAnswer
            var ra01 = nextUniqueRandom(start, end)

            ivRowNo1.text = ra01.toString()
            ivRowNo1.tag = ra01

            val ra02 = nextUniqueRandom(start, end)

            ivRowNo3.text = ra02.toString()
            ivRowNo3.tag = ra02

            val ra03 = nextUniqueRandom(start,  end)

            ivRowNo4.text = ra03.toString()
            ivRowNo4.tag = ra03

        }

        if(correctPosition == 3) {
            ivRowNo3.text =  correctAnswer
            ivRowNo3.tag =  correctAnswer
            var ra01 = nextUniqueRandom(start, end)

            ivRowNo1.text = ra01.toString()
            ivRowNo1.tag = ra01

            val ra02 = nextUniqueRandom(start, end)

            ivRowNo2.text = ra02.toString()
            ivRowNo2.tag = ra02

            val ra03 = nextUniqueRandom(start,  end)

            ivRowNo4.text = ra03.toString()
            ivRowNo4.tag = ra03

        }

        if(correctPosition == 4) {
            ivRowNo4.text =  correctAnswer
            ivRowNo4.tag =  correctAnswer
            var ra01 = nextUniqueRandom(start, end)

            ivRowNo1.text = ra01.toString()
            ivRowNo1.tag = ra01

            val ra02 = nextUniqueRandom(start, end)

                ivRowNo2.text = ra02.toString()
                ivRowNo2.tag = ra02

            val ra03 = nextUniqueRandom(start, end)

                ivRowNo3.text = ra03.toString()
                ivRowNo3.tag = ra03


        }

        // A wrong value is written into the cell in red, and the cell keeps its listener so the
        // child can retry. The right value is shown in highlightColor, the cell's listener is
        // removed so it cannot be counted twice, and checkRoundComplete runs. The dialog closes in
        // either case.
        ivRowNo1.setOnClickListener {
             val   selectedValue =  ivRowNo1.tag.toString()

            if (selectedValue.toInt() != correctAnswer.toInt()) {
                targetView.text = selectedValue
                targetView.setTextColor((Color.RED))
            } else {
                correctCount++

                targetView.text = correctAnswer
                targetView.setTextColor(highlightColor)

                setCellListener(targetView, null,"ONE")

                checkRoundComplete()
            }
            keypadDialog.dismiss()
        }

        // Same handling as the first key, reading this key's tag.
        ivRowNo2.setOnClickListener {
            val   selectedValue =   ivRowNo2.tag.toString()

            if (selectedValue.toInt() != correctAnswer.toInt()) {
                targetView.text = selectedValue
                targetView.setTextColor((Color.RED))
            } else {
                correctCount++

                targetView.text = correctAnswer
                targetView.setTextColor(highlightColor)

                setCellListener(targetView, null,"ONE")

                checkRoundComplete()
            }
            keypadDialog.dismiss()

        }

        ivRowNo3.setOnClickListener {
            val   selectedValue =   ivRowNo3.tag.toString()

            if (selectedValue.toInt() != correctAnswer.toInt()) {
                targetView.text = selectedValue
                targetView.setTextColor((Color.RED))
            } else {
                correctCount++

                targetView.text = correctAnswer
                targetView.setTextColor(highlightColor)

                setCellListener(targetView, null,"ONE")

                checkRoundComplete()
            }
            keypadDialog.dismiss()

        }

        ivRowNo4.setOnClickListener {
            val   selectedValue =   ivRowNo4.tag.toString()

            if (selectedValue.toInt() != correctAnswer.toInt()) {
                targetView.text = selectedValue
                targetView.setTextColor((Color.RED))
            } else {
                correctCount++

                targetView.text = correctAnswer
                targetView.setTextColor(highlightColor)

                setCellListener(targetView, null,"ONE")

                checkRoundComplete()
            }
            keypadDialog.dismiss()

        }

        keypadDialog.show()
    }


    /**
     * Every button, including refresh and more apps, is ignored while ready is false.
     */
    override fun onClick(view: View) {

        if (ready) {
            when (view.id) {

                R.id.iv_bba_refresh -> {
                    val yesButton = baseContext.resources.getString(R.string.exitYes)
                    val noButton = baseContext.resources.getString(R.string.exitNo)
                    dlgClose.show("", "", yesButton, noButton, "", "RESET")
                }

                R.id.iv_moreapps -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Opens the page through whichever app handles ACTION_VIEW for this URI.
                    // startActivity throws ActivityNotFoundException if no app does.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"))
                    startActivity(intent)
                }

                // All thirty cell ids are listed, but after startNewRound only the "?" cells carry
                // this listener. In practice only unanswered hidden cells reach showKeypad.
                R.id.iv_no_before1, R.id.iv_no_before2, R.id.iv_no_before3, R.id.iv_no_before4, R.id.iv_no_before5, R.id.iv_no_before6,
                R.id.iv_no_before7, R.id.iv_no_before8, R.id.iv_no_before9, R.id.iv_no_before10,
                R.id.iv_no_between1, R.id.iv_no_between2, R.id.iv_no_between3, R.id.iv_no_between4, R.id.iv_no_between5, R.id.iv_no_between6,
                R.id.iv_no_between7, R.id.iv_no_between8, R.id.iv_no_between9, R.id.iv_no_between10,
                R.id.iv_no_after1, R.id.iv_no_after2, R.id.iv_no_after3, R.id.iv_no_after4, R.id.iv_no_after5, R.id.iv_no_after6,
                R.id.iv_no_after7, R.id.iv_no_after8, R.id.iv_no_after9, R.id.iv_no_after10 -> showKeypad(view as TextView)
            }
        }
    }

    /**
     * Dismissing or cancelling leaves the grid as it was.
     */
    override fun onDialogDismissed() {
    }

    override fun onExitConfirmed() {
        finish()
    }

    override fun onDialogCancelled() {
    }

    /**
     * Drops any pending delayed startNewRound before starting one, so two round starts cannot
     * overlap.
     */
    override fun onResetConfirmed() {
        handler.removeCallbacksAndMessages(null)
        startNewRound()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bba)

        // The application object must be a MainTTSApplication, otherwise this cast throws. Its
        // preferences, speech, logging and sound flag are used throughout.
        appObject = this.application as MainTTSApplication

         screenWidth = resources.displayMetrics.widthPixels

        //read settings from sharedPreferences
        banLayout = appObject.preferences.getString("BAN_LAYOUT", "4")!!.toInt()
        // startNewRound rereads both settings, so these values are overwritten before first use.
        bigBanDigit = appObject.preferences.getString("BIG_BAN_DIGIT", "2")!!.toInt()

        llAds  = findViewById(R.id.ll_ads)
        llMain = findViewById(R.id.ll_main)

        tvBBAHeader  = findViewById(R.id.tv_bba_header)

        ivBBARefresh = findViewById(R.id.iv_bba_refresh)
        ivBBARefresh.setOnClickListener(this)

        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this)


        ivNoBefore1  =  findViewById(R.id.iv_no_before1)
        ivNoBetween1 =  findViewById(R.id.iv_no_between1)
        ivNoAfter1   =  findViewById(R.id.iv_no_after1)

        ivNoBefore2  =  findViewById(R.id.iv_no_before2)
        ivNoBetween2 =  findViewById(R.id.iv_no_between2)
        ivNoAfter2   =  findViewById(R.id.iv_no_after2)

        ivNoBefore3  =  findViewById(R.id.iv_no_before3)
        ivNoBetween3 =  findViewById(R.id.iv_no_between3)
        ivNoAfter3   =  findViewById(R.id.iv_no_after3)

        ivNoBefore4  =  findViewById(R.id.iv_no_before4)
        ivNoBetween4 =  findViewById(R.id.iv_no_between4)
        ivNoAfter4   =  findViewById(R.id.iv_no_after4)

        ivNoBefore5  =  findViewById(R.id.iv_no_before5)
        ivNoBetween5 =  findViewById(R.id.iv_no_between5)
        ivNoAfter5   =  findViewById(R.id.iv_no_after5)

        ivNoBefore6  =  findViewById(R.id.iv_no_before6)
        ivNoBetween6 =  findViewById(R.id.iv_no_between6)
        ivNoAfter6   =  findViewById(R.id.iv_no_after6)

        ivNoBefore7  =  findViewById(R.id.iv_no_before7)
        ivNoBetween7 =  findViewById(R.id.iv_no_between7)
        ivNoAfter7   =  findViewById(R.id.iv_no_after7)

        ivNoBefore8  =  findViewById(R.id.iv_no_before8)
        ivNoBetween8 =  findViewById(R.id.iv_no_between8)
        ivNoAfter8   =  findViewById(R.id.iv_no_after8)

        ivNoBefore9  =  findViewById(R.id.iv_no_before9)
        ivNoBetween9 =  findViewById(R.id.iv_no_between9)
        ivNoAfter9   =  findViewById(R.id.iv_no_after9)

        ivNoBefore10  =  findViewById(R.id.iv_no_before10)
        ivNoBetween10 =  findViewById(R.id.iv_no_between10)
        ivNoAfter10   =  findViewById(R.id.iv_no_after10)

        // The arrays are filled before setCellListener "ALL" below, which dereferences every slot.
        beforeViews[0] = ivNoBefore1
        beforeViews[1] = ivNoBefore2
        beforeViews[2] = ivNoBefore3
        beforeViews[3] = ivNoBefore4
        beforeViews[4] = ivNoBefore5
        beforeViews[5] = ivNoBefore6
        beforeViews[6] = ivNoBefore7
        beforeViews[7] = ivNoBefore8
        beforeViews[8] = ivNoBefore9
        beforeViews[9] = ivNoBefore10

        betweenViews[0] = ivNoBetween1
        betweenViews[1] = ivNoBetween2
        betweenViews[2] = ivNoBetween3
        betweenViews[3] = ivNoBetween4
        betweenViews[4] = ivNoBetween5
        betweenViews[5] = ivNoBetween6
        betweenViews[6] = ivNoBetween7
        betweenViews[7] = ivNoBetween8
        betweenViews[8] = ivNoBetween9
        betweenViews[9] = ivNoBetween10

        afterViews[0] = ivNoAfter1
        afterViews[1] = ivNoAfter2
        afterViews[2] = ivNoAfter3
        afterViews[3] = ivNoAfter4
        afterViews[4] = ivNoAfter5
        afterViews[5] = ivNoAfter6
        afterViews[6] = ivNoAfter7
        afterViews[7] = ivNoAfter8
        afterViews[8] = ivNoAfter9
        afterViews[9] = ivNoAfter10

        // Gives every cell a listener, but startNewRound at the end clears them and re-enables
        // only the "?" cells.
        setCellListener(null, this@MainBBA, "ALL")
        appObject.helper?.show(this@MainBBA)

        val soundStatus = appObject.isSoundEnabled
        // dlgClose must exist before onClick, onBackPressed or the lifecycle methods touch it,
        // which this order ensures.
        dlgClose = ExitDialog( this@MainBBA,  this@MainBBA,  false, soundStatus)
        // The banner is added only when sound is enabled; otherwise bannerAds stays null.
        if (appObject.isSoundEnabled) {
            bannerAds = AdBanner( this@MainBBA, false)
            llAds.addView(bannerAds!!.getAdView())
        }
        // The first round is laid out last, once views, arrays and dialog are ready. It sets ready
        // to true.
        startNewRound()
    }

    /**
     * Back shows the exit confirmation instead of closing at once; onExitConfirmed then finishes.
     */
    override fun onBackPressed() {
        showExitDialog()
     }

    /**
     * Forwards pause to the banner when one exists and to dlgClose.
     */
    override fun onPause() {
        super.onPause()
        bannerAds?.pause()
        dlgClose.pause()
    }

    /**
     * Forwards resume to the banner when one exists and to dlgClose.
     */
    override fun onResume() {
        super.onResume()
        bannerAds?.resume()
        dlgClose.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callbacks stops a pending startNewRound from touching views after destroy.
        handler.removeCallbacksAndMessages(null)
        bannerAds?.destroy()
        dlgClose.destroy()
    }
}
