/*
 * Checks ColumnGridLayoutManager's span count on Robolectric's portrait and landscape screens and
 * that attaching it again keeps that count. Also checks that a CustomCheckboxPreference title
 * wraps. All three go through the helpers in ControlsExample.
 */
package com.torretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    ColumnGridLayoutManager layout = ControlsExample.attachedGrid("land");
    // Attaching again to the same RecyclerView must leave the landscape count at 4.
    layout.onAttachedToWindow(layout.recyclerViewRef.get());
    assertEquals(4, layout.getSpanCount());
  }

  @Test
  public void checkboxTitleWraps() {
    assertTrue(ControlsExample.titleWraps());
  }
}
