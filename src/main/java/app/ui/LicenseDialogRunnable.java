/*
 * Shows the "Verifying Experiment" dialog while a license check task runs. run() inflates the
 * layout on the calling thread and builds the dialog on the UI thread, storing it in the
 * activity's licenseDialog field. Cancelling the dialog stops the license task, reports error 108
 * with RESULT_CANCELED, closes the shared presentation data if present and finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.pririvio.presentation.LaunchDialogActivity;
import com.pririvio.presentation.R;

public class LicenseDialogRunnable implements Runnable
{
  public final LaunchDialogActivity activity;
  public final LaunchDialogActivity.LicenseTask licenseTask;

  public LicenseDialogRunnable(LaunchDialogActivity activity, LaunchDialogActivity.LicenseTask licenseTask)
  {
    this.activity = activity;
    this.licenseTask = licenseTask;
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
            // true allows the license task to be interrupted while it is running.
            licenseTask.cancel(true);

            Intent returnIntent = new Intent();

            // Error 108 marks a license check cancelled by the user.
            returnIntent.putExtra("data", LaunchDialogActivity.errorJson(108, "User cancelled license check process."));
            // The result must be set before finish() so the caller receives it.
            activity.setResult(Activity.RESULT_CANCELED, returnIntent);

            if (LaunchDialogActivity.presentationData != null)
            {
              LaunchDialogActivity.presentationData.close();
            }

            activity.finish();
            return;

          }
        });
        activity.licenseDialog = builder.create();
        activity.licenseDialog.show();
      }
    });


  }
}
