/*
 * Draws a white outlined circle at a tapped point and fades it out on its own. Each showAt call
 * moves the ring, stops any running fade and pending hide, then shows it fully opaque. A 180 ms
 * fade is then scheduled 520 ms later and ends with the view invisible.
 */
package expo.modules.androidnativecamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View

internal class FocusRingView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    // Stroke and radius scale by screen density, so the ring looks the same size across displays.
    strokeWidth = 2f * resources.displayMetrics.density
  }

  /**
   * Negative coordinates mean no tap yet, so onDraw draws nothing until showAt sets them.
   */
  private var xPos: Float = -1f
  private var yPos: Float = -1f
  private val hideHandler = Handler(Looper.getMainLooper())

  fun showAt(x: Float, y: Float) {
    xPos = x
    yPos = y
    // Stops a fade still running from the last tap, so it cannot hide this ring.
    animate().cancel()
    alpha = 1f
    visibility = VISIBLE
    invalidate()
    // Dropping the previous tap's pending fade keeps the ring visible during rapid taps.
    hideHandler.removeCallbacksAndMessages(null)
    hideHandler.postDelayed({
      animate()
        .alpha(0f)
        .setDuration(180)
        .withEndAction { visibility = INVISIBLE }
        .start()
    }, 520)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (xPos < 0f || yPos < 0f) return
    val radius = 36f * resources.displayMetrics.density
    canvas.drawCircle(xPos, yPos, radius, paint)
  }
}
