/*
 * Grid layout manager that, while attached to a RecyclerView, may raise the span count so each
 * column's width comes near the screen width divided by the current count. Attaching stores a weak
 * reference to the view and recomputes. Detaching clears the reference, so later computations
 * return the count unchanged. If the view has no width yet, a one-shot global layout listener
 * reruns the computation after layout. Overriding setSpanCount keeps the spanCount field equal to
 * the count last applied, and each recompute starts from it.
 */
package com.bridedex.elking;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Last count passed to setSpanCount; the starting value for computeSpanCount on attach and after
   * layout.
   */
  protected int spanCount;

  /**
   * Starts empty so computeSpanCount returns its input unchanged before attach; weak so the
   * manager holds no strong reference to the view.
   */
  protected WeakReference<RecyclerView> recyclerViewRef =
      new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int cols) {
    super(context, cols);
  }

  /**
   * Tries span counts starting at the given one and returns the one whose column width
   * comes closest to the screen width divided by the given span count.
   */
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    } else {
      // not measured yet
      if (recyclerView.getWidth() == 0) {
        // The listener removes itself on its first callback and then reruns this computation with
        // the measured width.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new
            SpanUpdateListener(recyclerView));
        return spanCount;
      }
      final Context context = recyclerView.getContext();
      if (ScreenUtils.shouldAdjustSpanCount(context)) {
        final int parentWidth = recyclerView.getWidth();
        final int screenWidth = ScreenUtils.getScreenWidth(context);
        final int desiredWidth = screenWidth / spanCount;
        final int spanCountsToTry = 9;
        int minSizeDiff = Integer.MAX_VALUE;
        int optimalSpanCount = spanCount;
        int prevSizeDiff = Integer.MAX_VALUE;
        // Tries counts spanCount through spanCount+8, keeps the smallest difference and stops once
        // the difference grows; e.g. screen 1080 and spanCount 3 give desired 360, and with
        // parentWidth 1440, 3 gives 480 (diff 120), 4 gives 360 (diff 0), 5 gives 288 (diff 72 >
        // 0), so 4 is returned.
        for (int i = 0; i < spanCountsToTry; i++) {
          final int nextSpanCount = spanCount + i;
          final int resultingSpanSize = parentWidth / nextSpanCount;
          final int sizeDiff = Math.abs(resultingSpanSize - desiredWidth);
          if (sizeDiff < minSizeDiff) {
            minSizeDiff = sizeDiff;
            optimalSpanCount = nextSpanCount;
          } else if (sizeDiff > prevSizeDiff) {
            return optimalSpanCount;
          }
          prevSizeDiff = sizeDiff;
        }
        return optimalSpanCount;
      } else {
        return spanCount;
      }
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // Recomputes from the stored count now that the view is known.
    setSpanCount(computeSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Stored after the superclass call so the field matches the count actually applied.
    this.spanCount = spanCount;
  }

  /**
   * Recomputes the span count once the recyclerView has been laid out.
   */
  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      RecyclerView recyclerView = this.recyclerView;
      // Below Jelly Bean only the older removal method exists; removing first makes the listener
      // run once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
      // computeSpanCount reads the outer manager's spanCount field; if the width is still zero it
      // registers another listener.
      layoutManager.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
