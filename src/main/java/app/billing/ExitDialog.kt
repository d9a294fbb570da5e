/*
 * Shows a yes/no dialog whose positive button is routed to the callback by the action string,
 * optionally embeds a banner view, and reports show and dismiss events. The owning screen has to
 * forward its pause, resume and destroy to this object to keep the banner and dialog in step with
 * its own lifecycle.
 */
package app.billing

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup

// Yes/No dialog of the game screens: Yes confirms the action ("EXIT" or "RESET"), No cancels
class ExitDialog(private val activity: Activity, private val callback: DialogCallback,
                 private val cancelable: Boolean, showAd: Boolean) {
    private val adBanner: AdBanner? = if (showAd) AdBanner(activity, false) else null
    private var dialog: AlertDialog? = null

    /**
     * Any action other than "EXIT" or "RESET" makes Yes just close the dialog; an empty
     * neutralLabel leaves out the third button, which otherwise only closes the dialog.
     */
    fun show(title: String, message: String, yesLabel: String, noLabel: String, neutralLabel: String, action: String) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(yesLabel) { _, _ ->
                if (action == "EXIT") callback.onExitConfirmed()
                else if (action == "RESET") callback.onResetConfirmed()
            }
            .setNegativeButton(noLabel) { _, _ -> callback.onDialogCancelled() }
        if (neutralLabel.isNotEmpty()) builder.setNeutralButton(neutralLabel, null)
        // The same banner view is reused on every show, so it is first detached from an earlier
        // dialog, because a view that still has a parent can't be added again.
        adBanner?.getAdView()?.let { banner ->
            (banner.parent as? ViewGroup)?.removeView(banner)
            builder.setView(banner)
        }
        val shown = builder.create()
        shown.setOnShowListener { callback.onDialogShown() }
        shown.setOnDismissListener { callback.onDialogDismissed() }
        dialog = shown
        shown.show()
    }

    fun pause() {
        adBanner?.pause()
    }

    fun resume() {
        adBanner?.resume()
    }

    fun destroy() {
        // Dismisses a dialog that is still open so it doesn't outlive the activity.
        if (dialog?.isShowing == true) dialog?.dismiss()
        adBanner?.destroy()
    }
}
