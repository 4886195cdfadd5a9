/*
 * Runs a license activation or deactivation for an access code in the background, then finishes
 * and reports any failure through an error dialog. launch() puts the code and the activate flag
 * into the intent, and onCreate() starts ActivationTask on the thread pool and waits briefly. The
 * static activated flag, set by the task, decides whether a progress runnable is posted at all.
 * ActivationTask returns null on success or a message on failure, and onPostExecute dismisses
 * progressDialog when one is set before finishing.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.ui.ActivationProgressRunnable;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.RequestData;
import com.pririvio.mnl.Utils;

public class ActivatePresentationActivity extends AppCompatActivity {

    /**
     * Dismissed in onPostExecute only when non-null, since the task can finish before any progress
     * UI exists.
     */
    public AlertDialog progressDialog;

    /**
     * Static so launch(), onCreate() and the background task all see the same flag; it is cleared
     * before each run and set true only when the task succeeds.
     */
    public static boolean activated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activated = false;

        Intent intent = getIntent();
        String accessCode = intent.getStringExtra("accessCode");
        // Defaults to activation when the extra is absent.
        boolean activate = intent.getBooleanExtra("activate",true);

        new ActivationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] { accessCode, activate ? "true" : "false" });

        long startTime = System.currentTimeMillis();

        // Polls every 100 ms until the task succeeds or 200 ms pass: the checks at 0 and about 100
        // ms keep waiting, and the check at about 200 ms stops, so there are at most about two
        // sleeps.
        while(!activated && System.currentTimeMillis() - startTime < 200) {
            try { Thread.sleep(100); } catch (Exception e) {}
        }

        // Still false means the task is running or has failed, so progress UI is posted.
        if (!activated) {

            runOnUiThread( new ActivationProgressRunnable(this, activate) );
        }




    }

    public static void launch(String accessCode, boolean activate, Activity caller) {

        activated = false;

        Intent activatePresentationIntent = new Intent(caller,ActivatePresentationActivity.class);

        activatePresentationIntent.putExtra("accessCode",accessCode);
        activatePresentationIntent.putExtra("activate",activate);

        // Request code 3 identifies this activity's result in the caller's onActivityResult.
        caller.startActivityForResult(activatePresentationIntent,3);
    }


    public class ActivationTask extends AsyncTask<String, Integer, String>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        public String doInBackground(String... arguments)
        {
            String accessCode = arguments[0];
            // The flag travels as the string "true" or "false" because the task takes only String
            // arguments.
            boolean activate = arguments[1].contentEquals("true");

            try
            {

                if (activate) {
                    RequestData requestData = PresentationActivity.presentationData.activation_request_data(accessCode);
                    Utils.HttpResult httpResult = Utils.httpPostOrPut(requestData.getUrl(), "POST", requestData.getTextBody(), requestData.getContentType(), 5000);
                    String activationStatus = PresentationActivity.presentationData.activate_license(httpResult.body);
                    // A non-empty status from presentationData is treated as an error message; an
                    // empty one counts as success and falls through to set activated.
                    if (activationStatus.length() > 0)
                        return activationStatus;

                } else {
                    RequestData requestData = PresentationActivity.presentationData.deactivation_request_data();
                    // When this native getter returns false, no HTTP call is made and deactivation
                    // falls through to success.
                    if (PresentationWrapperJNI.RequestData_sendRequest_get(requestData.nativePointer, requestData)) {
                        Utils.HttpResult httpResult = Utils.httpPostOrPut(requestData.getUrl(), "POST", requestData.getTextBody(), requestData.getContentType(), 5000);
                        String deactivationStatus = PresentationActivity.presentationData.deactivate_license(httpResult.body);
                        if (deactivationStatus.length() > 0)
                            return deactivationStatus;
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception from the request or the presentationData calls yields this fixed
                // message and leaves activated false.
                return "Unable to connect to activation server. Do you have Internet enabled?";
            }

            activated = true; //  this is to avoid showing progress bar if this async task is executed without progress bar creation.....

            return null;
        }

        @Override
        public void onPostExecute(String activationStatus)
        {

            if (progressDialog != null)
                progressDialog.dismiss();

            if (activationStatus != null) { // which means, status had issues

                ErrorDialogActivity.showErrorDialog(activationStatus, ActivatePresentationActivity.this, false);
            }

            // Finishes whether or not there was an error, which returns control to the activity
            // that called launch().
            finish();
        }
    }

}
