// Stand-in for the Android support library's RecyclerView: only the members this app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/** A plain view group: lays out no children and has no adapter. */
public class RecyclerView extends ViewGroup {
  private final Recycler recycler = new Recycler();
  private LayoutManager layout;

  public RecyclerView(Context context) { super(context); }

  public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

  /**
   * Only stores the manager. The library also calls its onAttachedToWindow when the view is
   * already attached.
   */
  public void setLayoutManager(LayoutManager layout) { this.layout = layout; }

  public LayoutManager getLayoutManager() { return layout; }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {}

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (layout != null) layout.onAttachedToWindow(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (layout != null) layout.onDetachedFromWindow(this, recycler);
  }

  public abstract static class LayoutManager {
    public void onAttachedToWindow(RecyclerView view) {}

    public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {}
  }

  public static final class Recycler {}
}
