/*
 * Shows the progress dialog used while an activation or deactivation runs. run() inflates the
 * dialog layout on the calling thread, then posts the dialog's creation to the activity's UI
 * thread. The finished dialog goes into the activity's progressDialog field, where the activity's
 * other code can reach it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.pririvio.presentation.ActivatePresentationActivity;
import com.pririvio.presentation.R;

public class ActivationProgressRunnable implements Runnable
{
  public final ActivatePresentationActivity activity;
  /**
   * True gives the title "Activating...", false gives "Deactivating...".
   */
  public final boolean activating;

  public ActivationProgressRunnable(ActivatePresentationActivity activity, boolean activating)
  {
    this.activity = activity;
    this.activating = activating;
  }

  @Override
  public void run()
  {
    LayoutInflater factory = LayoutInflater.from(activity);

    // A null parent is passed because an AlertDialog supplies its own container for the view.
    final View             view       = factory.inflate(R.layout.activate_presentation_dialog, null);

    // the dialog itself has to be built and shown on the UI thread
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
            .setTitle((activating)?"Activating...":"Deactivating...")
            .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
        {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            activity.finish();
          }
        });
        activity.progressDialog = builder.create();
        activity.progressDialog.show();
      }
    });


  }


}
