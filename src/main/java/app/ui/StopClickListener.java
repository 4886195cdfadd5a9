/*
 * Confirm handler that stops the owner's controller and then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.pririvio.presentation.PresentationActivity;

public class StopClickListener implements DialogInterface.OnClickListener
{

  public final PresentationActivity.ExperimentActionListener owner;

  public StopClickListener(PresentationActivity.ExperimentActionListener owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The controller is stopped before the dialog is cancelled.
    owner.controller.stop();
    dialog.cancel();
  }
}
