/*
 * Mounts the module's anchor view around a scroll view in the main activity and checks how the
 * scroll offset changes when the anchor gets shorter. The content is 2000 px tall in an 800 px
 * viewport, so an offset of 1200 is the bottom. Each test scrolls, lets the looper run, shrinks
 * the anchor to 500 px and reads scrollY.
 */
package expo.modules.androidchatviewport

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.talraren.gymapp.MainActivity
import com.talraren.gymapp.host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewportAnchorViewTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val anchor = host(AndroidChatViewportModule(), activity).createView("ChatViewportAnchorView", activity) as ViewGroup
  private val scroll = ScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 2000 }) }

  init {
    anchor.addView(scroll, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    activity.setContentView(FrameLayout(activity).apply { addView(anchor, FrameLayout.LayoutParams(400, 800)) })
    settle()
  }

  /**
   * Runs 200 ms of main-looper time so that layout and any posted correction finish before the
   * next step or assertion.
   */
  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

  private fun resizeTo(height: Int) {
    anchor.layoutParams = anchor.layoutParams.apply { this.height = height }
    settle()
  }

  @Test
  fun userAtTheBottomStaysPinnedWhenTheViewportShrinks() {
    scroll.scrollTo(0, 1200)
    settle()
    resizeTo(500)
    // At the bottom the offset follows the new maximum: 2000 - 500 = 1500.
    assertEquals(1500, scroll.scrollY)
  }

  @Test
  fun bottomContentEdgeStaysPutAwayFromTheBottom() {
    scroll.scrollTo(0, 300)
    settle()
    resizeTo(500)
    // The bottom edge was at 300 + 800 = 1100, so it now starts at 1100 - 500.
    assertEquals(600, scroll.scrollY)
  }

  @Test
  fun touchCancelsTheCorrection() {
    scroll.scrollTo(0, 300)
    settle()
    val now = SystemClock.uptimeMillis()
    // A touch-down before the resize stops the correction, so the offset stays at 300 instead of
    // moving to 600 as in the test above.
    anchor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    resizeTo(500)
    assertEquals(300, scroll.scrollY)
  }
}
