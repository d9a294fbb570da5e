/*
 * Runs a counting quiz screen: each round shows one to ten or one to forty-eight copies of a
 * random picture, plus four numeric choices, one of which equals the number of visible pictures.
 * onCreate binds the views, hides every picture through bindViews and calls startNewRound.
 * startNewRound reads the mode preference, shows the pictures and puts the right answer in a
 * random choice, while fillOptions fills the other three with distinct wrong numbers. onClick
 * ignores taps while answerEnabled is false and passes the tapped choice's tag to checkAnswer. A
 * correct answer disables input, speaks, plays particle bursts and posts the next round two
 * seconds later; a wrong one speaks and shows an alert without changing the round.
 */
package com.syrilor.kidsmathlearning

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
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
 * Implements View.OnClickListener for the four choices and the refresh and more-apps icons, and
 * DialogCallback to receive the results of the shared exit dialog.
 */
class MainCounting : AppCompatActivity(), View.OnClickListener, DialogCallback {

    /**
     * Number of pictures shown this round; a choice is right only when its tag, as a string,
     * equals this value as a string.
     */
    private var correctAnswer = 0
    /**
     * Mode taken from the BIG_OBJ_DIGIT preference: 1 caps a round at 10 pictures and 2 at 48; any
     * other value leaves maxImages at 0 in startNewRound.
     */
    private var objectDigits = 0

    /**
     * Numbers already used this round. It is cleared at round start, seeded with correctAnswer and
     * then grown by uniqueRandomInRange, so the four choices never repeat a value.
     */
    private val usedNumbers = ArrayList<Int>()

    /**
     * Application object that supplies preferences, speech, event logging, helper and
     * isSoundEnabled to this screen.
     */
    private lateinit var app: MainTTSApplication

    private lateinit var mainLayout: LinearLayout
    private lateinit var adsLayout: LinearLayout

    /**
     * Null unless isSoundEnabled was true in onCreate, which is why every lifecycle call on it
     * uses a safe call.
     */
    private var adsView: AdBanner? = null

    /**
     * Gate for taps: true only after startNewRound has filled every choice, and false from a
     * correct answer until the next round is built.
     */
    private var answerEnabled = false

    private lateinit var refreshView: ImageView
    private lateinit var moreAppsView: ImageView

    private lateinit var optionText1: TextView
    private lateinit var optionText2: TextView
    private lateinit var optionText3: TextView
    private lateinit var optionText4: TextView

    private lateinit var objectHeader: TextView

    private lateinit var objectImage0: ImageView
    private lateinit var objectImage1: ImageView
    private lateinit var objectImage2: ImageView
    private lateinit var objectImage3: ImageView
    private lateinit var objectImage4: ImageView
    private lateinit var objectImage5: ImageView
    private lateinit var objectImage6: ImageView
    private lateinit var objectImage7: ImageView
    private lateinit var objectImage8: ImageView
    private lateinit var objectImage9: ImageView
    private lateinit var objectImage10: ImageView
    private lateinit var objectImage11: ImageView
    private lateinit var objectImage12: ImageView
    private lateinit var objectImage13: ImageView
    private lateinit var objectImage14: ImageView
    private lateinit var objectImage15: ImageView
    private lateinit var objectImage16: ImageView
    private lateinit var objectImage17: ImageView
    private lateinit var objectImage18: ImageView
    private lateinit var objectImage19: ImageView
    private lateinit var objectImage20: ImageView
    private lateinit var objectImage21: ImageView
    private lateinit var objectImage22: ImageView
    private lateinit var objectImage23: ImageView
    private lateinit var objectImage24: ImageView
    private lateinit var objectImage25: ImageView
    private lateinit var objectImage26: ImageView
    private lateinit var objectImage27: ImageView
    private lateinit var objectImage28: ImageView
    private lateinit var objectImage29: ImageView
    private lateinit var objectImage30: ImageView
    private lateinit var objectImage31: ImageView
    private lateinit var objectImage32: ImageView
    private lateinit var objectImage33: ImageView
    private lateinit var objectImage34: ImageView
    private lateinit var objectImage35: ImageView
    private lateinit var objectImage36: ImageView
    private lateinit var objectImage37: ImageView
    private lateinit var objectImage38: ImageView
    private lateinit var objectImage39: ImageView
    private lateinit var objectImage40: ImageView
    private lateinit var objectImage41: ImageView
    private lateinit var objectImage42: ImageView
    private lateinit var objectImage43: ImageView
    private lateinit var objectImage44: ImageView
    private lateinit var objectImage45: ImageView
    private lateinit var objectImage46: ImageView
    private lateinit var objectImage47: ImageView

    /**
     * Pictures in layout order, filled by bindViews. Until bindViews runs every slot is null, and
     * startNewRound's null checks would then show nothing.
     */
    private val objectImages = arrayOfNulls<ImageView>(48)

    /**
     * One dialog instance serves both exit and reset requests; its pause, resume and destroy
     * follow this activity's lifecycle.
     */
    private lateinit var exitDialog: ExitDialog
    /**
     * Main-thread handler that holds the delayed next round; it is cleared on reset and on destroy
     * so a stale round never fires.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_count_h)
        app = application as MainTTSApplication
        // Default "2" selects the 48-picture mode; toInt throws NumberFormatException if the
        // stored string is not a number.
        val objectDigit = app.preferences.getString("BIG_OBJ_DIGIT", "2")!!
        objectDigits = objectDigit.toInt()
        mainLayout = findViewById(R.id.ll_main)
        adsLayout = findViewById(R.id.ll_ads)
        optionText1 = findViewById(R.id.bopt1)
        optionText2 = findViewById(R.id.bopt2)
        optionText3 = findViewById(R.id.bopt3)
        optionText4 = findViewById(R.id.bopt4)
        refreshView = findViewById(R.id.iv_obj_refresh)
        objectHeader = findViewById(R.id.tv_obj_header)
        moreAppsView = findViewById(R.id.iv_moreapps)
        optionText1.setOnClickListener(this@MainCounting)
        optionText2.setOnClickListener(this@MainCounting)
        optionText3.setOnClickListener(this@MainCounting)
        optionText4.setOnClickListener(this@MainCounting)
        refreshView.setOnClickListener(this@MainCounting)
        moreAppsView.setOnClickListener(this@MainCounting)
        // Runs only when helper is non-null, and runs again after each correct answer.
        app.helper?.show(this@MainCounting)
        exitDialog = ExitDialog(this@MainCounting, this@MainCounting, false, app.isSoundEnabled)
        // The banner is created and added to the layout only when isSoundEnabled is true.
        if (app.isSoundEnabled) {
            adsView = AdBanner(this@MainCounting, false)
            adsLayout.addView(adsView!!.getAdView())
        }
        // bindViews must run before startNewRound, because the round reads objectImages and would
        // find only nulls, showing no pictures.
        bindViews()
        startNewRound()
    }

    /**
     * Required by DialogCallback; cancelling the dialog leaves the current round as it is.
     */
    override fun onDialogCancelled() {

    }

    /**
     * Compares strings, so the Int tag set by startNewRound or fillOptions matches by its decimal
     * text. For example, tag 7 becomes "7" and matches a correctAnswer of 7.
     */
    private fun checkAnswer(optionField: String) {
        if (optionField == correctAnswer.toString()) {
            onCorrectAnswer()
        } else {
            // A wrong choice leaves the round and answerEnabled unchanged, so the child can tap
            // another choice after closing the alert.
            val wrongMsg = resources.getString(R.string.app_wrong)
            app.speak(wrongMsg)
            val alert = AlertDialog.Builder(this@MainCounting).create()
            // Neither an outside tap nor the back key closes this alert; only its OK button does.
            alert.setCanceledOnTouchOutside(false)
            alert.setCancelable(false)
            alert.setTitle(R.string.app_name)
            alert.setMessage(resources.getString(R.string.app_wrong))
            alert.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.app_ok), NoOpClickListener)
            alert.setIcon(R.drawable.iconfalse)
            alert.show()
        }
    }

    /**
     * Back-press route. The "EXIT" argument tells this request apart from the "RESET" request that
     * the refresh icon sends in onClick.
     */
    private fun showExitDialog() {
        val exitYes = baseContext.resources.getString(R.string.exitYes)
        val exitNo = baseContext.resources.getString(R.string.exitNo)
        exitDialog.show("", "", exitYes, exitNo, "", "EXIT")
    }

    /**
     * randomInRange(1, 13) yields 1 to 11 (nextInt(11) + 1), so a draw of 11 falls through to
     * ball. The picture chosen here stays fixed for the whole round.
     */
    private fun randomObjectDrawable(): Int {
        val random = randomInRange(1, 13)
        return when (random) {
            1 -> R.drawable.elephant
            2 -> R.drawable.rabbit
            3 -> R.drawable.tomato
            4 -> R.drawable.pumpkin
            5 -> R.drawable.apple
            6 -> R.drawable.banana
            7 -> R.drawable.pineaple
            8 -> R.drawable.heart
            9 -> R.drawable.sun
            10 -> R.drawable.star
            else -> R.drawable.ball
        }
    }

    /**
     * Returns nextInt(max - min - 1) + min, so the largest value is max - 2. For example, (1, 13)
     * gives 1..11, (1, 6) gives 1..4, (1, 12) gives 1..10 and (1, 50) gives 1..48. nextInt throws
     * IllegalArgumentException when max - min - 1 is zero or less.
     */
    private fun randomInRange(min: Int, max: Int): Int {
        return Random.nextInt(max - (min + 1)) + min
    }

    /**
     * Keeps drawing until it finds a value absent from usedNumbers, records it and returns it. The
     * loop ends only while unused values remain; with 1..10 and at most four numbers taken per
     * round, that always holds.
     */
    private fun uniqueRandomInRange(min: Int, max: Int): Int {
        var isUnique = false
        var rand = 0
        while (!isUnique) {
            rand = randomInRange(min, max)
            if (!usedNumbers.contains(rand)) {
                usedNumbers.add(rand)
                isUnique = true
            }
        }
        return rand
    }

    /**
     * Looks up all 48 pictures, hides each one and stores it in objectImages, so layout id ivobjN
     * lands at index N.
     */
    private fun bindViews() {
        objectImage0 = findViewById(R.id.ivobj0)
        objectImage0.visibility = View.INVISIBLE
        objectImage1 = findViewById(R.id.ivobj1)
        objectImage1.visibility = View.INVISIBLE
        objectImage2 = findViewById(R.id.ivobj2)
        objectImage2.visibility = View.INVISIBLE
        objectImage3 = findViewById(R.id.ivobj3)
        objectImage3.visibility = View.INVISIBLE
        objectImage4 = findViewById(R.id.ivobj4)
        objectImage4.visibility = View.INVISIBLE
        objectImage5 = findViewById(R.id.ivobj5)
        objectImage5.visibility = View.INVISIBLE
        objectImage6 = findViewById(R.id.ivobj6)
        objectImage6.visibility = View.INVISIBLE
        objectImage7 = findViewById(R.id.ivobj7)
        objectImage7.visibility = View.INVISIBLE
        objectImage8 = findViewById(R.id.ivobj8)
        objectImage8.visibility = View.INVISIBLE
        objectImage9 = findViewById(R.id.ivobj9)
        objectImage9.visibility = View.INVISIBLE
        objectImage10 = findViewById(R.id.ivobj10)
        objectImage10.visibility = View.INVISIBLE
        objectImage11 = findViewById(R.id.ivobj11)
        objectImage11.visibility = View.INVISIBLE
        objectImage12 = findViewById(R.id.ivobj12)
        objectImage12.visibility = View.INVISIBLE
        objectImage13 = findViewById(R.id.ivobj13)
        objectImage13.visibility = View.INVISIBLE
        objectImage14 = findViewById(R.id.ivobj14)
        objectImage14.visibility = View.INVISIBLE
        objectImage15 = findViewById(R.id.ivobj15)
        objectImage15.visibility = View.INVISIBLE
        objectImage16 = findViewById(R.id.ivobj16)
        objectImage16.visibility = View.INVISIBLE
        objectImage17 = findViewById(R.id.ivobj17)
        objectImage17.visibility = View.INVISIBLE
        objectImage18 = findViewById(R.id.ivobj18)
        objectImage18.visibility = View.INVISIBLE
        objectImage19 = findViewById(R.id.ivobj19)
        objectImage19.visibility = View.INVISIBLE
        objectImage20 = findViewById(R.id.ivobj20)
        objectImage20.visibility = View.INVISIBLE
        objectImage21 = findViewById(R.id.ivobj21)
        objectImage21.visibility = View.INVISIBLE
        objectImage22 = findViewById(R.id.ivobj22)
        objectImage22.visibility = View.INVISIBLE
        objectImage23 = findViewById(R.id.ivobj23)
        objectImage23.visibility = View.INVISIBLE
        objectImage24 = findViewById(R.id.ivobj24)
        objectImage24.visibility = View.INVISIBLE
        objectImage25 = findViewById(R.id.ivobj25)
        objectImage26 = findViewById(R.id.ivobj26)
        objectImage27 = findViewById(R.id.ivobj27)
        objectImage28 = findViewById(R.id.ivobj28)
        objectImage29 = findViewById(R.id.ivobj29)
        objectImage30 = findViewById(R.id.ivobj30)
        objectImage31 = findViewById(R.id.ivobj31)
        objectImage32 = findViewById(R.id.ivobj32)
        objectImage33 = findViewById(R.id.ivobj33)
        objectImage34 = findViewById(R.id.ivobj34)
        objectImage35 = findViewById(R.id.ivobj35)
        objectImage36 = findViewById(R.id.ivobj36)
        objectImage37 = findViewById(R.id.ivobj37)
        objectImage38 = findViewById(R.id.ivobj38)
        objectImage39 = findViewById(R.id.ivobj39)
        objectImage40 = findViewById(R.id.ivobj40)
        objectImage41 = findViewById(R.id.ivobj41)
        objectImage42 = findViewById(R.id.ivobj42)
        objectImage43 = findViewById(R.id.ivobj43)
        objectImage44 = findViewById(R.id.ivobj44)
        objectImage45 = findViewById(R.id.ivobj45)
        objectImage46 = findViewById(R.id.ivobj46)
        objectImage47 = findViewById(R.id.ivobj47)
        objectImage25.visibility = View.INVISIBLE
        objectImage26.visibility = View.INVISIBLE
        objectImage27.visibility = View.INVISIBLE
        objectImage28.visibility = View.INVISIBLE
        objectImage29.visibility = View.INVISIBLE
        objectImage30.visibility = View.INVISIBLE
        objectImage31.visibility = View.INVISIBLE
        objectImage32.visibility = View.INVISIBLE
        objectImage33.visibility = View.INVISIBLE
        objectImage34.visibility = View.INVISIBLE
        objectImage35.visibility = View.INVISIBLE
        objectImage36.visibility = View.INVISIBLE
        objectImage37.visibility = View.INVISIBLE
        objectImage38.visibility = View.INVISIBLE
        objectImage39.visibility = View.INVISIBLE
        objectImage40.visibility = View.INVISIBLE
        objectImage41.visibility = View.INVISIBLE
        objectImage42.visibility = View.INVISIBLE
        objectImage43.visibility = View.INVISIBLE
        objectImage44.visibility = View.INVISIBLE
        objectImage45.visibility = View.INVISIBLE
        objectImage46.visibility = View.INVISIBLE
        objectImage47.visibility = View.INVISIBLE
        // This index order decides which pictures appear when startNewRound shows the first
        // correctAnswer entries.
        objectImages[0] = objectImage0
        objectImages[1] = objectImage1
        objectImages[2] = objectImage2
        objectImages[3] = objectImage3
        objectImages[4] = objectImage4
        objectImages[5] = objectImage5
        objectImages[6] = objectImage6
        objectImages[7] = objectImage7
        objectImages[8] = objectImage8
        objectImages[9] = objectImage9
        objectImages[10] = objectImage10
        objectImages[11] = objectImage11
        objectImages[12] = objectImage12
        objectImages[13] = objectImage13
        objectImages[14] = objectImage14
        objectImages[15] = objectImage15
        objectImages[16] = objectImage16
        objectImages[17] = objectImage17
        objectImages[18] = objectImage18
        objectImages[19] = objectImage19
        objectImages[20] = objectImage20
        objectImages[21] = objectImage21
        objectImages[22] = objectImage22
        objectImages[23] = objectImage23
        objectImages[24] = objectImage24
        objectImages[25] = objectImage25
        objectImages[26] = objectImage26
        objectImages[27] = objectImage27
        objectImages[28] = objectImage28
        objectImages[29] = objectImage29
        objectImages[30] = objectImage30
        objectImages[31] = objectImage31
        objectImages[32] = objectImage32
        objectImages[33] = objectImage33
        objectImages[34] = objectImage34
        objectImages[35] = objectImage35
        objectImages[36] = objectImage36
        objectImages[37] = objectImage37
        objectImages[38] = objectImage38
        objectImages[39] = objectImage39
        objectImages[40] = objectImage40
        objectImages[41] = objectImage41
        objectImages[42] = objectImage42
        objectImages[43] = objectImage43
        objectImages[44] = objectImage44
        objectImages[45] = objectImage45
        objectImages[46] = objectImage46
        objectImages[47] = objectImage47
    }

    /**
     * Clears answerEnabled first, so any taps during the two-second celebration are ignored.
     */
    private fun onCorrectAnswer() {
        app.helper?.show(this@MainCounting)
        answerEnabled = false
        // Logs OBJ_COUNT_ONE or OBJ_COUNT_TWO according to the mode; any other mode logs nothing.
        if (objectDigits == 1) {
            app.logEvent("OBJ_COUNT_ONE", "Done", 1)
        } else if (objectDigits == 2) {
            app.logEvent("OBJ_COUNT_TWO", "Done", 1)
        }
        val correctMsg = resources.getString(R.string.app_correct)
        app.speak(correctMsg)
        // Three one-shot bursts from mainLayout, one per particle colour, each built with the same
        // arguments.
        val emitterYellow = ParticleEmitter(this@MainCounting, 100, R.drawable.ic_partical_yellow, 2000)
        emitterYellow.setSpeedRange(0.2f, 0.1f).oneShot(mainLayout, 100)
        val emitterRed = ParticleEmitter(this@MainCounting, 100, R.drawable.ic_partical_red, 2000)
        emitterRed.setSpeedRange(0.2f, 0.1f).oneShot(mainLayout, 100)
        val emitterGreen = ParticleEmitter(this@MainCounting, 100, R.drawable.ic_partical_green, 2000)
        emitterGreen.setSpeedRange(0.2f, 0.1f).oneShot(mainLayout, 100)
        // Starts the next round after 2000 ms on the main looper; onResetConfirmed and onDestroy
        // remove this pending call.
        handler.postDelayed({ startNewRound() }, 2000)
    }

    /**
     * Builds one round in order: reset used numbers, pick the picture and the count, show that
     * many pictures, then place the answer and three wrong choices. answerEnabled turns true only
     * at the very end.
     */
    private fun startNewRound() {
        usedNumbers.clear()
        // Re-read every round, so a changed preference takes effect from the next round.
        val objectDigit = app.preferences.getString("BIG_OBJ_DIGIT", "2")!!
        objectDigits = objectDigit.toInt()
        var correctOption: Int
        val objRes = randomObjectDrawable()
        objectHeader.text = resources.getString(R.string.app_countobject)
        // Stays 0 for any mode other than 1 or 2, and randomInRange(1, 2) below then throws.
        var maxImages = 0
        if (objectDigits == 1) {
            maxImages = 10
        } else if (objectDigits == 2) {
            maxImages = 48
        }
        // Hides every picture from the previous round before the new count is shown.
        for (i in objectImages.indices) {
            if (objectImages[i] != null) {
                objectImages[i]!!.visibility = View.INVISIBLE
            }
        }
        // Mode 1 calls randomInRange(1, 12) and gets 1..10; mode 2 calls randomInRange(1, 50) and
        // gets 1..48, so the loop below never runs past the 48 slots.
        correctAnswer = randomInRange(1, maxImages + 2)
        // Seeding usedNumbers with the answer keeps fillOptions from drawing it again as a wrong
        // choice.
        usedNumbers.add(correctAnswer)
        // For example, a correctAnswer of 7 makes indexes 0 to 6 visible, all showing objRes.
        for (i in 0 until correctAnswer) {
            if (objectImages[i] != null) {
                objectImages[i]!!.visibility = View.VISIBLE
            }
            if (objectImages[i] != null) {
                objectImages[i]!!.setImageResource(objRes)
            }
        }
        // A value from 1 to 4 picks which choice holds the answer, so exactly one branch below
        // runs.
        correctOption = randomInRange(1, 6)
        if (correctOption == 1) {
            optionText1.text = correctAnswer.toString()
            // onClick passes this tag, not the text, to checkAnswer.
            optionText1.tag = correctAnswer
            fillOptions(correctOption, maxImages)
        }
        if (correctOption == 2) {
            optionText2.text = correctAnswer.toString()
            optionText2.tag = correctAnswer
            fillOptions(correctOption, maxImages)
        }
        if (correctOption == 3) {
            optionText3.text = correctAnswer.toString()
            optionText3.tag = correctAnswer
            fillOptions(correctOption, maxImages)
        }
        if (correctOption == 4) {
            optionText4.text = correctAnswer.toString()
            optionText4.tag = correctAnswer
            fillOptions(correctOption, maxImages)
        }
        answerEnabled = true
    }

    /**
     * Fills the three choices other than correctOption with distinct numbers from 1 to maxNumbers.
     * None can equal correctAnswer, because usedNumbers already holds it. For example,
     * correctOption 3 in mode 1 with answer 7 puts three different values from 1..10, other than
     * 7, into choices 1, 2 and 4.
     */
    private fun fillOptions(correctOption: Int, maxNumbers: Int) {
        var temp: Int
        if (correctOption == 1) {
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText2.text = temp.toString()
            optionText2.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText3.text = temp.toString()
            optionText3.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText4.text = temp.toString()
            optionText4.tag = temp
        }
        if (correctOption == 2) {
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText1.text = temp.toString()
            optionText1.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText3.text = temp.toString()
            optionText3.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText4.text = temp.toString()
            optionText4.tag = temp
        }
        if (correctOption == 3) {
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText1.text = temp.toString()
            optionText1.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText2.text = temp.toString()
            optionText2.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText4.text = temp.toString()
            optionText4.tag = temp
        }
        if (correctOption == 4) {
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText1.text = temp.toString()
            optionText1.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText2.text = temp.toString()
            optionText2.tag = temp
            temp = uniqueRandomInRange(1, maxNumbers + 2)
            optionText3.text = temp.toString()
            optionText3.tag = temp
        }
    }

    /**
     * A confirmed exit closes the screen.
     */
    override fun onExitConfirmed() {
        finish()
    }

    /**
     * Nothing to undo on dismiss; the round in progress continues.
     */
    override fun onDialogDismissed() {

    }

    /**
     * Drops any pending next round first, so a reset made during the celebration is not followed
     * by a second new round two seconds later.
     */
    override fun onResetConfirmed() {
        handler.removeCallbacksAndMessages(null)
        startNewRound()
    }

    /**
     * Removing the callbacks keeps a posted startNewRound from running after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        adsView?.destroy()
        exitDialog.destroy()
    }

    /**
     * Forwards resume to the banner, when one was created, and to the exit dialog.
     */
    override fun onResume() {
        super.onResume()
        adsView?.resume()
        exitDialog.resume()
    }

    /**
     * Forwards pause to the banner, when one was created, and to the exit dialog.
     */
    override fun onPause() {
        super.onPause()
        adsView?.pause()
        exitDialog.pause()
    }

    override fun onClick(v: View) {
        // This early return covers every view, so the refresh and more-apps icons are ignored as
        // well while answerEnabled is false.
        if (!answerEnabled) return
        var optionToAnswer: TextView
        when (v.id) {
            R.id.bopt1 -> {
                optionToAnswer = optionText1
                checkAnswer(optionToAnswer.tag.toString())
            }
            R.id.bopt2 -> {
                optionToAnswer = optionText2
                checkAnswer(optionToAnswer.tag.toString())
            }
            R.id.bopt3 -> {
                optionToAnswer = optionText3
                checkAnswer(optionToAnswer.tag.toString())
            }
            R.id.bopt4 -> {
                optionToAnswer = optionText4
                checkAnswer(optionToAnswer.tag.toString())
            }
            R.id.iv_obj_refresh -> {
                val exitYes = baseContext.resources.getString(R.string.exitYes)
                val exitNo = baseContext.resources.getString(R.string.exitNo)
                // Asks for confirmation before a reset; the "RESET" argument separates this
                // request from the back-press "EXIT" request.
                exitDialog.show("", "", exitYes, exitNo, "", "RESET")
            }
            R.id.iv_moreapps -> {
                // Opens a store URL through ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no app can handle the intent.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")
                startActivity(intent)
            }
        }
    }

    /**
     * The back key never closes the screen directly; it opens the exit dialog instead.
     */
    override fun onBackPressed() {
        showExitDialog()
    }
}
