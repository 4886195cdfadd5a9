/*
 * Asks for a password before a protected experiment is downloaded. run() builds and shows the
 * dialog, then disables the Download button and attaches a text watcher that enables it only while
 * the field is non-empty. Download hands the typed password, the experiment and the server URL to
 * the activity's showDownloadDialog, while Cancel finishes the activity. The dialog is stored in
 * the activity's alertDialog field.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvio.mnl.SearchResultData;
import com.pririvio.presentation.DownloadDialogActivity;
import com.pririvio.presentation.R;

public class PasswordPromptRunnable implements Runnable
{
  public final DownloadDialogActivity activity;
  /**
   * Must not be null, because run() reads its length.
   */
  public final String message;
  public final SearchResultData experiment;
  public final String serverUrl;

  public PasswordPromptRunnable(DownloadDialogActivity activity, String message, SearchResultData experiment, String serverUrl)
  {
    this.activity = activity;
    this.message = message;
    this.experiment = experiment;
    this.serverUrl = serverUrl;
  }

  @Override
  public void run()
  {

    LayoutInflater factory = LayoutInflater.from(activity);
    final View             passwordView       = factory.inflate(R.layout.password_dialog, null);
    final EditText         passwordEditView   = (EditText) passwordView.findViewById(R.id.password_edit);
    final TextView         messageView        = (TextView) passwordView.findViewById(R.id.message_text);


    // An empty message hides the text view entirely with GONE, so it takes no space in the layout.
    if(message.length() == 0)
    {
      messageView.setVisibility(View.GONE);
    }
    else
    {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(message);
    }



    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(passwordView)
        .setTitle("This experiment requires a password:")
        .setCancelable(false)
        .setPositiveButton("Download", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // The password is read before the dialog is cancelled, while the view is still
            // attached.
            String pwd = passwordEditView.getText().toString();
            dialog.cancel();
            activity.showDownloadDialog(experiment, pwd, serverUrl);
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
            activity.finish();
          }
        });

    activity.alertDialog = builder.create();
    activity.alertDialog.show();

    // the download button stays disabled until a password has been typed
    final Button okButton = activity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // The button only exists once show() has been called, which is why disabling it comes after
    // show().
    okButton.setEnabled(false);

    TextWatcher watcher = new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Example: typing "a" gives length 1 and enables Download, and deleting it gives length 0
        // and disables it again.
        okButton.setEnabled(s.length() > 0);
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    };


    passwordEditView.addTextChangedListener(watcher);

  }



}
