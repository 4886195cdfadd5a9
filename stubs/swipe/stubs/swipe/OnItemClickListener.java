/*
 * STAND-IN for the click callback of a third-party swipe library that no registry serves.
 * Written here from its callers (PresentationActivity.ExperimentActionListener); see README.
 */
package stubs.swipe;

import android.view.View;

/**
 * Told about a tap on a list row.
 */
public interface OnItemClickListener
{
  void onItemClick (View view, int position);
}
