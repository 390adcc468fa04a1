/*
 * Renders a workout header and metric editor from a JSON payload and reports user actions as
 * events instead of changing its own state. setPayloadJson parses the string and hands it to
 * render. render rewrites the header, sets which chevrons are enabled and rebuilds every metric
 * row from scratch. The collapsed flag from the last rendered payload is the only state the
 * buttons read: the collapse button asks for its opposite, and the view shows the change only when
 * a new payload arrives.
 */
package expo.modules.androidnativecamera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONException
import org.json.JSONObject

/**
 * Workout controls drawn from payloadJson: a row with the previous chevron, the title, the
 * collapse chevron and the next chevron, and below it, unless collapsed, one editable field per
 * metric. Payload: {"title", "collapsed", "hasPrevious", "hasNext", "metrics": [{"key", "label",
 * "value"}]}.
 */
@SuppressLint("ViewConstructor")
class GymWorkoutControlsView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onToggleCollapsed by EventDispatcher<Bundle>()
  val onMetricPress by EventDispatcher<Bundle>()
  val onMetricCommit by EventDispatcher<Bundle>()
  val onPrevious by EventDispatcher<Unit>()
  val onNext by EventDispatcher<Unit>()

  private val density = resources.displayMetrics.density
  /**
   * Property initializers run top to bottom, so density must come before the chevrons, and the
   * chevrons before the buttons that wrap them.
   */
  private val previousChevron = chevron(WorkoutChevronDrawable.Direction.LEFT)
  private val collapseChevron = chevron(WorkoutChevronDrawable.Direction.UP)
  private val nextChevron = chevron(WorkoutChevronDrawable.Direction.RIGHT)
  /**
   * Only render writes this, so tapping the collapse button changes nothing on screen until the
   * host sends a payload with the new value.
   */
  private var collapsed = false

  private val previousButton = chevronButton(previousChevron) { onPrevious(Unit) }
  private val collapseButton = chevronButton(collapseChevron) {
    onToggleCollapsed(Bundle().apply { putBoolean("collapsed", !collapsed) })
  }
  private val nextButton = chevronButton(nextChevron) { onNext(Unit) }
  private val titleView = TextView(context).apply {
    setTextColor(Color.WHITE)
    textSize = 18f
    gravity = Gravity.CENTER
    // Width 0 with weight 1 gives the title whatever width the three 48 dp buttons leave.
    layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
  }
  private val headerRow = LinearLayout(context).apply {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    addView(previousButton)
    addView(titleView)
    addView(collapseButton)
    addView(nextButton)
  }
  private val metricsContainer = LinearLayout(context).apply { orientation = VERTICAL }

  override val shouldUseAndroidLayout = true

  init {
    orientation = VERTICAL
    addView(headerRow)
    addView(metricsContainer)
    // Called last, after every child exists, so the view starts with the header hidden and no
    // metric rows.
    render(null)
  }

  /**
   * A null or blank payload empties the view; a payload that is not JSON leaves it as it was.
   */
  fun setPayloadJson(value: String?) {
    if (value.isNullOrBlank()) {
      render(null)
      return
    }
    val payload = try {
      JSONObject(value)
    } catch (_: JSONException) {
      return
    }
    render(payload)
  }

  private fun render(payload: JSONObject?) {
    // A missing key reads as false or empty, so a payload of {} shows an empty title, both side
    // chevrons disabled and an up chevron.
    collapsed = payload?.optBoolean("collapsed") == true
    headerRow.visibility = if (payload == null) View.GONE else View.VISIBLE
    titleView.text = payload?.optString("title").orEmpty()
    setChevronEnabled(previousButton, previousChevron, payload?.optBoolean("hasPrevious") == true)
    setChevronEnabled(nextButton, nextChevron, payload?.optBoolean("hasNext") == true)
    collapseChevron.direction = if (collapsed) WorkoutChevronDrawable.Direction.DOWN else WorkoutChevronDrawable.Direction.UP
    // Rows are rebuilt on every render, so text typed but not committed is replaced by the
    // payload's value.
    metricsContainer.removeAllViews()
    if (payload == null || collapsed) return
    // A missing or non-array metrics value shows no rows, and array entries that are not objects
    // are skipped.
    val metrics = payload.optJSONArray("metrics") ?: return
    for (index in 0 until metrics.length()) {
      metrics.optJSONObject(index)?.let { metricsContainer.addView(metricRow(it)) }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun metricRow(metric: JSONObject): View {
    val key = metric.optString("key")
    val label = TextView(context).apply {
      text = metric.optString("label")
      setTextColor(Color.LTGRAY)
      layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }
    val field = EditText(context).apply {
      tag = key
      setText(metric.optString("value"))
      setTextColor(Color.WHITE)
      setSingleLine()
      imeOptions = EditorInfo.IME_ACTION_DONE
      // Fires on touch down and returns false, so the EditText still takes focus and places the
      // cursor.
      setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) onMetricPress(Bundle().apply { putString("key", key) })
        false
      }
      setOnEditorActionListener { view, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Sends the field's current text, not the payload's value, under the key captured when
          // the row was built.
          onMetricCommit(Bundle().apply {
            putString("key", key)
            putString("value", view.text.toString())
          })
        }
        // Not consumed, so the keyboard still closes.
        false
      }
    }
    return LinearLayout(context).apply {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(label)
      addView(field)
    }
  }

  private fun chevron(direction: WorkoutChevronDrawable.Direction) =
    WorkoutChevronDrawable(direction, ENABLED_COLOR, 2.5f * density)

  private fun chevronButton(chevron: WorkoutChevronDrawable, action: () -> Unit): View {
    // Example: at density 2 the chevron is drawn in 36 px inside a 96 px touch target.
    val size = (18 * density).toInt()
    return WorkoutChevronView(context, chevron, size, size).apply {
      layoutParams = LayoutParams((48 * density).toInt(), (48 * density).toInt())
      isClickable = true
      // The action runs only while enabled, and render sets enablement from each payload.
      setOnClickListener { if (isEnabled) action() }
    }
  }

  private fun setChevronEnabled(button: View, chevron: WorkoutChevronDrawable, enabled: Boolean) {
    button.isEnabled = enabled
    chevron.color = if (enabled) ENABLED_COLOR else DISABLED_COLOR
  }

  private companion object {
    val ENABLED_COLOR = Color.WHITE
    /**
     * White at alpha 90 of 255, about 35% opacity, for a dimmed chevron.
     */
    val DISABLED_COLOR = Color.argb(90, 255, 255, 255)
  }
}
