// Stand-in for the Android support library's CheckBoxPreference: only the members this app calls.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Runs on the platform preference classes; onBindView hands on to onBindViewHolder. */
@SuppressWarnings("deprecation")
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
  public CheckBoxPreference(Context context) { super(context); }

  public CheckBoxPreference(Context context, AttributeSet attrs) { super(context, attrs); }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    // Called from the platform's onBindView. The library's holder comes from a RecyclerView.
    onBindViewHolder(new PreferenceViewHolder(view));
  }

  public void onBindViewHolder(PreferenceViewHolder holder) {}
}
