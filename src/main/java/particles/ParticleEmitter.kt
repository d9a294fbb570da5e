/*
 * Adds image views at the centre of a view, on the window's decor view, and animates each one
 * outward in a random direction, then removes it after timeToLive ms. Call setSpeedRange before
 * oneShot: both speeds start at zero, so without it the particles would not move.
 */
package particles

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Bursts of images of one drawable that fly out of a view and vanish after timeToLive ms
class ParticleEmitter(private val activity: Activity, private val maxParticles: Int,
                      private val drawableId: Int, private val timeToLive: Long) {
    private var minSpeed = 0f
    private var maxSpeed = 0f

    // Speeds in dp per ms
    fun setSpeedRange(min: Float, max: Float): ParticleEmitter {
        minSpeed = min
        maxSpeed = max
        return this
    }

    fun oneShot(view: View, count: Int) {
        val root = activity.window.decorView as ViewGroup
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val density = activity.resources.displayMetrics.density
        // The count is capped at maxParticles for each call only, so overlapping bursts from
        // several calls are not limited together.
        repeat(minOf(count, maxParticles)) {
            val particle = ImageView(activity)
            particle.setImageResource(drawableId)
            // The particle's top-left corner, not its centre, starts at the view's centre.
            particle.x = location[0] + view.width / 2f
            particle.y = location[1] + view.height / 2f
            root.addView(particle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val angle = Random.nextDouble(2 * Math.PI)
            // Distance in px is speed × density × duration. For example, 0.2 dp/ms at density 2
            // over 1000 ms gives 400 px.
            val distance = (minSpeed + Random.nextFloat() * (maxSpeed - minSpeed)) * density * timeToLive
            particle.animate()
                .translationXBy((cos(angle) * distance).toFloat())
                .translationYBy((sin(angle) * distance).toFloat())
                .setDuration(timeToLive)
                .start()
            root.postDelayed({ root.removeView(particle) }, timeToLive)
        }
    }
}
