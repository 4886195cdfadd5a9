/*
 * Builds the non-cancelable dialog shown while an experiment downloads. run() calls the dialog
 * builder directly, so it must be executed on the UI thread. Its Cancel button is the only way
 * out: it stops the search and download tasks, returns a cancellation result to the caller and
 * finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.pririvio.presentation.LaunchDialogActivity;

public class DownloadDialogRunnable implements Runnable
{
  public final LaunchDialogActivity activity;
  public final View view;
  public final LaunchDialogActivity.SearchTask experimentTask;
  public final LaunchDialogActivity.DownloadTask packageTask;

  public DownloadDialogRunnable(LaunchDialogActivity activity, View view, LaunchDialogActivity.SearchTask experimentTask, LaunchDialogActivity.DownloadTask packageTask)
  {
    this.activity = activity;
    this.view = view;
    this.experimentTask = experimentTask;
    this.packageTask = packageTask;
  }

  @Override
  public void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(view)
        .setTitle("Downloading Experiment")
        .setCancelable(false)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // cancel(true) lets both tasks be interrupted if they are mid-run, not only prevented
            // from starting.
            experimentTask.cancel(true);
            packageTask.cancel(true);

            Intent returnIntent = new Intent();
            // Error 105 with RESULT_CANCELED tells the caller the user abandoned the
            // download.
            returnIntent.putExtra("data", LaunchDialogActivity.errorJson(105, "User cancelled experiment download process."));
            activity.setResult(Activity.RESULT_CANCELED, returnIntent);

            // The static presentationData is shared across the activity, so it is closed only if
            // it was ever created.
            if (LaunchDialogActivity.presentationData != null) LaunchDialogActivity.presentationData.close();

            activity.finish();
          }
        });
    activity.downloadDialog = builder.create();
    activity.downloadDialog.show();
  }
}
