/*
 * Implements a dialog button listener that dismisses the AlertDialog passed to its constructor.
 */
package com.syrilor.kidsmathlearning

import android.app.AlertDialog
import android.content.DialogInterface

internal class DismissClickListener(private val dialog: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialog.dismiss()
    }
}
