/*
 * Robolectric tests of the main menu. They cover the share, rate and more-apps intents, the rate
 * dialog driven by the OPENCOUNT preference, and the more-apps screen offline and online. They
 * also cover reuse of more-apps cells, the remove-ads purchase flow and speech once text-to-speech
 * is ready. A menu click is read back as the next activity the shadow saw started. The billing
 * helper is reached by reflection on its private field, so purchase results can be fed to it
 * directly.
 */
package com.syrilor.kidsmathlearning

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.billing.BillingManager
import app.billing.MoreAppsAdapter
import moreapps.MoreApplicationImgItm
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app: MainTTSApplication get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * buildActivity with setup runs create, start and resume, so each call is a fresh menu start
     * and counts as one open for OPENCOUNT.
     */
    private fun startMenu(): MainMenu = Robolectric.buildActivity(MainMenu::class.java).setup().get()

    private fun click(menu: MainMenu, id: Int): Intent {
        menu.findViewById<View>(id).performClick()
        return shadowOf(menu).nextStartedActivity
    }

    private fun goOffline() {
        // Marks the default network inactive, which the menu then treats as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
    }

    @Test
    fun shareRateAndMoreAppsButtonsOpenTheStore() {
        val menu = startMenu()
        val chooser = click(menu, R.id.iv_shareme)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id="))

        val rate = click(menu, R.id.iv_rateme)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertTrue(rate.dataString!!.startsWith("https://play.google.com/store/apps/details?id="))

        val moreApps = click(menu, R.id.iv_moreapps)
        assertEquals(Intent.ACTION_VIEW, moreApps.action)
        assertTrue(moreApps.dataString!!.startsWith("https://play.google.com/store/apps/dev?id="))
    }

    @Test
    fun rateDialogAfterThreeOpensWantsStarsThenSavesTheRating() {
        // With OPENCOUNT at 2, this start raises it to 3 and shows no dialog; the next start shows
        // the rate dialog.
        prefs.edit().putInt("OPENCOUNT", 2).commit()
        startMenu()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(3, prefs.getInt("OPENCOUNT", 0))

        startMenu()
        val dialog = ShadowDialog.getLatestDialog()
        // Submitting with no star chosen shows a toast and keeps the dialog open.
        dialog.findViewById<Button>(R.id.btnExit).performClick()
        assertEquals("Please select stars to rate!", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<ImageView>(R.id.ivStar4).performClick()
        dialog.findViewById<Button>(R.id.btnExit).performClick()
        assertFalse(dialog.isShowing)
        // After four stars the dialog closes, OPENCOUNT becomes 99999 and this package's store
        // page opens; the next start then shows no dialog.
        assertEquals(99999, prefs.getInt("OPENCOUNT", 0))
        val store = shadowOf(app).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, store.dataString)

        startMenu()
        // The latest dialog is still the old, closed one, so this start opened none.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // With OPENCOUNT at 5 the dialog shows again, and Cancel resets the count to 0.
        prefs.edit().putInt("OPENCOUNT", 5).commit()
        startMenu()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel).performClick()
        assertEquals(0, prefs.getInt("OPENCOUNT", -1))
    }

    private fun openMoreAppsDialogue(menu: MainMenu, offline: Boolean): MoreApplicationsDialogue {
        // Back on the menu starts the more-apps screen for a result, and the OFFLINE extra tells
        // it which list to use.
        menu.onBackPressed()
        val intent = shadowOf(menu).nextStartedActivityForResult.intent
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(offline, intent.getBooleanExtra("OFFLINE", !offline))
        val dialogue = Robolectric.buildActivity(MoreApplicationsDialogue::class.java, intent).setup().get()
        // A short real sleep before idling the main looper gives the list loading time before
        // queued main-thread work runs.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return dialogue
    }

    @Test
    fun backOffersMoreAppsFromTheOfflineListAndExitClosesTheMenu() {
        goOffline()
        val menu = startMenu()
        val dialogue = openMoreAppsDialogue(menu, true)
        val grid = dialogue.findViewById<GridView>(R.id.MoreAppsGV)
        // The offline list has two entries, and the first entry's title and its image from the
        // assets are checked.
        assertEquals(2, grid.adapter.count)
        val cell = grid.adapter.getView(0, null, grid)
        assertEquals("Kids ABC Learning", cell.findViewById<TextView>(R.id.tv_moreapp_title).text.toString())
        assertTrue(cell.findViewById<ImageView>(R.id.iv_moreapp_img).drawable != null)

        grid.performItemClick(cell, 0, 0)
        // Tapping an app while offline shows an alert titled No Internet!.
        assertEquals("No Internet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        dialogue.findViewById<Button>(R.id.btnCancel).performClick()
        // Cancel ends with result 556, and the menu stays open when it receives it; Exit ends with
        // 555, after which the menu finishes.
        assertEquals(556, shadowOf(dialogue).resultCode)
        shadowOf(menu).receiveResult(Intent(menu, MoreApplicationsDialogue::class.java), 556, Intent())
        assertFalse(menu.isFinishing)

        val again = openMoreAppsDialogue(menu, true)
        again.findViewById<Button>(R.id.btnExit).performClick()
        assertEquals(555, shadowOf(again).resultCode)
        shadowOf(menu).receiveResult(Intent(menu, MoreApplicationsDialogue::class.java), 555, Intent())
        assertTrue(menu.isFinishing)
    }

    @Test
    fun onlineMoreAppsListWithNoAnswerStaysEmpty() {
        // The HTTP proxy is pointed at a local port for this test and cleared in finally so later
        // tests run without it; the list then stays empty.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "9")
        try {
            val dialogue = openMoreAppsDialogue(startMenu(), false)
            assertEquals(0, dialogue.findViewById<GridView>(R.id.MoreAppsGV).adapter.count)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun recycledMoreAppsCellShowsNoImageOfTheAppItShowedBefore() {
        // Copies an asset image to a temp file so it can be loaded through a file URI; the second
        // URI points at a file that does not exist.
        val png = File.createTempFile("app", ".png")
        png.writeBytes(app.assets.open("moreapps/kids_abc.png").readBytes())
        val items = listOf(png, File(png.path + ".missing")).map { f ->
            MoreApplicationImgItm().apply { img = f.toURI().toString(); title = f.name }
        }
        // Runs AsyncTasks on the calling thread, so each download finishes inside getView and only
        // its onPostExecute waits for the looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val grid = GridView(app)
        val adapter = MoreAppsAdapter(app, R.layout.moreapplications_items, items)
        val cell = adapter.getView(0, null, grid)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cell.findViewById<ImageView>(R.id.iv_moreapp_img).drawable != null)

        // The cell goes to the second app before the first app's image arrives; the second has none
        adapter.getView(0, cell, grid)
        adapter.getView(1, cell, grid)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(items[1].title, cell.findViewById<TextView>(R.id.tv_moreapp_title).text.toString())
        assertNull(cell.findViewById<ImageView>(R.id.iv_moreapp_img).drawable)
    }

    private fun billing(menu: MainMenu): BillingManager {
        // billingHelper is private, so reflection reads it from the menu.
        val field = MainMenu::class.java.getDeclaredField("billingHelper")
        field.isAccessible = true
        return field.get(menu) as BillingManager
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun removeAdsIsNotOfferedWithoutAStoreAndOnlyAPurchaseUnlocksIt() {
        val menu = startMenu()
        val removeAds = menu.findViewById<View>(R.id.iv_removeads)
        // Billing is unavailable here, so the button only shows a toast and stays visible, and
        // sound stays enabled.
        removeAds.performClick()
        assertEquals("Looks like Google Billing is not supported on your device.", ShadowToast.getTextOfLatestToast())
        assertTrue(removeAds.isShown)
        assertTrue(app.isSoundEnabled)

        // An error result changes nothing: the button stays, and PremiumKey keeps its saved value.
        billing(menu).onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null)
        assertTrue(removeAds.isShown)
        assertTrue(prefs.getBoolean("PremiumKey", true))

        // A purchased, acknowledged purchase built from JSON; with an OK result it hides the
        // button, stores PremiumKey as false and turns off app sound.
        val purchase = Purchase("{\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"token\"}", "signature")
        billing(menu).onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), listOf(purchase))
        assertEquals(View.GONE, removeAds.visibility)
        assertFalse(prefs.getBoolean("PremiumKey", true))
        assertFalse(app.isSoundEnabled)
    }

    @Test
    fun speechFollowsTheTtsSoundSettingOnceTextToSpeechIsReady() {
        startMenu()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken before onInit reports success.
        app.speak("early")
        assertNull(tts.lastSpokenText)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.speak("Correct!")
        assertEquals("Correct!", tts.lastSpokenText)

        // With TTSSound off, speaking after a new menu start says nothing, and the last spoken
        // text stays "Correct!".
        prefs.edit().putBoolean("TTSSound", false).commit()
        startMenu()
        app.speak("silent")
        assertEquals("Correct!", tts.lastSpokenText)
    }
}
