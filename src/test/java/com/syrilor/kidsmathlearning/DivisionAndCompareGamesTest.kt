/*
 * Plays the division, greater-less-equal and before-between-after screens, finding cells and
 * drawables by names built at run time with getIdentifier. For division, the test works out the
 * long division itself and lists each cell to fill, in order, with its expected digit. Each listed
 * cell must be blank when asked and must show the digit entered. For the compare screens, each
 * row's answer is computed from the row's numbers, and the option picked from the dialog must turn
 * green. Each game ends by advancing the main looper 2 s and checking for a fresh round.
 */
package com.syrilor.kidsmathlearning

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DivisionAndCompareGamesTest {
    /**
     * names[d] is the resource name of digit d's image; the red image adds "_red" to it.
     */
    private val names = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
    private val green = Color.rgb(8, 102, 21)

    /**
     * Fails unless openFromMenu started exactly this class, then returns the screen as that type.
     */
    private fun <T : Activity> open(button: Int, screen: Class<T>): T {
        val opened = openFromMenu(button)
        assertEquals(screen, opened.javaClass)
        return screen.cast(opened)!!
    }

    /**
     * Returns 0 when no resource has that name and type, so the lookups that use it fail.
     */
    private fun res(a: Activity, name: String, type: String) = a.resources.getIdentifier(name, type, a.packageName)

    private fun shown(v: ImageView) = shadowOf(v.drawable).createdFromResId

    // Taps a view, then the given key of the dialog it opens. No idle() here: the main looper
    // would run the celebration's particle animations and with them the clock past the 2 s.
    private fun choose(v: View, key: Int) {
        v.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(key).performClick()
    }

    // Long division of the dividend shown in row 1 (n digits) by the divisor, cell by cell
    private fun playDivision(a: Activity, n: Int) {
        // Cells are named iv_row{r}_one{c}. Row 0 holds the quotient, row 1 the dividend, and rows
        // 2i+2 and 2i+3 hold the product and remainder of step i.
        fun cell(r: Int, c: Int) = a.findViewById<ImageView>(res(a, "iv_row${r}_one$c", "id"))
        fun key(d: Int) = res(a, "no$d", "id")
        // The divisor is read from its view's tag, and the dividend digits from row 1's tags.
        val div = a.findViewById<ImageView>(R.id.iv_devide_by).tag.toString().toInt()
        val digits = (1..n).map { cell(1, it).tag.toString().toInt() }
        val steps = ArrayList<Triple<Int, Int, Int>>() // row, column, digit
        var rest = 0
        for (i in 0 until n) {
            // Example, 75 divided by 3: step 0 has part 7, q 2, p 6 and rest 1; step 1 brings down
            // 5, giving part 15, q 5, p 15 and rest 0.
            val part = rest * 10 + digits[i]
            val q = part / div
            val p = q * div
            rest = part - p
            // From the second step on, the next dividend digit is first brought down beside the
            // previous remainder.
            if (i > 0) steps.add(Triple(2 * i + 1, i + 1, digits[i]))
            steps.add(Triple(0, i + 1, q))
            // A two-digit product spills into the column to its left, and the remainder row then
            // gets a 0 there; for 15 that is 1 and 5, then 0 under the 1.
            if (p >= 10) steps.add(Triple(2 * i + 2, i, p / 10))
            steps.add(Triple(2 * i + 2, i + 1, p % 10))
            steps.add(Triple(2 * i + 3, i + 1, rest))
            if (p >= 10) steps.add(Triple(2 * i + 3, i, 0))
        }
        steps.forEachIndexed { k, (r, c, d) ->
            val v = cell(r, c)
            assertEquals("row $r col $c asked", R.drawable.blank_digit, shown(v))
            // On the second listed cell only, a digit one above the right one goes in first and
            // must show red before the right digit replaces it.
            if (k == 1) {
                choose(v, key((d + 1) % 10))
                assertEquals(res(a, names[(d + 1) % 10] + "_red", "drawable"), shown(v))
            }
            choose(v, key(d))
            assertEquals(res(a, names[d], "drawable"), shown(v))
        }
        val (r, c, _) = steps.last()
        // Before the clock moves, the first quotient cell still shows the first dividend digit
        // divided by the divisor.
        assertEquals(res(a, names[digits[0] / div], "drawable"), shown(cell(0, 1)))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(R.drawable.blank_digit, shown(cell(0, 1)))
        // After the 2 s, the cell of the last step carries the tag "-".
        assertEquals("-", cell(r, c).tag)
    }

    @Test
    fun twoDigitDivisionIsSolvedStepByStepToTheRemainder() {
        playDivision(open(R.id.division, BigMainDivisionTwo::class.java), 2)
    }

    @Test
    fun threeDigitDivisionIsSolvedStepByStepToTheRemainder() {
        // BIG_DIV_DIGIT 3 opens BigMainDivision with a three-digit dividend; with no setting, the
        // two-digit screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("BIG_DIV_DIGIT", "3").commit()
        playDivision(open(R.id.division, BigMainDivision::class.java), 3)
    }

    @Test
    fun greaterLessEqualRoundNeedsTheRightSignInEveryRow() {
        val a = open(R.id.greaterlessthen, MainGLE::class.java)
        fun tv(name: String, i: Int) = a.findViewById<TextView>(res(a, "iv_no_$name$i", "id"))
        val keys = listOf(R.id.row0_no1, R.id.row0_no2, R.id.row0_no3)
        for (i in 1..10) {
            val l = tv("before", i).text.toString().toInt()
            val r = tv("after", i).text.toString().toInt()
            // Index 0, 1 and 2 stand for >, = and < both in keys and in the string ">=<".
            val sign = if (l > r) 0 else if (l == r) 1 else 2
            val op = tv("between", i)
            assertEquals("?", op.text.toString())
            if (i == 1) {
                // The first row first gets the next sign round the list, which must show in red
                // before the right sign replaces it.
                choose(op, keys[(sign + 1) % 3])
                assertEquals(">=<"[(sign + 1) % 3].toString(), op.text.toString())
                assertEquals(Color.RED, op.currentTextColor)
            }
            choose(op, keys[sign])
            assertEquals(">=<"[sign].toString(), op.text.toString())
            assertEquals(green, op.currentTextColor)
        }
        // After 2 s, every row is back to a black question mark.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        for (i in 1..10) {
            assertEquals("?", tv("between", i).text.toString())
            assertEquals(Color.BLACK, tv("between", i).currentTextColor)
        }
    }

    @Test
    fun beforeBetweenAfterRoundIsSolvedInEveryLayout() {
        for (layout in 1..4) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("BAN_LAYOUT", "$layout").commit()
            val a = open(R.id.beforeafternumbers, MainBBA::class.java)
            fun row(i: Int) = listOf("before", "between", "after")
                .map { a.findViewById<TextView>(res(a, "iv_no_$it$i", "id")) }
            for (i in 1..10) {
                val cells = row(i)
                // The unknown cell shows "?". Layouts 1 to 3 put it first, second or third, and
                // its place is not checked for layout 4.
                val gap = cells.indexOfFirst { it.text.toString() == "?" }
                if (layout < 4) assertEquals("layout $layout", layout - 1, gap)
                // Each row holds three consecutive numbers, so answer = known + gap - known. With
                // gap 0 and the middle number 7 known, the answer is 6.
                val known = if (gap == 0) 1 else 0
                val answer = (cells[known].text.toString().toInt() + gap - known).toString()
                cells[gap].performClick()
                val dialog = ShadowDialog.getLatestDialog()
                // Exactly one of the four dialog options must read the answer.
                val choice = (1..4).map { dialog.findViewById<TextView>(res(a, "row0_no$it", "id")) }
                    .single { it.text.toString() == answer }
                choice.performClick()
                assertEquals(answer, cells[gap].text.toString())
                assertEquals(green, cells[gap].currentTextColor)
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // After 2 s, the first row again has exactly one unknown cell.
            assertEquals(1, row(1).count { it.text.toString() == "?" })
        }
    }
}
