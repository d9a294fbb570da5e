/*
 * Shows a modal five-star rating dialog. Each star tap repaints the stars and updates a local
 * rating that all of the click listeners capture. The exit button accepts a rating only if at
 * least one star is selected. It then stores a value under OPENCOUNT, logs the rating and, for
 * three stars or more, opens the app's store page. The cancel button stores a different OPENCOUNT
 * value and logs a close event instead.
 */
package app.billing

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.syrilor.kidsmathlearning.MainTTSApplication
import com.syrilor.kidsmathlearning.R

/**
 * The class holds no state. Each show call builds a fresh dialog with its own rating, which starts
 * at 0.
 */
class RateUsDialog {

    fun show(myContext: Context) {
        val ctx: Context = myContext

        // Number of selected stars, shared with the click listeners
        var rating = 0

        val dialog = Dialog(ctx,R.style.FullScreenDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Outside touches and the back key cannot close the dialog, so only the two buttons
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.rate_us_dlg)

        val dwindow: Window? = dialog.window
        if (dwindow != null) {
            // Both width and height use 90% of the screen width, which makes the window square. On
            // a 1080-pixel-wide screen, for example, it is 972 by 972 pixels.
            dwindow.setLayout(
                    (ctx.resources.displayMetrics.widthPixels * 0.9).toInt(),
                    (ctx.resources.displayMetrics.widthPixels * 0.9).toInt())
        }
        val star1 = dialog.findViewById<ImageView>(R.id.ivStar1)
        val star2 = dialog.findViewById<ImageView>(R.id.ivStar2)
        val star3 = dialog.findViewById<ImageView>(R.id.ivStar3)
        val star4 = dialog.findViewById<ImageView>(R.id.ivStar4)
        val star5 = dialog.findViewById<ImageView>(R.id.ivStar5)

        // Each star listener fills its own star and every lower star, clears the higher ones and
        // sets rating to that star's position. Tapping star 3 after star 5, for example, leaves
        // three filled stars and a rating of 3.
        star1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                star1.setImageResource(R.drawable.star_filled)
                star2.setImageResource(R.drawable.star_notfilled)
                star3.setImageResource(R.drawable.star_notfilled)
                star4.setImageResource(R.drawable.star_notfilled)
                star5.setImageResource(R.drawable.star_notfilled)
                rating = 1
            }
        })
        star2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                star1.setImageResource(R.drawable.star_filled)
                star2.setImageResource(R.drawable.star_filled)
                star3.setImageResource(R.drawable.star_notfilled)
                star4.setImageResource(R.drawable.star_notfilled)
                star5.setImageResource(R.drawable.star_notfilled)
                rating = 2
            }
        })
        star3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                star1.setImageResource(R.drawable.star_filled)
                star2.setImageResource(R.drawable.star_filled)
                star3.setImageResource(R.drawable.star_filled)
                star4.setImageResource(R.drawable.star_notfilled)
                star5.setImageResource(R.drawable.star_notfilled)
                rating = 3
            }
        })
        star4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                star1.setImageResource(R.drawable.star_filled)
                star2.setImageResource(R.drawable.star_filled)
                star3.setImageResource(R.drawable.star_filled)
                star4.setImageResource(R.drawable.star_filled)
                star5.setImageResource(R.drawable.star_notfilled)
                rating = 4
            }
        })
        star5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                star1.setImageResource(R.drawable.star_filled)
                star2.setImageResource(R.drawable.star_filled)
                star3.setImageResource(R.drawable.star_filled)
                star4.setImageResource(R.drawable.star_filled)
                star5.setImageResource(R.drawable.star_filled)
                rating = 5
            }
        })

        val btnExit = dialog.findViewById(R.id.btnExit) as Button
        btnExit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A rating of 0 means no star has been tapped, so the dialog stays open and only a
                // toast is shown.
                if (rating > 0) {
                    dialog.dismiss()
                    // This cast requires the app's Application class to be MainTTSApplication.
                    val ap: MainTTSApplication = ctx.applicationContext as MainTTSApplication

                    // Writes 99999 under OPENCOUNT. The apply call commits it asynchronously.
                    ap.preferencesEditor.putInt("OPENCOUNT", 99999).apply()
                    // The event name carries the chosen rating, so four stars log RATE_4.
                    ap.logEvent("RATE_"+rating, "Done", 1)

                    // Ratings of 3 to 5 open the store page for this package through an
                    // ACTION_VIEW intent. Ratings of 1 and 2 are only logged.
                    if (rating >= 3) {
                        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + ctx.packageName))
                        ctx.startActivity(viewIntent)
                    }
                } else {
                    Toast.makeText(ctx, "Please select stars to rate!", Toast.LENGTH_SHORT).show()
                }
            }
        })

        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        // Cancel needs no selection. It closes the dialog, writes 0 under OPENCOUNT and logs
        // RATE_CLOSE.
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                val ap: MainTTSApplication = ctx.applicationContext as MainTTSApplication
                ap.preferencesEditor.putInt("OPENCOUNT", 0).apply()
                ap.logEvent("RATE_CLOSE", "Done", 1)
            }
        })

        // The dialog is shown only after every listener has been attached.
        dialog.show()
    }
}
