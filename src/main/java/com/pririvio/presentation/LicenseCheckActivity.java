/*
 * Checks the license status of one experiment group. onCreate starts a background request and
 * waits briefly on the static taskDone flag, which the task sets when it ends. If the flag is
 * still unset after the wait, VerifyDialogTask runs on the UI thread; the task's onPostExecute
 * finishes this activity once it completes.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import app.ui.VerifyDialogTask;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.RequestData;
import com.pririvio.mnl.Utils;

public class LicenseCheckActivity extends AppCompatActivity {

    public AlertDialog dialog;
    /**
     * Static so the waiting loop sees the value written by the background thread; onCreate resets
     * it before each check.
     */
    public static boolean taskDone = false;

    public class LicenseCheckTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {

            String error = null;
            // The group id arrives as decimal text, e.g. "7" for 7; the -1 default from onCreate
            // passes through unchanged.
            int groupId = Integer.valueOf(((String[]) params)[0]);
            RequestData r = PresentationActivity.presentationData.experiment_list_license_status_request(groupId);
            String licenseText = "";

            // The request body is Base64 text that is decoded to raw bytes for the POST; a
            // non-empty reply is encoded back to Base64 without padding or line breaks before
            // processing.
            byte[] responseBytes = Base64.decode(r.getTextBody(), Base64.DEFAULT);

            try {
                responseBytes = Utils.httpPost(r.getUrl(), responseBytes, r.getContentType(), 5000);

                if (responseBytes.length > 0) {
                    licenseText = Base64.encodeToString(responseBytes, Base64.NO_PADDING | Base64.NO_WRAP);
                    PresentationActivity.presentationData.experiment_list_license_status_process(groupId, licenseText, PresentationWrapperJNI.RequestData_token_get(r.nativePointer, r));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set after success or failure alike, so the waiting loop can end early either way.
            taskDone = true;

            return error;
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result)
        {
            String error = (String) result;

            if (error != null) {
                dialog.dismiss();
                ErrorDialogActivity.showErrorDialog(error, LicenseCheckActivity.this, true);
            }

            LicenseCheckActivity.this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskDone = false;

        Intent intent = getIntent();
        int groupId = intent.getIntExtra("selectedExperiment", -1);

        new LicenseCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{groupId + ""});

        long startTime = System.currentTimeMillis();
        // Polls every 100 ms and stops once 200 ms have passed since the start, so onCreate sleeps
        // about twice at most.
        while (taskDone == false)
        {
            try
            {
                if (System.currentTimeMillis() - startTime < 200) {
                    Thread.sleep(100);
                } else {
                    break;
                }


            } catch (Exception e) { }
        }

        // the license check did not finish within the wait time
        if (taskDone == false)
            runOnUiThread(new VerifyDialogTask(this));
    }
}
