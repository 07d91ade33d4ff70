package com.torretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's controls in an Activity: a grid's span count in portrait and landscape, and whether a
 * CustomCheckboxPreference's long title wraps. Run it with: mvn -q test -Dtest=ControlsExample
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsExample {

  /**
   * Public and static with the implicit no-argument constructor, which the platform needs in order
   * to recreate a fragment.
   */
  public static class SettingsFragment extends PreferenceFragment {
  }

  /**
   * The span count of a ColumnGridLayoutManager(context, 3) filling an Activity's width on a screen
   * with the given Robolectric qualifiers, such as "port" or "land".
   */
  static int spanCount(String qualifiers) {
    return attachedGrid(qualifiers).getSpanCount();
  }

  /**
   * A ColumnGridLayoutManager(context, 3) of a RecyclerView that fills an Activity's width and has
   * been laid out once.
   */
  static ColumnGridLayoutManager attachedGrid(String qualifiers) {
    // Set before the Activity is built, so the Activity's resources and screen size follow these
    // qualifiers.
    RuntimeEnvironment.setQualifiers(qualifiers);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
    // The manager is set before the view is attached, because attaching is what calls the
    // manager's onAttachedToWindow.
    recyclerView.setLayoutManager(layout);
    activity.setContentView(recyclerView);
    // Runs the pending layout and posted work before the span count is read.
    shadowOf(Looper.getMainLooper()).idle();
    return layout;
  }

  /**
   * Whether the long title of a CustomCheckboxPreference in a platform preference screen may wrap
   * over several lines.
   */
  static boolean titleWraps() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PreferenceFragment fragment = new SettingsFragment();
    // commitNow, not commit, so the fragment's view and preference manager exist on the next line.
    activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
    preference.setTitle("Download new episodes over mobile data as well as over Wi-Fi");
    screen.addPreference(preference);
    fragment.setPreferenceScreen(screen);
    // Lets the list build its rows from the new screen before a row is read.
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = fragment.getView().findViewById(android.R.id.list);
    // The only preference is the first row. A title that is not single-line may wrap.
    return !((TextView) list.getChildAt(0).findViewById(android.R.id.title)).isSingleLine();
  }

  @Test
  public void run() {
    System.out.println("Span count in portrait: " + spanCount("port"));
    System.out.println("Span count in landscape: " + spanCount("land"));
    System.out.println("Checkbox title wraps: " + titleWraps());
  }
}
