// Stand-in for the Android support library's PreferenceViewHolder: only the members this app calls.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
  public final View itemView;

  public PreferenceViewHolder(View itemView) { this.itemView = itemView; }

  public View findViewById(int id) { return itemView.findViewById(id); }
}
