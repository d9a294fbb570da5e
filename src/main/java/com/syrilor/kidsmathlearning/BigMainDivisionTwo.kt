/*
 * Runs a long-division drill for a random two-digit dividend and a one-digit divisor, laid out as
 * a grid of digit images with six rows and two columns: the quotient, the dividend, the first
 * product, the first difference with the brought-down digit, the second product and the remainder.
 * generateQuestion clears the grid, draws the numbers and makes the first quotient cell blink.
 * Tapping an enabled cell stores it in clickedView and opens a digit keypad, and the chosen digit
 * goes through setSelectedDigit into checkAnswerDigit. A correct digit turns black, is disabled
 * and passes the blink to the next cell in a fixed order, while a wrong one turns red and stays
 * tappable. The last correct digit starts a celebration that posts the next question two seconds
 * later on a main-thread handler, which reset and destroy both clear.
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
import android.view.WindowManager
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
 * Serves as the single click listener for the grid cells, the divisor image and the refresh and
 * more-apps buttons, and as the callback of the ExitDialog used for both the exit prompt and the
 * reset prompt.
 */
class BigMainDivisionTwo : AppCompatActivity(), View.OnClickListener, DialogCallback {

    private lateinit var dlgClose: ExitDialog
    /**
     * Main-looper handler whose only use here is posting the delayed next question, so
     * removeCallbacksAndMessages(null) cancels exactly that pending question.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var ivMixRefresh: ImageView
    private lateinit var tvMixHeader: TextView
    private lateinit var appObject: MainTTSApplication

    /**
     * Shows the divisor digit; clearAllDigits never disables it, so tapping it opens the divisor's
     * times table at any step.
     */
    private lateinit var ivDevideBy: ImageView
    /**
     * The minus signs and rules stay invisible until the product row above them is answered
     * correctly.
     */
    private lateinit var ivRow2Minus: ImageView
    private lateinit var ivRow4Minus: ImageView
    private lateinit var llRow1Line: LinearLayout
    private lateinit var llRow2Line: LinearLayout
    private lateinit var ivRow0One1: ImageView      //iv_row0_one1
    private lateinit var ivRow0One2: ImageView      //iv_row0_one2
    private lateinit var ivRow1One1: ImageView      //iv_row1_one1
    private lateinit var ivRow1One2: ImageView      //iv_row1_one2
    /**
     * Column 1 is tens and column 2 is ones; row 2 ones never takes a digit and only shows a down
     * arrow once row 3 tens is right.
     */
    private lateinit var ivRow2One1: ImageView
    private lateinit var ivRow2One2: ImageView
    private lateinit var ivRow3One1: ImageView
    private lateinit var ivRow3One2: ImageView
    private lateinit var ivRow4One1: ImageView
    private lateinit var ivRow4One2: ImageView
    private lateinit var ivRow5One1: ImageView
    private lateinit var ivRow5One2: ImageView

    /**
     * Pixel width read in onCreate and used only to size the keypad dialog.
     */
    private var screenWidth: Int = 0

    /**
     * One loaded blink animation, shared by every cell that showBlinkingBlank marks as the next
     * step.
     */
    private lateinit var myFadeInAnimation: android.view.animation.Animation

    private lateinit var ivMoreApps: ImageView

    /**
     * Set fresh by each generateQuestion; divisor also feeds the product checks and the
     * times-table dialog.
     */
    private var dividend: Int = 0
    private var divisor: Int = 0
    private var quotient: Int = 0
    private var remainder: Int = 0
    private var maxDividend: Int = 0

    /**
     * The cell whose keypad is open; onClick sets it before showKeypad, and setSelectedDigit and
     * checkAnswerDigit dereference it with !!.
     */
    private var clickedView: ImageView? = null

    private lateinit var llMain: LinearLayout
    private lateinit var llAds: LinearLayout

    private var adView: AdBanner? = null

    /**
     * Dividend digits as one-character strings, with tens at index 0.
     */
    private var numberQuestionArray = arrayOf("", "")

    private var divisorDigits = arrayOf("", "")

    private var savedNumberQuestionArray = arrayOf("", "")
    private var savedDivisorDigits = arrayOf("", "")

    /**
     * Quotient digits as one-character strings; index 0 may be "0" when the quotient has one
     * digit.
     */
    private var quotientDigits = arrayOf("", "")
    private var remainderDigits = arrayOf("", "")

    private var savedQuotientDigits = arrayOf("", "")
    private var savedRemainderDigits = arrayOf("", "")

    /**
     * Checks the keypad digit against the digit expected in clickedView's cell, then moves the
     * blink on. Quotient and product digits are derived from quotientDigits and divisor, while the
     * subtraction cells are derived from the tags of cells already filled, so each step relies on
     * the earlier cells holding correct tags.
     */
    private fun checkAnswerDigit(selectedDigit: Int) {
        when (clickedView!!.id) {

            // === TOP ===  Quotient
            R.id.iv_row0_one1 -> if (selectedDigit == quotientDigits[0].toInt()) {

                // With the first quotient digit right, the child next writes that digit times the
                // divisor under the dividend's tens.
                showBlackDigit(ivRow0One1)
                showBlinkingBlank(ivRow2One1)
            } else {
                setRedDigit(ivRow0One1)
            }
            R.id.iv_row0_one2 -> {

                if (selectedDigit == quotientDigits[1].toInt()) {

                    showBlackDigit(ivRow0One2)
                    // Chooses where the second product starts: 7 * 6 = 42 needs both row 4 cells,
                    // so the tens cell blinks first, while 1 * 4 = 4 fits in the ones cell and row
                    // 4 tens keeps its "-" tag.
                    if (quotientDigits[1].toInt() * divisor >= 10) {
                        showBlinkingBlank(ivRow4One1)
                    }else showBlinkingBlank(ivRow4One2)
                } else {
                    setRedDigit(ivRow0One2)
                }
            }

            // === MIDDLE ===
            R.id.iv_row2_one1 -> {

                // The first quotient digit times the divisor never exceeds the dividend's tens
                // digit, so the product is one digit; e.g. 84 / 4 gives 2 * 4 = 8, and 47 / 6
                // gives 0 * 6 = 0.
                val digitValueLeft = quotientDigits[0].toInt()*divisor
                val digitValueString = digitValueLeft.toString()
                val expectedDigit = digitValueString.substring(0, 1).toInt()

                if (expectedDigit == selectedDigit) {

                    ivRow2Minus.visibility = View.VISIBLE
                    llRow1Line.visibility = View.VISIBLE

                    showBlackDigit(ivRow2One1)
                    showBlinkingBlank(ivRow3One1)
                }
                else setRedDigit(ivRow2One1)
            }
            R.id.iv_row3_one1 -> {
                val digitValuePrev = quotientDigits[0].toInt()*divisor
                // The tens digit minus that product, e.g. 8 - 8 = 0 for 84 / 4 or 4 - 0 = 4 for 47
                // / 6, lies between 0 and divisor - 1 and so is one digit.
                val digitValueCurrent = (numberQuestionArray[0].toInt()-digitValuePrev)
                val digitValueCurrentString = digitValueCurrent.toString()
                val expectedDigit = digitValueCurrentString.substring(0, 1).toInt()
                if (expectedDigit == selectedDigit) {
                    showBlackDigit(ivRow3One1)
                    showBlinkingBlank(ivRow3One2)

                    // The down arrow in the unused row 2 ones cell signals that the dividend's
                    // ones digit is brought down next.
                    ivRow2One2.setImageResource(R.drawable.down_arrow)
                }
                else setRedDigit(ivRow3One1)
            }

            R.id.iv_row3_one2 -> {
                // The brought-down digit comes from the tag setDigitImage put on the dividend's
                // ones cell, e.g. 7 for 47.
                if(ivRow1One2.tag.toString().toInt() == selectedDigit) {
                    showBlackDigit(ivRow3One2)
                    // Row 3 now holds the partial dividend, so the second quotient digit is asked
                    // for next.
                    showBlinkingBlank(ivRow0One2)
                } else setRedDigit(ivRow3One2)
            }

            R.id.iv_row4_one1 -> {
                // Only reachable when this product is 10 or more (see iv_row0_one2), so the first
                // character is its tens digit, e.g. 4 of 42.
                val digitValueLeft = quotientDigits[1].toInt()*divisor
                val digitValueString = digitValueLeft.toString()
                val expectedDigit = digitValueString.substring(0, 1).toInt()

                if (expectedDigit == selectedDigit){
                    showBlackDigit(ivRow4One1)
                    showBlinkingBlank(ivRow4One2)
                }
                else setRedDigit(ivRow4One1)
            }

            R.id.iv_row4_one2 -> {
                val digitValue = quotientDigits[1].toInt()*divisor
                val digitValueString = digitValue.toString()

                // A two-digit product expects its second character here (2 of 42), and a one-digit
                // product expects its only character (4 of 1 * 4).
                if(digitValue >= 10){
                    val expectedDigit = digitValueString.substring(1, 2).toInt()
                    if (expectedDigit == selectedDigit){
                        ivRow4Minus.visibility = View.VISIBLE
                        llRow2Line.visibility = View.VISIBLE

                        showBlackDigit(ivRow4One2)
                        // The subtraction starts from the remainder's ones cell.
                        showBlinkingBlank(ivRow5One2)
                    } else setRedDigit(ivRow4One2)
                }
                else {
                    val expectedDigit = digitValueString.substring(0, 1).toInt()
                    if (expectedDigit == selectedDigit){
                        ivRow4Minus.visibility = View.VISIBLE
                        llRow2Line.visibility = View.VISIBLE

                        showBlackDigit(ivRow4One2)
                        showBlinkingBlank(ivRow5One2)
                    } else setRedDigit(ivRow4One2)

                }
            }


            /* BOTTOM */
            R.id.iv_row5_one1 -> {

                // Rebuilds the partial dividend from the row 3 tags; a leading zero does no harm,
                // since "04".toInt() is 4.
                val firstRow = (ivRow3One1.tag.toString() + ivRow3One2.tag.toString()).toInt()

                var secondRow = ""
                var secondRowHasTwoDigits = false
                // If row 4 tens still has the "-" tag from clearAllDigits, the second product was
                // written in the ones cell only.
                if (ivRow4One1.tag.toString() != "-"){
                    secondRow = ivRow4One1.tag.toString() + ivRow4One2.tag.toString()
                    secondRowHasTwoDigits = true
                }
                else  secondRow = ivRow4One2.tag.toString()

                val digitValueCurrent = (firstRow-secondRow.toInt())

                var digitValueCurrentString = digitValueCurrent.toString()
                // Under a two-digit product the result is padded to two characters, so its tens is
                // "0"; e.g. 47 - 42 = 5 becomes "05" and this cell expects 0.
                if (secondRowHasTwoDigits && digitValueCurrentString.length == 1){
                    digitValueCurrentString = "0$digitValueCurrentString"
                }

                val expectedDigit = digitValueCurrentString.substring(0, 1).toInt()
                if (expectedDigit == selectedDigit) {

                    showBlackDigit(ivRow5One1)
                    // When this cell is reached it is the last step of the problem.
                    showCelebration()

                }
                else setRedDigit(ivRow5One1)
            }
            R.id.iv_row5_one2 -> {

                // Computes the same difference as the iv_row5_one1 branch, but this ones cell is
                // the first one the child fills.
                val firstRow= (ivRow3One1.tag.toString() + ivRow3One2.tag.toString()).toInt()

                var secondRow = ""
                var secondRowHasTwoDigits = false
                if (ivRow4One1.tag.toString() != "-"){
                    secondRow = ivRow4One1.tag.toString() + ivRow4One2.tag.toString()
                    secondRowHasTwoDigits = true
                }
                else  secondRow = ivRow4One2.tag.toString()


                val digitValueCurrent = (firstRow-secondRow.toInt())
                var digitValueCurrentString = digitValueCurrent.toString()
                if (secondRowHasTwoDigits && digitValueCurrentString.length == 1){
                    digitValueCurrentString = "0$digitValueCurrentString"
                }

                // A one-digit result under a one-digit product needs no tens cell, so this digit
                // ends the problem; e.g. for 84 / 4, 4 - 4 = 0 celebrates here. Otherwise the
                // second character of the padded string is expected and the tens cell blinks next,
                // e.g. 5 from "05" for 47 / 6.
                if (digitValueCurrent < 10 && !secondRowHasTwoDigits){

                    val expectedDigit = digitValueCurrentString.substring(0, 1).toInt()
                    if (expectedDigit == selectedDigit) {

                        showBlackDigit(ivRow5One2)
                        showCelebration()

                    }
                    else setRedDigit(ivRow5One2)
                }else{

                    val expectedDigit = digitValueCurrentString.substring(1, 2).toInt()
                    if (expectedDigit == selectedDigit) {

                        showBlackDigit(ivRow5One2)
                        showBlinkingBlank(ivRow5One1)
                    }
                    else setRedDigit(ivRow5One2)
                }
            }

            else -> return
        }
    }

    private fun showExitDialog() {
        // The back press passes "EXIT" as the last argument, where the refresh button passes
        // "RESET"; onExitConfirmed then finishes the activity.
        dlgClose.show("",
                "",
                baseContext.resources.getString(R.string.exitYes),
                baseContext.resources.getString(R.string.exitNo), "", "EXIT")
    }

    override fun onExitConfirmed() {finish()}

    /**
     * Cancels any question still pending from showCelebration before drawing a new one, so a reset
     * during the two-second celebration does not also bring a second new question right after.
     */
    override fun onResetConfirmed() { handler.removeCallbacksAndMessages(null); generateQuestion() }

    override fun onDialogDismissed() { }

    override fun onDialogCancelled() { }


    /**
     * Both ends are inclusive: (10, 99) gives 10 + nextInt(90), which is 10 to 99.
     */
    private fun randomInRange(min: Int, max: Int): Int {return min + (Random.nextInt(max - min + 1))}

    /**
     * Must run after setContentView. Every grid cell gets this listener, but a disabled view
     * performs no click, so only cells enabled by showBlinkingBlank, or left red, can open the
     * keypad.
     */
    private fun bindViews() {
        llAds = findViewById(R.id.ll_ads)
        llMain = findViewById(R.id.ll_main)

        ivDevideBy = findViewById(R.id.iv_devide_by)

        ivRow2Minus = findViewById(R.id.iv_row2_minus)
        ivRow4Minus = findViewById(R.id.iv_row4_minus)

        llRow1Line = findViewById(R.id.ll_row1_line)
        llRow2Line = findViewById(R.id.ll_row2_line)

        ivRow0One1 = findViewById(R.id.iv_row0_one1) //Quotient
        ivRow0One2 = findViewById(R.id.iv_row0_one2) //

        ivRow1One1 = findViewById(R.id.iv_row1_one1) //Devisible
        ivRow1One2 = findViewById(R.id.iv_row1_one2) //

        ivRow2One1 = findViewById(R.id.iv_row2_one1) //first row to be subtracted
        ivRow2One2 = findViewById(R.id.iv_row2_one2) //

        ivRow3One1 = findViewById(R.id.iv_row3_one1)
        ivRow3One2 = findViewById(R.id.iv_row3_one2)

        ivRow4One1 = findViewById(R.id.iv_row4_one1) //second row to be subtracted
        ivRow4One2 = findViewById(R.id.iv_row4_one2) //

        ivRow5One1 = findViewById(R.id.iv_row5_one1) //Remainder
        ivRow5One2 = findViewById(R.id.iv_row5_one2) //


        ivDevideBy.setOnClickListener(this)


        ivRow0One1.setOnClickListener(this)
        ivRow0One2.setOnClickListener(this)


        ivRow1One1.setOnClickListener(this)
        ivRow1One2.setOnClickListener(this)

        ivRow2One1.setOnClickListener(this)
        ivRow2One2.setOnClickListener(this)

        ivRow3One1.setOnClickListener(this)
        ivRow3One2.setOnClickListener(this)


        ivRow4One1.setOnClickListener(this)
        ivRow4One2.setOnClickListener(this)


        ivRow5One1.setOnClickListener(this)
        ivRow5One2.setOnClickListener(this)




        tvMixHeader = findViewById(R.id.tv_mix_header)
        ivMixRefresh = findViewById(R.id.iv_mix_refresh)
        ivMixRefresh.setOnClickListener(this)

        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this)

        // Set header
        tvMixHeader.setText(resources.getString(R.string.app_div))
    }

    /**
     * Logs completion, speaks the app_correct string, fires three coloured particle bursts over
     * llMain, and schedules the next question 2000 ms later; the solved grid stays on screen until
     * then.
     */
    private fun showCelebration() {

        appObject.helper?.show(this)
        appObject.logEvent("DIV_TWO_DGT", "Done", 1)
        val desc = resources.getString(R.string.app_correct)
        appObject.speak(desc)

        ParticleEmitter(this, 100, R.drawable.ic_partical_yellow, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(llMain, 100)
        ParticleEmitter(this, 100, R.drawable.ic_partical_red, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(llMain, 100)
        ParticleEmitter(this, 100, R.drawable.ic_partical_green, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(llMain, 100)
        handler.postDelayed({ generateQuestion() }, 2000)
    }

    private fun disableView(imageView: ImageView) {
        // Stops the blink and disables the cell, so a finished digit can no longer open the
        // keypad.
        imageView.clearAnimation()
        imageView.isEnabled = false
    }

    /**
     * Blanks all twelve grid cells, gives each the tag "-" and disables it, then hides the minus
     * signs and rules; the remainder checks later read row 4 tens for "-" to spot a one-digit
     * second product.
     */
    private fun clearAllDigits() {

        /* =========== Start 1st Column ===========*/
        ivRow0One1.setImageResource(android.R.color.transparent)
        ivRow0One1.tag = "-"
        ivRow0One1.isEnabled = false
        ivRow0One1.clearAnimation()

        ivRow1One1.setImageResource((android.R.color.transparent))
        ivRow1One1.tag = "-"
        ivRow1One1.isEnabled = false
        ivRow1One1.clearAnimation()

        ivRow2One1.setImageResource((android.R.color.transparent))
        ivRow2One1.tag = "-"
        ivRow2One1.isEnabled = false
        ivRow2One1.clearAnimation()

        ivRow3One1.setImageResource((android.R.color.transparent))
        ivRow3One1.tag = "-"
        ivRow3One1.isEnabled = false
        ivRow3One1.clearAnimation()

        ivRow4One1.setImageResource((android.R.color.transparent))
        ivRow4One1.tag = "-"
        ivRow4One1.isEnabled = false
        ivRow4One1.clearAnimation()

        ivRow5One1.setImageResource((android.R.color.transparent))
        ivRow5One1.tag = "-"
        ivRow5One1.isEnabled = false
        ivRow5One1.clearAnimation()
        /* =========== End 1st Column ===========*/






        /* =========== Start 2nd Column ===========*/
        ivRow0One2.setImageResource((android.R.color.transparent))
        ivRow0One2.tag = "-"
        ivRow0One2.isEnabled = false
        ivRow0One2.clearAnimation()



        ivRow1One2.setImageResource((android.R.color.transparent))
        ivRow1One2.tag = "-"
        ivRow1One2.isEnabled = false
        ivRow1One2.clearAnimation()


        ivRow2One2.setImageResource((android.R.color.transparent))
        ivRow2One2.tag = "-"
        ivRow2One2.isEnabled = false
        ivRow2One2.clearAnimation()


        ivRow3One2.setImageResource((android.R.color.transparent))
        ivRow3One2.tag = "-"
        ivRow3One2.isEnabled = false
        ivRow3One2.clearAnimation()


        ivRow4One2.setImageResource((android.R.color.transparent))
        ivRow4One2.tag = "-"
        ivRow4One2.isEnabled = false
        ivRow4One2.clearAnimation()


        ivRow5One2.setImageResource((android.R.color.transparent))
        ivRow5One2.tag = "-"
        ivRow5One2.isEnabled = false
        ivRow5One2.clearAnimation()
        /* =========== End 2nd Column  ===========*/






        ivRow2Minus.visibility = View.INVISIBLE
        ivRow4Minus.visibility = View.INVISIBLE

        llRow1Line.visibility = View.INVISIBLE
        llRow2Line.visibility = View.INVISIBLE


    }
    /**
     * Shows the chosen digit and stores it as the tag before checking, because setDigitColor and
     * the later subtraction checks read the tag, not the image.
     */
    private fun setSelectedDigit(resourceId: Int, tag: Int) {
        clickedView!!.setImageResource(resourceId)
        clickedView!!.tag = tag.toString()
        checkAnswerDigit(tag)
    }
    /**
     * The tag is written before the drawable lookup, so a value outside 0 to 9 leaves the tag set
     * but the image unchanged.
     */
    private fun setDigitImage(imageView: ImageView, digitString: String) {
        val digit = digitString.toInt()
        imageView.tag = digit.toString()
        val drawableId: Int = when (digit) {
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
        imageView.setImageResource(drawableId)
    }
    private fun showBlackDigit(view: ImageView) {
        // Redraws the digit held in the tag in black and locks the cell.
        setDigitColor(view, "BLACK")
        disableView(view)
    }
    private fun setDigitColor(imageView: ImageView, colorType: String) {
        // Requires a numeric tag, as setSelectedDigit or setDigitImage writes it; the "-" of a
        // cleared cell would make toInt throw.
        val digit = imageView.tag.toString().toInt()
        val drawableId = appObject.getDigitDrawable(digit, colorType)
        imageView.setImageResource(drawableId)
    }
    private fun showBlinkingBlank(imageView: ImageView) {
        // Enables the cell so that tapping it opens the keypad, and starts the shared blink on it.
        imageView.setImageResource(R.drawable.blank_digit)
        imageView.clearAnimation()
        imageView.animation = myFadeInAnimation
        imageView.isEnabled = true
    }
    /**
     * Starts a new round: resets the numbers, clears the grid, picks a dividend from 10 to 99 and
     * a divisor from 1 to 9, splits the numbers into digit strings, draws the dividend and
     * divisor, and makes the first quotient cell blink.
     */
    private fun generateQuestion() {

        // "Number" Level                             2 digit (00)
        // "Divisor" Level                            1 digit (0)

        dividend = 0
        divisor = 0
        maxDividend = 0
        quotient = 0
        remainder = 0

        numberQuestionArray = savedNumberQuestionArray
        divisorDigits = savedDivisorDigits
        quotientDigits = savedQuotientDigits
        remainderDigits = savedRemainderDigits

        clearAllDigits()


        maxDividend = 99
        dividend = randomInRange(10, maxDividend)

        divisor = randomInRange(1, 9)

        quotient = dividend / divisor
        // Example: 47 / 6 gives quotient 7 and remainder 47 - 42 = 5.
        remainder = dividend - (quotient * divisor)

        val dividendString = dividend.toString()
        numberQuestionArray[0] = dividendString.substring(0, 1)
        numberQuestionArray[1] = dividendString.substring(1, 2)

        val divisorString = divisor.toString()
        divisorDigits[0] = divisorString.substring(0, 1)
        if (divisorString.length == 2) {
            divisorDigits[1] = divisorString.substring(1, 2)
        }

        var quotientString = quotient.toString()
        // A divisor above the tens digit gives a one-digit quotient, and the leading "0" keeps the
        // string at two characters: 47 / 6 = 7 becomes "07", while 84 / 4 = 21 stays "21".
        if (divisor > numberQuestionArray[0].toInt()) {
            quotientString ="0"+ quotientString
        }
        quotientDigits[0] = quotientString.substring(0, 1)
        // By the rule above the string has two characters here, so index 1 takes the quotient's
        // ones digit.
        if (quotientString.length <= 2) {
            quotientDigits[1] = quotientString.substring(1, 2)
        }

        val remainderString = remainder.toString()
        remainderDigits[0] = remainderString.substring(0, 1)
        if (remainderString.length == 2) {
            remainderDigits[1] = remainderString.substring(1, 2)
        }

        // Only the dividend and the divisor are drawn; every other cell stays blank until its step
        // comes.
        setDigitImage(ivRow1One1, numberQuestionArray[0])
        setDigitImage(ivRow1One2, numberQuestionArray[1])


        setDigitImage(ivDevideBy, divisorDigits[0])

        showBlinkingBlank(ivRow0One1)
    }

    private fun setRedDigit(imageView: ImageView) {
        setDigitColor(imageView, "RED")
    }

    /**
     * Builds a fresh digit keypad dialog on each tap; it is not closed by touches outside it and
     * is sized from screenWidth, e.g. 1080 px gives 1026 by 432.
     */
    private fun showKeypad() {

        val view = LayoutInflater.from(this).inflate(R.layout.big_activity_keypad, null)
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        /*Setting Dialog Width and Height*/

        val wmlp: WindowManager.LayoutParams? = dialog.window!!.attributes
        wmlp!!.gravity = Gravity.CENTER
        // With CENTER gravity, y is an offset from the window centre, taken here from the second
        // rule's y position.
        wmlp.y = llRow2Line.y.toInt()
        wmlp.width = (screenWidth * 0.95).toInt()
        wmlp.height = (screenWidth * 0.40).toInt()
        dialog.window!!.attributes = wmlp

        val dialogNo0 = dialog.findViewById<TextView>(R.id.no0)
        val dialogNo1 = dialog.findViewById<TextView>(R.id.no1)
        val dialogNo2 = dialog.findViewById<TextView>(R.id.no2)
        val dialogNo3 = dialog.findViewById<TextView>(R.id.no3)
        val dialogNo4 = dialog.findViewById<TextView>(R.id.no4)
        val dialogNo5 = dialog.findViewById<TextView>(R.id.no5)
        val dialogNo6 = dialog.findViewById<TextView>(R.id.no6)
        val dialogNo7 = dialog.findViewById<TextView>(R.id.no7)
        val dialogNo8 = dialog.findViewById<TextView>(R.id.no8)
        val dialogNo9 = dialog.findViewById<TextView>(R.id.no9)

        // Each key writes its digit into clickedView through setSelectedDigit and closes the
        // keypad; closing it without a key leaves the cell unchanged.
        dialogNo0.setOnClickListener {
            setSelectedDigit(R.drawable.zero, 0)
            dialog.dismiss()
        }
        dialogNo1.setOnClickListener {
            setSelectedDigit(R.drawable.one, 1)
            dialog.dismiss()
        }
        dialogNo2.setOnClickListener {
            setSelectedDigit(R.drawable.two, 2)
            dialog.dismiss()
        }
        dialogNo3.setOnClickListener {
            setSelectedDigit(R.drawable.three, 3)
            dialog.dismiss()
        }

        dialogNo4.setOnClickListener {
            setSelectedDigit(R.drawable.four, 4)
            dialog.dismiss()
        }
        dialogNo5.setOnClickListener {
            setSelectedDigit(R.drawable.five, 5)
            dialog.dismiss()
        }
        dialogNo6.setOnClickListener {
            setSelectedDigit(R.drawable.six, 6)
            dialog.dismiss()
        }
        dialogNo7.setOnClickListener {
            setSelectedDigit(R.drawable.seven, 7)
            dialog.dismiss()
        }
        dialogNo8.setOnClickListener {
            setSelectedDigit(R.drawable.eight, 8)
            dialog.dismiss()
        }

        dialogNo9.setOnClickListener {
            setSelectedDigit(R.drawable.nine, 9)
            dialog.dismiss()
        }

        dialog.show()
    }
    private fun showTableDialog(value: String) {
        val li = LayoutInflater.from(this)
        val promptsView = li.inflate(R.layout.big_active_show_table, null, false)
        val table = promptsView.findViewById<TextView>(R.id.tvtable)
        // Shows the text appObject builds for the given number, which onClick passes as the
        // divisor.
        table.text = appObject.buildTimesTable(value.toInt())

        val mAlertDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog).create()
        mAlertDialog.setView(promptsView)
        mAlertDialog.show()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Refresh asks for confirmation first; a new question comes only through
            // onResetConfirmed.
            R.id.iv_mix_refresh -> {
                dlgClose.show("",
                        "",
                        baseContext.resources.getString(R.string.exitYes),
                        baseContext.resources.getString(R.string.exitNo), "", "RESET")
            }
            R.id.iv_devide_by -> {
                showTableDialog(divisor.toString())
            }
            // Any grid cell id opens the keypad for that cell; the cell must be enabled for the
            // click to get here.
            R.id.iv_row0_one1, R.id.iv_row0_one2, R.id.iv_row0_one3
            , R.id.iv_row1_one1, R.id.iv_row1_one2, R.id.iv_row1_one3
            , R.id.iv_row2_one1, R.id.iv_row2_one2, R.id.iv_row2_one3
            , R.id.iv_row3_one1, R.id.iv_row3_one2, R.id.iv_row3_one3
            , R.id.iv_row4_one1, R.id.iv_row4_one2, R.id.iv_row4_one3
            , R.id.iv_row5_one1, R.id.iv_row5_one2, R.id.iv_row5_one3
            , R.id.iv_row6_one1, R.id.iv_row6_one2, R.id.iv_row6_one3
            , R.id.iv_row7_one1, R.id.iv_row7_one2, R.id.iv_row7_one3
            -> {
                // Remembered so that the keypad's choice lands in the tapped cell.
                clickedView = v as ImageView
                showKeypad()

            }
            R.id.iv_moreapps -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"))
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout first, then appObject, screenWidth and the animation, because bindViews and
        // generateQuestion use them.
        setContentView(R.layout.big_division_two)
        appObject = application as MainTTSApplication
        screenWidth = resources.displayMetrics.widthPixels

        // Must be loaded before generateQuestion, because showBlinkingBlank assigns this lateinit
        // field.
        myFadeInAnimation = AnimationUtils.loadAnimation(baseContext, R.anim.animationblink)

        bindViews()

        appObject.helper?.show(this)

        val sound = appObject.isSoundEnabled
        dlgClose = ExitDialog(this, this, false, sound)

        // The banner is created only when isSoundEnabled is true; otherwise adView stays null and
        // the ?. calls in the lifecycle methods do nothing.
        if (appObject.isSoundEnabled) {
            adView = AdBanner(this, false)
            llAds.addView(adView!!.getAdView())
        }

        generateQuestion()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Drops a next question still pending after a celebration, so it does not run on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        adView?.destroy()
        dlgClose.destroy()
    }

    public override fun onPause() {
        super.onPause()
        adView?.pause()
        dlgClose.pause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
        dlgClose.resume()
    }

    override fun onBackPressed() {
        // super is not called, so the activity closes only when the exit dialog is confirmed.
        showExitDialog()
        return
    }

}
