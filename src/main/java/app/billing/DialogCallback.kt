package app.billing

// What ExitDialog reports back to the screen that shows it
interface DialogCallback {
    fun onExitConfirmed()
    fun onResetConfirmed() {}
    fun onDialogShown() {}
    fun onDialogDismissed() {}
    fun onDialogCancelled() {}
}
