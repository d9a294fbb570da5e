/*
 * Checks that SplashActivity opens MainMenu only after text-to-speech reports a successful start.
 * Idling the looper alone starts nothing. Firing the TextToSpeech shadow's init listener with
 * SUCCESS makes the splash start MainMenu and finish.
 */
package com.syrilor.kidsmathlearning

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun splashOpensMainMenuOnceTextToSpeechIsReady() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Five seconds of idle time show that time passing alone does not open the menu.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Calls the listener of the most recently created TextToSpeech, in place of the engine
        // finishing its own start-up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Runs anything onInit posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainMenu::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // Building MainMenu from the captured intent confirms that the screen it opens shows its
        // addition button.
        val menu = Robolectric.buildActivity(MainMenu::class.java, next).setup().get()
        assertTrue(menu.findViewById<ImageView>(R.id.addition).isShown)
        println("Started SplashActivity, then " + menu.javaClass.simpleName)
    }
}
