/*
 * Draws an open, stroked, two-segment chevron scaled to whatever bounds it is given, with
 * direction and color changeable after creation. Each change calls invalidateSelf so the hosting
 * view redraws, and draw rebuilds the shared path from the current bounds and direction every
 * time.
 */
package expo.modules.androidnativecamera

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A chevron stroked along a path across its bounds, pointing in [direction].
 */
internal class WorkoutChevronDrawable(direction: Direction, color: Int, strokeWidthPx: Float) : Drawable() {
  enum class Direction { LEFT, RIGHT, UP, DOWN }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
    strokeWidth = strokeWidthPx
    this.color = color
  }
  private val path = Path()

  var direction: Direction = direction
    set(value) {
      field = value
      invalidateSelf()
    }

  var color: Int
    get() = paint.color
    set(value) {
      paint.color = value
      invalidateSelf()
    }

  override fun draw(canvas: Canvas) {
    // Inset by half the stroke so the rounded ends stay inside the bounds.
    val inset = paint.strokeWidth / 2f
    val left = bounds.left + inset
    val top = bounds.top + inset
    val right = bounds.right - inset
    val bottom = bounds.bottom - inset
    // Example: bounds 0..36 with a 5 px stroke give edges 2.5 and 33.5 and a center of 18, so a
    // LEFT chevron runs from (33.5, 2.5) to (2.5, 18) to (33.5, 33.5).
    val centerX = bounds.exactCenterX()
    val centerY = bounds.exactCenterY()
    path.reset()
    when (direction) {
      Direction.LEFT -> path.apply { moveTo(right, top); lineTo(left, centerY); lineTo(right, bottom) }
      Direction.RIGHT -> path.apply { moveTo(left, top); lineTo(right, centerY); lineTo(left, bottom) }
      Direction.UP -> path.apply { moveTo(left, bottom); lineTo(centerX, top); lineTo(right, bottom) }
      Direction.DOWN -> path.apply { moveTo(left, top); lineTo(centerX, bottom); lineTo(right, top) }
    }
    canvas.drawPath(path, paint)
  }

  /**
   * Setting color later replaces this alpha, since the color carries its own alpha.
   */
  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
    invalidateSelf()
  }

  /**
   * Translucent because only the stroke is painted.
   */
  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
