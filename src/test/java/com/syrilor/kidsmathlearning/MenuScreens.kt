package com.syrilor.kidsmathlearning

import android.app.Activity
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Clicks one of MainMenu's buttons and starts the screen it opens, as the app does
fun openFromMenu(button: Int, menu: MainMenu = Robolectric.buildActivity(MainMenu::class.java).setup().get()): Activity {
    menu.findViewById<View>(button).performClick()
    // nextStartedActivity removes the intent it returns, so each click's screen is read only once.
    val intent = shadowOf(menu).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<out Activity>
    // Building from the same intent hands its extras to the opened screen.
    return Robolectric.buildActivity(cls, intent).setup().get()
}
