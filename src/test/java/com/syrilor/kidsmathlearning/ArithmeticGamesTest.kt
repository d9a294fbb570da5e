/*
 * Drives the addition, subtraction and multiplication screens through Robolectric. Operands are
 * read from each cell's tag or black digit image, and answers go in through the keypad dialog that
 * an answer cell opens. Each game's digit count comes from shared preferences written before
 * openFromMenu starts the screen. A right digit shows its green image and a wrong one its red
 * image. After a full answer the main looper is advanced 2 s, and a blank first answer cell marks
 * the next question.
 */
package com.syrilor.kidsmathlearning

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ArithmeticGamesTest {
    /**
     * Indexed by digit: keys[d] is the keypad button for d, and each drawable array below maps a
     * digit to its image in one state.
     */
    private val keys = intArrayOf(R.id.no0, R.id.no1, R.id.no2, R.id.no3, R.id.no4, R.id.no5, R.id.no6, R.id.no7, R.id.no8, R.id.no9)
    /**
     * Answer cells from the ones upward; solve puts the i-th digit from the right into index i.
     */
    private val answerCells = intArrayOf(R.id.row3_one, R.id.row3_two, R.id.row3_three, R.id.row3_four)
    private val black = intArrayOf(R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four,
        R.drawable.five, R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine)
    private val green = intArrayOf(R.drawable.zero_green, R.drawable.one_green, R.drawable.two_green, R.drawable.three_green,
        R.drawable.four_green, R.drawable.five_green, R.drawable.six_green, R.drawable.seven_green, R.drawable.eight_green, R.drawable.nine_green)
    private val red = intArrayOf(R.drawable.zero_red, R.drawable.one_red, R.drawable.two_red, R.drawable.three_red,
        R.drawable.four_red, R.drawable.five_red, R.drawable.six_red, R.drawable.seven_red, R.drawable.eight_red, R.drawable.nine_red)
    /**
     * Holds only zero to eight, because the test indexes it with a digit lowered by one.
     */
    private val crossed = intArrayOf(R.drawable.zero_cross, R.drawable.one_cross, R.drawable.two_cross, R.drawable.three_cross,
        R.drawable.four_cross, R.drawable.five_cross, R.drawable.six_cross, R.drawable.seven_cross, R.drawable.eight_cross)

    /**
     * commit writes synchronously, so the screen opened next reads the new value.
     */
    private fun setPref(key: String, value: String) =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The resource id the cell's drawable was created from, compared against the digit arrays.
     */
    private fun res(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Operand cells keep their digit as the tag; this throws if a cell has no tag.
     */
    private fun tag(a: Activity, id: Int) = a.findViewById<View>(id).tag.toString().toInt()

    // Digit shown by an operand cell (black digit image)
    private fun shown(a: Activity, id: Int) = black.indexOf(res(a, id)).also { assertTrue(it >= 0) }

    // Taps an operand cell: the dialog it opens shows the times table of the digit the cell shows
    private fun assertTimesTableOf(a: Activity, cell: Int) {
        a.findViewById<View>(cell).performClick()
        val table = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(table.isShowing)
        val tv = table.findViewById<TextView>(R.id.tvtable)
        assertNotNull(tv)
        // The expected text comes from the application's own buildTimesTable, so this checks that
        // the right digit's table is shown, not how the table is formatted.
        assertEquals((a.application as MainTTSApplication).buildTimesTable(shown(a, cell)), tv.text.toString())
        table.dismiss()
        idle()
    }

    // Taps an answer cell and picks a digit on the keypad dialog it opens
    private fun enter(a: Activity, cell: Int, digit: Int) {
        a.findViewById<View>(cell).performClick()
        // The latest dialog is the keypad just opened, and after any key it must be closed.
        val keypad = ShadowDialog.getLatestDialog()
        assertTrue(keypad.isShowing)
        keypad.findViewById<View>(keys[digit]).performClick()
        assertFalse(keypad.isShowing)
    }

    // Enters the answer digit by digit from the ones, each turns green; a new question follows 2 s later
    private fun solve(a: Activity, value: Int, len: Int = 1, afterOnes: () -> Unit = {}) {
        // Example: value 7 with len 2 pads to "07", which reversed is "70", so 7 goes into the
        // ones cell and 0 into the tens.
        value.toString().padStart(len, '0').reversed().forEachIndexed { i, c ->
            enter(a, answerCells[i], c - '0')
            assertEquals(green[c - '0'], res(a, answerCells[i]))
            // afterOnes runs once the ones digit is accepted, so a carry mark can be checked
            // before the tens digit is entered.
            if (i == 0) afterOnes()
        }
        // Advances the clock past the 2 s delay, so the next question is in place when solve
        // returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(R.drawable.blank_digit, res(a, R.id.row3_one))
    }

    @Test
    fun additionOfOneTwoAndThreeDigitsIsAcceptedWithCarry() {
        for (d in 1..3) {
            setPref("BIG_ADD_DIGIT", "$d")
            val a = openFromMenu(R.id.addition)
            assertTrue(a is BigMainAddition)
            // Extra cells exist only in the matching layout: a second operand column from two
            // digits up, and a fourth answer cell only at three.
            assertEquals(d >= 2, a.findViewById<View>(R.id.row1_two) != null)
            assertEquals(d == 3, a.findViewById<View>(R.id.row3_four) != null)
            val row1 = intArrayOf(R.id.row1_one, R.id.row1_two, R.id.row1_three).take(d)
            val row2 = intArrayOf(R.id.row2_one, R.id.row2_two, R.id.row2_three).take(d)
            var carried = false
            for (q in 0 until 40) {
                // Row cells run from the ones leftward, so reversing gives the number in normal
                // order: ones tag 3 and tens tag 5 read as 53.
                val x = row1.reversed().joinToString("") { "${tag(a, it)}" }.toInt()
                val y = row2.reversed().joinToString("") { "${tag(a, it)}" }.toInt()
                if (q == 0) {
                    // On the first question only, a digit one above the right ones digit goes in
                    // first and must turn red; the right digit later replaces it in the same cell.
                    val wrong = (x + y + 1) % 10
                    enter(a, R.id.row3_one, wrong)
                    assertEquals(red[wrong], res(a, R.id.row3_one))
                }
                // A carry happens when the ones digits sum past 9, as in 7 + 5 = 12.
                val carry = x % 10 + y % 10 > 9
                solve(a, x + y) {
                    if (d > 1) {
                        // After the ones digit is entered, the carry cell row0_two holds tag 1
                        // exactly when there was a carry, and then it shows a blue one.
                        assertEquals(carry, tag(a, R.id.row0_two) == 1)
                        if (carry) assertEquals(R.drawable.one_blue, res(a, R.id.row0_two))
                    }
                }
                carried = carry
                // One digit has no carry to wait for; otherwise questions repeat until one with a
                // carry has been solved, up to 40 of them.
                if (d == 1 || carry) break
            }
            assertTrue(d == 1 || carried)
        }
    }

    @Test
    fun subtractionNeedsTheBorrowDialogBeforeTheDifferenceIsAccepted() {
        val a = openFromMenu(R.id.subtraction)
        assertTrue(a is BigMainSubtraction)
        var borrowed = false
        for (q in 0 until 40) {
            // Two-digit operands are rebuilt from their cell tags as tens times ten plus ones.
            val top = tag(a, R.id.row1_two) * 10 + tag(a, R.id.row1_one)
            val bottom = tag(a, R.id.row2_two) * 10 + tag(a, R.id.row2_one)
            // No borrow is needed when the top ones digit is at least the bottom one, so such
            // questions are solved directly and the loop moves on.
            if (top % 10 >= bottom % 10) {
                solve(a, top - bottom, 2)
                continue
            }
            // Without the borrow the answer cell is off and a wrong digit turns red
            assertFalse(a.findViewById<View>(R.id.row3_one).isEnabled)
            val wrong = (top - bottom + 1) % 10
            enter(a, R.id.row3_one, wrong)
            assertEquals(red[wrong], res(a, R.id.row3_one))
            // After a wrong ones digit, tapping the tens cell opens no keypad.
            a.findViewById<View>(R.id.row3_two).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)

            // Tapping the top ones digit asks whether to borrow, and Yes writes the borrowed
            // values into the borrow row.
            a.findViewById<View>(R.id.row1_one).performClick()
            val borrow = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(a.getString(R.string.app_sub_borrow), shadowOf(borrow).message.toString())
            borrow.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // Example: for top 52, borrow0_one becomes 12 and borrow0_two becomes 4.
            assertEquals(10 + top % 10, tag(a, R.id.borrow0_one))
            assertEquals(top / 10 - 1, tag(a, R.id.borrow0_two))
            assertTrue(a.findViewById<View>(R.id.row3_one).isEnabled)
            solve(a, top - bottom, 2)
            borrowed = true
            break
        }
        assertTrue(borrowed)

        // Three digits, the ones borrow from the tens and the tens then from the hundreds
        setPref("BIG_SUB_DIGIT", "3")
        val b = openFromMenu(R.id.subtraction)
        fun yes() {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Reads the given cells' tags as digits from left to right, so n(three, two, one) gives
        // the three-digit number.
        fun n(vararg cells: Int) = cells.fold(0) { acc, c -> acc * 10 + tag(b, c) }
        // The wanted question has ones that must borrow and a top tens digit from 1 up to the
        // bottom tens digit. After lending one, the tens digit is below the bottom tens, so it has
        // to borrow from the hundreds.
        fun fits() = n(R.id.row1_one) < n(R.id.row2_one) && n(R.id.row1_two) in 1..n(R.id.row2_two)
        for (q in 0 until 200) {
            if (fits()) break
            // Refresh asks for confirmation and Yes draws a new question; at most 200 draws are
            // tried.
            b.findViewById<View>(R.id.iv_mix_refresh).performClick()
            yes()
        }
        assertTrue(fits())
        val diff = n(R.id.row1_three, R.id.row1_two, R.id.row1_one) - n(R.id.row2_three, R.id.row2_two, R.id.row2_one)
        // The tens digit after it lends one to the ones.
        val lowered = n(R.id.row1_two) - 1
        b.findViewById<View>(R.id.row1_one).performClick()
        yes()
        enter(b, R.id.row3_one, diff % 10)
        // Tapping the lowered tens digit in the borrow row asks to borrow from the hundreds. Yes
        // puts 10 plus the lowered digit into borrow1_two and shows the lowered digit crossed out.
        b.findViewById<View>(R.id.borrow0_two).performClick()
        yes()
        assertEquals(10 + lowered, tag(b, R.id.borrow1_two))
        // diff / 10 % 10 is the tens digit of the difference: 347 - 159 = 188 gives 8, from 13 - 5
        // after the borrows.
        enter(b, R.id.row3_two, diff / 10 % 10)
        assertEquals(green[diff / 10 % 10], res(b, R.id.row3_two))
        assertEquals(crossed[lowered], res(b, R.id.borrow0_two))
    }

    @Test
    fun oneDigitMultiplicationShowsTimesTableAndAcceptsProduct() {
        setPref("BIG_MUL_DIGIT", "1")
        val a = openFromMenu(R.id.multiplication)
        // Checks the exact class, because the two-digit game is a subclass of BigMainMulti and an
        // is check would accept it too.
        assertEquals(BigMainMulti::class.java, a.javaClass)
        val x = shown(a, R.id.row1_one)
        val y = shown(a, R.id.row2_one)
        assertTimesTableOf(a, R.id.row1_one)

        solve(a, x * y)
        // New questions through the reset dialog: each operand of 0..9 comes up, 8 and 9 too
        val seen = HashSet<Int>()
        repeat(100) {
            seen += shown(a, R.id.row1_one)
            seen += shown(a, R.id.row2_one)
            a.findViewById<View>(R.id.iv_mix_refresh).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Fails if some digit from 0 to 9 never came up as an operand; shown has already asserted
        // that each operand is a black digit image.
        assertEquals((0..9).toSet(), seen)
    }

    @Test
    fun twoDigitMultiplicationRefusesWrongDigitAndAcceptsProduct() {
        // No preference is set here, and with the default setting the two-digit game opens.
        val a = openFromMenu(R.id.multiplication)
        assertTrue(a is BigMainMultiTwoDigits)
        val x = shown(a, R.id.row1_two) * 10 + shown(a, R.id.row1_one)
        val y = shown(a, R.id.row2_two) * 10 + shown(a, R.id.row2_one)
        // Both operands have a non-zero tens digit.
        assertTrue(x >= 10 && y >= 10)
        for (cell in intArrayOf(R.id.row1_one, R.id.row1_two, R.id.row2_one, R.id.row2_two)) assertTimesTableOf(a, cell)

        val wrong = (x * y + 1) % 10
        enter(a, R.id.row3_one, wrong)
        assertEquals(red[wrong], res(a, R.id.row3_one))
        a.findViewById<View>(R.id.row3_two).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Two seconds after a wrong digit, the red digit is still shown, so a wrong answer does
        // not start a new question.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(red[wrong], res(a, R.id.row3_one))

        solve(a, x * y)
        // After the new question, both tens digits are again non-zero.
        assertTrue(shown(a, R.id.row1_two) >= 1 && shown(a, R.id.row2_two) >= 1)
    }
}
