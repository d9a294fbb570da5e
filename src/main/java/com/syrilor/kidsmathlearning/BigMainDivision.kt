/*
 * Runs a long-division drill in which a random dividend from 100 to 999 is divided by a divisor
 * from 1 to 9, and the child fills in the written working one cell at a time. newProblem clears
 * the 8-by-3 grid of ImageViews, computes the quotient and remainder, draws the dividend and
 * divisor, and makes the first quotient cell blink. Tapping a blinking cell stores it in
 * clickedView and opens a digit keypad; the chosen digit goes through setSelectedDigit into
 * checkAnswer. checkAnswer either blackens and disables the cell and reveals the next one, or
 * turns it red and leaves it open. Each cell's tag holds its digit ("-" when empty), and later
 * steps rebuild partial differences from earlier tags, so cells are confirmed in the order
 * checkAnswer reveals them.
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
 * Acts as the click listener for every grid cell and button, and as the DialogCallback for the
 * reset and exit dialog.
 */
class BigMainDivision : AppCompatActivity(), View.OnClickListener, DialogCallback {

    private lateinit var appObject: MainTTSApplication
    private lateinit var llMain: LinearLayout
    /**
     * Created only when sound is enabled in onCreate and null otherwise, which is why the
     * lifecycle methods check it before use.
     */
    private var adBanner: AdBanner? = null
    /**
     * Width in pixels, read once in onCreate; showKeypad sizes the keypad dialog from it.
     */
    private var screenWidth = 0

    //*************ROW 0 */
    private lateinit var ivRow0One1: ImageView //hundered
    private lateinit var ivRow0One2: ImageView //ten
    private lateinit var ivRow0One3: ImageView //one
    /**
     * Shows the divisor digit; tapping it opens the current divisor's times table through
     * showTable.
     */
    private lateinit var ivDevideBy: ImageView

    //*************ROW 1 */
    private lateinit var ivRow1One1: ImageView //hundered
    private lateinit var ivRow1One2: ImageView //ten
    private lateinit var ivRow1One3: ImageView //one
    /**
     * Holds the dividend's hundreds, tens and ones digits as strings; newProblem points it at
     * numberAnswerSrc, so both fields share one array that is overwritten for each problem.
     */
    private var numberQuestionArr = arrayOf("","","")
    /**
     * The divisor is 1 to 9, so only index 0 is filled and drawn.
     */
    private var divisorArr = arrayOf("","")

    //*************ROW 2 */
    private lateinit var ivRow2One1: ImageView //hundered
    private lateinit var ivRow2One2: ImageView //ten
    private lateinit var ivRow2One3: ImageView //one
    private lateinit var ivRow2Minus: ImageView
    private lateinit var llRow1Line: LinearLayout

    //*************ROW 3 */
    private lateinit var ivRow3One1: ImageView //hundered
    private lateinit var ivRow3One2: ImageView //ten
    private lateinit var ivRow3One3: ImageView //one
    private lateinit var llRow2Line: LinearLayout

    //*************ROW 4 */
    private lateinit var ivRow4One1: ImageView //hundered
    private lateinit var ivRow4One2: ImageView //ten
    private lateinit var ivRow4One3: ImageView //one
    private lateinit var ivRow4Minus: ImageView
    private lateinit var llRow3Line: LinearLayout

    //*************ROW 5 */
    private lateinit var ivRow5One1: ImageView //hundered
    private lateinit var ivRow5One2: ImageView //ten
    private lateinit var ivRow5One3: ImageView //one

    //*************ROW 6 */
    private lateinit var ivRow6One1: ImageView //hundered
    private lateinit var ivRow6One2: ImageView //ten
    private lateinit var ivRow6One3: ImageView //one
    private lateinit var ivRow6Minus: ImageView

    //*************ROW 7 */
    private lateinit var ivRow7One1: ImageView //hundered
    private lateinit var ivRow7One2: ImageView //ten
    private lateinit var ivRow7One3: ImageView //one

    private lateinit var ivMixRefresh: ImageView
    private lateinit var tvMixHeader: TextView
    private lateinit var ivMoreApps: ImageView
    private lateinit var llAds: LinearLayout

    /**
     * The grid cell whose keypad is open; it is set in onClick before showKeypad, and
     * setSelectedDigit and checkAnswer read it to decide which step is being answered.
     */
    private lateinit var clickedView: ImageView

    private lateinit var dlgClose: ExitDialog
    /**
     * Main-thread handler that carries the delayed newProblem call from celebrateCorrect; clearing
     * it in onResetConfirmed and onDestroy keeps a queued problem from running after a reset or
     * after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One blink animation, loaded once and attached by showBlankDigit to whichever cell is waiting
     * for input.
     */
    private lateinit var myFadeInAnimation: Animation

    /**
     * problemNumber is the dividend and divisor the one-digit divisor; newProblem zeroes and then
     * refills both.
     */
    private var problemNumber = 0
    private var divisor = 0
    private var maxNumber = 0

    /**
     * Integer quotient and remainder of problemNumber by divisor; for example, 156 by 7 gives 22
     * and 2.
     */
    private var quotient = 0
    private var remainder = 0

    /**
     * Backing arrays for the working arrays above; newProblem assigns references rather than
     * copies, so writes to numberQuestionArr and the others land in these arrays too.
     */
    private var numberAnswerSrc = arrayOf("","","")
    private var divisorAnswerSrc = arrayOf("","")
    private var quotientAnswerArr = arrayOf("","","")
    private var remainderArr = arrayOf("","")
    private var quotientAnswerSrc = arrayOf("","","")
    private var remainderSrc = arrayOf("","")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.big_division_three)

        appObject = application as MainTTSApplication

        screenWidth = resources.displayMetrics.widthPixels


        // Loaded before newProblem runs, so the animation is ready when the first blank cell is
        // shown.
        myFadeInAnimation = AnimationUtils.loadAnimation(baseContext, R.anim.animationblink)

        // Must run before newProblem and before any listener fires, because every grid view is
        // lateinit and clearAllCells touches all of them.
        bindViews()

        appObject.helper?.show(this@BigMainDivision)

        // Created before newProblem and before the lifecycle callbacks, which all call dlgClose
        // without a check.
        dlgClose = ExitDialog(this, this, false,
            appObject.isSoundEnabled
        )

        if (appObject.isSoundEnabled) {
            adBanner = AdBanner(this, false)
            llAds.addView(adBanner!!.getAdView())
        }
        // Starts the first problem; later ones come from onResetConfirmed or from
        // celebrateCorrect.
        newProblem()

    }

    /**
     * Looks up the fixed views and attaches this activity as the listener for every grid cell, the
     * divisor, the refresh button and the more-apps button. Whether a cell can be tapped is then
     * governed by isEnabled, which clearAllCells, showBlankDigit and disableView toggle.
     */
    private fun bindViews() {
        llAds = findViewById(R.id.ll_ads)
        llMain = findViewById(R.id.ll_main)

        ivDevideBy = findViewById(R.id.iv_devide_by)
        ivRow2Minus= findViewById(R.id.iv_row2_minus)
        ivRow4Minus= findViewById(R.id.iv_row4_minus)
        ivRow6Minus= findViewById(R.id.iv_row6_minus)
        llRow1Line= findViewById(R.id.ll_row1_line)
        llRow2Line= findViewById(R.id.ll_row2_line)
        llRow3Line= findViewById(R.id.ll_row3_line)
        ivRow0One1 = findViewById(R.id.iv_row0_one1)
        ivRow0One2 = findViewById(R.id.iv_row0_one2)
        ivRow0One3 = findViewById(R.id.iv_row0_one3)
        ivRow1One1 = findViewById(R.id.iv_row1_one1)
        ivRow1One2 = findViewById(R.id.iv_row1_one2)
        ivRow1One3 = findViewById(R.id.iv_row1_one3)
        ivRow2One1 = findViewById(R.id.iv_row2_one1)
        ivRow2One2 = findViewById(R.id.iv_row2_one2)
        ivRow2One3 = findViewById(R.id.iv_row2_one3)
        ivRow3One1 = findViewById(R.id.iv_row3_one1)
        ivRow3One2 = findViewById(R.id.iv_row3_one2)
        ivRow3One3 = findViewById(R.id.iv_row3_one3)
        ivRow4One1 = findViewById(R.id.iv_row4_one1)
        ivRow4One2 = findViewById(R.id.iv_row4_one2)
        ivRow4One3 = findViewById(R.id.iv_row4_one3)
        ivRow5One1 = findViewById(R.id.iv_row5_one1)
        ivRow5One2 = findViewById(R.id.iv_row5_one2)
        ivRow5One3 = findViewById(R.id.iv_row5_one3)
        ivRow6One1 = findViewById(R.id.iv_row6_one1)
        ivRow6One2 = findViewById(R.id.iv_row6_one2)
        ivRow6One3 = findViewById(R.id.iv_row6_one3)
        ivRow7One1 = findViewById(R.id.iv_row7_one1)
        ivRow7One2 = findViewById(R.id.iv_row7_one2)
        ivRow7One3 = findViewById(R.id.iv_row7_one3)

        ivDevideBy.setOnClickListener(this@BigMainDivision)
        ivRow0One1.setOnClickListener(this@BigMainDivision)
        ivRow0One2.setOnClickListener(this@BigMainDivision)
        ivRow0One3.setOnClickListener(this@BigMainDivision)
        ivRow1One1.setOnClickListener(this@BigMainDivision)
        ivRow1One2.setOnClickListener(this@BigMainDivision)
        ivRow1One3.setOnClickListener(this@BigMainDivision)
        ivRow2One1.setOnClickListener(this@BigMainDivision)
        ivRow2One2.setOnClickListener(this@BigMainDivision)
        ivRow2One3.setOnClickListener(this@BigMainDivision)
        ivRow3One1.setOnClickListener(this@BigMainDivision)
        ivRow3One2.setOnClickListener(this@BigMainDivision)
        ivRow3One3.setOnClickListener(this@BigMainDivision)
        ivRow4One1.setOnClickListener(this@BigMainDivision)
        ivRow4One2.setOnClickListener(this@BigMainDivision)
        ivRow4One3.setOnClickListener(this@BigMainDivision)
        ivRow5One1.setOnClickListener(this@BigMainDivision)
        ivRow5One2.setOnClickListener(this@BigMainDivision)
        ivRow5One3.setOnClickListener(this@BigMainDivision)
        ivRow6One1.setOnClickListener(this@BigMainDivision)
        ivRow6One2.setOnClickListener(this@BigMainDivision)
        ivRow6One3.setOnClickListener(this@BigMainDivision)
        ivRow7One1.setOnClickListener(this@BigMainDivision)
        ivRow7One2.setOnClickListener(this@BigMainDivision)
        ivRow7One3.setOnClickListener(this@BigMainDivision)

        tvMixHeader = findViewById(R.id.tv_mix_header)

        ivMixRefresh = findViewById(R.id.iv_mix_refresh)
        ivMixRefresh.setOnClickListener(this@BigMainDivision)

        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivMoreApps.setOnClickListener(this@BigMainDivision)

        //set string
        tvMixHeader.text = resources.getString(R.string.app_div)

    }

    /**
     * Judges the digit just entered for clickedView against the expected digit of that step of the
     * division. A right answer confirms the cell with markBlack and reveals the next cell with
     * showBlankDigit; a wrong one calls markRed and leaves the cell enabled for another try.
     * Quotient and product cells are checked against quotientAnswerArr and divisor. Difference and
     * bring-down cells are checked against tags of confirmed cells, so a tag is read only after
     * its cell is fixed. The branches below are traced with 156 ÷ 7, whose quotient digits are 0,
     * 2, 2.
     */
    private fun checkAnswer(selectedValue : Int){

        when (clickedView.id) {
            // First quotient digit; for 156 ÷ 7 it is 0, because newProblem pads the quotient when
            // the divisor exceeds the hundreds digit. A right answer reveals the first product
            // cell, under the hundreds column.
            R.id.iv_row0_one1 -> {
                if (selectedValue == quotientAnswerArr[0].toInt()) {
                    markBlack(ivRow0One1)
                    showBlankDigit(ivRow2One1)
                } else markRed(ivRow0One1)
            }
            R.id.iv_row0_one2 -> {
                if (selectedValue == quotientAnswerArr[1].toInt()) {
                    markBlack(ivRow0One2)
                    // A two-digit product fills the hundreds and tens columns of row 4, and a
                    // one-digit product fills only the tens column. For 156 ÷ 7 the digit 2 gives
                    // 14, so ivRow4One1 is shown; for 845 ÷ 4 the digit 1 gives 4, so ivRow4One2
                    // is shown.
                    if (quotientAnswerArr[1].toInt() * divisor >= 10)
                        showBlankDigit(ivRow4One1)
                    else showBlankDigit(ivRow4One2)

                } else markRed(ivRow0One2)
            }
            R.id.iv_row0_one3 -> {
                if (selectedValue == quotientAnswerArr[2].toInt()) {
                    markBlack(ivRow0One3)
                    // Same placement for the third product, one column to the right: 14 opens the
                    // tens cell of row 6, and a one-digit product opens the ones cell.
                    if (quotientAnswerArr[2].toInt() * divisor >= 10)
                        showBlankDigit(ivRow6One2)
                    else showBlankDigit(ivRow6One3)

                } else markRed(ivRow0One3)
            }
            // First product: 0 × 7 = 0. This product never exceeds the hundreds digit, so it is a
            // single digit and its first character is the whole value. A right answer shows the
            // first minus sign and rule.
            R.id.iv_row2_one1 -> {
                val multipleString1 = (quotientAnswerArr[0].toInt() * divisor).toString()
                if (multipleString1.substring(0, 1).toInt() == selectedValue) {
                    ivRow2Minus.visibility = View.VISIBLE
                    llRow1Line.visibility = View.VISIBLE
                    markBlack(ivRow2One1)
                    showBlankDigit(ivRow3One1)

                } else markRed(ivRow2One1)
            }

            // First difference, hundreds digit minus product: 1 - 0 = 1 for 156 ÷ 7. Confirming it
            // reveals the cell for bringing down the tens digit and draws the arrow above that
            // cell.
            R.id.iv_row3_one1 -> {
                val multipleInt1 = quotientAnswerArr[0].toInt() * divisor
                val minusInt1 = numberQuestionArr[0].toInt() - multipleInt1
                val minusString1 = minusInt1.toString()

                if (selectedValue == minusString1.substring(0, 1).toInt()) {
                    markBlack(ivRow3One1)
                    showBlankDigit(ivRow3One2)
                    ivRow2One2.setImageResource(R.drawable.down_arrow)

                } else markRed(ivRow3One1)
            }
            // Bring-down step: the child copies the dividend's tens digit from the tag that
            // setDigitImage gave ivRow1One2, which is 5 for 156. The second quotient digit is
            // revealed next.
            R.id.iv_row3_one2 -> {
                val ten1TagValue = ivRow1One2.tag.toString().toInt()

                if (selectedValue == ten1TagValue) {
                    markBlack(ivRow3One2)
                    showBlankDigit(ivRow0One2)

                } else markRed(ivRow3One2)
            }

            // Tens digit of the second product, opened only when that product has two digits: 2 ×
            // 7 = 14 expects 1.
            R.id.iv_row3_one3,R.id.iv_row4_one1 -> {
                val multipleString2 = (quotientAnswerArr[1].toInt() * divisor).toString()
                if (multipleString2.substring(0, 1).toInt() == selectedValue) {
                    markBlack(ivRow4One1)
                    showBlankDigit(ivRow4One2)

                } else markRed(ivRow4One1)
            }
            R.id.iv_row4_one2 -> {
                val multipleInt2 = quotientAnswerArr[1].toInt() * divisor
                // Takes the ones digit of the second product: the only character when the product
                // is below 10, otherwise the second character. So 14 expects 4, and 4 also expects
                // 4. A right answer draws the second minus sign and rule and opens column 2 of the
                // second difference.
                val multipleString2 = if(multipleInt2 < 10) multipleInt2.toString().substring(0,1)
                else multipleInt2.toString().substring(1,2)
                if (multipleString2.toInt() == selectedValue) {
                    ivRow4Minus.visibility = View.VISIBLE
                    llRow2Line.visibility = View.VISIBLE
                    markBlack(ivRow4One2)
                    showBlankDigit(ivRow5One2)
                } else markRed(ivRow4One2)
            }
            R.id.iv_row5_one1 -> {
                // Leading digit of the second difference, opened only after its column-2 digit.
                // smallNo1 joins the first difference and the brought-down digit (1 and 5 give
                // 15). multiplyNo2 joins the product cells and skips ivRow4One1 while its tag is
                // still "-".
                val smallNo1 = ivRow3One1.tag.toString() + ivRow3One2.tag.toString()
                val multiplyNo2 = if(ivRow4One1.tag.toString() != "-") ivRow4One1.tag.toString() + ivRow4One2.tag.toString()
                else ivRow4One2.tag.toString()
                val minusAns2 = smallNo1.toInt() - multiplyNo2.toInt()
                // Pads with a zero under a two-digit product so the difference keeps two columns:
                // 15 - 14 = 1 becomes "01", making this cell expect 0.
                val minusAns2String = if(multiplyNo2.length > 1 && minusAns2.toString().length == 1) "0"+minusAns2.toString() else minusAns2.toString()

                if (minusAns2String.substring(0,1).toInt()  == selectedValue) {
                    markBlack(ivRow5One1)
                    showBlankDigit(ivRow5One3)

                    ivRow2One3.setImageResource(R.drawable.down_line)
                    ivRow3One3.setImageResource(R.drawable.down_line)
                    ivRow4One3.setImageResource(R.drawable.down_arrow)
                } else markRed(ivRow5One1)
            }
            // Column-2 digit of the second difference, built exactly as in the branch above; this
            // cell is opened first.
            R.id.iv_row5_one2 -> {
                val smallNo1 = ivRow3One1.tag.toString() + ivRow3One2.tag.toString()
                val multiplyNo2 = if(ivRow4One1.tag.toString() != "-") ivRow4One1.tag.toString() + ivRow4One2.tag.toString()
                else ivRow4One2.tag.toString()
                val minusAns2 = smallNo1.toInt() - multiplyNo2.toInt()
                val minusAns2String = if(multiplyNo2.length > 1 && minusAns2.toString().length == 1) "0"+minusAns2.toString() else minusAns2.toString()

                // When the product has one digit, the difference is a single digit in column 2;
                // for 845 ÷ 4, "04" - 4 = 0. It is checked from the first character. The flow then
                // skips ivRow5One1 and goes straight to bringing down the ones digit, drawing the
                // down lines and arrow in column 3.
                if (minusAns2 < 10 && multiplyNo2.length == 1) {
                    if (minusAns2String.substring(0,1).toInt()  == selectedValue) {
                        markBlack(ivRow5One2)
                        showBlankDigit(ivRow5One3)

                        ivRow2One3.setImageResource(R.drawable.down_line)
                        ivRow3One3.setImageResource(R.drawable.down_line)
                        ivRow4One3.setImageResource(R.drawable.down_arrow)
                    } else markRed(ivRow5One2)
                }
                else {
                    // Otherwise the string has two characters and column 2 holds the second: "01"
                    // expects 1. ivRow5One1 is then revealed for the leading digit.
                    if (minusAns2String.substring(1,2).toInt()  == selectedValue) {
                        markBlack(ivRow5One2)
                        showBlankDigit(ivRow5One1)
                    } else markRed(ivRow5One2)
                }
            }
            // Brings down the dividend's ones digit from ivRow1One3's tag (6 for 156), then
            // reveals the third quotient digit.
            R.id.iv_row5_one3 -> {
                val one1TagValue = ivRow1One3.tag.toString().toInt()

                if (selectedValue == one1TagValue) {
                    markBlack(ivRow5One3)
                    showBlankDigit(ivRow0One3)

                } else markRed(ivRow5One3)
            }
            // Tens digit of the third product, opened only when that product has two digits; 2 × 7
            // = 14 expects 1.
            R.id.iv_row6_one2 -> {
                val multipleString3 = (quotientAnswerArr[2].toInt() * divisor).toString()

                if (multipleString3.substring(0, 1).toInt() == selectedValue) {
                    markBlack(ivRow6One2)
                    showBlankDigit(ivRow6One3)

                } else markRed(ivRow6One2)
            }
            // Ones digit of the third product, chosen as in the second-product branch. A right
            // answer draws the last minus sign and rule and opens the ones cell of the final
            // difference.
            R.id.iv_row6_one3 -> {
                val multipleInt3 = quotientAnswerArr[2].toInt() * divisor
                val multipleString3 = if(multipleInt3 < 10) multipleInt3.toString().substring(0,1)
                else multipleInt3.toString().substring(1,2)
                if (multipleString3.toInt() == selectedValue) {
                    llRow3Line.visibility = View.VISIBLE
                    markBlack(ivRow6One3)
                    ivRow6Minus.visibility = View.VISIBLE
                    showBlankDigit(ivRow7One3)
                } else markRed(ivRow6One3)
            }
            // Leading digit of the final difference, which is the remainder. smallNo3 joins
            // columns 2 and 3 of row 5 (1 and 6 give 16) and multiplyNo3 is the third product
            // (14). So 16 - 14 = 2 pads to "02", this cell expects 0, and a right answer finishes
            // the problem.
            R.id.iv_row7_one2 -> {
                val smallNo3 = ivRow5One2.tag.toString() + ivRow5One3.tag.toString()
                val multiplyNo3 = if(ivRow6One2.tag.toString() != "-") ivRow6One2.tag.toString() + ivRow6One3.tag.toString()
                else ivRow6One3.tag.toString()
                val minusAns3 = smallNo3.toInt() - multiplyNo3.toInt()
                val minusAns3String = if(multiplyNo3.length > 1 && minusAns3.toString().length == 1) "0"+minusAns3.toString() else minusAns3.toString()

                if (minusAns3String.substring(0,1).toInt()  == selectedValue) {
                    markBlack(ivRow7One2)
                    celebrateCorrect()
                } else markRed(ivRow7One2)
            }
            // Ones digit of the final difference, computed as in the branch above and opened
            // first.
            R.id.iv_row7_one3 -> {
                val smallNo3 = ivRow5One2.tag.toString() + ivRow5One3.tag.toString()
                val multiplyNo3 = if(ivRow6One2.tag.toString() != "-") ivRow6One2.tag.toString() + ivRow6One3.tag.toString()
                else ivRow6One3.tag.toString()
                val minusAns3 = smallNo3.toInt() - multiplyNo3.toInt()
                val minusAns3String = if(multiplyNo3.length > 1 && minusAns3.toString().length == 1) "0"+minusAns3.toString() else minusAns3.toString()
                // With a one-digit product, the difference is a single digit and this cell
                // completes the problem: 845 ÷ 4 ends with "05" - 4 = 1, which expects 1.
                if (minusAns3 < 10 && multiplyNo3.length == 1) {
                    if (minusAns3String.substring(0,1).toInt()  == selectedValue) {
                        markBlack(ivRow7One3)

                        celebrateCorrect()
                    } else markRed(ivRow7One3)
                }
                else {
                    // Two-character case: "02" expects 2 here, and the leading cell ivRow7One2 is
                    // revealed for the last entry.
                    if (minusAns3String.substring(1,2).toInt()  == selectedValue) {
                        markBlack(ivRow7One3)
                        showBlankDigit(ivRow7One2)
                    } else markRed(ivRow7One3)
                }
            }
        }
    }

    /**
     * Shows the dialog with the confirm and cancel labels; the final "EXIT" argument is the only
     * difference from the reset request in onClick.
     */
    private fun confirmExit() {
        val ExitYes: String = baseContext.resources.getString(R.string.exitYes)
        val ExitNo: String = baseContext.resources.getString(R.string.exitNo)

        dlgClose.show("", "", ExitYes, ExitNo, "", "EXIT")
    }

    /**
     * Inclusive bounds: nextInt(max - min + 1) yields 0 to max - min, so (100, 999) returns 100 to
     * 999 and (1, 9) returns 1 to 9.
     */
    private fun randomInRange(min: Int, max: Int): Int {
        return min + Random.nextInt(max - min + 1)
    }

    override fun onDialogCancelled() {}
    override fun onDialogDismissed() {}
    /**
     * Drops any pending newProblem from celebrateCorrect first, so a reset during the two-second
     * celebration does not produce a second new problem right after.
     */
    override fun onResetConfirmed() {
        handler.removeCallbacksAndMessages(null)
        newProblem()
    }

    override fun onExitConfirmed() {
        finish()
    }

    /**
     * Back asks for confirmation instead of closing at once; the activity finishes only in
     * onExitConfirmed.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Disabled views deliver no clicks, so the grid branch is reached only by the blinking cell
     * opened by showBlankDigit, or by a cell left red after a wrong entry.
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.iv_devide_by -> showTable(divisor.toString())

            // Refresh uses the same dialog with "RESET"; this activity starts the new problem in
            // onResetConfirmed.
            R.id.iv_mix_refresh -> {
                val ExitYes: String = baseContext.resources.getString(R.string.exitYes)
                val ExitNo: String = baseContext.resources.getString(R.string.exitNo)
                dlgClose.show("", "", ExitYes, ExitNo, "", "RESET")
            }

            R.id.iv_moreapps -> {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"))
                startActivity(viewIntent)
            }
            R.id.iv_row0_one1,R.id.iv_row0_one2,R.id.iv_row0_one3,
            R.id.iv_row1_one1,R.id.iv_row1_one2,R.id.iv_row1_one3,
            R.id.iv_row2_one1,R.id.iv_row2_one2,R.id.iv_row2_one3,
            R.id.iv_row3_one1,R.id.iv_row3_one2,R.id.iv_row3_one3,
            R.id.iv_row4_one1,R.id.iv_row4_one2,R.id.iv_row4_one3,
            R.id.iv_row5_one1,R.id.iv_row5_one2,R.id.iv_row5_one3,
            R.id.iv_row6_one1,R.id.iv_row6_one2,R.id.iv_row6_one3,
            R.id.iv_row7_one1,R.id.iv_row7_one2,R.id.iv_row7_one3 -> {
                // Remembers which cell is being answered; the keypad's digit buttons report back
                // through setSelectedDigit, which uses this field.
                clickedView = view as ImageView
                showKeypad()
            }

        }
    }

    /**
     * Clears pending callbacks so the delayed newProblem cannot run on a destroyed activity, then
     * releases the banner if one exists, and the dialog.
     */
    public override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        if (adBanner != null) adBanner!!.destroy()
        dlgClose.destroy()
    }

    /**
     * Pause and resume go to the banner only when it exists, and to the exit dialog every time.
     */
    public override fun onPause() {
        super.onPause()
        if (adBanner != null) adBanner!!.pause()
        dlgClose.pause()
    }

    public override fun onResume() {
        super.onResume()
        if (adBanner != null) adBanner!!.resume()
        dlgClose.resume()
    }

    /**
     * Builds and draws a fresh problem. All cells are cleared first. The dividend and divisor are
     * then drawn through setDigitImage, which also stores their digits in the tags that later
     * checks read. Finally, only the first quotient cell is made blank and enabled.
     */
    private fun newProblem() {
        clearAllCells()

        problemNumber = 0
        divisor = 0

        maxNumber = 0
        quotient = 0
        remainder = 0

        // These assign references, so from here on the working arrays and the Src arrays are the
        // same objects and their slots are overwritten in place.
        numberQuestionArr = numberAnswerSrc
        divisorArr = divisorAnswerSrc
        quotientAnswerArr = quotientAnswerSrc
        remainderArr = remainderSrc


        maxNumber = 999
        problemNumber = randomInRange(100, maxNumber)
        divisor = randomInRange(1, 9)
        // Integer division: 156 / 7 gives a quotient of 22 and a remainder of 156 - 154 = 2.
        quotient = problemNumber / divisor
        remainder = problemNumber - (quotient * divisor)

        //FILL THE DATA
        numberQuestionArr[0] =  problemNumber.toString().substring(0,1)
        numberQuestionArr[1] =  problemNumber.toString().substring(1,2)
        numberQuestionArr[2] =  problemNumber.toString().substring(2,3)

        divisorArr[0] =  divisor.toString().substring(0,1)
        if(divisor.toString().length == 2){
            divisorArr[1] =  divisor.toString().substring(1,2)
        }

        // Makes the quotient three characters so that index 0 lines up with the hundreds column.
        // When the divisor exceeds the hundreds digit, the quotient is from 11 (100 / 9) up to 99,
        // so 22 becomes "022". Otherwise the dividend is at least 100 times the divisor and the
        // quotient already has three digits, as in 845 / 4 = 211.
        var quotientStr = quotient.toString()
        if(divisor > numberQuestionArr[0].toInt()){
            quotientStr = "0"+quotientStr
        }

        // Splits the padded quotient into per-column digits that the quotient-cell checks in
        // checkAnswer compare against.
        quotientAnswerArr[0] = quotientStr.substring(0,1)
        if(quotientStr.length <= 2) quotientAnswerArr[1] = quotientStr.substring(1,2)
        if(quotientStr.length == 3) {
            quotientAnswerArr[1] = quotientStr.substring(1,2)
            quotientAnswerArr[2] = quotientStr.substring(2,3)
        }

        // The remainder is below the divisor, so it is one digit; for 156 ÷ 7 this stores "2".
        remainderArr[0] = remainder.toString().substring(0,1)
        if(remainder.toString().length == 2){
            remainderArr[1] = remainder.toString().substring(1,2)
        }

        // These tags are read back by the bring-down checks for the tens and ones digits.
        setDigitImage(ivRow1One1,numberQuestionArr[0])
        setDigitImage(ivRow1One2,numberQuestionArr[1])
        setDigitImage(ivRow1One3,numberQuestionArr[2])

        // Drawing only the first divisor digit covers the whole divisor, since it is 1 to 9.
        setDigitImage(ivDevideBy,divisorArr[0])

        // Start of the answer chain; every other cell is opened by checkAnswer as earlier steps
        // are confirmed.
        showBlankDigit(ivRow0One1)
    }

    /**
     * Draws a digit image and writes the parsed digit into the tag. i must parse as an integer,
     * and a value outside 0 to 9 still sets the tag but changes no image.
     */
    private fun setDigitImage(imageView : ImageView, i : String ){

        imageView.tag = i.toInt().toString()
        when (i.toInt()) {
            0 -> imageView.setImageResource(R.drawable.zero)
            1 -> imageView.setImageResource(R.drawable.one)
            2 -> imageView.setImageResource(R.drawable.two)
            3 -> imageView.setImageResource(R.drawable.three)
            4 -> imageView.setImageResource(R.drawable.four)
            5 -> imageView.setImageResource(R.drawable.five)
            6 -> imageView.setImageResource(R.drawable.six)
            7 -> imageView.setImageResource(R.drawable.seven)
            8 -> imageView.setImageResource(R.drawable.eight)
            9 -> imageView.setImageResource(R.drawable.nine)
        }

    }

    /**
     * Rewards a completed problem with the helper call, a logged event, spoken praise and three
     * particle emitters with different drawables fired over llMain. It then queues the next
     * problem.
     */
    private fun celebrateCorrect() {
        appObject.helper?.show(this@BigMainDivision)
        appObject.logEvent("DIV_ONE_DGT", "Done", 1)
        val text = resources.getString(R.string.app_correct)
        appObject.speak(text)

        ParticleEmitter(this@BigMainDivision,100,R.drawable.ic_partical_yellow,2000)
            .setSpeedRange(0.2f,0.1f).oneShot(llMain,100)

        ParticleEmitter(this@BigMainDivision,100,R.drawable.ic_partical_red,2000)
            .setSpeedRange(0.2f,0.1f).oneShot(llMain,100)

        ParticleEmitter(this@BigMainDivision,100,R.drawable.ic_partical_green,2000)
            .setSpeedRange(0.2f,0.1f).oneShot(llMain,100)
        // Automatically start a new problem after 2 seconds
        handler.postDelayed({
            // Runs on the main looper 2000 ms later; onResetConfirmed and onDestroy remove it if
            // it is still pending.
            newProblem()
        }, 2000)
    }

    /**
     * Stops the blink and blocks further taps on a confirmed cell.
     */
    private fun disableView(imageView : ImageView) {
        imageView.clearAnimation()
        imageView.isEnabled = false
    }

    /**
     * Resets all 24 grid cells to a transparent image, a "-" tag, disabled and not blinking, then
     * hides the minus signs and rules. The difference checks test for the "-" tag to tell an
     * unused tens or hundreds product cell from a filled one.
     */
    private fun clearAllCells(){
        ivRow0One1.setImageResource(android.R.color.transparent)
        ivRow0One1.tag = "-"
        ivRow0One1.isEnabled = false
        ivRow0One1.clearAnimation()
        ivRow1One1.setImageResource(android.R.color.transparent)
        ivRow1One1.tag = "-"
        ivRow1One1.isEnabled = false
        ivRow1One1.clearAnimation()
        ivRow2One1.setImageResource(android.R.color.transparent)
        ivRow2One1.tag = "-"
        ivRow2One1.isEnabled = false
        ivRow2One1.clearAnimation()
        ivRow3One1.setImageResource(android.R.color.transparent)
        ivRow3One1.tag = "-"
        ivRow3One1.isEnabled = false
        ivRow3One1.clearAnimation()
        ivRow4One1.setImageResource(android.R.color.transparent)
        ivRow4One1.tag = "-"
        ivRow4One1.isEnabled = false
        ivRow4One1.clearAnimation()
        ivRow5One1.setImageResource(android.R.color.transparent)
        ivRow5One1.tag = "-"
        ivRow5One1.isEnabled = false
        ivRow5One1.clearAnimation()
        ivRow6One1.setImageResource(android.R.color.transparent)
        ivRow6One1.tag = "-"
        ivRow6One1.isEnabled = false
        ivRow6One1.clearAnimation()
        ivRow7One1.setImageResource(android.R.color.transparent)
        ivRow7One1.tag = "-"
        ivRow7One1.isEnabled = false
        ivRow7One1.clearAnimation()

        ivRow0One2.setImageResource(android.R.color.transparent)
        ivRow0One2.tag = "-"
        ivRow0One2.isEnabled = false
        ivRow0One2.clearAnimation()
        ivRow1One2.setImageResource(android.R.color.transparent)
        ivRow1One2.tag = "-"
        ivRow1One2.isEnabled = false
        ivRow1One2.clearAnimation()
        ivRow2One2.setImageResource(android.R.color.transparent)
        ivRow2One2.tag = "-"
        ivRow2One2.isEnabled = false
        ivRow2One2.clearAnimation()
        ivRow3One2.setImageResource(android.R.color.transparent)
        ivRow3One2.tag = "-"
        ivRow3One2.isEnabled = false
        ivRow3One2.clearAnimation()
        ivRow4One2.setImageResource(android.R.color.transparent)
        ivRow4One2.tag = "-"
        ivRow4One2.isEnabled = false
        ivRow4One2.clearAnimation()
        ivRow5One2.setImageResource(android.R.color.transparent)
        ivRow5One2.tag = "-"
        ivRow5One2.isEnabled = false
        ivRow5One2.clearAnimation()
        ivRow6One2.setImageResource(android.R.color.transparent)
        ivRow6One2.tag = "-"
        ivRow6One2.isEnabled = false
        ivRow6One2.clearAnimation()
        ivRow7One2.setImageResource(android.R.color.transparent)
        ivRow7One2.tag = "-"
        ivRow7One2.isEnabled = false
        ivRow7One2.clearAnimation()

        ivRow0One3.setImageResource(android.R.color.transparent)
        ivRow0One3.tag = "-"
        ivRow0One3.isEnabled = false
        ivRow0One3.clearAnimation()
        ivRow1One3.setImageResource(android.R.color.transparent)
        ivRow1One3.tag = "-"
        ivRow1One3.isEnabled = false
        ivRow1One3.clearAnimation()
        ivRow2One3.setImageResource(android.R.color.transparent)
        ivRow2One3.tag = "-"
        ivRow2One3.isEnabled = false
        ivRow2One3.clearAnimation()
        ivRow3One3.setImageResource(android.R.color.transparent)
        ivRow3One3.tag = "-"
        ivRow3One3.isEnabled = false
        ivRow3One3.clearAnimation()
        ivRow4One3.setImageResource(android.R.color.transparent)
        ivRow4One3.tag = "-"
        ivRow4One3.isEnabled = false
        ivRow4One3.clearAnimation()
        ivRow5One3.setImageResource(android.R.color.transparent)
        ivRow5One3.tag = "-"
        ivRow5One3.isEnabled = false
        ivRow5One3.clearAnimation()
        ivRow6One3.setImageResource(android.R.color.transparent)
        ivRow6One3.tag = "-"
        ivRow6One3.isEnabled = false
        ivRow6One3.clearAnimation()
        ivRow7One3.setImageResource(android.R.color.transparent)
        ivRow7One3.tag = "-"
        ivRow7One3.isEnabled = false
        ivRow7One3.clearAnimation()

        ivRow2Minus.visibility = View.INVISIBLE
        ivRow4Minus.visibility = View.INVISIBLE
        ivRow6Minus.visibility = View.INVISIBLE
        llRow1Line.visibility = View.INVISIBLE
        llRow2Line.visibility = View.INVISIBLE
        llRow3Line.visibility = View.INVISIBLE
    }

    /**
     * Redraws the cell's own entered digit in red, read from its tag; the cell stays enabled so
     * the child can choose again.
     */
    private fun markRed(imageView: ImageView) {
        applyColor(imageView, "RED")
    }

    /**
     * Redraws the digit in black and disables the cell, fixing it as a confirmed value whose tag
     * later steps may read.
     */
    private fun markBlack(imageView: ImageView) {
        applyColor(imageView, "BLACK")
        disableView(imageView)
    }

    /**
     * The tag must already hold a numeric digit, which setSelectedDigit ensures by writing it
     * before checkAnswer runs; a "-" tag would not parse.
     */
    private fun applyColor(imageView: ImageView, status: String) {
        val digit = imageView.tag.toString().toInt()
        val resId: Int = appObject.getDigitDrawable(digit, status)
        imageView.setImageResource(resId)
    }

    /**
     * Turns a cell into the current input slot: blank image, blink animation and enabled for taps.
     */
    private fun showBlankDigit(imageView : ImageView) {
        imageView.setImageResource(R.drawable.blank_digit)
        imageView.clearAnimation()
        imageView.animation = myFadeInAnimation
        imageView.isEnabled = true
    }

    /**
     * Shows the chosen digit and stores it in the tag before checkAnswer, because the colour
     * helpers and later difference checks read the digit from the tag.
     */
    private fun setSelectedDigit(imageRes: Int, value: Int) {
        clickedView.setImageResource(imageRes)
        clickedView.tag = value.toString()
        checkAnswer(value)
    }

    /**
     * Builds a new keypad dialog on every tap. Each digit button passes its drawable and value to
     * setSelectedDigit and then dismisses the dialog. Touching outside does not close it.
     */
    private fun showKeypad() {
        val inflater = LayoutInflater.from(this@BigMainDivision)
        val promptView = inflater.inflate(R.layout.big_activity_keypad, null)
        val dialog = Dialog(this@BigMainDivision, android.R.style.Theme_DeviceDefault_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(promptView)

        val wlp = dialog.window!!.attributes
        wlp.gravity = Gravity.CENTER
        // With centre gravity, y is an offset from the centre; it is taken from llRow3Line's y
        // within its parent. Width and height both come from the screen width: 1080 px gives 1026
        // by 432 px.
        wlp.y = llRow3Line.y.toInt()
        wlp.width = (screenWidth * 0.95).toInt()
        wlp.height = (screenWidth * 0.4).toInt()
        dialog.window!!.attributes = wlp

        val no0: TextView = dialog.findViewById(R.id.no0)
        val no1: TextView = dialog.findViewById(R.id.no1)
        val no2: TextView = dialog.findViewById(R.id.no2)
        val no3: TextView = dialog.findViewById(R.id.no3)
        val no4: TextView = dialog.findViewById(R.id.no4)
        val no5: TextView = dialog.findViewById(R.id.no5)
        val no6: TextView = dialog.findViewById(R.id.no6)
        val no7: TextView = dialog.findViewById(R.id.no7)
        val no8: TextView = dialog.findViewById(R.id.no8)
        val no9: TextView = dialog.findViewById(R.id.no9)

        no0.setOnClickListener {
            setSelectedDigit(R.drawable.zero,0)
            dialog.dismiss()
        }
        no1.setOnClickListener {
            setSelectedDigit(R.drawable.one,1)
            dialog.dismiss()
        }
        no2.setOnClickListener {
            setSelectedDigit(R.drawable.two,2)
            dialog.dismiss()
        }
        no3.setOnClickListener {
            setSelectedDigit(R.drawable.three,3)
            dialog.dismiss()
        }
        no4.setOnClickListener {
            setSelectedDigit(R.drawable.four,4)
            dialog.dismiss()
        }
        no5.setOnClickListener {
            setSelectedDigit(R.drawable.five,5)
            dialog.dismiss()
        }
        no6.setOnClickListener {
            setSelectedDigit(R.drawable.six,6)
            dialog.dismiss()
        }
        no7.setOnClickListener {
            setSelectedDigit(R.drawable.seven,7)
            dialog.dismiss()
        }
        no8.setOnClickListener {
            setSelectedDigit(R.drawable.eight,8)
            dialog.dismiss()
        }
        no9.setOnClickListener {
            setSelectedDigit(R.drawable.nine,9)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows the divisor's times table as text built by appObject.buildTimesTable; div must parse
     * as an integer.
     */
    private fun showTable(div: String) {
        val inflater = LayoutInflater.from(this@BigMainDivision)
        val promptView = inflater.inflate(R.layout.big_active_show_table, null)
        val tvTable: TextView = promptView.findViewById(R.id.tvtable)
        tvTable.text = appObject.buildTimesTable(div.toInt())
        val builder = AlertDialog.Builder(this@BigMainDivision, android.R.style.Theme_DeviceDefault_Dialog)
        // Setting above view to Alert Dialog
        builder.setView(promptView)
        val dialog = builder.create()
        dialog.show()

    }

}
