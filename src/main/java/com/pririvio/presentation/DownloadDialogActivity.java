/*
 * Downloads an experiment package chosen from a search result and registers it with
 * presentationData. onCreate copies intent extras into a native-backed SearchResultData, then
 * either shows a password prompt or calls showDownloadDialog directly. showDownloadDialog writes
 * the local and remote paths into that object, shows a progress dialog and starts DownloadTask.
 * The task streams the file while holding a wake lock, reports percentages to the shared
 * progressBar, and on the UI thread either re-prompts for a password, shows an error, or switches
 * the main screen's tab and finishes.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import app.ui.PasswordPromptRunnable;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.SearchResultData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadDialogActivity extends AppCompatActivity {

    /**
     * Passed to PasswordPromptRunnable when the password is rejected, so a new prompt can rebuild
     * the download link.
     */
    public String serverAddress;
    /**
     * Filled from intent extras in onCreate; its local and remote paths are written in
     * showDownloadDialog before the task reads them.
     */
    public SearchResultData searchResult = new SearchResultData();
    public AlertDialog downloadDialog, alertDialog;
    /**
     * Default for missing numeric extras in onCreate.
     */
    public static final int NONE = 0;
    /**
     * Set in showDownloadDialog before the task starts, so onProgressUpdate has a bar to update.
     */
    public ProgressBar progressBar;

    public class DownloadTask extends AsyncTask<SearchResultData, Integer, String> {

        public Context context;
        /**
         * Kept from doInBackground so onPostExecute can hand it back to the password prompt.
         */
        public SearchResultData searchResult;
        /**
         * Acquired in onPreExecute and released in onPostExecute or onCancelled, the two ways the
         * task ends.
         */
        public PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public String doInBackground(SearchResultData... arguments)
        {
            searchResult = arguments[0];

            String errorMessage = null;

            InputStream input = null;
            FileOutputStream output = null;
            URLConnection connection = null;

            try {
                URL url = new URL(searchResult.getRemotePath());
                connection = url.openConnection();
                connection.setRequestProperty ( "User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty ( "Accept", "*/*" );
                connection.connect();

                // The cast assumes an HTTP or HTTPS link; any other scheme throws here and the
                // catch returns the exception text as the error.
                HttpURLConnection httpConnection = (HttpURLConnection)connection;

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of
                // the file
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {

                    // onPostExecute matches this exact text to show the password prompt again, so
                    // the two strings must stay identical.
                    errorMessage = "The password was incorrect.";
                    return errorMessage;
                }

                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {

                    errorMessage = "The experiment is no longer available.";
                    return errorMessage;
                }

                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    errorMessage = "Unfortunately, there was an error downloading or processing the experiment (" + searchResult.getRemotePath() + "): "
                            + httpConnection.getResponseCode() + ", " + httpConnection.getResponseMessage() + ".";
                    return errorMessage;
                }

                // -1 when the server sends no length, which turns off progress reporting below.
                int experimentLength = connection.getContentLength();

                input = connection.getInputStream();
                output = new FileOutputStream(searchResult.getLocalPath());

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling from the download dialog
                    if (isCancelled()) {
                        // Returning here skips add_experiment, so a cancelled download is never
                        // registered; the finally block still closes the output stream.
                        input.close();
                        return null;
                    }
                    // total is a long so total * 100 cannot overflow on large files; for example
                    // 250,000 of 1,000,000 bytes publishes 25.
                    total += count;
                    // publishing the progress....
                    if (experimentLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / experimentLength));
                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns its text as the error and also skips add_experiment.
                errorMessage = e.toString();
                return errorMessage;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    ((HttpURLConnection) connection).disconnect();
            }

            // Reached only after the whole body was written and the streams were closed, so the
            // file at the local path is complete when it is registered.
            PresentationActivity.presentationData.add_experiment(searchResult, searchResult.getLocalPath());

            // Always null here, which onPostExecute reads as success.
            return errorMessage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off, tagged with
            // the task's class name.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    this.getClass().getName());
            wakeLock.acquire();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Each update makes the bar determinate with a 0 to 100 range, matching the
            // percentages computed in doInBackground.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(String errorMessage) {

            wakeLock.release();

            if (errorMessage != null)
            {
                // Rejected password: close the download dialog and prompt again with the same
                // search result; returning early keeps this activity alive for the prompt.
                if (errorMessage.compareTo("The password was incorrect.") == 0)
                {
                    downloadDialog.dismiss();
                    runOnUiThread(new PasswordPromptRunnable(DownloadDialogActivity.this, "The password was incorrect.", searchResult, serverAddress));
                    return;
                }
                else
                    ErrorDialogActivity.showErrorDialog( errorMessage, DownloadDialogActivity.this, false );
            }
            else {

                // Success switches the main activity's tab host to its second tab, which requires
                // PresentationActivity.activeInstance to be set.
                TabHost tabs = (TabHost) PresentationActivity.activeInstance.findViewById(R.id.tabHost);
                tabs.setCurrentTab(1);

                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
            }

            finish();
        }

        // a cancelled task never reaches onPostExecute, so the lock is released and the activity
        // finished here
        @Override
        public void onCancelled(String errorMessage) {
            wakeLock.release();
            finish();
        }
    }


    /**
     * Builds the paths, shows a dialog whose Cancel button stops the task, then starts the
     * download; progressBar is bound here before the task can publish progress.
     */
    public final void showDownloadDialog(final SearchResultData searchResult, String password, String serverAddress) {
        final DownloadTask downloadTask = new DownloadTask(this);

        // Percent-encodes the password for the query string, for example "a b&c" becomes
        // "a%20b%26c".
        String passwordURLEncoded = Uri.encode(password);

        // For experiment id 42 this is <files dir>/package_drop/42.ppk; the task writes here and
        // add_experiment registers the same path.
        String localPath = getFilesDir().getAbsolutePath() + "/package_drop/" + String.valueOf(searchResult.getLicenseWebItemExptId()) + ".ppk";
        PresentationWrapperJNI.SearchResultData_localPath_set(searchResult.swigCPtr, searchResult, localPath);

        // For id 42 this is serverAddress + "/manager/licenses/web_items/expts/42/file?password="
        // followed by the encoded password.
        String downloadLink = serverAddress + "/manager/licenses/web_items/expts/" + searchResult.getLicenseWebItemExptId() + "/file?password=" + passwordURLEncoded;
        PresentationWrapperJNI.SearchResultData_remotePath_set(searchResult.swigCPtr, searchResult, downloadLink);

        //layout stuff
        LayoutInflater inflater = LayoutInflater.from(DownloadDialogActivity.this);
        // Inflated on the calling thread so progressBar can be bound at once; the dialog itself is
        // built on the UI thread.
        final View dialogView = inflater.inflate(R.layout.download_dialog, null);

        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);

        runOnUiThread(new Runnable() {
            public void run() {
                // Build the dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DownloadDialogActivity.this);

                // Not cancelable by back press or outside touch, so only the Cancel button ends
                // the download early.
                dialogBuilder.setView(dialogView).setTitle("Downloading: " + searchResult.getExperimentName())
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // cancel(true) may interrupt the read; the loop's isCancelled
                                // check then returns, and onCancelled runs instead of
                                // onPostExecute.
                                downloadTask.cancel(true);

                            }

                        });

                downloadDialog = dialogBuilder.create();
                downloadDialog.show();
            }
        });


        // onPreExecute takes the wake lock before doInBackground starts reading.
        downloadTask.execute(searchResult);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Copies each extra into the native object through its JNI setters; missing ints and longs
        // become NONE, dataGroupId becomes -1, and booleans become false.
        PresentationWrapperJNI.SearchResultData_startTime_set(searchResult.swigCPtr, searchResult, intent.getIntExtra("startDate",NONE));
        PresentationWrapperJNI.SearchResultData_endTime_set(searchResult.swigCPtr, searchResult, intent.getIntExtra("endDate", NONE));
        PresentationWrapperJNI.SearchResultData_groupId_set(searchResult.swigCPtr, searchResult, intent.getLongExtra("groupId", NONE));
        PresentationWrapperJNI.SearchResultData_licenseWebItemExptId_set(searchResult.swigCPtr, searchResult, intent.getLongExtra("licenseWebItemExptId", NONE));
        PresentationWrapperJNI.SearchResultData_requiresPassword_set(searchResult.swigCPtr, searchResult, intent.getBooleanExtra("hasPassword", false));
        PresentationWrapperJNI.SearchResultData_packageId_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("packageId"));
        PresentationWrapperJNI.SearchResultData_experimentId_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("experimentId"));
        PresentationWrapperJNI.SearchResultData_activationId_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("activationId"));
        PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(searchResult.swigCPtr, searchResult, intent.getBooleanExtra("hasDataGroupId", false));
        PresentationWrapperJNI.SearchResultData_dataGroupId_set(searchResult.swigCPtr, searchResult, intent.getLongExtra("dataGroupId", -1));
        PresentationWrapperJNI.SearchResultData_experimentName_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("experimentName"));
        PresentationWrapperJNI.SearchResultData_author_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("author"));
        PresentationWrapperJNI.SearchResultData_version_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("version"));
        PresentationWrapperJNI.SearchResultData_assignedSubjectId_set(searchResult.swigCPtr, searchResult, intent.getStringExtra("assignedSubjectId"));

        serverAddress = intent.getStringExtra("serverAddress");

        // Reads the flag back from the native object: password-protected items go to the prompt
        // first, others start downloading at once.
        if (PresentationWrapperJNI.SearchResultData_requiresPassword_get(searchResult.swigCPtr, searchResult))
        {
            runOnUiThread(new PasswordPromptRunnable(DownloadDialogActivity.this, "", searchResult, serverAddress));
        }
        else {
            showDownloadDialog(searchResult, "", serverAddress);
        }
    }

}
