/*
 * Keeps a chat-style ScrollView anchored when its viewport height changes: it is pinned to the
 * bottom if the user was near the bottom, and otherwise the content at the viewport's bottom edge
 * stays in place. The view finds the first ScrollView among its descendants and listens to that
 * view's layout and scroll changes. onSizeChanged captures an anchor before the scroll view relays
 * out, and onLayoutChange applies it, then re-applies it on the next two frames. A touch-down
 * cancels pending anchors and scheduled re-applies, and no correction runs while a finger is down.
 */
package expo.modules.androidchatviewport

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.max

internal class ChatViewportAnchorView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  View.OnLayoutChangeListener {
  /**
   * bottomContentY is scrollY plus viewport height, the content y at the viewport's bottom edge.
   * wasAtBottom is true when the offset lies within bottomThresholdPx of the maximum scroll.
   */
  private data class Anchor(val bottomContentY: Int, val wasAtBottom: Boolean)

  /**
   * 80 dp in pixels, so a density of 2.0 gives 160 px.
   */
  private val bottomThresholdPx = (resources.displayMetrics.density * 80f).toInt()

  private var scrollView: ScrollView? = null
  private var viewportHeight = 0
  private var lastScrollY = 0
  private var userDragging = false
  /**
   * Set in onSizeChanged and consumed by the next onLayoutChange. It is cleared by a touch-down or
   * by detaching.
   */
  private var pendingAnchor: Anchor? = null
  /**
   * Bumped by each new correction, touch-down and detach, so frame callbacks holding an older
   * value do nothing.
   */
  private var correctionGeneration = 0

  init {
    orientation = VERTICAL
    clipChildren = false
    clipToPadding = false
  }

  override fun onViewAdded(child: View) {
    super.onViewAdded(child)
    // Posted so the search runs after the new child is in the hierarchy.
    post { attachToScrollView() }
  }

  override fun onViewRemoved(child: View) {
    super.onViewRemoved(child)
    if (scrollView != null && findScrollView(this) == null) detachFromScrollView()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    post { attachToScrollView() }
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    val sv = scrollView
    // Uses the tracked scroll viewport when it is known, and this view's old height otherwise.
    val oldViewport = viewportHeight.takeIf { it > 0 } ?: oldHeight.coerceAtLeast(0)
    if (sv != null && oldViewport > 0 && height > 0 &&
      abs(height - oldHeight) >= 1 && !userDragging
    ) {
      val y = sv.scrollY.coerceAtLeast(0)
      val max = max(0, contentHeight(sv) - oldViewport)
      // With scrollY 1000, viewport 800, content 2000 and a 160 px threshold, max is 1200. The gap
      // of 200 exceeds 160, so wasAtBottom is false and bottomContentY is 1800.
      pendingAnchor = Anchor(y + oldViewport, max - y <= bottomThresholdPx)
    }
    super.onSizeChanged(width, height, oldWidth, oldHeight)
  }

  override fun onDetachedFromWindow() {
    detachFromScrollView()
    super.onDetachedFromWindow()
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A correction planned before this touch must not override the user's gesture.
        userDragging = true
        pendingAnchor = null
        correctionGeneration += 1
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> userDragging = false
    }
    return super.dispatchTouchEvent(event)
  }

  override fun onLayoutChange(
    view: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    // Only layout changes of a ScrollView are handled.
    val sv = view as? ScrollView ?: return
    val newViewport = viewportHeight(sv)
    val oldViewport = viewportHeight.takeIf { it > 0 }
      ?: (oldBottom - oldTop - sv.paddingTop - sv.paddingBottom)
    // A zero viewport before or after leaves nothing to anchor, so the code only records the new
    // state.
    if (oldViewport <= 0 || newViewport <= 0) {
      viewportHeight = newViewport
      lastScrollY = sv.scrollY
      return
    }
    if (abs(newViewport - oldViewport) < 1) {
      viewportHeight = newViewport
      lastScrollY = sv.scrollY
      return
    }
    // Without a pending anchor, the anchor is built from lastScrollY, the offset recorded before
    // this layout.
    val anchor = pendingAnchor ?: run {
      val y = lastScrollY.coerceAtLeast(0)
      val max = max(0, contentHeight(sv) - oldViewport)
      Anchor(y + oldViewport, max - y <= bottomThresholdPx)
    }
    pendingAnchor = null
    viewportHeight = newViewport
    applyAnchor(sv, anchor, newViewport)
    // Layout may settle across more than one frame. Re-apply the anchor on the next two
    // frames unless a newer correction or a touch has started in the meantime.
    val generation = ++correctionGeneration
    sv.postOnAnimation {
      if (generation != correctionGeneration || userDragging) return@postOnAnimation
      applyAnchor(sv, anchor, viewportHeight(sv))
      sv.postOnAnimation {
        if (generation == correctionGeneration && !userDragging) {
          applyAnchor(sv, anchor, viewportHeight(sv))
        }
      }
    }
  }

  private fun attachToScrollView() {
    val sv = findScrollView(this) ?: return
    // Returning here stops the same scroll view from getting the listener twice.
    if (scrollView === sv) return
    detachFromScrollView()
    scrollView = sv
    viewportHeight = viewportHeight(sv)
    lastScrollY = sv.scrollY
    sv.addOnLayoutChangeListener(this)
    // This replaces any scroll-change listener already set on that ScrollView.
    sv.setOnScrollChangeListener { _, _, scrollY, _, _ -> lastScrollY = scrollY }
  }

  private fun detachFromScrollView() {
    scrollView?.removeOnLayoutChangeListener(this)
    scrollView?.setOnScrollChangeListener(null)
    scrollView = null
    viewportHeight = 0
    lastScrollY = 0
    pendingAnchor = null
    correctionGeneration += 1
  }

  private fun applyAnchor(sv: ScrollView, anchor: Anchor, viewport: Int) {
    if (userDragging || viewport <= 0) return
    val max = max(0, contentHeight(sv) - viewport)
    // A user at the bottom stays pinned to the bottom; otherwise the bottom content edge
    // is kept in place.
    val target = if (anchor.wasAtBottom) max else (anchor.bottomContentY - viewport).coerceIn(0, max)
    if (sv.scrollY != target) sv.scrollTo(sv.scrollX, target)
    // Keeps the fallback anchor in step with the corrected offset.
    lastScrollY = target
    Log.d("ChatViewportAnchor", "viewport=$viewport target=$target max=$max bottom=${anchor.wasAtBottom}")
  }

  private fun viewportHeight(sv: ScrollView) =
    max(0, sv.height - sv.paddingTop - sv.paddingBottom)

  /**
   * The first child's height counts as the content height, and it is 0 when there is no child.
   */
  private fun contentHeight(sv: ScrollView) = sv.getChildAt(0)?.height ?: 0

  /**
   * Depth-first search that returns the view itself or the first ScrollView found in child order.
   */
  private fun findScrollView(view: View): ScrollView? {
    if (view is ScrollView) return view
    if (view !is ViewGroup) return null
    for (i in 0 until view.childCount) {
      findScrollView(view.getChildAt(i))?.let { return it }
    }
    return null
  }
}
