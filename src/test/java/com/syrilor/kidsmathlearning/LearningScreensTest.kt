/*
 * Robolectric tests of the counting, number-name and times-table screens, the settings screen, the
 * exit and reset dialogs and the ad banner. Text-to-speech is made ready through its shadow, and
 * each screen's spoken text is then checked against what it displays. Preferences are committed
 * before a screen opens so that the screen reads them on start, and each screen is reached through
 * openFromMenu.
 */
package com.syrilor.kidsmathlearning

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LearningScreensTest {
    /**
     * These are getters, not stored values, so each call reads the current test's application and
     * preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    // TextToSpeech finishes initialising with English available
    private fun speech(): ShadowTextToSpeech {
        // Marks English as available and reports a successful init to the last TextToSpeech
        // created.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.options() =
        listOf(R.id.bopt1, R.id.bopt2, R.id.bopt3, R.id.bopt4).map { findViewById<TextView>(it) }

    /**
     * Counts the visible views among ivobj0 to ivobj47.
     */
    private fun Activity.objectsShown() = (0..47).count {
        findViewById<View>(resources.getIdentifier("ivobj$it", "id", packageName)).visibility == View.VISIBLE
    }

    @Test
    fun countingObjectsRightOptionIsTheNumberShown() {
        prefs.edit().putString("BIG_OBJ_DIGIT", "1").commit()
        // With BIG_OBJ_DIGIT 1, the count is expected to stay between 1 and 10.
        ShadowChoreographer.setPaused(true) // the particles' animations must not move the clock
        val tts = speech()
        val game = openFromMenu(R.id.countingobjects)
        assertTrue(game is MainCounting)
        repeat(5) {
            val shown = game.objectsShown()
            assertTrue("objects shown: $shown", shown in 1..10)
            // Exactly one option must show the right count.
            val right = game.options().single { it.text.toString() == shown.toString() }
            // A wrong option brings an alert with the wrong-answer message, which is closed with
            // its positive button.
            game.options().first { it !== right }.performClick()
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(game.getString(R.string.app_wrong), shadowOf(alert).message)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            right.performClick()
            assertEquals(game.getString(R.string.app_correct), tts.lastSpokenText)
            // The options are blanked by hand so the test can see when the screen writes new ones:
            // still blank 1 s after the right answer, filled by 2 s.
            game.options().forEach { it.text = "" }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue(game.options().all { it.text.isEmpty() })
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue(game.options().none { it.text.isEmpty() })
        }
    }

    @Test
    fun numberNamesStepThroughOneToHundredAndWrap() {
        val tts = speech()
        // The backwordcounting button opens the number-names screen, which starts at 1.
        val game = openFromMenu(R.id.backwordcounting)
        fun check(n: String, word: String) {
            assertEquals(n, game.text(R.id.ivnumber))
            assertEquals(word, game.text(R.id.tvnumbertext))
            assertEquals(word, tts.lastSpokenText)
        }
        check("1", "One")
        // Previous from 1 wraps to 100, and next from 100 wraps back to 1.
        game.findViewById<View>(R.id.btn_prev).performClick()
        check("100", "One Hundred")
        game.findViewById<View>(R.id.btn_next).performClick()
        check("1", "One")
        // 41 steps forward from 1 reach 42.
        repeat(41) { game.findViewById<View>(R.id.btn_next).performClick() }
        check("42", "Forty Two")

        // With TTSSound off, a newly opened screen still changes the number and word but speaks
        // nothing; the last spoken text is cleared first so that any speech would show.
        prefs.edit().putBoolean("TTSSound", false).commit()
        tts.clearLastSpokenText()
        val quiet = openFromMenu(R.id.backwordcounting)
        quiet.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("2", quiet.text(R.id.ivnumber))
        assertEquals("Two", quiet.text(R.id.tvnumbertext))
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun timesTablesStepThroughOneToTen() {
        val tts = speech()
        val game = openFromMenu(R.id.btable)
        // The table text is compared with the application's buildTimesTable, and that same text is
        // what gets spoken.
        assertEquals(app.buildTimesTable(1), game.text(R.id.tvtable))
        assertEquals(app.buildTimesTable(1), tts.lastSpokenText)
        game.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(app.buildTimesTable(2), game.text(R.id.tvtable))
        // Fixes part of the format: both operands are padded to a width of two.
        assertTrue(game.text(R.id.tvtable).contains(" 2 X  7 = 14"))
        game.findViewById<View>(R.id.btn_prev).performClick()
        // Two steps back from 2 wrap round to 10.
        game.findViewById<View>(R.id.btn_prev).performClick()
        assertEquals(app.buildTimesTable(10), game.text(R.id.tvtable))
        assertEquals(app.buildTimesTable(10), tts.lastSpokenText)
    }

    @Test
    fun settingChosenOnTheSettingsScreenIsUsedByItsGame() {
        val settings = openFromMenu(R.id.iv_settings) as AppCompatActivity
        // The settings screen holds its PreferenceFragmentCompat in android.R.id.content.
        val fragment = settings.supportFragmentManager
            .findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val digits = fragment.findPreference<ListPreference>("BIG_ADD_DIGIT")!!
        assertEquals("2", digits.value)
        // The value is set only if the change listener accepts it, the same way a user's pick is
        // applied; the default is 2 digits.
        if (digits.callChangeListener("3")) digits.value = "3"

        val game = openFromMenu(R.id.addition)
        assertTrue(game is BigMainAddition)
        // With three digits, the fourth answer cell is present.
        assertNotNull(game.findViewById(R.id.row3_four))
    }

    @Test
    fun exitDialogInAGame() {
        val game = Robolectric.buildActivity(MainCounting::class.java).setup().get()
        // Back opens the exit dialog; No closes it and the game stays open.
        game.onBackPressed()
        val no = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(no.isShowing)
        no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(no.isShowing)
        assertFalse(game.isFinishing)

        // The options are blanked so the test can see the reset fill them again.
        game.options().forEach { it.text = "" }
        game.findViewById<View>(R.id.iv_obj_refresh).performClick()
        val reset = ShadowAlertDialog.getLatestAlertDialog()
        // The refresh button shows a new dialog, not the exit dialog again, and its positive
        // button carries the exitYes label.
        assertNotSame(no, reset)
        assertEquals(game.getString(R.string.exitYes), reset.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // With ads on, Yes and No still fit in the dialog beside its banner
        shadowOf(Looper.getMainLooper()).idle()
        // getGlobalVisibleRect returns false when no part of the button is on screen.
        assertTrue(reset.getButton(AlertDialog.BUTTON_NEGATIVE).getGlobalVisibleRect(Rect()))
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.options().none { it.text.isEmpty() })
        assertFalse(game.isFinishing)

        // Back again, with Yes this time, finishes the game.
        game.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(game.isFinishing)
    }

    @Test
    fun gamesShowABannerUnlessPremium() {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        // Opens the game from this menu; without premium, the ad container holds one visible
        // child.
        val withAds = openFromMenu(R.id.countingobjects, menu).findViewById<LinearLayout>(R.id.ll_ads)
        assertEquals(1, withAds.childCount)
        assertEquals(View.VISIBLE, withAds.getChildAt(0).visibility)

        // What the billing library reports once "remove ads" is bought (MainMenu's own start
        // can't keep a saved PremiumKey here: billing is unavailable, and its error resets it)
        menu.onPremiumUnlocked()
        // PremiumKey false is the state this test takes as premium.
        assertFalse(prefs.getBoolean("PremiumKey", true))
        val premium = openFromMenu(R.id.countingobjects, menu).findViewById<LinearLayout>(R.id.ll_ads)
        // The same menu now opens the game with an empty ad container.
        assertEquals(0, premium.childCount)
    }
}
