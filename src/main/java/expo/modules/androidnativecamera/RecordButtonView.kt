/*
 * Draws a circular record button: a white ring, a red progress arc over the ring, and a red dot
 * that becomes a rounded square while recording. setProgress and setRecording store their state
 * and call invalidate, and onDraw repaints from those two fields alone.
 */
package expo.modules.androidnativecamera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class RecordButtonView(context: Context) : View(context) {
    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // Stroke widths scale with density, so 5 dp draws 5 px at density 1 and 15 px at density
        // 3.
        strokeWidth = 5f * resources.displayMetrics.density
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(239, 59, 34)
        style = Paint.Style.STROKE
        strokeWidth = 6f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(239, 59, 34)
        style = Paint.Style.FILL
    }
    private val arcRect = RectF()
    private var progress = 0f
    private var recording = false

    fun setProgress(value: Float) {
        // Clamped to 0..1 so the arc never goes past one full turn; for example, 1.4 draws a full
        // circle.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setRecording(value: Boolean) {
        recording = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Uses the shorter side so the button stays round in a view that is not square.
        val size = min(width, height).toFloat()
        val centerX = width / 2f
        val centerY = height / 2f
        // Inset by the ring's full stroke width, so the stroke, half of which lies outside the
        // radius, stays inside the view.
        val outerRadius = (size / 2f) - outerPaint.strokeWidth

        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint)

        if (progress > 0f) {
            arcRect.set(
                centerX - outerRadius,
                centerY - outerRadius,
                centerX + outerRadius,
                centerY + outerRadius
            )
            // Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 sweeps 90
            // degrees to the right side.
            canvas.drawArc(arcRect, -90f, 360f * progress, false, progressPaint)
        }

        if (recording) {
            // For a 100 px view the square is 32 px wide with 5.76 px corners, smaller than the 62
            // px idle dot.
            val squareSize = size * 0.32f
            val halfSize = squareSize / 2f
            val squareRect = RectF(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize)
            val radius = squareSize * 0.18f
            canvas.drawRoundRect(squareRect, radius, radius, fillPaint)
        } else {
            canvas.drawCircle(centerX, centerY, size * 0.31f, fillPaint)
        }
    }
}
