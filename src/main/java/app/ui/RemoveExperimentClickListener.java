/*
 * On confirmation, removes the experiment at the stored position from the shared presentation
 * data, closes the dialog and switches the owner's tab host to the tab at index 1.
 */
package app.ui;

import android.content.DialogInterface;

import com.pririvio.presentation.PresentationActivity;

public class RemoveExperimentClickListener implements DialogInterface.OnClickListener
{
  /**
   * Index passed to remove_experiment, fixed when the listener is built.
   */
  public final int position;

  public final PresentationActivity.ExperimentActionListener owner;

  public RemoveExperimentClickListener(PresentationActivity.ExperimentActionListener owner, int position)
  {
    this.owner = owner;
    this.position = position;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    PresentationActivity.presentationData.remove_experiment(position);
    dialog.dismiss();
    owner.tabHost.setCurrentTab(1);
  }
}
