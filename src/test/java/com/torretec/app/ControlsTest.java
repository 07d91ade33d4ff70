package com.torretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

  @Test
  public void gridKeepsItsColumnsInPortraitAndAdaptsThemInLandscape() {
    assertEquals(3, ControlsExample.spanCount("port"));
    // Robolectric's screen is 320 x 470 dp: a portrait column is 320 / 3 wide, and 470 / 4 comes
    // closest to it.
    assertEquals(4, ControlsExample.spanCount("land"));
  }

  @Test
  public void gridKeepsItsColumnsWhenAttachedAgain() {
    RuntimeEnvironment.setQualifiers("land");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(layout);
    activity.setContentView(recyclerView);
    shadowOf(Looper.getMainLooper()).idle();
    layout.onAttachedToWindow(recyclerView);
    assertEquals(4, layout.getSpanCount());
  }

  @Test
  public void checkboxTitleWraps() {
    assertTrue(ControlsExample.titleWraps());
  }
}
