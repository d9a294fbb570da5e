/*
 * Runs a multiplication drill: it picks two random operands, shows their digits as images, and has
 * the child enter the product one digit at a time, units digit first, on a pop-up keypad.
 * generateQuestion fills the operand and answer digit arrays and enables one answer tile per
 * product digit. Tapping a tile sets pendingRow and opens the keypad, whose keys go through
 * showDigitInRow to grade and tint that tile; checkAllDigitsCorrect then calls
 * celebrateAndAdvance, which posts the next generateQuestion after 2 s. questionReady and the four
 * per-digit correct flags are the shared state that gates input, and subclasses change range and
 * layout by overriding setNumberRange, which onCreate calls before choosing the layout.
 */
package com.syrilor.kidsmathlearning

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.billing.AdBanner
import app.billing.DialogCallback
import app.billing.ExitDialog
import particles.ParticleEmitter
import kotlin.random.Random

/**
 * Serves as the click listener for every tile and header icon and as the callback for its
 * exit/reset dialog, so all input arrives in onClick or in the DialogCallback overrides.
 */
open class BigMainMulti : AppCompatActivity(), View.OnClickListener, DialogCallback {

    private lateinit var appObject: MainTTSApplication

    /**
     * Device width in pixels, read once in onCreate; the keypad dialog takes both its width and
     * its height from it.
     */
    private var screenWidth = 0
    /**
     * Which answer tile (1 to 4, units first) the open keypad writes to; onClick sets it just
     * before showKeypadDialog, and showDigitInRow ignores a key press while it is still 0.
     */
    private var pendingRow = 0
    /**
     * Inclusive bounds for both operands; protected so a subclass's setNumberRange can set them
     * before onCreate picks the layout.
     */
    protected var minValue = 0
    protected var maxValue = 0

    /**
     * Current operands and their product, replaced on each generateQuestion call.
     */
    private var number1 = 0
    private var number2 = 0
    private var answer = 0

    /**
     * Decimal strings of the operands and product; answerStr's length decides how many answer
     * tiles are active and which flags checkAllDigitsCorrect requires.
     */
    private lateinit var number1QuestionStr: String
    private lateinit var number2QuestionStr: String
    private lateinit var answerStr: String

    private lateinit var llRow3: android.widget.LinearLayout
    private lateinit var ivMixRefresh: android.widget.ImageView
    private lateinit var ivMoreApps: android.widget.ImageView
    private lateinit var ivRow3One: android.widget.ImageView
    private lateinit var ivRow3Two: android.widget.ImageView
    /**
     * The third and fourth answer tiles, ivRow2Two, ivRow1Two and ivRow0Two are only looked up in
     * the two-digit layout, so every use must stay behind a digitCount == 2 or answer-length check
     * or it throws UninitializedPropertyAccessException.
     */
    private lateinit var ivRow3Three: android.widget.ImageView
    private lateinit var ivRow3Four: android.widget.ImageView
    private lateinit var ivRow2One: android.widget.ImageView
    private lateinit var ivRow2Two: android.widget.ImageView
    private lateinit var ivRow2Sign: android.widget.ImageView
    private lateinit var ivRow1One: android.widget.ImageView
    private lateinit var ivRow1Two: android.widget.ImageView
    private lateinit var ivRow0Two: android.widget.ImageView
    private lateinit var tvMixHeader: android.widget.TextView

    // Whether each answer digit has been entered correctly
    private var firstCorrect = false
    private var secondCorrect = false
    private var thirdCorrect = false
    private var fourthCorrect = false

    // Blocks clicks until generateQuestion() has set up a question
    private var questionReady = false

    // Animation reference used across methods
    private lateinit var myFadeInAnimation: Animation

    private lateinit var dlgClose: ExitDialog
    /**
     * Bound to the main looper so the delayed generateQuestion runs on the UI thread;
     * onResetConfirmed and onDestroy clear its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var llMain: android.widget.LinearLayout
    private lateinit var llAds: android.widget.LinearLayout

    // Null unless the banner ad is shown
    private var adBanner: AdBanner? = null

    // Digits of the operands and the answer
    private var number1Digits: Array<String> = arrayOf("", "", "")
    /**
     * In two-digit mode index 0 holds the tens digit and index 1 the units digit; one-digit mode
     * only uses index 0.
     */
    private var number2Digits: Array<String> = arrayOf("", "", "")
    /**
     * Assigned into the current fields at the start of generateQuestion, after which both names
     * refer to the same arrays.
     */
    private var number1DigitsNext: Array<String> = arrayOf("", "", "")
    private var number2DigitsNext: Array<String> = arrayOf("", "", "")
    /**
     * Stored reversed: index 0 is the units digit, matching ivRow3One.
     */
    private var answerDigits: Array<String> = arrayOf("", "", "", "")

    /**
     * 1 selects the single-digit layout and tiles, 2 the layout with tens tiles and four answer
     * tiles.
     */
    protected var digitCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appObject = application as MainTTSApplication
        screenWidth = resources.displayMetrics.widthPixels

        myFadeInAnimation = AnimationUtils.loadAnimation(baseContext, R.anim.animationblink)

        // Set the number range and digit count
        setNumberRange()
        // Must follow setNumberRange, since digitCount picks the layout and every findViewById
        // below depends on it.
        setContentView(if (digitCount == 2) R.layout.big_addition_three else R.layout.big_addition_one)

        // Get layout reference for dialog positioning
        llRow3 = findViewById<android.widget.LinearLayout>(R.id.row3_lv)

        // Row 3 answer inputs — layout uses IDs from big_addition_one.xml
        llAds = findViewById<LinearLayout>(R.id.ll_ads)
        llMain = findViewById<LinearLayout>(R.id.ll_main)
        ivRow3One = findViewById(R.id.row3_one)
        ivRow3One.setOnClickListener(this)
        ivRow3Two = findViewById(R.id.row3_two)
        ivRow3Two.setOnClickListener(this)
        if (digitCount == 2) {
            ivRow3Three = findViewById(R.id.row3_three)
            ivRow3Three.setOnClickListener(this)
            ivRow3Four = findViewById(R.id.row3_four)
            ivRow3Four.setOnClickListener(this)
        }

        // Row 2: operator + operand 2
        ivRow2Sign = findViewById(R.id.row2_sign)
        ivRow2Sign.setImageResource(R.drawable.multi)  // "×" multiplication sign image
        ivRow2One = findViewById(R.id.row2_one)
        ivRow2One.setOnClickListener(this)
        if (digitCount == 2) {
            ivRow2Two = findViewById(R.id.row2_two)
            ivRow2Two.setOnClickListener(this)
        }

        // Row 1: operand 1
        ivRow1One = findViewById(R.id.row1_one)
        ivRow1One.setOnClickListener(this)
        if (digitCount == 2) {
            ivRow1Two = findViewById(R.id.row1_two)
            ivRow1Two.setOnClickListener(this)
        }

        if (digitCount == 2) {
            ivRow0Two = findViewById(R.id.row0_two)
            ivRow0Two.setOnClickListener(this)
        }

        // Labels / header
        tvMixHeader = findViewById(R.id.tv_mix_header)
        ivMixRefresh = findViewById(R.id.iv_mix_refresh)
        ivMixRefresh.setOnClickListener(this)
        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this)

        // Set header
        tvMixHeader.text = resources.getString(R.string.app_mul)

        // Register this activity as callback
        appObject.helper?.show(this)

        // One dialog is reused for both the reset and the exit prompts, told apart only by the
        // last argument passed to show.
        dlgClose = ExitDialog(this, this, false, appObject.isSoundEnabled)

        // Show the banner ad when enabled
        if (appObject.isSoundEnabled) {
            adBanner = AdBanner(this, false)
            llAds.addView(adBanner!!.getAdView())
        }

        // Sets up the first question and ends by setting questionReady, so taps before this point
        // are ignored.
        generateQuestion()
    }

    override fun onClick(v: View) {
        // Drops every tap, refresh and more-apps included, while no question is set up, for
        // example during the 2 s celebration.
        if (!questionReady) return
        when (v.id) {
            // Index digitCount - 1 is the units digit in both modes; for 47 in two-digit mode the
            // digits are ["4", "7"], so row1_one shows the table of 7.
            R.id.row1_one -> showTimesTable(number1Digits[digitCount - 1])
            R.id.row1_two -> showTimesTable(number1Digits[0])

            R.id.row2_one -> showTimesTable(number2Digits[digitCount - 1])
            R.id.row2_two -> showTimesTable(number2Digits[0])

            R.id.row3_one -> {
                pendingRow = 1
                showKeypadDialog()
            }
            // Answer tiles unlock in order from the units digit: this one only after the first is
            // correct, and a tap on a locked tile does nothing.
            R.id.row3_two -> {
                if (!firstCorrect) return
                pendingRow = 2
                showKeypadDialog()
            }
            R.id.row3_three -> {
                if (!firstCorrect || !secondCorrect) return
                pendingRow = 3
                showKeypadDialog()
            }
            R.id.row3_four -> {
                if (!firstCorrect || !secondCorrect || !thirdCorrect) return
                pendingRow = 4
                showKeypadDialog()
            }
            R.id.iv_mix_refresh -> {
                val yes = baseContext.resources.getString(R.string.exitYes)
                val no = baseContext.resources.getString(R.string.exitNo)
                // Asks for confirmation before discarding the current question; onResetConfirmed
                // is the callback that then starts a new one.
                dlgClose.show("", "", yes, no, "", "RESET")
            }
            R.id.iv_moreapps -> {
                // Hands the store link to whichever app handles ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                startActivity(intent)
            }
        }
    }

    /**
     * Builds a fresh dialog on each call; each of the ten keys writes its digit to pendingRow's
     * tile and then dismisses it, and touching outside does not close it.
     */
    private fun showKeypadDialog() {
        val keypadView = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad, null)
        val dialog = Dialog(this@BigMainMulti, android.R.style.Theme_DeviceDefault_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(keypadView)

        // Position: centered, offset by the answer row's position
        val lp = dialog.window!!.attributes
        lp.gravity = Gravity.CENTER
        // With CENTER gravity, y shifts the dialog from the screen center by the answer row's y in
        // its parent; on a 1080 px wide screen the keypad is 1026 by 432 px.
        lp.y = llRow3.y.toInt()
        lp.width = (screenWidth * 0.95).toInt()  // keypad image width relative to screen
        lp.height = (screenWidth * 0.40).toInt()  // keypad height relative to screen width
        dialog.window!!.attributes = lp

        val no0 = dialog.findViewById<TextView>(R.id.no0)
        val no1 = dialog.findViewById<TextView>(R.id.no1)
        val no2 = dialog.findViewById<TextView>(R.id.no2)
        val no3 = dialog.findViewById<TextView>(R.id.no3)
        val no4 = dialog.findViewById<TextView>(R.id.no4)
        val no5 = dialog.findViewById<TextView>(R.id.no5)
        val no6 = dialog.findViewById<TextView>(R.id.no6)
        val no7 = dialog.findViewById<TextView>(R.id.no7)
        val no8 = dialog.findViewById<TextView>(R.id.no8)
        val no9 = dialog.findViewById<TextView>(R.id.no9)

        // Each key passes both the digit's drawable and its value; the value is compared with
        // answerDigits and kept in the tile's tag for tinting.
        no0.setOnClickListener { showDigitInRow(R.drawable.zero, 0); dialog.dismiss() }
        no1.setOnClickListener { showDigitInRow(R.drawable.one, 1); dialog.dismiss() }
        no2.setOnClickListener { showDigitInRow(R.drawable.two, 2); dialog.dismiss() }
        no3.setOnClickListener { showDigitInRow(R.drawable.three, 3); dialog.dismiss() }
        no4.setOnClickListener { showDigitInRow(R.drawable.four, 4); dialog.dismiss() }
        no5.setOnClickListener { showDigitInRow(R.drawable.five, 5); dialog.dismiss() }
        no6.setOnClickListener { showDigitInRow(R.drawable.six, 6); dialog.dismiss() }
        no7.setOnClickListener { showDigitInRow(R.drawable.seven, 7); dialog.dismiss() }
        no8.setOnClickListener { showDigitInRow(R.drawable.eight, 8); dialog.dismiss() }
        no9.setOnClickListener { showDigitInRow(R.drawable.nine, 9); dialog.dismiss() }

        dialog.show()
    }

    /**
     * Places the chosen digit on the pendingRow tile, records it in the tag, grades it with
     * checkRow, then checks whether the whole answer is done.
     */
    private fun showDigitInRow(drawable: Int, digit: Int) {
        var i = 0
        // Compares against answerDigits[row - 1]; a wrong digit turns red and clears that flag
        // while the tile stays enabled for another try, and a right one turns green, disables its
        // tile, stops its blink and starts the blink on the next tile if the answer has that many
        // digits.
        fun checkRow(row: Int) {
            when(row) {
                1-> {
                    if (digit != answerDigits[0].toInt()) {
                        tintDigitImage(ivRow3One, "RED")
                        firstCorrect = false
                    } else {
                        tintDigitImage(ivRow3One, "GREEN");
                        ivRow3One.isEnabled = false
                        firstCorrect = true
                        ivRow3One.clearAnimation()
                        // The length guard keeps the blink off ivRow3Two for one-digit answers,
                        // e.g. 3 × 2 = 6.
                        if (answerStr.length > 1) {
                            ivRow3Two.startAnimation(myFadeInAnimation)
                        }
                    }
                }
                2-> {
                    if (digit != answerDigits[1].toInt()) {
                        tintDigitImage(ivRow3Two, "RED")
                        secondCorrect = false
                    } else {
                        tintDigitImage(ivRow3Two, "GREEN")
                        ivRow3Two.isEnabled = false
                        secondCorrect = true
                        ivRow3Two.clearAnimation()
                        if (answerStr.length > 2) {
                            ivRow3Three.startAnimation(myFadeInAnimation)
                        }
                    }
                }
                3-> {
                    if (digit != answerDigits[2].toInt()) {
                        tintDigitImage(ivRow3Three, "RED")
                        thirdCorrect = false
                    } else {
                        tintDigitImage(ivRow3Three, "GREEN")
                        ivRow3Three.isEnabled = false
                        thirdCorrect = true
                        ivRow3Three.clearAnimation()
                        if (answerStr.length > 3) {
                            ivRow3Four.startAnimation(myFadeInAnimation)
                        }
                    }
                }
                4-> {
                    if (digit != answerDigits[3].toInt()) {
                        tintDigitImage(ivRow3Four, "RED")
                        fourthCorrect = false
                    } else {
                        tintDigitImage(ivRow3Four, "GREEN")
                        ivRow3Four.isEnabled = false
                        fourthCorrect = true
                        ivRow3Four.clearAnimation()
                    }
                }
            }
        }
        // i mirrors pendingRow; any other value, such as 0 before the first tile tap, returns
        // without grading.
        when (pendingRow) {
            1 -> {
                i = 1
                ivRow3One.setImageResource(drawable)
                ivRow3One.tag = digit.toString()
            }
            2 -> {
                i = 2
                ivRow3Two.setImageResource(drawable)
                ivRow3Two.tag = digit.toString()
            }
            3 -> {
                i = 3
                ivRow3Three.setImageResource(drawable)
                ivRow3Three.tag = digit.toString()
            }
            4 -> {
                i = 4
                ivRow3Four.setImageResource(drawable)
                ivRow3Four.tag = digit.toString()
            }
            else -> return
        }
        // checkRow must run after the tag is set, since tintDigitImage reads the digit back from
        // the tag.
        checkRow(i)
        checkAllDigitsCorrect()
    }

    /**
     * Requires one flag per answer digit: 7 × 8 = 56 gives n = 2, so it waits for firstCorrect and
     * secondCorrect only, and flags above n are ignored. An empty answerStr never counts as
     * complete.
     */
    private fun checkAllDigitsCorrect() {
        val n = answerStr.length
        val allCorrect = when {
            n >= 4 -> firstCorrect && secondCorrect && thirdCorrect && fourthCorrect
            n >= 3 -> firstCorrect && secondCorrect && thirdCorrect
            n >= 2 -> firstCorrect && secondCorrect
            answerStr.isNotEmpty() -> firstCorrect
            else -> false
        }
        if (allCorrect) {
            celebrateAndAdvance()
        }
    }

    /**
     * Locks input, logs and announces success, fires three particle bursts over llMain and posts
     * the next question.
     */
    private fun celebrateAndAdvance() {
        appObject.helper?.show(this)

        // Block further input until the next question is ready
        questionReady = false

        // Log the event
        appObject.logEvent("MUL_ONE_DGT", "Done", 1)

        // Play success voice
        appObject.speak(resources.getString(R.string.app_correct))

        // Launch particles, then advance after 2 s
        ParticleEmitter(this@BigMainMulti, 100, R.drawable.ic_partical_yellow, 2000L)
            .setSpeedRange(0.2f, 0.1f)
            .oneShot(llMain, 100)

        ParticleEmitter(this@BigMainMulti, 100, R.drawable.ic_partical_red, 2000L)
            .setSpeedRange(0.2f, 0.1f)
            .oneShot(llMain, 100)

        ParticleEmitter(this@BigMainMulti, 100, R.drawable.ic_partical_green, 2000L)
            .setSpeedRange(0.2f, 0.1f)
            .oneShot(llMain, 100)

        // The delay matches the 2000L passed to each emitter; onResetConfirmed and onDestroy
        // cancel this post.
        handler.postDelayed({
            generateQuestion()
        }, 2000)
    }

    /**
     * Blanks the answer tiles, clears their blink and correct flags, and empties the operand
     * tiles; flags three and four are reset only in two-digit mode, the only mode whose tiles can
     * set them.
     */
    private fun clearAnswerRows() {
        questionReady = false // Block clicks while clearing old tiles
        // Reset answer tiles to blank
        ivRow3One.setImageResource(R.drawable.blank_digit)
        ivRow3Two.setImageResource(R.drawable.blank_digit)
        if (digitCount == 2) {
            ivRow3Three.setImageResource(R.drawable.blank_digit)
            ivRow3Four.setImageResource(R.drawable.blank_digit)
        }

        if (digitCount == 2) {
            ivRow0Two.setImageResource(android.R.color.transparent)
        }

        firstCorrect = false
        secondCorrect = false
        ivRow3One.clearAnimation()
        ivRow3Two.clearAnimation()
        if (digitCount == 2) {
            thirdCorrect = false
            fourthCorrect = false
            ivRow3Three.clearAnimation()
            ivRow3Four.clearAnimation()
        }

        // Clear row 1 and row 2 operand tiles
        ivRow1One.setImageResource(android.R.color.transparent)
        if (digitCount == 2) {
            ivRow1Two.setImageResource(android.R.color.transparent)
        }
        ivRow2One.setImageResource(android.R.color.transparent)
        if (digitCount == 2) {
            ivRow2Two.setImageResource(android.R.color.transparent)
        }
    }

    /**
     * Draws a new operand pair, splits it and its product into digit arrays, and shows one blank
     * enabled answer tile per product digit; questionReady stays false throughout and turns true
     * only at the end.
     */
    private fun generateQuestion() {
        // 1. Transfer the "Next" question to the "Current" question
        number1Digits = number1DigitsNext
        number2Digits = number2DigitsNext

        // 2. Reset the tiles
        clearAnswerRows()

        // 3. Generate one random operand pair and compute the answer
        number1 = randomInRange(minValue, maxValue)
        number2 = randomInRange(minValue, maxValue)
        answer = number1 * number2

        // 4. Convert to strings
        number1QuestionStr = number1.toString()
        number2QuestionStr = number2.toString()
        answerStr = answer.toString()

        // Split the operands into digits
        number1Digits[0] = number1QuestionStr.substring(0, 1)
        number2Digits[0] = number2QuestionStr.substring(0, 1)
        if (digitCount == 2) {
            number1Digits[1] = number1QuestionStr.substring(1, 2)
            number2Digits[1] = number2QuestionStr.substring(1, 2)
        }

        // Hide answer tiles and block clicks by default
        if (digitCount == 2) {
            ivRow3Three.isEnabled = false; ivRow3Three.setImageResource(android.R.color.transparent)
            ivRow3Four.isEnabled = false; ivRow3Four.setImageResource(android.R.color.transparent)
        }
        if (digitCount == 1 || digitCount == 2) {
            ivRow3Two.isEnabled = false; ivRow3One.isEnabled = false
            ivRow3Two.setImageResource(android.R.color.transparent)
            ivRow3One.setImageResource(android.R.color.transparent)
        }

        if (answerStr.length in 1..4) { ivRow3One.setImageResource(R.drawable.blank_digit); ivRow3One.isEnabled = true }
        if (answerStr.length in 2..4) { ivRow3Two.setImageResource(R.drawable.blank_digit); ivRow3Two.isEnabled = true }
        if (answerStr.length in 3..4) { ivRow3Three.setImageResource(R.drawable.blank_digit); ivRow3Three.isEnabled = true }
        if (answerStr.length == 4) { ivRow3Four.setImageResource(R.drawable.blank_digit); ivRow3Four.isEnabled = true }

        // For 408 this gives answerDigits ["8", "0", "4", ...]; entries above the answer's length
        // keep older values but are never read.
        if (answerStr.length == 4) {
            answerDigits[3] = answerStr.substring(0, 1)
            answerDigits[2] = answerStr.substring(1, 2)
            answerDigits[1] = answerStr.substring(2, 3)
            answerDigits[0] = answerStr.substring(3, 4)
        }
        if (answerStr.length == 3) {
            answerDigits[2] = answerStr.substring(0, 1)
            answerDigits[1] = answerStr.substring(1, 2)
            answerDigits[0] = answerStr.substring(2, 3)
        }
        if (answerStr.length == 2) {
            answerDigits[1] = answerStr.substring(0, 1)
            answerDigits[0] = answerStr.substring(1, 2)
        }
        if (answerStr.length == 1) {
            answerDigits[0] = answerStr
        }
        if (digitCount == 2) {
            // The tens digit goes on the Two tile and the units digit on the One tile, so
            // ivRow1One shows the units digit in both modes.
            if (number1Digits[0] != "") {
                showDigitImage(ivRow1Two, number1Digits[0])
            }
            if (number1Digits[1] != "") {
                showDigitImage(ivRow1One, number1Digits[1])
            }
            if (number2Digits[0] != "") {
                showDigitImage(ivRow2Two, number2Digits[0])
            }
            if (number2Digits[1] != "") {
                showDigitImage(ivRow2One, number2Digits[1])
            }
        }
        if (digitCount == 1) {
            if (number1Digits[0] != "") {
                showDigitImage(ivRow1One, number1Digits[0])
            }
            if (number2Digits[0] != "") {
                showDigitImage(ivRow2One, number2Digits[0])
            }
        }

        // Start blinking animation on first answer tile
        ivRow3One.startAnimation(myFadeInAnimation)

        // Allow input again
        questionReady = true
    }

    // Tap a row-1 or row-2 tile to see its times table
    private fun showTimesTable(digit: String) {
        // A new view and dialog are made on each tap; the text comes from
        // appObject.buildTimesTable for the tapped digit.
        val tableView = LayoutInflater.from(this).inflate(R.layout.big_active_show_table, null)
        val tvTable = tableView.findViewById<TextView>(R.id.tvtable)
        tvTable.text = appObject.buildTimesTable(digit.toInt())
        val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog).create()
        alertDialog.setView(tableView)
        alertDialog.show()
    }

    /**
     * Maps one digit string to its drawable; values outside 0 to 9 leave the image unchanged, and
     * a non-numeric string throws in toInt, so callers skip empty digits.
     */
    private fun showDigitImage(view: ImageView, digit: String) {
        val resId = when (digit.toInt()) {
            0 -> R.drawable.zero
            1 -> R.drawable.one
            2 -> R.drawable.two
            3 -> R.drawable.three
            4 -> R.drawable.four
            5 -> R.drawable.five
            6 -> R.drawable.six
            7 -> R.drawable.seven
            8 -> R.drawable.eight
            9 -> R.drawable.nine
            else -> return
        }
        view.setImageResource(resId)
    }

    // Tint keypad-placed answer tile RED (wrong) or GREEN (correct) after keypad entry
    private fun tintDigitImage(view: ImageView, status: String) {
        // Reads the digit from the tag set in showDigitInRow; it throws if no tag was set.
        val digit = view.tag.toString().toInt()
        view.setImageResource(appObject.getDigitDrawable(digit, status))
    }

    /**
     * Random.nextInt(n) returns 0 to n - 1, so the result spans min to max inclusive; for 0..9,
     * nextInt(10) yields 0..9. max must be at least min, or nextInt throws
     * IllegalArgumentException.
     */
    private fun randomInRange(min: Int, max: Int): Int {
        return min + Random.nextInt(max - min + 1)
    }

    /**
     * Default single-digit drill; overrides change range and layout, and it runs before
     * setContentView.
     */
    protected open fun setNumberRange() {
        minValue = 0
        maxValue = 9
        digitCount = 1
    }

    /**
     * Back press only opens the exit prompt; the activity finishes in onExitConfirmed.
     */
    override fun onBackPressed() { showExitDialog() }

    private fun showExitDialog() {
        val yes = baseContext.resources.getString(R.string.exitYes)
        val no = baseContext.resources.getString(R.string.exitNo)
        dlgClose.show("", "", yes, no, "", "EXIT")
    }

    // DialogCallback implementation
    override fun onDialogShown() {}
    override fun onDialogDismissed() {}
    override fun onExitConfirmed() { finish() }
    /**
     * Clearing queued callbacks first keeps a pending post-celebration generateQuestion from
     * replacing the question created here.
     */
    override fun onResetConfirmed() { handler.removeCallbacksAndMessages(null); generateQuestion() }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the delayed generateQuestion so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        adBanner?.destroy()
        dlgClose.destroy()
    }
    override fun onPause() {
        super.onPause()
        // adBanner stays null unless the banner was created in onCreate, hence the null-checked
        // calls here and in onDestroy and onResume.
        adBanner?.pause()
        dlgClose.pause()
    }
    override fun onResume() {
        super.onResume()
        adBanner?.resume()
        dlgClose.resume()
    }
}
