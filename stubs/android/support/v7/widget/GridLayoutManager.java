// Stand-in for the Android support library's GridLayoutManager: only the members this app calls.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
  private int spanCount;

  /**
   * Unlike the library's, this constructor lets counts below 1 pass.
   */
  public GridLayoutManager(Context context, int spanCount) { this.spanCount = spanCount; }

  public void setSpanCount(int spanCount) {
    if (spanCount < 1) {
      throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
    }
    this.spanCount = spanCount;
  }

  public int getSpanCount() { return spanCount; }
}
