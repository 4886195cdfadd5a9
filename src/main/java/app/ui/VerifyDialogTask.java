/*
 * Shows the "Verifying Experiment" dialog for LicenseCheckActivity, inflating the layout on the
 * calling thread and building the dialog on the UI thread. Cancelling it finishes the activity,
 * and the dialog is kept in the activity's dialog field.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.pririvio.presentation.LicenseCheckActivity;
import com.pririvio.presentation.R;

public class VerifyDialogTask implements Runnable
{
  public final LicenseCheckActivity activity;

  public VerifyDialogTask(LicenseCheckActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    LayoutInflater factory = LayoutInflater.from(activity);

    final View             view       = factory.inflate(R.layout.license_check_dialog, null);

    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
            .setTitle("Verifying Experiment")
            .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            activity.finish();
          }
        });
        activity.dialog = builder.create();
        activity.dialog.show();

      }
    });


  }


}
