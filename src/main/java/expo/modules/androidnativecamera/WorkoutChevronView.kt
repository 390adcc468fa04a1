/*
 * Draws a WorkoutChevronDrawable centred in the view at a fixed pixel size. The bounds are
 * recomputed on every draw from the view's current size, so a resize needs no extra handling.
 */
package expo.modules.androidnativecamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

internal class WorkoutChevronView(
  context: Context,
  private val chevron: WorkoutChevronDrawable,
  private val chevronWidthPx: Int,
  private val chevronHeightPx: Int
) : View(context) {
  init {
    // A plain View skips onDraw unless this is cleared.
    setWillNotDraw(false)
    // Lets the drawable ask this view to redraw it.
    chevron.callback = this
  }

  // View.invalidateDrawable acts only for drawables this accepts.
  override fun verifyDrawable(who: Drawable): Boolean = who === chevron || super.verifyDrawable(who)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val left = ((width - chevronWidthPx) / 2)
    val top = ((height - chevronHeightPx) / 2)
    chevron.setBounds(left, top, left + chevronWidthPx, top + chevronHeightPx)
    chevron.draw(canvas)
  }
}
