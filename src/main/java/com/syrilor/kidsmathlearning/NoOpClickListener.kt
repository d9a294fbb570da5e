/*
 * Dialog button listener that does nothing when a button is clicked.
 */
package com.syrilor.kidsmathlearning

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
}
