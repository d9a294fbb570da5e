/*
 * Draws the view's content description as centred text over its image, one word per line, with the
 * lines centred as a block. The text starts at 12sp and shrinks so the widest word takes at most
 * 90% of the view's width.
 */
package com.syrilor.kidsmathlearning

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView

// An image button that writes its content description over its image, a word a line, shrunk to fit
class LabelledImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(33, 33, 33)
        textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val words = contentDescription?.split(' ') ?: return
        // The size is reset to 12sp on every draw, so the shrink below never compounds across
        // redraws.
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        val widest = words.maxOf { paint.measureText(it) }
        // Example: the widest word is 200px at 12sp in a 100px view, so 90/200 scales the size by
        // 0.45.
        if (widest > width * 0.9f) paint.textSize *= width * 0.9f / widest
        // The ascent is negative, so subtracting it moves the top of the block down to the first
        // word's baseline.
        var y = (height - paint.fontSpacing * words.size) / 2 - paint.ascent()
        for (word in words) {
            canvas.drawText(word, width / 2f, y, paint)
            y += paint.fontSpacing
        }
    }
}
