/*
 * Robolectric checks that ColumnGridLayoutManager keeps its given span count on a normal screen
 * and, on a large one, recomputes the count at layout from the RecyclerView's width. The helper
 * builds the view, confirms the initial count, runs layout, and returns the count.
 */
package com.bridedex.elking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /** Lays out a grid of three columns twice as wide as the screen and returns its span count. */
  private static int spanCountAfterLayout() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(manager);
    FrameLayout frame = new FrameLayout(activity);
    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    // The RecyclerView is twice the display width, with a fixed height of 100 pixels, so a count
    // derived from width differs from the given 3.
    frame.addView(recyclerView, new FrameLayout.LayoutParams(2 * screenWidth, 100));
    activity.setContentView(frame);
    // attached before it is measured: the count stays until the layout
    assertEquals(3, manager.getSpanCount());
    // Idling the main looper runs the pending measure and layout passes, and only then may the
    // count change.
    shadowOf(Looper.getMainLooper()).idle();
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "large")
  public void largeScreenTakesTheSpanCountFromTheLaidOutWidth() {
    // columns of a third of the screen's width: six across twice its width
    assertEquals(6, spanCountAfterLayout());
  }

  @Test
  @Config(qualifiers = "normal")
  public void normalScreenKeepsTheGivenSpanCount() {
    // normal is below SCREENLAYOUT_SIZE_LARGE, the size from which
    // ScreenUtils.shouldAdjustSpanCount starts answering true.
    assertEquals(3, spanCountAfterLayout());
  }
}
