/*
 * Main menu screen that routes every menu image through one click handler, which logs an event on
 * the shared application object and opens the matching lesson screen, store page, share chooser or
 * purchase flow. onCreate binds the views, applies the stored speech setting, starts a billing
 * connection, restores the stored premium flag, counts launches and registers a result launcher.
 * The purchase callbacks write the flag into the application object's isSoundEnabled and persist
 * it under premiumKey, and onCreate reads it back on the next launch. Pressing back opens the
 * more-apps screen through that launcher, and a result code of 555 from it closes this menu;
 * onDestroy ends the billing connection.
 */
package com.syrilor.kidsmathlearning

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.billing.BillingManager
import app.billing.PurchaseCallback
import app.billing.RateUsDialog

/**
 * Acts as the click listener for every menu image and as the billing PurchaseCallback, so purchase
 * results arrive in the two override methods below.
 */
class MainMenu : AppCompatActivity(), View.OnClickListener, PurchaseCallback {
    // Menu Items
    private lateinit var ivTitle: ImageView
    /**
     * Every view field is assigned in onCreate before any listener is attached, and reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var countingObjects: ImageView
    private lateinit var addition: ImageView
    private lateinit var subtraction: ImageView
    private lateinit var multiplication: ImageView
    private lateinit var division: ImageView
    private lateinit var greaterLessThen: ImageView
    private lateinit var beforeAfterNumbers: ImageView
    private lateinit var backWordCounting: ImageView
    private lateinit var table: ImageView
    private lateinit var ivSettings: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var ivShareMe: ImageView
    private lateinit var ivRateMe: ImageView
    private lateinit var ivRemoveAds: ImageView

    /**
     * Cast from getApplication at the start of onCreate, and the source of the preferences, event
     * logging, network check and speech control used throughout.
     */
    private lateinit var appObject: MainTTSApplication

    /**
     * Nullable because it is built inside a try block: if the constructor throws, it stays null,
     * and a remove-ads click only logs OPEN_REMOVE_AD_BTN_NULL.
     */
    private var billingHelper: BillingManager? = null
    /**
     * Preference key for the premium flag, read with a default of true, so a fresh install counts
     * as not purchased.
     */
    private var premiumKey = "PremiumKey"
    /**
     * Set in onCreate and used by openMoreAppsDialogue, so the more-apps screen's result can close
     * this activity.
     */
    private lateinit var activityResultLaunch: ActivityResultLauncher<Intent>

    // Counts app launches and offers the rating dialog after a few of them
    private fun countAppOpen() {
        // Reads 0 on a fresh install.
        val openCount = appObject.preferences.getInt("OPENCOUNT", 0)
        if (appObject.isNetworkAvailable()) {
            // Example: the first three launches read 0, 1 and 2 and show nothing, while the fourth
            // reads 3 and shows the dialog if a network is available; a stored 99999 blocks both
            // the dialog and further counting.
            if (openCount != 99999 && openCount > 2) {
                val rateUsDialog = RateUsDialog()
                rateUsDialog.show(this)
            }
        }
        // The counter still grows while offline, so the dialog appears at the first online launch
        // after the third.
        var localOpenCount = openCount
        if (openCount != 99999) {
            localOpenCount++
        }
        appObject.preferencesEditor.putInt("OPENCOUNT", localOpenCount).apply()
    }

    // Shown when the back button is pressed
    private fun openMoreAppsDialogue() {
        val intent = Intent(this, MoreApplicationsDialogue::class.java)
        var eventName = "OPEN_MOREAPP_ONLINE"
        // The OFFLINE extra and the event name both follow the current network state.
        if (!appObject.isNetworkAvailable()) {
            intent.putExtra("OFFLINE", true)
            eventName = "OPEN_MOREAPP_OFFLINE"
        }
        else {
            intent.putExtra("OFFLINE", false)
        }
        appObject.logEvent(eventName, "DONE", 1)
        // Launched through the result launcher, not startActivity, so that a result code of 555
        // can finish this menu.
        activityResultLaunch.launch(intent)
    }


    //SHARE BUTTON PRESS
    private fun shareApp() {
        appObject.logEvent("OPEN_SHARE_BTN", "DONE", 1)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        // The body is the app name, an arrow and the store page address; the subject is the app
        // name alone.
        val body = (getResources().getString(R.string.app_name) + " -> "
                + "https://play.google.com/store/apps/details?id=com.example.kidsmathlearning")
        val sub = getResources().getString(R.string.app_name)
        share.putExtra(Intent.EXTRA_SUBJECT, sub)
        share.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(share, ""))
    }

    private fun savePremiumStatus() {
        // Stores isSoundEnabled itself under the premium key, so true means not purchased and
        // false means purchased.
        appObject.preferencesEditor.putBoolean(premiumKey, appObject.isSoundEnabled) // Thông tin PremiumKey
        // commit writes synchronously, so the flag is on disk before the button visibility
        // changes.
        appObject.preferencesEditor.commit()
    }

    //PURCHASE LOGIC
    //Purchased!
    override fun onPremiumUnlocked() {
        appObject.logEvent("REMOVE_ADD_SUCCESS", "DONE", 1)
        // false is the value onCreate reads on later launches to skip runHelper and hide the
        // remove-ads button.
        appObject.isSoundEnabled = false
        savePremiumStatus()
        ivRemoveAds.visibility = View.GONE
    }

    //Purchase Failed!
    override fun onBillingError() {
        appObject.logEvent("REMOVE_ADD_FAIL", "DONE", 1)
        // Stores true even if false was stored before, so the next launch shows the button and
        // calls runHelper again.
        appObject.isSoundEnabled = true
        savePremiumStatus()
        ivRemoveAds.visibility = View.VISIBLE // Revert back to shwoing removeads icon
    }


    /**
     * super is not called, so back never closes the menu directly; it only closes when the
     * more-apps screen returns 555.
     */
    override fun onBackPressed() {
        openMoreAppsDialogue()
    }

    //CLICK HANDLER!!
    override fun onClick(v: View) {
        val teachIntent: Intent
        val id = v.id
        if (id == R.id.addition) {
            appObject.logEvent("OPEN_ADD", "DONE", 1)
            teachIntent = Intent(this, BigMainAddition::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.subtraction) {
            appObject.logEvent("OPEN_SUB", "DONE", 1)
            teachIntent = Intent(this, BigMainSubtraction::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.division) {
            // The digit count is stored as a string with a default of "2" and parsed with toInt,
            // which throws on non-numeric text; "3" logs OPEN_DIV3 and opens BigMainDivision,
            // while "2" opens BigMainDivisionTwo.
            val digits = appObject.preferences.getString("BIG_DIV_DIGIT", "2")!!.toInt()
            appObject.logEvent("OPEN_DIV$digits", "DONE", 1)
            var div_intent: Intent? = null
            if (digits == 2) div_intent = Intent(this, BigMainDivisionTwo::class.java)
            if (digits == 3) div_intent = Intent(this, BigMainDivision::class.java)
            startActivity(div_intent)
        } else if (id == R.id.multiplication) {
            // With the default "2" this logs OPEN_MUL2 and opens BigMainMultiTwoDigits; "1" opens
            // BigMainMulti.
            val digits = appObject.preferences.getString("BIG_MUL_DIGIT", "2")!!.toInt()
            appObject.logEvent("OPEN_MUL$digits", "DONE", 1)
            //M-1P Place by One Digit M-2P Place by Two Digit
            var mul_intent: Intent? = null
            if (digits == 1) mul_intent = Intent(this, BigMainMulti::class.java)
            if (digits == 2) mul_intent = Intent(this, BigMainMultiTwoDigits::class.java)
            startActivity(mul_intent)
        } else if (id == R.id.iv_moreapps) {
            appObject.logEvent("OPEN_MOREAPP_BTN", "DONE", 1)
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")
                )
            )
        } else if (id == R.id.iv_shareme) {
            shareApp()
        } else if (id == R.id.iv_rateme) {
            appObject.logEvent("OPEN_RATE_BTN", "DONE", 1)
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.kidsmathlearning")
                )
            )
        } else if (id == R.id.iv_removeads) {
            // Any exception from the purchase flow is logged and swallowed, so the menu stays
            // usable.
            try {
                if (billingHelper != null) {
                    appObject.logEvent("OPEN_REMOVE_ADD_BTN", "DONE", 1)
                    billingHelper!!.launchPurchaseFlow()
                } else {
                    appObject.logEvent("OPEN_REMOVE_AD_BTN_NULL", "DONE", 1)
                }
            } catch (e: Exception) {
                Log.e("Log", "Billing Library Purchase:" + e.message)
            }
        } else if (id == R.id.greaterlessthen) {
            appObject.logEvent("OPEN_GLE", "DONE", 1)
            teachIntent = Intent(this, MainGLE::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.iv_settings) {
            appObject.logEvent("OPEN_SETTINGS", "DONE", 1)
            teachIntent = Intent(this, MathSettingsActivity::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.btable) {
            appObject.logEvent("OPEN_TABLE", "DONE", 1)
            teachIntent = Intent(this, MainTable::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.backwordcounting) {
            appObject.logEvent("OPEN_BACK_NUMBER", "DONE", 1)
            teachIntent = Intent(this, MainBackNumbers::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.beforeafternumbers) {
            appObject.logEvent("OPEN_BBA", "DONE", 1)
            teachIntent = Intent(this, MainBBA::class.java)
            startActivity(teachIntent)
        } else if (id == R.id.countingobjects) {
            appObject.logEvent("OPEN_CNT_BOJ", "DONE", 1)
            teachIntent = Intent(this, MainCounting::class.java)
            startActivity(teachIntent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything that touches appObject, including the preference reads further
        // down.
        appObject = getApplication() as MainTTSApplication
        setContentView(R.layout.activity_new_menu)

        ivTitle = findViewById(R.id.iv_title)

        ivTitle.setImageResource(R.drawable.title)
        countingObjects = findViewById(R.id.countingobjects)
        addition = findViewById(R.id.addition)
        subtraction = findViewById(R.id.subtraction)
        multiplication = findViewById(R.id.multiplication)
        division = findViewById(R.id.division)
        greaterLessThen = findViewById(R.id.greaterlessthen)
        beforeAfterNumbers = findViewById(R.id.beforeafternumbers)
        backWordCounting = findViewById(R.id.backwordcounting)
        table = findViewById(R.id.btable)
        ivSettings = findViewById(R.id.iv_settings)
        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivShareMe = findViewById(R.id.iv_shareme)
        ivRateMe = findViewById(R.id.iv_rateme)
        ivRemoveAds = findViewById(R.id.iv_removeads)
        countingObjects.setOnClickListener(this)
        addition.setOnClickListener(this)
        subtraction.setOnClickListener(this)
        multiplication.setOnClickListener(this)
        division.setOnClickListener(this)
        greaterLessThen.setOnClickListener(this)
        beforeAfterNumbers.setOnClickListener(this)
        backWordCounting.setOnClickListener(this)
        table.setOnClickListener(this)
        ivSettings.setOnClickListener(this)
        ivMoreApps.setOnClickListener(this)
        ivShareMe.setOnClickListener(this)
        ivRateMe.setOnClickListener(this)
        ivRemoveAds.setOnClickListener(this)


        //since it doesn't have any saved preferences when installing fresh.
        if (appObject.preferences.getBoolean("TTSSound", true)) {
            appObject.enableSpeech()
        } else {
            appObject.disableSpeech()
        }

        try {
            // The activity is passed in both leading arguments together with the product id of the
            // remove-ads item.
            billingHelper = BillingManager(
                this,
                this,
                "com.example.kidsmathlearning.removeads"
            )
            billingHelper!!.startConnection()
        } catch (e: Exception) {
            Log.e("Log", "Billing Library Init:" + e.message)
        }

        //Check if the REMOVE ADD is purchased once or not..... ****IMP
        appObject.isSoundEnabled = appObject.preferences.getBoolean(premiumKey, true)
        // true, which is the default on a fresh install or after a billing error, runs runHelper;
        // false hides the remove-ads button.
        if (appObject.isSoundEnabled) {
            appObject.runHelper()
        } else {
            //Hide the REMOVE ADS button because user purchased already
            ivRemoveAds.visibility = View.GONE
        }
        try {
            // Wrapped so that a failure in counting or showing the rating dialog does not skip the
            // launcher registration below.
            countAppOpen()
        } catch (e: Exception) {
            Log.e("Log", "Rate Library:" + e.message)
        }

        //Execute on returning from other activities
        activityResultLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 555)
                // Any other result code leaves the menu open after returning. The launcher is
                // registered here in onCreate, before the activity is started, as the Activity
                // Result API requires.
                finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (billingHelper != null) {
                // The null check covers the case where BillingManager construction failed in
                // onCreate; failures while ending the connection are only logged.
                billingHelper!!.endConnection()
            }
        } catch (e: Exception) {
            Log.e("Log", "Billing Library Destroy:" + e.message)
        }
    }
}
