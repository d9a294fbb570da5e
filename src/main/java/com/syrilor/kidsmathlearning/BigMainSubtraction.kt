/*
 * Runs a column-subtraction drill for one-, two- or three-digit numbers. The level read from
 * preferences decides the layout, the number ranges and which column views get bound. newQuestion
 * draws a top and a bottom number whose difference is never negative, shows their digits
 * right-aligned in rows one and two, and makes one cell blink to mark the next step. Every tap
 * goes through onClick: a blinking top digit opens a borrow dialog that rewrites the column values
 * above the digits, and an answer cell opens a keypad whose choice checkDigit compares with the
 * expected digit. Columns are solved ones first; once every answer digit is right, a celebration
 * runs and a new question follows two seconds later.
 */
package com.syrilor.kidsmathlearning

import android.annotation.SuppressLint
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
 * Implements View.OnClickListener so every digit view, borrow view and toolbar button sends its
 * taps to onClick. Implements DialogCallback so the shared ExitDialog can report an exit or reset
 * back to this screen.
 */
class BigMainSubtraction : AppCompatActivity(), View.OnClickListener, DialogCallback {
    /**
     * Cast from the application in onCreate. It supplies the preferences, speech, event logging,
     * the sound flag and getDigitDrawable, which is asked for a drawable by number and color name.
     */
    private lateinit var appObject: MainTTSApplication
    /**
     * Stays null unless sound is enabled when onCreate runs, which is why the lifecycle methods
     * reach it only through ?.
     */
    private var adView: AdBanner? = null
    private lateinit var llAds: LinearLayout
    private lateinit var llMain: LinearLayout
    /**
     * Screen width in pixels, read once in onCreate and used only to size the keypad dialog.
     */
    private var screenWidth: Int = 0

    /**
     * Answer column the keypad writes into: 1 is ones, 2 is tens and 3 is hundreds. onClick sets
     * it just before showKeypad, and any other value makes fillAnswerDigit do nothing.
     */
    private var pendingRow: Int = 0
    /**
     * Minuend; newQuestion always draws bottomNumber no larger than this, so the answer is zero or
     * more.
     */
    private var topNumber: Int = 0
    private var bottomNumber: Int = 0
    /**
     * Lower bound for bottomNumber and upper bound for topNumber, set per level in onCreate: 0–9,
     * 10–99 or 100–999.
     */
    private var minValue: Int = 0
    private var maxValue: Int = 0
    private var answer: Int = 0

    private var pendingNumber1 = intArrayOf(0, 0, 0)
    private var pendingNumber2 = intArrayOf(0, 0, 0)

    /**
     * Digits of the top number, most significant first, so a top number of 305 gives
     * ["3","0","5"]; only the first level entries are filled.
     */
    private var number1Digits = arrayOf("", "", "")
    private var number2Digits = arrayOf("", "", "")
    private var pendingDigits1 = arrayOf("", "", "")
    private var pendingDigits2 = arrayOf("", "", "")
    /**
     * Expected answer digits stored in reverse, ones at index 0, so the index matches the answer
     * column minus one: "178" gives [0]="8", [1]="7", [2]="1".
     */
    private var answerDigits = arrayOf("", "", "", "")
    /**
     * Question strings set by newQuestion; answerStr is zero-padded to the level's width, so its
     * length selects the required flags in checkAllCorrect.
     */
    private lateinit var number1QuestionStr: String
    private lateinit var number2QuestionStr: String
    private lateinit var answerStr: String

    /**
     * Number of digits per number, 1 to 3; loadDigitsSetting overwrites this default before any
     * layout is chosen.
     */
    private var level: Int = 1
    private lateinit var dlgClose: ExitDialog
    /**
     * Main-looper handler holding the delayed newQuestion posted after a correct answer. onDestroy
     * and onResetConfirmed clear it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var ivMixRefresh: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var llRow3: LinearLayout

    /**
     * One blink animation shared by every view that currently expects input. onClick treats a
     * non-null animation on a top-row or borrow view as "a borrow is offered here".
     */
    private lateinit var myFadeInAnimation: Animation

    /**
     * Row1 views show the top number, Row2 the bottom number and Row3 the answer; One, Two and
     * Three are the ones, tens and hundreds columns. Views beyond the ones and tens answer cells
     * are bound only at the levels that use them.
     */
    private lateinit var ivRow3One: ImageView
    private lateinit var ivRow3Two: ImageView
    private lateinit var ivRow3Three: ImageView
    private lateinit var ivRow2One: ImageView
    private lateinit var ivRow2Two: ImageView
    private lateinit var ivRow2Three: ImageView

    private lateinit var ivRow2Sign: ImageView

    private lateinit var ivRow1One: ImageView
    private lateinit var ivRow1Two: ImageView
    private lateinit var ivRow1Three: ImageView

    /**
     * Borrow0 views show a column's top value after its first change, such as 15 after borrowing
     * into a 5 or 2 after lending from a 3. ivBorrow1Two holds the tens value after a second
     * change.
     */
    private lateinit var ivBorrow0One: ImageView
    private lateinit var ivBorrow0Two: ImageView
    private lateinit var ivBorrow0Three: ImageView

    private lateinit var ivBorrow1One: ImageView
    private lateinit var ivBorrow1Two: ImageView
    private lateinit var ivBorrow1Three: ImageView

    private lateinit var tvMixHeader: TextView

    /**
     * Borrow state read by checkDigit and handleChoice to find which view holds a column's current
     * top value. One: ones value is in ivBorrow0One. Two: tens value is in ivBorrow0Two. Three:
     * tens value is in ivBorrow1Two. Four: hundreds value is in ivBorrow0Three.
     */
    private var borrowOneDone = false
    private var borrowTwoDone = false
    private var borrowThreeDone = false
    private var borrowFourDone = false

    /**
     * Set by checkDigit per answer column. onClick uses them to open columns strictly right to
     * left, and checkAllCorrect uses them to decide when the question is finished.
     */
    private var digit1Correct = false
    private var digit2Correct = false
    private var digit3Correct = false
    private var digit4Correct = false

    /**
     * Gate for onClick. It is false while newQuestion builds a question and during the celebration
     * delay, so taps then do nothing.
     */
    private var questionReady = false

    /** Celebrate with fireworks, speech and start a new question */
    private fun showCorrectAnswer() {
        this.appObject.helper?.show(this)
        // Clearing the gate first makes onClick ignore every tap during the two-second
        // celebration, until newQuestion sets it again.
        this.questionReady = false
        // Logs one completion event named by level; a level outside 1–3 logs nothing.
        when (this.level) {
            1 -> {
                this.appObject.logEvent("SUB_ONE_DGT","Done",1)
            }
            2 -> {
                this.appObject.logEvent("SUB_TWO_DGT","Done",1)
            }
            3 -> {
                this.appObject.logEvent("SUB_THREE_DGT","Done",1)
            }
       }
        this.appObject.speak(this.resources.getString(R.string.app_correct))
        // Three emitters that differ only in particle drawable are fired from llMain, giving a
        // mixed-color burst.
        val particleEmitter1: ParticleEmitter = ParticleEmitter(this, 100, R.drawable.ic_partical_yellow, 2000).setSpeedRange(0.2f, 0.1f)
        particleEmitter1.oneShot(llMain, 100)
        val particleEmitter2: ParticleEmitter = ParticleEmitter(this, 100, R.drawable.ic_partical_red, 2000).setSpeedRange(0.2f, 0.1f)
        particleEmitter2.oneShot(llMain, 100)
        val particleEmitter3: ParticleEmitter = ParticleEmitter(this, 100, R.drawable.ic_partical_green, 2000).setSpeedRange(0.2f, 0.1f)
        particleEmitter3.oneShot(llMain, 100)

        // The next question is posted on handler rather than run directly, so onDestroy and
        // onResetConfirmed can cancel it.
        handler.postDelayed({
            newQuestion()
        }, 2000)
    }

    /** Clears all digit images and resets the answer and borrow state. */
    private fun resetAnswerRows() {
        // Blocks taps while the rows are cleared; newQuestion turns the gate back on only after
        // the new question is fully drawn.
        questionReady = false
        pendingNumber1 = pendingNumber2
        this.ivRow2Sign.setImageResource(R.drawable.minus)
        this.ivRow1One.setImageResource(android.R.color.transparent)
        // Every cleared view gets the tag "0" because tintDigit, handleChoice and checkDigit parse
        // tags as integers, and a missing tag would throw from toInt.
        this.ivRow1One.tag = "0"
        this.ivRow1One.isEnabled = false
        this.ivRow1One.clearAnimation()
        this.ivRow2One.setImageResource(android.R.color.transparent)
        this.ivRow2One.tag = "0"
        this.ivRow3One.setImageResource(R.drawable.blank_digit)
        this.ivRow3One.tag = "0"
        this.ivRow3One.isEnabled = false
        this.ivRow3One.clearAnimation()
        this.ivRow3Two.setImageResource(R.drawable.blank_digit)
        this.ivRow3Two.tag = "0"
        this.ivRow3Two.isEnabled = false
        this.ivRow3Two.clearAnimation()
        // These views are bound in onCreate only at levels 2 and 3 (and the next group only at
        // level 3). Touching them at a lower level would throw
        // UninitializedPropertyAccessException on the lateinit field, hence the same level guards
        // here.
        if (this.level == 2 || this.level == 3) {
            this.ivBorrow0One.setImageResource(android.R.color.transparent)
            this.ivBorrow0One.tag = "0"
            this.ivBorrow0One.clearAnimation()
            this.ivBorrow0One.isEnabled = false
            this.ivBorrow0Two.setImageResource(android.R.color.transparent)
            this.ivBorrow0Two.tag = "0"
            this.ivBorrow0Two.clearAnimation()
            this.ivBorrow0Two.isEnabled = false
            this.ivRow1Two.setImageResource(android.R.color.transparent)
            this.ivRow1Two.tag = "0"
            this.ivRow1Two.clearAnimation()
            this.ivRow1Two.isEnabled = false
            this.ivRow2Two.setImageResource(android.R.color.transparent)
            this.ivRow2Two.tag = "0"
            this.ivRow3Three.setImageResource(R.drawable.blank_digit)
            this.ivRow3Three.tag = "0"
            this.ivRow3Three.clearAnimation()
            this.ivRow3Three.isEnabled = false
        }

        if (this.level == 3) {
            this.ivBorrow1One.setImageResource(android.R.color.transparent)
            this.ivBorrow1One.tag = "0"
            this.ivBorrow1One.isEnabled = false
            this.ivBorrow1One.clearAnimation()
            this.ivBorrow1Two.setImageResource(android.R.color.transparent)
            this.ivBorrow1Two.tag = "0"
            this.ivBorrow1Two.isEnabled = false
            this.ivBorrow1Two.clearAnimation()
            this.ivBorrow1Three.setImageResource(android.R.color.transparent)
            this.ivBorrow1Three.tag = "0"
            this.ivBorrow1Three.isEnabled = false
            this.ivBorrow1Three.clearAnimation()
            this.ivBorrow0Three.setImageResource(android.R.color.transparent)
            this.ivBorrow0Three.tag = "0"
            this.ivBorrow0Three.isEnabled = false
            this.ivBorrow0Three.clearAnimation()
            this.ivRow1Three.setImageResource(android.R.color.transparent)
            this.ivRow1Three.tag = "0"
            this.ivRow1Three.isEnabled = false
            this.ivRow1Three.clearAnimation()
            this.ivRow2Three.setImageResource(android.R.color.transparent)
            this.ivRow2Three.tag = "0"
            this.ivRow2Three.isEnabled = false
            this.ivRow2Three.clearAnimation()
        }
        pendingNumber1[0] = 0
        pendingNumber1[1] = 0
        pendingNumber1[2] = 0
        // Resetting the flags makes checkDigit read the original top-row views again and makes
        // onClick require the ones digit before the tens.
        digit1Correct = false
        digit2Correct = false
        digit3Correct = false
        digit4Correct = false
        borrowOneDone = false
        borrowTwoDone = false
        borrowThreeDone = false
        borrowFourDone = false
    }

    /**
     * Writes a keypad choice into the answer cell chosen by pendingRow. The digit is stored in the
     * cell's tag so the tintDigit calls inside checkDigit can redraw it in green or red.
     */
    private fun fillAnswerDigit(drawable: Int, digit: Int) {
        val row: Int
        val iv: ImageView
        when (pendingRow) {
            1 -> {
                row = 1
                iv = this.ivRow3One
                iv.setImageResource(drawable)
            }
            2 -> {
                row = 2
                iv = this.ivRow3Two
                iv.setImageResource(drawable)
            }
            3 -> {
                row = 3
                iv = this.ivRow3Three
                iv.setImageResource(drawable)
            }
            else -> return
        }
        iv.tag = digit.toString()
        checkDigit(row, digit)
    }

    /**
     * Draws one digit string into a digit view and stores the parsed digit as its tag, which later
     * tinting and borrowing read. A non-numeric string throws from toInt; a number outside 0–9
     * gets its tag but keeps its old image.
     */
    private fun showDigitImage(iv: ImageView, digitStr: String) {
        val digit = digitStr.toInt()
        iv.tag = digit.toString()
        when (digit) {
            0 -> {
                iv.setImageResource(R.drawable.zero)
            }
            1 -> {
                iv.setImageResource(R.drawable.one)
            }
            2 -> {
                iv.setImageResource(R.drawable.two)
            }
            3 -> {
                iv.setImageResource(R.drawable.three)
            }
            4 -> {
                iv.setImageResource(R.drawable.four)
            }
            5 -> {
                iv.setImageResource(R.drawable.five)
            }
            6 -> {
                iv.setImageResource(R.drawable.six)
            }
            7 -> {
                iv.setImageResource(R.drawable.seven)
            }
            8 -> {
                iv.setImageResource(R.drawable.eight)
            }
            9 -> {
                iv.setImageResource(R.drawable.nine)
            }
            else -> return
        }
    }

    /** Tint image depending on what digit and what color is required */
    private fun tintDigit(iv: ImageView, color: String) {
        // Redraws from the tag, not from the current image, so the view's tag must hold an
        // integer. Borrowed values such as 15 are passed through as they are.
        val digit = iv.tag.toString().toInt()
        iv.setImageResource(appObject.getDigitDrawable(digit, color))
    }

    /** Loads Level of game from shared preferences */
    private fun loadDigitsSetting() {
        // Falls back to "2" when nothing is stored. onCreate picks a layout and ranges only for 1,
        // 2 or 3.
        this.level = this.appObject.preferences.getString("BIG_SUB_DIGIT", "2")!!.toInt()
    }

    /** Creates numbers, Resets answer row and displays numbers on screen
      * Resets important variables to start a new question
      *  */
    private fun newQuestion() {
        this.number1Digits = this.pendingDigits1
        this.number2Digits = this.pendingDigits2
        resetAnswerRows()
        // Top-number lower bounds of 3, 20 and 120 keep it at the level's digit count. The bottom
        // number is drawn between minValue and the top number, so the answer is never negative.
        // Example at level 2: top 52, bottom drawn from 10..52.
        if (this.level == 1) topNumber = randomInRange(3, maxValue)
        if (this.level == 2) topNumber = randomInRange(20, maxValue)
        if (this.level == 3) topNumber = randomInRange(120, maxValue)
        // randomInRange needs its upper bound to be at least its lower bound; here it holds
        // because each top lower bound (3, 20, 120) is at least the level's minValue (0, 10, 100).
        bottomNumber = randomInRange(minValue, topNumber)
        this.answer = this.topNumber - this.bottomNumber
        this.number1QuestionStr = this.topNumber.toString()
        this.number2QuestionStr = this.bottomNumber.toString()
        this.answerStr = this.answer.toString()
        // The answer is left-padded with zeros to the level's width so every column has an answer
        // digit. At level 2, 5 becomes "05"; at level 3, 7 becomes "007" and 45 becomes "045".
        if (this.level == 2) {
            if (this.answerStr.length == 1) this.answerStr = "0" + this.answerStr
        }
        if (this.level == 3) {
            if (this.answerStr.length == 1) this.answerStr = "00" + this.answerStr
        }
        if (this.level == 3) {
            if (this.answerStr.length == 2) this.answerStr = "0" + this.answerStr
        }
        // Both question strings have exactly level digits, because top and bottom are kept within
        // the level's range, so these substring calls stay in bounds.
        this.number1Digits[0] = this.number1QuestionStr.substring(0, 1)
        this.number2Digits[0] = this.number2QuestionStr.substring(0, 1)
        if (this.level == 2 || this.level == 3) {
            this.number1Digits[1] = this.number1QuestionStr.substring(1, 2)
            this.number2Digits[1] = this.number2QuestionStr.substring(1, 2)
        }
        if (this.level == 3) {
            this.number1Digits[2] = this.number1QuestionStr.substring(2, 3)
            this.number2Digits[2] = this.number2QuestionStr.substring(2, 3)
        }
        // Answer cells are first cleared and disabled, then redrawn as blanks below according to
        // the padded answer length.
        if (this.level == 2 || this.level == 3) {
            this.ivRow3Three.isEnabled = false
            this.ivRow3Three.setImageResource(android.R.color.transparent)
        }
        if (this.level == 1 || this.level == 2 || this.level == 3) {
            this.ivRow3Two.isEnabled = false
            this.ivRow3One.isEnabled = false
            this.ivRow3Two.setImageResource(android.R.color.transparent)
            this.ivRow3One.setImageResource(android.R.color.transparent)
        }
        // Only the ones cell starts enabled. The tens and hundreds cells stay disabled, so their
        // clicks are not delivered, until checkDigit accepts the column to their right.
        if (this.answerStr.length == 1 || this.answerStr.length == 2 || answerStr.length == 3) {
            this.ivRow3One.setImageResource(R.drawable.blank_digit)
            ivRow3One.isEnabled = true
        }
        if (this.answerStr.length == 2 || this.answerStr.length == 3) {
            this.ivRow3Two.setImageResource(R.drawable.blank_digit)
            this.ivRow3Two.isEnabled = false
        }
        if (this.answerStr.length == 3) {
            this.ivRow3Three.setImageResource(R.drawable.blank_digit)
            this.ivRow3Three.isEnabled = false
        }
        // Splits the padded answer into answerDigits in reverse order. For "178", index 0 gets
        // "8", index 1 gets "7" and index 2 gets "1".
        if (this.answerStr.length == 3) {
            this.answerDigits[2] = this.answerStr.substring(0, 1)
            this.answerDigits[1] = this.answerStr.substring(1, 2)
            this.answerDigits[0] = this.answerStr.substring(2, 3)
        }
        if (this.answerStr.length == 2) {
            this.answerDigits[1] = this.answerStr.substring(0, 1)
            this.answerDigits[0] = this.answerStr.substring(1, 2)
        }
        if (this.answerStr.length == 1) this.answerDigits[0] = this.answerStr
        // Digits are placed right-aligned, so the most significant digit goes to the leftmost
        // column of the level. At level 3, number1Digits[0] lands in the hundreds view
        // ivRow1Three.
        if (this.level == 3) {
            if (this.number1Digits[0] != "") showDigitImage(this.ivRow1Three, this.number1Digits[0])
            if (this.number1Digits[1] != "") showDigitImage(this.ivRow1Two, this.number1Digits[1])
            if (this.number1Digits[2] != "") showDigitImage(this.ivRow1One, this.number1Digits[2])
            if (this.number2Digits[0] != "") showDigitImage(this.ivRow2Three, this.number2Digits[0])
            if (this.number2Digits[1] != "") showDigitImage(this.ivRow2Two, this.number2Digits[1])
            if (this.number2Digits[2] != "") showDigitImage(this.ivRow2One, this.number2Digits[2])
        }
        if (this.level == 2) {
            if (this.number1Digits[0] != "") showDigitImage(this.ivRow1Two, this.number1Digits[0])
            if (this.number1Digits[1] != "") showDigitImage(this.ivRow1One, this.number1Digits[1])
            if (this.number2Digits[0] != "") showDigitImage(this.ivRow2Two, this.number2Digits[0])
            if (this.number2Digits[1] != "") showDigitImage(this.ivRow2One, this.number2Digits[1])
        }
        if (this.level == 1) {
            if (this.number1Digits[0] != "") showDigitImage(this.ivRow1One, this.number1Digits[0])
            if (this.number2Digits[0] != "") showDigitImage(this.ivRow2One, this.number2Digits[0])
        }
        // The ones column of both numbers and the minus sign are tinted blue to mark the column
        // being worked on. checkDigit later turns a finished column black and the next one blue;
        // level 1 has no tint.
        if (this.level == 2 || this.level == 3) {
            tintDigit(this.ivRow1One, "BLUE")
            tintDigit(this.ivRow2One, "BLUE")
            this.ivRow2Sign.setImageResource(R.drawable.minus_blue)
        }
        if (this.level == 1) {
            this.ivRow3One.setAnimation(this.myFadeInAnimation)
            this.ivRow3One.isEnabled = true
        }

        // If the top ones digit is at least the bottom one, the answer ones cell blinks. Otherwise
        // the top ones digit blinks and the answer cell is disabled, so the only way forward is
        // tapping that digit to borrow. Example: for 52 − 37, 2 < 7, so ivRow1One blinks.
        if (this.level == 2) {
            if (this.number1Digits[1].toInt() >= this.number2Digits[1].toInt()) {
                this.ivRow3One.setAnimation(this.myFadeInAnimation)
                this.ivRow3One.isEnabled = true
                this.ivRow1One.clearAnimation()
            } else {
                this.ivRow1One.setAnimation(this.myFadeInAnimation)
                this.ivRow1One.isEnabled = true
                this.ivRow3One.isEnabled = false
                this.ivRow3One.clearAnimation()
            }
        }

        if (this.level == 3) {
            if (this.number1Digits[2].toInt() >= this.number2Digits[2].toInt()) {
                this.ivRow1One.clearAnimation()
                this.ivRow3One.setAnimation(this.myFadeInAnimation)
                this.ivRow3One.isEnabled = true
            } else {
                this.ivRow1One.setAnimation(this.myFadeInAnimation)
                this.ivRow1One.isEnabled = true
                this.ivRow3One.isEnabled = false
                this.ivRow3One.clearAnimation()
            }
        }
        // Set last so no tap can act on a half-built question.
        questionReady = true
    }

    /** Display Dialog */
    private fun showBorrowDialog(iv1Text: String, row: String) {
        // digit1 is the value being borrowed into: the top ones digit for row ONE, or the tens
        // column's current value for row TWO. The dialog cannot be cancelled, so the player must
        // answer Yes or No.
        val digit1 = iv1Text.toInt()
        val ad = AlertDialog.Builder(this).create()
        ad.setCancelable(false)
        ad.setCanceledOnTouchOutside(false)
        ad.setTitle(R.string.app_name)
        ad.setMessage(this.resources.getString(R.string.app_sub_borrow))
        // Takes one from the hundreds column. It reads the original hundreds digit from
        // ivRow1Three's tag, crosses it out and writes digit − 1 in black into ivBorrow0Three and
        // its tag, so 3 becomes 2. A hundreds digit of 0 has no case; level 3 top numbers are at
        // least 120.
        fun updateBorrowDigit() {
            borrowFourDone = true
            val digit = ivRow1Three.tag.toString().toInt()
            if (digit == 1) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(0, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.one_cross)
                ivBorrow0Three.tag = "0"
            }
            if (digit == 2) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(1, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.two_cross)
                ivBorrow0Three.tag = "1"
            }
            if (digit == 3) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(2, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.three_cross)
                ivBorrow0Three.tag = "2"
            }
            if (digit == 4) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(3, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.four_cross)
                ivBorrow0Three.tag = "3"
            }
            if (digit == 5) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(4, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.five_cross)
                ivBorrow0Three.tag = "4"
            }
            if (digit == 6) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(5, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.six_cross)
                ivBorrow0Three.tag = "5"
            }
            if (digit == 7) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(6, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.seven_cross)
                ivBorrow0Three.tag = "6"
            }
            if (digit == 8) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(7, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.eight_cross)
                ivBorrow0Three.tag = "7"
            }
            if (digit == 9) {
                ivBorrow0Three.setImageResource(appObject.getDigitDrawable(8, "BLACK"))
                ivRow1Three.setImageResource(R.drawable.nine_cross)
                ivBorrow0Three.tag = "8"
            }
        }

        // Row ONE adds ten to the top ones digit, shown in blue in ivBorrow0One, and crosses out
        // the original. A ones digit of 9 has no case because a borrow is offered only when the
        // top ones digit is smaller than the bottom one, which 9 never is.
        fun handleChoice() {
            if (row == "ONE") {
                if (digit1 == 0) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(10, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.zero_cross)
                    ivBorrow0One.tag = "10"
                }
                if (digit1 == 1) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(11, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.one_cross)
                    ivBorrow0One.tag = "11"
                }
                if (digit1 == 2) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(12, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.two_cross)
                    ivBorrow0One.tag = "12"
                }
                if (digit1 == 3) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(13, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.three_cross)
                    ivBorrow0One.tag = "13"
                }
                if (digit1 == 4) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(14, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.four_cross)
                    ivBorrow0One.tag = "14"
                }
                if (digit1 == 5) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(15, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.five_cross)
                    ivBorrow0One.tag = "15"
                }
                if (digit1 == 6) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(16, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.six_cross)
                    ivBorrow0One.tag = "16"
                }
                if (digit1 == 7) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(17, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.seven_cross)
                    ivBorrow0One.tag = "17"
                }
                if (digit1 == 8) {
                    ivBorrow0One.setImageResource(appObject.getDigitDrawable(18, "BLUE"))
                    ivRow1One.setImageResource(R.drawable.eight_cross)
                    ivBorrow0One.tag = "18"
                }
                // Then takes one from the tens digit read from ivRow1Two's tag. A tens digit of 0
                // becomes 9 and, at level 3, borrows from the hundreds in turn. Example: 305 − 127
                // gives ones 15, tens 9 and hundreds 2, leading to the answer 178.
                val digit2 = ivRow1Two.tag.toString().toInt()
                if (digit2 == 1) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(0, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.one_cross)
                    ivBorrow0Two.tag = "0"
                }
                if (digit2 == 2) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(1, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.two_cross)
                    ivBorrow0Two.tag = "1"
                }
                if (digit2 == 3) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(2, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.three_cross)
                    ivBorrow0Two.tag = "2"
                }
                if (digit2 == 4) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(3, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.four_cross)
                    ivBorrow0Two.tag = "3"
                }
                if (digit2 == 5) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(4, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.five_cross)
                    ivBorrow0Two.tag = "4"
                }
                if (digit2 == 6) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(5, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.six_cross)
                    ivBorrow0Two.tag = "5"
                }
                if (digit2 == 7) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(6, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.seven_cross)
                    ivBorrow0Two.tag = "6"
                }
                if (digit2 == 8) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(7, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.eight_cross)
                    ivBorrow0Two.tag = "7"
                }
                if (digit2 == 9) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(8, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.nine_cross)
                    ivBorrow0Two.tag = "8"
                }
                if (digit2 == 0) {
                    ivBorrow0Two.setImageResource(appObject.getDigitDrawable(9, "BLACK"))
                    ivRow1Two.setImageResource(R.drawable.zero_cross)
                    ivBorrow0Two.tag = "9"
                    if (level == 3) updateBorrowDigit()
                }
                // Hands control to the answer ones cell. Both flags are set because the tens
                // column's current value now lives in ivBorrow0Two, which checkDigit and any later
                // tens borrow read instead of ivRow1Two.
                this.ivRow1One.clearAnimation()
                this.ivRow3One.isEnabled = true
                this.ivRow3One.clearAnimation()
                this.ivRow3One.setAnimation(this.myFadeInAnimation)
                borrowOneDone = true
                borrowTwoDone = true
            }
            else if (row == "TWO") {
                // When the ones borrow already reduced the tens, digit1 is ivBorrow0Two's value:
                // that view is crossed out and ten more is written into ivBorrow1Two. Example: in
                // 314 − 129 the tens go 1 → 0 → 10, giving 185.
                if (borrowTwoDone) {
                    if (digit1 == 0) {
                        ivBorrow0Two.setImageResource(R.drawable.zero_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(10, "BLUE"))
                        ivBorrow1Two.tag = "10"
                    }
                    if (digit1 == 1) {
                        ivBorrow0Two.setImageResource(R.drawable.one_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(11, "BLUE"))
                        ivBorrow1Two.tag = "11"
                    }
                    if (digit1 == 2) {
                        ivBorrow0Two.setImageResource(R.drawable.two_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(12, "BLUE"))
                        ivBorrow1Two.tag = "12"
                    }
                    if (digit1 == 3) {
                        ivBorrow0Two.setImageResource(R.drawable.three_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(13, "BLUE"))
                        ivBorrow1Two.tag = "13"
                    }
                    if (digit1 == 4) {
                        ivBorrow0Two.setImageResource(R.drawable.four_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(14, "BLUE"))
                        ivBorrow1Two.tag = "14"
                    }
                    if (digit1 == 5) {
                        ivBorrow0Two.setImageResource(R.drawable.five_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(15, "BLUE"))
                        ivBorrow1Two.tag = "15"
                    }
                    if (digit1 == 6) {
                        ivBorrow0Two.setImageResource(R.drawable.six_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(16, "BLUE"))
                        ivBorrow1Two.tag = "16"
                    }
                    if (digit1 == 7) {
                        ivBorrow0Two.setImageResource(R.drawable.seven_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(17, "BLUE"))
                        ivBorrow1Two.tag = "17"
                    }
                    if (digit1 == 8) {
                        ivBorrow0Two.setImageResource(R.drawable.eight_cross)
                        ivBorrow1Two.setImageResource(appObject.getDigitDrawable(18, "BLUE"))
                        ivBorrow1Two.tag = "18"
                    }
                    ivBorrow0Two.clearAnimation()
                    this.ivBorrow0Two.isEnabled = false
                    this.ivRow3Two.isEnabled = true
                    this.ivRow3Two.clearAnimation()
                    this.ivRow3Two.setAnimation(this.myFadeInAnimation)
                    borrowThreeDone = true
                } else {
                    if (digit1 == 0) {
                        ivRow1Two.setImageResource(R.drawable.zero_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(10, "BLUE"))
                        ivBorrow0Two.tag = "10"
                    }
                    if (digit1 == 1) {
                        ivRow1Two.setImageResource(R.drawable.one_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(11, "BLUE"))
                        ivBorrow0Two.tag = "11"
                    }
                    if (digit1 == 2) {
                        ivRow1Two.setImageResource(R.drawable.two_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(12, "BLUE"))
                        ivBorrow0Two.tag = "12"
                    }
                    if (digit1 == 3) {
                        ivRow1Two.setImageResource(R.drawable.three_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(13, "BLUE"))
                        ivBorrow0Two.tag = "13"
                    }
                    if (digit1 == 4) {
                        ivRow1Two.setImageResource(R.drawable.four_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(14, "BLUE"))
                        ivBorrow0Two.tag = "14"
                    }
                    if (digit1 == 5) {
                        ivRow1Two.setImageResource(R.drawable.five_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(15, "BLUE"))
                        ivBorrow0Two.tag = "15"
                    }
                    if (digit1 == 6) {
                        ivRow1Two.setImageResource(R.drawable.six_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(16, "BLUE"))
                        ivBorrow0Two.tag = "16"
                    }
                    if (digit1 == 7) {
                        ivRow1Two.setImageResource(R.drawable.seven_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(17, "BLUE"))
                        ivBorrow0Two.tag = "17"
                    }
                    if (digit1 == 8) {
                        ivRow1Two.setImageResource(R.drawable.eight_cross)
                        ivBorrow0Two.setImageResource(appObject.getDigitDrawable(18, "BLUE"))
                        ivBorrow0Two.tag = "18"
                    }
                    ivRow1Two.clearAnimation()
                    this.ivRow1Two.isEnabled = false
                    this.ivRow3Two.isEnabled = true
                    this.ivRow3Two.clearAnimation()
                    this.ivRow3Two.setAnimation(this.myFadeInAnimation)
                    borrowTwoDone = true
                }
                // Every tens borrow takes one from the hundreds. This call and the one in row ONE
                // never both run in one question: a tens digit of 0 turned into 9 is never smaller
                // than the bottom tens digit.
                borrowFourDone = true
                if (level == 3) updateBorrowDigit()
            }
        }

        // Only the Yes button changes any state here. No is handed to DismissClickListener
        // together with the dialog.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.app_yes)) { _, _ ->
            handleChoice()
        }
        ad.setButton(AlertDialog.BUTTON_NEGATIVE,this.resources.getString(R.string.app_no),DismissClickListener(ad))
        ad.setIcon(R.drawable.icontrue)
        ad.show()
    }

    /** Displays the keypad for entering the digit of the selected answer column */
    private fun showKeypad() {
        // Each call inflates a fresh keypad dialog. Every key writes its digit through
        // fillAnswerDigit, using the pendingRow set by onClick, and then dismisses the dialog.
        @SuppressLint("InflateParams") val view = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad, null)
        val keypadDialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog)
        keypadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        keypadDialog.setCanceledOnTouchOutside(false)
        keypadDialog.setContentView(view)
        // The dialog is centred with a vertical offset taken from the answer row's y position. It
        // is sized from the screen width: on a 1080-pixel screen, 1026 × 432 pixels.
        val lp = keypadDialog.window!!.attributes
        lp.gravity = Gravity.CENTER
        lp.y = this.llRow3.getY().toInt()
        lp.width = (this.screenWidth * 0.95).toInt()
        lp.height = (this.screenWidth * 0.40).toInt()
        keypadDialog.window!!.attributes = lp

        val tvNo0 = keypadDialog.findViewById<TextView>(R.id.no0)
        val tvNO1 = keypadDialog.findViewById<TextView>(R.id.no1)
        val tvNO2 = keypadDialog.findViewById<TextView>(R.id.no2)
        val tvNO3 = keypadDialog.findViewById<TextView>(R.id.no3)
        val tvNO4 = keypadDialog.findViewById<TextView>(R.id.no4)
        val tvNO5 = keypadDialog.findViewById<TextView>(R.id.no5)
        val tvNO6 = keypadDialog.findViewById<TextView>(R.id.no6)
        val tvNO7 = keypadDialog.findViewById<TextView>(R.id.no7)
        val tvNO8 = keypadDialog.findViewById<TextView>(R.id.no8)
        val tvNO9 = keypadDialog.findViewById<TextView>(R.id.no9)
        tvNo0.setOnClickListener {
            fillAnswerDigit(R.drawable.zero, 0)
            keypadDialog.dismiss()
        }
        tvNO1.setOnClickListener {
            fillAnswerDigit(R.drawable.one, 1)
            keypadDialog.dismiss()
        }
        tvNO2.setOnClickListener{
            fillAnswerDigit(R.drawable.two, 2)
            keypadDialog.dismiss()
        }
        tvNO3.setOnClickListener{
            fillAnswerDigit(R.drawable.three, 3)
            keypadDialog.dismiss()
        }
        tvNO4.setOnClickListener{
            fillAnswerDigit(R.drawable.four, 4)
            keypadDialog.dismiss()
        }
        tvNO5.setOnClickListener {
            fillAnswerDigit(R.drawable.five, 5)
            keypadDialog.dismiss()
        }
        tvNO6.setOnClickListener {
            fillAnswerDigit(R.drawable.six, 6)
            keypadDialog.dismiss()
        }
        tvNO7.setOnClickListener {
            fillAnswerDigit(R.drawable.seven, 7)
            keypadDialog.dismiss()
        }
        tvNO8.setOnClickListener {
            fillAnswerDigit(R.drawable.eight, 8)
            keypadDialog.dismiss()
        }
        tvNO9.setOnClickListener {
            fillAnswerDigit(R.drawable.nine, 9)
            keypadDialog.dismiss()
        }
        keypadDialog.show()
    }

    /** Checks if answer is correct and jobs to perform when answer is correct like animation, tint etc*/
    private fun checkDigit(row: Int, digit: Int) {
        // row is the answer column, 1 to 3, compared with answerDigits at row − 1. On a match, the
        // finished column turns black, the next column turns blue, and the next view to blink is
        // chosen.
        if (row == 1) {
            if (digit == this.answerDigits[0].toInt()) {
                this.digit1Correct = true
                tintDigit(this.ivRow3One, "GREEN")
                var iv: ImageView
                // After a ones borrow, the top ones value is taken from ivBorrow0One, whose tag
                // holds the increased value, for example 15.
                iv = if (borrowOneDone) this.ivBorrow0One else this.ivRow1One
                tintDigit(iv, "BLACK")
                tintDigit(this.ivRow2One, "BLACK")
                if (level == 2 || level == 3) {
                    iv = if (borrowTwoDone) this.ivBorrow0Two else this.ivRow1Two
                    tintDigit(iv, "BLUE")
                    tintDigit(this.ivRow2Two, "BLUE")
                }
                this.ivRow3One.clearAnimation()
                this.ivRow3One.isEnabled = false

                // Because of padding, answerStr is longer than one character for every level 2 and
                // 3 question, so only level 1 stops after the ones digit.
                if (this.answerStr.length > 1) {
                    // At level 3 after a ones borrow, the reduced tens in ivBorrow0Two is compared
                    // with the bottom tens digit. If it is smaller, ivBorrow0Two blinks and is
                    // enabled so onClick offers a second borrow; otherwise the answer tens cell
                    // opens.
                    if (borrowTwoDone && level == 3) {
                        if (this.ivBorrow0Two.tag.toString().toInt() < this.number2Digits[1].toInt()) {
                            this.ivBorrow0Two.startAnimation(this.myFadeInAnimation)
                            this.ivBorrow0Two.isEnabled = true
                            this.ivRow3Two.isEnabled = false
                        } else {
                            this.ivRow3Two.startAnimation(this.myFadeInAnimation)
                            this.ivRow3Two.isEnabled = true
                        }
                    } else {
                        // At level 3 with no earlier borrow, the original tens digits decide
                        // between opening the answer tens cell and making ivRow1Two blink for a
                        // borrow.
                        if (this.level == 3) {
                            if (this.number1Digits[1].toInt() >= this.number2Digits[1].toInt()) {
                                this.ivRow3Two.startAnimation(this.myFadeInAnimation)
                                this.ivRow3Two.isEnabled = true
                                this.ivRow1Two.clearAnimation()
                                this.ivRow1Two.isEnabled = false
                            } else {
                                this.ivRow1Two.startAnimation(this.myFadeInAnimation)
                                this.ivRow1Two.isEnabled = true
                                this.ivRow3Two.isEnabled = false
                                this.ivRow3Two.clearAnimation()
                            }
                        } else {
                            // Level 2 never needs a tens borrow. When top ≥ bottom and the ones
                            // column borrowed, the top tens digit is larger than the bottom one,
                            // so after losing one it is still not smaller.
                            this.ivRow3Two.startAnimation(this.myFadeInAnimation)
                            this.ivRow3Two.isEnabled = true
                        }
                    }
                }
            } else {
                // A wrong digit is tinted red, and the cell keeps its enabled state and animation,
                // so the player can tap it and try again.
                digit1Correct = false
                tintDigit(this.ivRow3One, "RED")
            }
        } else if (row == 2) {
            if (digit == this.answerDigits[1].toInt()) {
                this.digit2Correct = true
                tintDigit(this.ivRow3Two, "GREEN")
                // The tens top value is read from the latest view that holds it: ivBorrow1Two
                // after a second borrow, ivBorrow0Two after any first change, and otherwise the
                // original digit.
                var iv2: ImageView = if (borrowThreeDone) this.ivBorrow1Two else if (borrowTwoDone) this.ivBorrow0Two else this.ivRow1Two
                tintDigit(iv2, "BLACK")
                tintDigit(this.ivRow2Two, "BLACK")
                if (this.level == 3) {
                    iv2 = if (borrowFourDone) this.ivBorrow0Three else this.ivRow1Three
                    tintDigit(iv2, "BLUE")
                    tintDigit(this.ivRow2Three, "BLUE")
                }
                this.ivRow3Two.clearAnimation()
                this.ivRow3Two.isEnabled = false
                // Only level 3 answers have a third character, so only then does the hundreds cell
                // open.
                if (this.answerStr.length > 2) {
                    this.ivRow3Three.startAnimation(this.myFadeInAnimation)
                    this.ivRow3Three.isEnabled = true
                }
            } else {
                this.digit2Correct = false
                tintDigit(this.ivRow3Two, "RED")
            }
        } else if (row == 3) {
            // The hundreds column is last, so a correct digit just closes the cell and colours the
            // column black.
            if (digit != this.answerDigits[2].toInt()) {
                tintDigit(this.ivRow3Three, "RED")
                this.digit3Correct = false
            } else {
                this.digit3Correct = true
                tintDigit(this.ivRow3Three, "GREEN")
                val iv3: ImageView = if (borrowFourDone) this.ivBorrow0Three else this.ivRow1Three
                tintDigit(iv3, "BLACK")
                tintDigit(this.ivRow2Three, "BLACK")
                this.ivRow3Three.clearAnimation()
                this.ivRow3Three.isEnabled = false
            }
        } else {
            return
        }
        // Runs after right and wrong entries alike; a wrong entry clears that column's flag, so no
        // celebration starts.
        checkAllCorrect()
    }

    /** Once every digit is set correctly check, this displays correct answer */
    private fun checkAllCorrect() {
        // The required flags follow the padded answer length of 1, 2 or 3 characters, so the
        // branch taken matches the level.
        val len = this.answerStr.length
        if (len >= 4) {
            if (this.digit1Correct && this.digit2Correct && this.digit3Correct && this.digit4Correct)  showCorrectAnswer()
        } else if (len >= 3) {
            if (this.digit1Correct && this.digit2Correct && this.digit3Correct) showCorrectAnswer()
        } else if (len >= 2) {
            if (this.digit1Correct && this.digit2Correct) showCorrectAnswer()
        } else if (answerStr.isNotEmpty()) {
            if (this.digit1Correct) showCorrectAnswer()
        }
    }

    /**
     * The last argument, "EXIT", tells this request apart from the "RESET" request sent by the
     * refresh button. The dialog answers through the DialogCallback methods below.
     */
    private fun showExitDialog() {
        this.dlgClose.show("", "", this.baseContext.resources.getString(R.string.exitYes),this.baseContext.resources.getString(R.string.exitNo),"","EXIT")
    }

    /** Picks a random number between range defined by two number i1 and i2*/
    private fun randomInRange(i1: Int, i2: Int): Int {
        // Returns a value from i1 to i2 inclusive: for (3, 9), nextInt(7) gives 0..6 and adding 3
        // gives 3..9. i2 must be at least i1, since nextInt throws IllegalArgumentException for a
        // bound of zero or less.
        return Random.nextInt(i2 - i1 + 1) + i1
    }

    /**
     * Cancelling or dismissing the exit dialog leaves the current question as it is.
     */
    override fun onDialogCancelled() { }
    override fun onDialogDismissed() { }

    /**
     * Back asks for confirmation through the exit dialog instead of closing at once;
     * onExitConfirmed finishes the activity.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    /** When any imageView is clicked depending on level there is action */
    override fun onClick(view: View) {
        // Taps are ignored while no question is ready. Beyond this gate, disabled views deliver no
        // clicks on Android, so the enabled flags set elsewhere also decide which cells can reach
        // this method.
        if (!this.questionReady) return
        when (view.id) {
            R.id.row1_one -> {
                // A top-row digit reacts only while it blinks, which newQuestion sets exactly when
                // the ones column needs a borrow. The ones digit is number1Digits[1] at level 2
                // and number1Digits[2] at level 3.
                if (this.ivRow1One.animation != null) {
                    if (this.level == 2) showBorrowDialog(this.number1Digits[1], "ONE")
                    if (this.level == 3) showBorrowDialog(this.number1Digits[2], "ONE")
                }
            }
            R.id.row1_two -> {
                if (this.ivRow1Two.animation != null) {
                    // The tens view's tag holds its original digit, set by showDigitImage.
                    if (this.level == 3) showBorrowDialog(this.ivRow1Two.tag.toString(), "TWO")
                }
            }
            // ivBorrow0Two blinks only when the tens value, already reduced by a ones borrow, is
            // still smaller than the bottom tens digit.
            R.id.borrow0_two -> {
                if (this.ivBorrow0Two.animation != null) {
                    if (this.level == 3) showBorrowDialog(this.ivBorrow0Two.tag.toString(), "TWO")
                }
            }
            R.id.row3_one -> {
                // The ones answer cell opens the keypad directly; while a borrow is pending it
                // stays disabled, so this branch is not reached.
                this.pendingRow = 1
                showKeypad()
            }
            R.id.row3_two -> {
                //If digit one is not correct yet, ignore other digits
                if (this.digit1Correct) {
                    this.pendingRow = 2
                    showKeypad()
                }
            }
            R.id.row3_three -> {
                //If digit one or digit two is not correct yet, ignore digit 3
                if (this.digit1Correct && this.digit2Correct) {
                    this.pendingRow = 3
                    showKeypad()
                }
            }
            // Asks for a reset through the shared dialog; on confirmation, onResetConfirmed starts
            // a fresh question.
            R.id.iv_mix_refresh -> dlgClose.show("", "", this.baseContext.resources.getString(R.string.exitYes), this.baseContext.resources.getString(R.string.exitNo), "", "RESET")
            R.id.iv_moreapps -> {
                // Opens the fixed developer page URI with ACTION_VIEW in whatever app handles it.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                startActivity(intent)
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: the level must be loaded before setContentView because it chooses the
        // layout and ranges, and newQuestion runs last, once every view and the animation exist.
        super.onCreate(savedInstanceState)
        this.appObject = this.application as MainTTSApplication
        this.screenWidth = this.resources.displayMetrics.widthPixels
        // Loaded once and shared by every blinking view.
        this.myFadeInAnimation = AnimationUtils.loadAnimation(this.baseContext, R.anim.animationblink)
        this.loadDigitsSetting()

        val n = this.randomInRange(0, 12)
        // Level 1 uses the big_addition_one layout; its ranges keep both numbers single-digit.
        if (this.level == 1) {
            setContentView(R.layout.big_addition_one)
            this.minValue = 0
            this.maxValue = 9
        }

        if (this.level == 2) {
            setContentView(R.layout.big_subtraction_two)
            this.minValue = 10
            this.maxValue = 99
        }

        if (this.level == 3) {
            setContentView(R.layout.big_subtraction_three)
            this.minValue = 100
            this.maxValue = 999
        }

        // Views are bound in the same level groups that resetAnswerRows and newQuestion guard; the
        // ones and tens answer cells are bound at every level.
        this.llAds = this.findViewById<LinearLayout>(R.id.ll_ads)
        this.llMain = this.findViewById<LinearLayout>(R.id.ll_main)
        this.llRow3 = this.findViewById<LinearLayout>(R.id.row3_lv)

        this.ivRow2Sign = this.findViewById<ImageView>(R.id.row2_sign)
        this.ivRow2Sign.setImageResource(R.drawable.minus)

        this.ivRow1One = this.findViewById<ImageView>(R.id.row1_one)
        this.ivRow1One.setOnClickListener(this)
        this.ivRow2One = this.findViewById<ImageView>(R.id.row2_one)
        this.ivRow2One.setOnClickListener(this)
        this.ivRow3One = this.findViewById<ImageView>(R.id.row3_one)
        this.ivRow3One.setOnClickListener(this)
        this.ivRow3Two = this.findViewById<ImageView>(R.id.row3_two)
        this.ivRow3Two.setOnClickListener(this)

        if (this.level == 2 || this.level == 3) {
            this.ivBorrow0One = this.findViewById<ImageView>(R.id.borrow0_one)
            this.ivBorrow0One.setOnClickListener(this)
            this.ivBorrow0Two = this.findViewById<ImageView>(R.id.borrow0_two)
            this.ivBorrow0Two.setOnClickListener(this)
            this.ivRow1Two = this.findViewById<ImageView>(R.id.row1_two)
            this.ivRow1Two.setOnClickListener(this)
            this.ivRow2Two = this.findViewById<ImageView>(R.id.row2_two)
            this.ivRow2Two.setOnClickListener(this)
            this.ivRow3Three = this.findViewById<ImageView>(R.id.row3_three)
            this.ivRow3Three.setOnClickListener(this)
        }

        if (this.level == 3) {
            this.ivBorrow1One = this.findViewById<ImageView>(R.id.borrow1_one)
            this.ivBorrow1One.setOnClickListener(this)
            this.ivBorrow1Two = this.findViewById<ImageView>(R.id.borrow1_two)
            this.ivBorrow1Two.setOnClickListener(this)
            this.ivBorrow1Three = this.findViewById<ImageView>(R.id.borrow1_three)
            this.ivBorrow1Three.setOnClickListener(this)
            this.ivBorrow0Three = this.findViewById<ImageView>(R.id.borrow0_three)
            this.ivBorrow0Three.setOnClickListener(this)
            this.ivRow1Three = this.findViewById<ImageView>(R.id.row1_three)
            this.ivRow1Three.setOnClickListener(this)
            this.ivRow2Three = this.findViewById<ImageView>(R.id.row2_three)
            this.ivRow2Three.setOnClickListener(this)
        }

        this.tvMixHeader = this.findViewById<TextView>(R.id.tv_mix_header)
        this.ivMixRefresh = this.findViewById<ImageView>(R.id.iv_mix_refresh)
        this.ivMixRefresh.setOnClickListener(this)
        this.ivMoreApps = this.findViewById<ImageView>(R.id.iv_moreapps)
        this.ivMoreApps.setOnClickListener(this)

        this.tvMixHeader.setText(this.resources.getString(R.string.app_sub))

        this.appObject.helper?.show(this)
        // The sound flag is passed to the exit dialog, and the ad banner is created and added only
        // when that same flag is true.
        val playSound = this.appObject.isSoundEnabled
        this.dlgClose = ExitDialog(this, this,false, playSound)
        if (this.appObject.isSoundEnabled) {
            this.adView = AdBanner(this, false)
            this.llAds.addView(this.adView!!.getAdView())
        }
        newQuestion()
    }

    /**
     * Pending callbacks are removed so a queued newQuestion does not run after the activity is
     * destroyed; the banner and dialog are then released.
     */
    public override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        this.adView?.destroy()
        this.dlgClose.destroy()
    }

    /**
     * Pause and resume are forwarded to the banner, when one exists, and to the exit dialog.
     */
    public override fun onPause() {
        super.onPause()
        this.adView?.pause()
        this.dlgClose.pause()
    }

    public override fun onResume() {
        super.onResume()
        this.adView?.resume()
        this.dlgClose.resume()
    }

    /** Exit confirmed in the dialog */
    override fun onExitConfirmed() {
        // Closes this screen once the player confirms exit.
        finish()
    }

    /** Reset confirmed in the dialog */
    override fun onResetConfirmed() {
        // Cancels any pending celebration callback first, so a question finished just before the
        // reset does not start a second new question two seconds later.
        handler.removeCallbacksAndMessages(null)
        newQuestion()
    }
}
