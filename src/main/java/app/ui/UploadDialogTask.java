/*
 * Builds the non-cancelable dialog shown during a run-data upload. run() calls the builder
 * directly, so it must run on the UI thread. Its Cancel button interrupts the upload task and
 * finishes the activity, and the dialog is stored in the activity's dialog field.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pririvio.presentation.UploadDataDialogActivity;

public class UploadDialogTask implements Runnable
{
  public final UploadDataDialogActivity activity;
  public final View view;
  public final UploadDataDialogActivity.UploadDataTask uploadTask;

  public UploadDialogTask(UploadDataDialogActivity activity, View view, UploadDataDialogActivity.UploadDataTask uploadTask)
  {
    this.activity = activity;
    this.view = view;
    this.uploadTask = uploadTask;
  }

  @Override
  public void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(view)
        .setTitle("Uploading Run Data")
        .setCancelable(false)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            uploadTask.cancel(true);

            activity.finish();
          }
        });
    activity.dialog = builder.create();
    activity.dialog.show();
  }
}
