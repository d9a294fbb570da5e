/*
 * Runs a column-addition exercise for a child. Two random numbers of one, two or three digits are
 * drawn as digit images, and the child fills in the answer right to left, one column at a time,
 * through a pop-up keypad. onCreate picks the layout and number range from a stored digit count,
 * binds only the views that layout has, and calls generateQuestion. Keypad taps go through
 * setAnswerDigit to checkColumn, which recolors digits, marks carries and then asks
 * checkAllColumns whether every answer column is right. When it is, celebrateCorrect plays
 * feedback and posts a fresh question two seconds later on the main-thread handler.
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

class BigMainAddition : AppCompatActivity(), View.OnClickListener, DialogCallback {

    private lateinit var appObject: MainTTSApplication
    private lateinit var fadeInAnimation: Animation

    private var adBanner: AdBanner? = null
    private var screenWidth = 0
    /**
     * Answer column the keypad will write to, with 1 being the ones column; onClick sets it just
     * before showKeypad.
     */
    private var selectedRow = 0
    /**
     * Digits per operand, read by loadDigitCount; nearly every view lookup and redraw below
     * branches on it.
     */
    private var digitCount = 1

    private var number1 = 0
    private var number2 = 0
    /**
     * Bounds for both operands. The ranges 10..99 and 100..999 keep every operand exactly
     * digitCount characters long, which the fixed substring indices in generateQuestion rely on.
     */
    private var rangeMin = 0
    private var rangeMax = 0
    private var answerValue = 0

    /**
     * Carry flags by column: index 1 is the carry into tens and index 2 the carry into hundreds.
     * Index 0 is only ever reset.
     */
    private var carries = intArrayOf(0, 0, 0)
    /**
     * clearDisplay points carries at this array and then zeros it, so from then on both names
     * refer to the same array.
     */
    private var savedCarries = intArrayOf(0, 0, 0)

    /**
     * Operand digits, most significant first: 472 gives "4", "7", "2". In a two-digit question
     * only slots 0 and 1 are filled.
     */
    private var digits1 = arrayOf("", "", "")
    private var digits2 = arrayOf("", "", "")
    /**
     * generateQuestion points digits1 and digits2 at these arrays before refilling their slots.
     */
    private var pendingDigits1 = arrayOf("", "", "")
    private var pendingDigits2 = arrayOf("", "", "")
    /**
     * Answer digits stored ones first; slot 3 is used only for four-digit sums.
     */
    private var answerDigits = arrayOf("", "", "", "")

    private lateinit var number1QuestionStr: String
    private lateinit var number2QuestionStr: String
    private lateinit var answerStr: String

    /**
     * One picture from objectImages for the whole session, so every count dialog draws the same
     * object.
     */
    private var imageIndex = 0

    private var objectImages = intArrayOf(
        R.drawable.apple, R.drawable.ball, R.drawable.banana, R.drawable.elephant,
        R.drawable.rabbit, R.drawable.heart, R.drawable.pineaple, R.drawable.star,
        R.drawable.pumpkin, R.drawable.sun, R.drawable.tomato
    )

    private lateinit var adsLayout: LinearLayout
    private lateinit var mainLayout: LinearLayout
    private lateinit var row3Layout: LinearLayout

    private lateinit var ivMixRefresh: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var tvMixHeader: TextView

    /**
     * Answer cells, with One being the ones column. Three and Four are bound only when digitCount
     * allows a sum that long.
     */
    private lateinit var ivRow3One: ImageView
    private lateinit var ivRow3Two: ImageView
    private lateinit var ivRow3Three: ImageView
    private lateinit var ivRow3Four: ImageView

    /**
     * Plus sign, switched between plus and plus_blue as the columns are worked.
     */
    private lateinit var ivRow2Sign: ImageView
    private lateinit var ivRow2One: ImageView
    private lateinit var ivRow2Two: ImageView
    private lateinit var ivRow2Three: ImageView

    /**
     * Operand rows: Row1 holds number1 and Row2 holds number2, with One being the ones digit.
     */
    private lateinit var ivRow1One: ImageView
    private lateinit var ivRow1Two: ImageView
    private lateinit var ivRow1Three: ImageView

    /**
     * Carry marks above the tens (Two) and hundreds (Three) columns. Their tag is "1" while a
     * carry is shown and "0" otherwise, and onClick reads that tag.
     */
    private lateinit var ivRow0Two: ImageView
    private lateinit var ivRow0Three: ImageView

    /**
     * Set by checkColumn when an answer column matches. A column's cell opens only once every
     * lower column is true.
     */
    private var col1Correct = false
    private var col2Correct = false
    private var col3Correct = false
    private var col4Correct = false

    /**
     * Gates onClick. It is off while a question is being drawn, and after a solve until the next
     * question appears.
     */
    private var inputEnabled = false

    private lateinit var exitDialog: ExitDialog
    /**
     * Main-looper handler that delays the next question; its callbacks are cleared on reset and on
     * destroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appObject = application as MainTTSApplication
        screenWidth = resources.displayMetrics.widthPixels

        // Loaded once and reused to blink the answer cell that should be filled next.
        fadeInAnimation = AnimationUtils.loadAnimation(baseContext, R.anim.animationblink)
        loadDigitCount()
        // randomInRange is inclusive at both ends, so any index of objectImages can be picked.
        imageIndex = randomInRange(0, objectImages.size - 1)

        // Layout and operand range are chosen together; a digit count of 2 means operands from 10
        // to 99.
        when (digitCount) {
            1 -> { setContentView(R.layout.big_addition_one); rangeMin = 0; rangeMax = 9 }
            2 -> { setContentView(R.layout.big_addition_two); rangeMin = 10; rangeMax = 99 }
            3 -> { setContentView(R.layout.big_addition_three); rangeMin = 100; rangeMax = 999 }
        }

        tvMixHeader = findViewById(R.id.tv_mix_header)
        ivMixRefresh = findViewById(R.id.iv_mix_refresh)
        ivMixRefresh.setOnClickListener(this)
        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this)
        tvMixHeader.text = resources.getString(R.string.app_add)

        adsLayout = findViewById(R.id.ll_ads)
        mainLayout = findViewById(R.id.ll_main)
        row3Layout = findViewById(R.id.row3_lv)

        ivRow2Sign = findViewById(R.id.row2_sign)
        ivRow3One = findViewById(R.id.row3_one)
        ivRow3One.setOnClickListener(this)
        ivRow3Two = findViewById(R.id.row3_two)
        ivRow3Two.setOnClickListener(this)

        // Only the views the chosen layout holds are bound. Unbound lateinit views are never
        // touched, because every later use sits behind the same digitCount checks or behind an
        // answer length that only that digit count can reach.
        if (digitCount == 2 || digitCount == 3) {
            ivRow3Three = findViewById(R.id.row3_three)
            ivRow3Three.setOnClickListener(this)
        }
        if (digitCount == 3) {
            ivRow3Four = findViewById(R.id.row3_four)
            ivRow3Four.setOnClickListener(this)
        }

        ivRow2One = findViewById(R.id.row2_one)
        ivRow2One.setOnClickListener(this)
        if (digitCount == 2 || digitCount == 3) {
            ivRow2Two = findViewById(R.id.row2_two)
            ivRow2Two.setOnClickListener(this)
        }
        if (digitCount == 3) {
            ivRow2Three = findViewById(R.id.row2_three)
            ivRow2Three.setOnClickListener(this)
        }

        ivRow1One = findViewById(R.id.row1_one)
        ivRow1One.setOnClickListener(this)
        if (digitCount == 2 || digitCount == 3) {
            ivRow1Two = findViewById(R.id.row1_two)
            ivRow1Two.setOnClickListener(this)
        }
        if (digitCount == 3) {
            ivRow1Three = findViewById(R.id.row1_three)
            ivRow1Three.setOnClickListener(this)
        }

        if (digitCount == 2 || digitCount == 3) {
            ivRow0Two = findViewById(R.id.row0_two)
            ivRow0Two.setOnClickListener(this)
        }
        if (digitCount == 3) {
            ivRow0Three = findViewById(R.id.row0_three)
            ivRow0Three.setOnClickListener(this)
        }

        appObject.helper?.show(this)
        val soundEnabled = appObject.isSoundEnabled
        exitDialog = ExitDialog(this, this, false, soundEnabled)

        // The banner is created and added only when isSoundEnabled is true. Otherwise adBanner
        // stays null, which is why the lifecycle methods use ?. on it.
        if (appObject.isSoundEnabled) {
            adBanner = AdBanner(this, false)
            adsLayout.addView(adBanner!!.getAdView())
        }

        // The first question is drawn only after every view has been bound.
        generateQuestion()
    }

    private fun loadDigitCount() {
        val pref = appObject.preferences
        // Stored as a string and parsed; the default "2" starts in two-digit mode.
        val digits = pref.getString("BIG_ADD_DIGIT", "2")!!
        digitCount = digits.toInt()
    }

    /**
     * Builds a new question: picks both operands, splits them and their sum into digits, opens
     * exactly as many answer cells as the sum has digits and blinks the ones cell. With digitCount
     * 3, 472 + 659 = 1131, so all four cells open and answerDigits becomes 1, 3, 1, 1 from the
     * ones up.
     */
    private fun generateQuestion() {
        digits1 = pendingDigits1
        digits2 = pendingDigits2

        // Must run before the operand digits are drawn, since clearDisplay blanks the operand
        // views and turns input off.
        clearDisplay()

        number1 = randomInRange(rangeMin, rangeMax)
        number2 = randomInRange(rangeMin, rangeMax)
        answerValue = number1 + number2

        number1QuestionStr = number1.toString()
        number2QuestionStr = number2.toString()
        answerStr = answerValue.toString()

        // Operands are exactly digitCount characters long, so these fixed slices stay in range.
        digits1[0] = number1QuestionStr.substring(0, 1)
        digits2[0] = number2QuestionStr.substring(0, 1)

        if (digitCount == 2 || digitCount == 3) {
            digits1[1] = number1QuestionStr.substring(1, 2)
            digits2[1] = number2QuestionStr.substring(1, 2)
        }
        if (digitCount == 3) {
            digits1[2] = number1QuestionStr.substring(2, 3)
            digits2[2] = number2QuestionStr.substring(2, 3)
        }

        // Every answer cell is first hidden and disabled, then only the cells the sum needs get
        // the blank image back. For 5 + 3 = 8 only ivRow3One stays open.
        if (digitCount == 3) { ivRow3Four.setEnabled(false); ivRow3Four.setImageResource(android.R.color.transparent) }
        if (digitCount == 2 || digitCount == 3) { ivRow3Three.setEnabled(false); ivRow3Three.setImageResource(android.R.color.transparent) }
        if (digitCount == 1 || digitCount == 2 || digitCount == 3) {
            ivRow3Two.setEnabled(false)
            ivRow3One.setEnabled(false)
            ivRow3Two.setImageResource(android.R.color.transparent)
            ivRow3One.setImageResource(android.R.color.transparent)
        }

        // The sum has at most digitCount + 1 digits (999 + 999 = 1998), so each length reaches
        // only cells that exist in this layout.
        if (answerStr.length == 1 || answerStr.length == 2 || answerStr.length == 3 || answerStr.length == 4) {
            ivRow3One.setImageResource(R.drawable.blank_digit)
            ivRow3One.setEnabled(true)
        }
        if (answerStr.length == 2 || answerStr.length == 3 || answerStr.length == 4) {
            ivRow3Two.setImageResource(R.drawable.blank_digit)
            ivRow3Two.setEnabled(true)
        }
        if (answerStr.length == 3 || answerStr.length == 4) {
            ivRow3Three.setImageResource(R.drawable.blank_digit)
            ivRow3Three.setEnabled(true)
        }
        if (answerStr.length == 4) {
            ivRow3Four.setImageResource(R.drawable.blank_digit)
            ivRow3Four.setEnabled(true)
        }

        // answerDigits[0] holds the ones digit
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

        // Digits are placed right-aligned: slot 0, the most significant digit, lands in the
        // leftmost column view. For 47, the 4 goes in ivRow1Two and the 7 in ivRow1One.
        if (digitCount == 3) {
            if (digits1[0] != "") setDigitImage(ivRow1Three, digits1[0])
            if (digits1[1] != "") setDigitImage(ivRow1Two, digits1[1])
            if (digits1[2] != "") setDigitImage(ivRow1One, digits1[2])
            if (digits2[0] != "") setDigitImage(ivRow2Three, digits2[0])
            if (digits2[1] != "") setDigitImage(ivRow2Two, digits2[1])
            if (digits2[2] != "") setDigitImage(ivRow2One, digits2[2])
        }
        if (digitCount == 2) {
            if (digits1[0] != "") setDigitImage(ivRow1Two, digits1[0])
            if (digits1[1] != "") setDigitImage(ivRow1One, digits1[1])
            if (digits2[0] != "") setDigitImage(ivRow2Two, digits2[0])
            if (digits2[1] != "") setDigitImage(ivRow2One, digits2[1])
        }
        if (digitCount == 1) {
            if (digits1[0] != "") setDigitImage(ivRow1One, digits1[0])
            if (digits2[0] != "") setDigitImage(ivRow2One, digits2[0])
        }
        // In multi-digit questions the ones column and the sign start blue to mark the column to
        // add first. tintDigit reads the tags that setDigitImage has just written.
        if (digitCount == 2 || digitCount == 3) {
            tintDigit(ivRow1One, "BLUE")
            tintDigit(ivRow2One, "BLUE")
            ivRow2Sign.setImageResource(R.drawable.plus_blue)
        }

        // Input is turned on only after every view has been drawn.
        ivRow3One.setAnimation(fadeInAnimation)
        inputEnabled = true
    }

    /**
     * Writes the chosen digit into the selected answer cell and stores the value as its tag, so
     * tintDigit can recolor it later. It then hands the value to checkColumn. A selectedRow
     * outside 1..4 does nothing.
     */
    private fun setAnswerDigit(digitRes: Int, value: Int) {
        when (selectedRow) {
            1 -> { ivRow3One.setImageResource(digitRes); ivRow3One.setTag(value.toString()); checkColumn(1, value) }
            2 -> { ivRow3Two.setImageResource(digitRes); ivRow3Two.setTag(value.toString()); checkColumn(2, value) }
            3 -> { ivRow3Three.setImageResource(digitRes); ivRow3Three.setTag(value.toString()); checkColumn(3, value) }
            4 -> { ivRow3Four.setImageResource(digitRes); ivRow3Four.setTag(value.toString()); checkColumn(4, value) }
        }
    }

    /**
     * Resets one question's state and images: input off, carries zeroed, carry marks and operands
     * cleared, answer cells blanked, blinks stopped and column flags false.
     */
    private fun clearDisplay() {
        inputEnabled = false
        carries = savedCarries

        ivRow2Sign.setImageResource(R.drawable.plus)
        ivRow3One.setImageResource(R.drawable.blank_digit)
        ivRow3Two.setImageResource(R.drawable.blank_digit)
        if (digitCount == 2 || digitCount == 3) ivRow3Three.setImageResource(R.drawable.blank_digit)
        if (digitCount == 3) ivRow3Four.setImageResource(R.drawable.blank_digit)

        // Carry marks get tag "0" so the carry checks in onClick and tintDigit read a number, not
        // a leftover "1".
        if (digitCount == 2 || digitCount == 3) { ivRow0Two.setImageResource(android.R.color.transparent); ivRow0Two.setTag("0") }
        if (digitCount == 3) { ivRow0Three.setImageResource(android.R.color.transparent); ivRow0Three.setTag("0") }

        // carries now shares its array with savedCarries, so this zeroing clears both.
        carries[0] = 0; carries[1] = 0; carries[2] = 0

        col1Correct = false; col2Correct = false
        ivRow3One.clearAnimation(); ivRow3Two.clearAnimation()
        if (digitCount == 2 || digitCount == 3) { col3Correct = false; ivRow3Three.clearAnimation() }
        if (digitCount == 3) { col4Correct = false; ivRow3Four.clearAnimation() }

        ivRow1One.setImageResource(android.R.color.transparent)
        if (digitCount == 2 || digitCount == 3) ivRow1Two.setImageResource(android.R.color.transparent)
        if (digitCount == 3) ivRow1Three.setImageResource(android.R.color.transparent)
        ivRow2One.setImageResource(android.R.color.transparent)
        if (digitCount == 2 || digitCount == 3) ivRow2Two.setImageResource(android.R.color.transparent)
        if (digitCount == 3) ivRow2Three.setImageResource(android.R.color.transparent)
    }

    /**
     * Builds a fresh keypad dialog on each tap. Every digit key writes through setAnswerDigit and
     * closes the dialog, so one opening enters exactly one digit.
     */
    private fun showKeypad() {
        val keypadView = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad, null)
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside the dialog does not close it; pressing a digit key does.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(keypadView)

        val window = dialog.window!!
        val attrs = window.attributes
        attrs.gravity = Gravity.CENTER
        // With CENTER gravity, y shifts the window from the screen middle by the answer row's
        // offset. Size comes from screen width: 1080 px gives a 1026 by 432 window.
        attrs.y = row3Layout.y.toInt()
        attrs.width = (screenWidth * 0.95).toInt()
        attrs.height = (screenWidth * 0.4).toInt()
        window.attributes = attrs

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

        no0.setOnClickListener { setAnswerDigit(R.drawable.zero, 0); dialog.dismiss() }
        no1.setOnClickListener { setAnswerDigit(R.drawable.one, 1); dialog.dismiss() }
        no2.setOnClickListener { setAnswerDigit(R.drawable.two, 2); dialog.dismiss() }
        no3.setOnClickListener { setAnswerDigit(R.drawable.three, 3); dialog.dismiss() }
        no4.setOnClickListener { setAnswerDigit(R.drawable.four, 4); dialog.dismiss() }
        no5.setOnClickListener { setAnswerDigit(R.drawable.five, 5); dialog.dismiss() }
        no6.setOnClickListener { setAnswerDigit(R.drawable.six, 6); dialog.dismiss() }
        no7.setOnClickListener { setAnswerDigit(R.drawable.seven, 7); dialog.dismiss() }
        no8.setOnClickListener { setAnswerDigit(R.drawable.eight, 8); dialog.dismiss() }
        no9.setOnClickListener { setAnswerDigit(R.drawable.nine, 9); dialog.dismiss() }

        dialog.show()
    }

    // Checks the digit entered in answer column `row` (1 = ones) and moves the highlight and carry marks on
    private fun checkColumn(row: Int, value: Int) {
        when (row) {
            1 -> {
                // Wrong digit: the cell turns red, the flag stays false, and the next column's
                // cell stays locked.
                if (value != answerDigits[0].toInt()) {
                    col1Correct = false
                    tintDigit(ivRow3One, "RED")
                    if (digitCount == 2 && value > 9 || digitCount == 3 && value > 9) {
                        ivRow0Two.setImageResource(android.R.color.transparent)
                        ivRow0Two.setTag("0")
                    }
                } else {
                    // Right ones digit: its blink stops, and the tens cell starts blinking when
                    // the sum has a tens digit. The finished ones operands turn black and the tens
                    // operands turn blue.
                    col1Correct = true
                    tintDigit(ivRow3One, "GREEN")
                    ivRow3One.clearAnimation()
                    if (answerStr.length > 1) ivRow3Two.startAnimation(fadeInAnimation)
                    if (digitCount == 2 || digitCount == 3) {
                        tintDigit(ivRow1One, "BLACK"); tintDigit(ivRow2One, "BLACK")
                        tintDigit(ivRow1Two, "BLUE"); tintDigit(ivRow2Two, "BLUE")
                    }
                    // A ones sum over 9 puts a blue 1 above the tens and sets carries[1]. The ones
                    // digits sit in slot 1 for two digits and slot 2 for three. For 47 + 38, 7 + 8
                    // = 15, so the mark appears.
                    if (digitCount == 2 && digits1[1].toInt() + digits2[1].toInt() > 9) {
                        ivRow0Two.setImageResource(R.drawable.one); ivRow0Two.setTag("1")
                        carries[1] = 1; tintDigit(ivRow0Two, "BLUE")
                    }
                    if (digitCount == 3 && digits1[2].toInt() + digits2[2].toInt() > 9) {
                        ivRow0Two.setImageResource(R.drawable.one); ivRow0Two.setTag("1")
                        carries[1] = 1; tintDigit(ivRow0Two, "BLUE")
                    }
                }
            }
            2 -> {
                if (value != answerDigits[1].toInt()) {
                    tintDigit(ivRow3Two, "RED")
                    col2Correct = false
                    if (digitCount == 3 && value > 9) {
                        ivRow0Three.setImageResource(android.R.color.transparent)
                        ivRow0Three.setTag("0")
                    }
                } else {
                    // Right tens digit. The first block closes the tens column: black operands,
                    // plain plus, carry mark cleared. For two-digit sums with a carry out it is
                    // skipped, so the tens column stays blue until column 3 is done.
                    col2Correct = true
                    tintDigit(ivRow3Two, "GREEN")
                    ivRow3Two.clearAnimation()
                    if (answerStr.length > 2) ivRow3Three.startAnimation(fadeInAnimation)
                    if ((digitCount == 2 && answerStr.length == 2) || digitCount == 3) {
                        tintDigit(ivRow1Two, "BLACK"); tintDigit(ivRow2Two, "BLACK")
                        ivRow2Sign.setImageResource(R.drawable.plus)
                        ivRow0Two.setImageResource(android.R.color.transparent); ivRow0Two.setTag("0")
                    }
                    // For three digits the hundreds column then turns blue and the sign goes blue
                    // again. This block must follow the one above, which set the plain plus.
                    if (digitCount == 3) {
                        tintDigit(ivRow1Three, "BLUE"); tintDigit(ivRow2Three, "BLUE")
                        ivRow2Sign.setImageResource(R.drawable.plus_blue)
                        ivRow0Two.setImageResource(android.R.color.transparent); ivRow0Two.setTag("0")
                        // The tens carry includes the carry from the ones. For 472 + 659, 7 + 5 +
                        // 1 = 13, so a 1 is marked above the hundreds.
                        if (digits1[1].toInt() + digits2[1].toInt() + carries[1] > 9) {
                            ivRow0Three.setImageResource(R.drawable.one); ivRow0Three.setTag("1")
                            carries[2] = 1; tintDigit(ivRow0Three, "BLUE")
                        }
                    }
                }
            }
            3 -> {
                if (value != answerDigits[2].toInt()) {
                    tintDigit(ivRow3Three, "RED")
                    col3Correct = false
                } else {
                    // Column 3 is the hundreds digit, or for two-digit operands the carry-out
                    // digit, such as the 1 in 57 + 68 = 125.
                    col3Correct = true
                    tintDigit(ivRow3Three, "GREEN")
                    ivRow0Two.setImageResource(android.R.color.transparent); ivRow0Two.setTag("0")
                    ivRow3Three.clearAnimation()
                    if (answerStr.length > 3) ivRow3Four.startAnimation(fadeInAnimation)
                    // When the sum ends at this column, the last operand column is blackened and
                    // the sign goes plain. For two-digit operands that last column is Two.
                    if (answerStr.length == 3) {
                        if (digitCount == 2) { tintDigit(ivRow1Two, "BLACK"); tintDigit(ivRow2Two, "BLACK") }
                        if (digitCount == 3) { tintDigit(ivRow1Three, "BLACK"); tintDigit(ivRow2Three, "BLACK")
                            ivRow0Three.setImageResource(android.R.color.transparent); ivRow0Three.setTag("0") }
                        ivRow2Sign.setImageResource(R.drawable.plus)
                    }
                }
            }
            // Column 4 is used only for three-digit sums above 999, and it finishes the hundreds
            // column.
            4 -> {
                if (value != answerDigits[3].toInt()) {
                    tintDigit(ivRow3Four, "RED")
                    col4Correct = false
                } else {
                    col4Correct = true
                    tintDigit(ivRow3Four, "GREEN")
                    ivRow3Four.clearAnimation()
                    if (answerStr.length == 4) {
                        tintDigit(ivRow1Three, "BLACK"); tintDigit(ivRow2Three, "BLACK")
                        if (digitCount == 3) { ivRow0Three.setImageResource(android.R.color.transparent); ivRow0Three.setTag("0") }
                        ivRow2Sign.setImageResource(R.drawable.plus)
                    }
                }
            }
            else -> return
        }
        // Reached after every column case; only the else branch returns before it.
        checkAllColumns()
    }

    /**
     * The answer counts as solved only when every column of the sum is flagged correct; 125 needs
     * columns 1 to 3.
     */
    private fun checkAllColumns() {
        if (answerStr.length >= 4) {
            if (col1Correct && col2Correct && col3Correct && col4Correct) celebrateCorrect()
        } else if (answerStr.length >= 3) {
            if (col1Correct && col2Correct && col3Correct) celebrateCorrect()
        } else if (answerStr.length >= 2) {
            if (col1Correct && col2Correct) celebrateCorrect()
        } else if (!answerStr.isEmpty()) {
            if (col1Correct) celebrateCorrect()
        }
    }

    private fun celebrateCorrect() {
        appObject.helper?.show(this)
        // Input goes off first so no taps land during the celebration.
        inputEnabled = false
        when (digitCount) {
            1 -> appObject.logEvent("ADD_ONE_DGT", "Done", 1)
            2 -> appObject.logEvent("ADD_TWO_DGT", "Done", 1)
            3 -> appObject.logEvent("ADD_THREE_DGT", "Done", 1)
        }
        appObject.speak(resources.getString(R.string.app_correct))
        ParticleEmitter(this, 100, R.drawable.ic_partical_yellow, 2000L).setSpeedRange(0.2F, 0.1F).oneShot(mainLayout, 100)
        ParticleEmitter(this, 100, R.drawable.ic_partical_red, 2000L).setSpeedRange(0.2F, 0.1F).oneShot(mainLayout, 100)
        ParticleEmitter(this, 100, R.drawable.ic_partical_green, 2000L).setSpeedRange(0.2F, 0.1F).oneShot(mainLayout, 100)
        // The next question comes after 2000 ms, the same length as the particle bursts.
        // onResetConfirmed and onDestroy remove this callback.
        handler.postDelayed({ generateQuestion() }, 2000L)
    }

    override fun onClick(v: View) {
        // Every tap, including refresh and the store button, is ignored while input is off.
        if (!inputEnabled) return
        var hasCarry = false
        var d1 = ""
        var d2 = ""
        when (v.id) {
            // Tapping either operand in the ones column shows its two digits as pictures, never
            // with a carry.
            R.id.row1_one, R.id.row2_one -> {
                if (digitCount == 1) showObjectCounts(digits1[0], digits2[0], false)
                if (digitCount == 2) showObjectCounts(digits1[1], digits2[1], false)
                if (digitCount == 3) showObjectCounts(digits1[2], digits2[2], false)
            }
            R.id.row1_two, R.id.row2_two -> {
                // The tens carry state is read from the mark's tag. With two digits the dialog is
                // shown here and the branch returns; with three, d1 and d2 are kept for the call
                // after the when.
                hasCarry = ivRow0Two.tag.toString().equals("1", true)
                if (digitCount == 2) showObjectCounts(digits1[0], digits2[0], hasCarry)
                if (digitCount == 3) { d1 = digits1[1]; d2 = digits2[1] } else return
            }
            R.id.row1_three, R.id.row2_three -> {
                hasCarry = ivRow0Three.tag.toString().equals("1", true)
                if (digitCount == 3) { d1 = digits1[0]; d2 = digits2[0] } else return
            }
            // A column's keypad opens only when every lower column is already right, so answers go
            // right to left.
            R.id.row3_one -> { selectedRow = 1; showKeypad() }
            R.id.row3_two -> { if (!( col1Correct)) return; selectedRow = 2; showKeypad() }
            R.id.row3_three -> { if (!(col1Correct && col2Correct)) return; selectedRow = 3; showKeypad() }
            R.id.row3_four -> { if (!(col1Correct && col2Correct && col3Correct)) return; selectedRow = 4; showKeypad() }
            // Opens a store page through an ACTION_VIEW intent.
            R.id.iv_moreapps -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")
                startActivity(intent)
            }
            // Asks for confirmation in RESET mode; onResetConfirmed below clears the pending
            // question and draws a new one.
            R.id.iv_mix_refresh -> {
                val exitYes = baseContext.resources.getString(R.string.exitYes)
                val exitNo = baseContext.resources.getString(R.string.exitNo)
                exitDialog.show("", "", exitYes, exitNo, "", "RESET")
            }
        }
        // Only the tens and hundreds branches of a three-digit question fill d1.
        if (d1 != "") showObjectCounts(d1, d2, hasCarry)
    }

    /**
     * Shows n1 pictures in one nine-slot row and n2 in another, so each digit must be 0..9. A
     * carry adds one extra picture with a plus beside it, and the plus between the rows appears
     * only when both digits are nonzero. For 7 and 5 with a carry, it shows 7 objects, a plus, 5
     * objects and one carried object.
     */
    private fun showObjectCounts(n1: String, n2: String, showCarry: Boolean) {
        val num1 = n1.toInt()
        val num2 = n2.toInt()
        val countView = LayoutInflater.from(this).inflate(R.layout.big_active_object_count, null)

        val iv1Row0No5 = countView.findViewById<ImageView>(R.id.row0_no5)
        val iv1Row1No5 = countView.findViewById<ImageView>(R.id.row1_no5)
        val iv1Row2No1 = countView.findViewById<ImageView>(R.id.row2_no1)
        val iv1Row2No2 = countView.findViewById<ImageView>(R.id.row2_no2)
        val iv1Row2No3 = countView.findViewById<ImageView>(R.id.row2_no3)
        val iv1Row2No4 = countView.findViewById<ImageView>(R.id.row2_no4)
        val iv1Row2No5 = countView.findViewById<ImageView>(R.id.row2_no5)
        val iv1Row2No6 = countView.findViewById<ImageView>(R.id.row2_no6)
        val iv1Row2No7 = countView.findViewById<ImageView>(R.id.row2_no7)
        val iv1Row2No8 = countView.findViewById<ImageView>(R.id.row2_no8)
        val iv1Row2No9 = countView.findViewById<ImageView>(R.id.row2_no9)
        val iv1Row3No5 = countView.findViewById<ImageView>(R.id.row3_no5)
        val iv1Row4No1 = countView.findViewById<ImageView>(R.id.row4_no1)
        val iv1Row4No2 = countView.findViewById<ImageView>(R.id.row4_no2)
        val iv1Row4No3 = countView.findViewById<ImageView>(R.id.row4_no3)
        val iv1Row4No4 = countView.findViewById<ImageView>(R.id.row4_no4)
        val iv1Row4No5 = countView.findViewById<ImageView>(R.id.row4_no5)
        val iv1Row4No6 = countView.findViewById<ImageView>(R.id.row4_no6)
        val iv1Row4No7 = countView.findViewById<ImageView>(R.id.row4_no7)
        val iv1Row4No8 = countView.findViewById<ImageView>(R.id.row4_no8)
        val iv1Row4No9 = countView.findViewById<ImageView>(R.id.row4_no9)

        val no1 = arrayOf(iv1Row2No1, iv1Row2No2, iv1Row2No3, iv1Row2No4, iv1Row2No5, iv1Row2No6, iv1Row2No7, iv1Row2No8, iv1Row2No9)
        val no2 = arrayOf(iv1Row4No1, iv1Row4No2, iv1Row4No3, iv1Row4No4, iv1Row4No5, iv1Row4No6, iv1Row4No7, iv1Row4No8, iv1Row4No9)

        // Only the first n slots get the picture and are made visible; n = 0 leaves the row
        // untouched.
        for (i in 0 until num1) { no1[i].setImageResource(objectImages[imageIndex]); no1[i].setVisibility(View.VISIBLE) }
        for (i in 0 until num2) { no2[i].setImageResource(objectImages[imageIndex]); no2[i].setVisibility(View.VISIBLE) }

        if (showCarry) {
            iv1Row1No5.setImageResource(R.drawable.plus); iv1Row1No5.setVisibility(View.VISIBLE)
            iv1Row0No5.setImageResource(objectImages[imageIndex]); iv1Row0No5.setVisibility(View.VISIBLE)
        }
        if (num1 != 0 && num2 != 0) {
            iv1Row3No5.setImageResource(R.drawable.plus); iv1Row3No5.setVisibility(View.VISIBLE)
        }

        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
        val alertDialog = builder.create()
        alertDialog.setView(countView)
        alertDialog.show()
    }

    /**
     * The tag is set before the image so tintDigit can recolor the view later. A value outside
     * 0..9 leaves the tag set but the image unchanged.
     */
    private fun setDigitImage(iv: ImageView, value: String) {
        val n = value.toInt()
        iv.setTag(n.toString())
        val imgRes = when (n) {
            0 -> R.drawable.zero; 1 -> R.drawable.one; 2 -> R.drawable.two
            3 -> R.drawable.three; 4 -> R.drawable.four; 5 -> R.drawable.five
            6 -> R.drawable.six; 7 -> R.drawable.seven; 8 -> R.drawable.eight
            9 -> R.drawable.nine; else -> return
        }
        iv.setImageResource(imgRes)
    }

    /**
     * Recolors by rebuilding the image from the view's tag, so the tag must hold a number before
     * the view is tinted.
     */
    private fun tintDigit(iv: ImageView, color: String) {
        val n = Integer.parseInt(iv.tag.toString())
        iv.setImageResource(appObject.getDigitDrawable(n, color))
    }

    // Random value in [min, max]
    private fun randomInRange(min: Int, max: Int): Int {
        // nextInt(n) gives 0..n-1. For min 10 and max 99 that is nextInt(90), giving 0..89,
        // shifted to 10..99.
        val value = Random.nextInt(max - min + 1) + min
        return value
    }

    /**
     * A back press asks in EXIT mode; onExitConfirmed finishes the activity.
     */
    private fun showExitDialog() {
        val exitYes = baseContext.resources.getString(R.string.exitYes)
        val exitNo = baseContext.resources.getString(R.string.exitNo)
        exitDialog.show("", "", exitYes, exitNo, "", "EXIT")
    }

    override fun onBackPressed() { showExitDialog() }
    override fun onDialogCancelled() {}
    override fun onExitConfirmed() { finish() }
    /**
     * The pending next-question callback is removed first, so a reset during the celebration does
     * not draw a second question two seconds later.
     */
    override fun onResetConfirmed() { handler.removeCallbacksAndMessages(null); generateQuestion() }
    override fun onDialogDismissed() {}

    /**
     * Pause and resume are passed on to the banner, when it exists, and to the dialog.
     */
    override fun onPause() { super.onPause(); adBanner?.pause(); exitDialog.pause() }
    override fun onResume() { super.onResume(); adBanner?.resume(); exitDialog.resume() }
    /**
     * Removing the callbacks keeps generateQuestion from running on the views of a destroyed
     * activity.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); adBanner?.destroy(); exitDialog.destroy() }
}
