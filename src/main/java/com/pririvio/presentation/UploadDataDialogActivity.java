/*
 * Uploads the data files not yet uploaded while a progress dialog is shown, then refreshes the run
 * list and buttons of the shared PresentationActivity. startUpload passes the ids as extras, and
 * onCreate shows the dialog through UploadDialogTask and starts UploadDataTask. The task holds a
 * partial wake lock from onPreExecute until onPostExecute or onCancelled releases it. It uploads
 * files one at a time through FileUploader and stores the server's data group id on the active
 * PresentationActivity. On success it labels each run by upload and export state and sets the
 * buttons to match; the activity finishes after either outcome.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.data.FileUploader;

import app.ui.UploadDialogTask;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.RequestData;
import com.pririvio.mnl.RunInfoVector;
import com.pririvio.mnl.StringVector;

public class UploadDataDialogActivity extends AppCompatActivity
{
    /**
     * Raw AsyncTask: the parameters are the five id strings in the order built by onCreate, and
     * the result is an error message or null.
     */
    public class UploadDataTask extends AsyncTask {

        public Context context;
        /**
         * Created in onPreExecute, which runs before doInBackground, so both release paths find it
         * set.
         */
        public PowerManager.WakeLock wakeLock;

        public UploadDataTask(Context context)
        {
            super();
            this.context = context;
        }

        /**
         * Runs instead of onPostExecute after a cancel; the result is what doInBackground
         * returned, so an error is shown only if the loop had already failed.
         */
        @Override
        public void onCancelled(Object result) {

            String error = (String) result;

            wakeLock.release();

            if (error != null) {
                ErrorDialogActivity.showErrorDialog(error, UploadDataDialogActivity.this, false);
            }
            UploadDataDialogActivity.this.finish();
        }

        @Override
        public Object doInBackground(Object[] params) {

            String error = null;
            String[] stringParams = (String[]) params;
            // Index 0 holds the data group id as decimal text, e.g. "-1" when the extra was
            // missing.
            long dataGroupId = Long.parseLong(stringParams[0]);
            String activationId = stringParams[1];
            String experimentId = stringParams[2];
            String packageId = stringParams[3];
            String subjectId = stringParams[4];

            try {

                // The two lists are read in parallel: entry j of each refers to the same file, as
                // a complete path and as a local name.
                StringVector completePaths=PresentationActivity.presentationData.unuploaded_complete_paths();
                StringVector localPaths=PresentationActivity.presentationData.unuploaded_local_paths();
                FileUploader fu=new FileUploader();
                for(int j=0;j<completePaths.size();j++){
                    // Checked before each file, so a cancel takes effect between uploads and files
                    // already marked stay marked.
                    if(isCancelled()){
                        return error;
                    }
                    String local_filename=localPaths.getItem(j);
                    String complete_path=completePaths.getItem(j);

                    // Braces are stripped from the experiment and package ids, e.g. "{a1-b2}"
                    // becomes "a1-b2"; the subject id is passed unchanged.
                    RequestData r=PresentationActivity.presentationData.upload_presentation_data_request(
                            dataGroupId, activationId, complete_path, local_filename, experimentId.replaceAll("[{}]", ""),
                            packageId.replaceAll("[{}]",""),subjectId);

                    String response=fu.upload(r.getUrl(), r.getTextBody(), PresentationWrapperJNI.RequestData_filePath_get(r.nativePointer, r));

                    // A reply with a data group id makes it the current group on the active
                    // instance, and the file's path is then passed to set_to_uploaded.
                    if (PresentationActivity.presentationData.has_data_group_id(response)) {
                        PresentationActivity.activeInstance.hasDataGroup = true;
                        PresentationActivity.activeInstance.dataGroupId = PresentationActivity.presentationData.data_group_id(response);
                    } else {
                        // stop uploading once the server gives no data group id
                        PresentationActivity.activeInstance.hasDataGroup = false;
                        break;
                    }

                    PresentationActivity.presentationData.set_to_uploaded(PresentationWrapperJNI.RequestData_filePath_get(r.nativePointer,r));
                }

            } catch(Exception e) {
                // An exception ends the loop and becomes one fixed message; files marked before it
                // stay marked.
                e.printStackTrace();
                error = "Acme data server is not available.";
            }

            return error;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so the upload can
            // continue; it is tagged with this class's name.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UploadDataTask.class.getName());
            wakeLock.acquire();
        }

        @Override
        public void onPostExecute(Object result)
        {
            String error = (String) result;

            wakeLock.release();

            if (error != null) {
                ErrorDialogActivity.showErrorDialog(error, UploadDataDialogActivity.this, false);
            } else {

                // Each flag becomes 1 if any run needs that action; e.g. one run that is only
                // uploaded and one that is only exported set all three.
                int uploadNew = 0;
                int exportNew = 0;
                int deleteExported = 0;
                Button uploadNewButton;
                Button exportAllButton;
                Button exportNewButton;
                Button deleteExportedButton;
                Button deleteAllButton;
                LinearLayout l;
                RunInfoVector runs;

                runs = PresentationActivity.presentationData.get_runs();

                // Each run falls into one of four cases: uploaded and exported, uploaded only,
                // neither, or exported only. The label at index i is replaced, so the adapter's
                // list must hold at least as many entries as there are runs.
                for (int i = 0; i < runs.size(); ++i) {
                    if (runs.get(i).isUploaded() && runs.get(i).isExported())
                    {
                        PresentationActivity.activeInstance.runsAdapter.exported.set(i, "Uploaded/Exported");
                        deleteExported = 1;
                    } else if (runs.get(i).isUploaded()) {
                        PresentationActivity.activeInstance.runsAdapter.exported.set(i, "Uploaded");
                        exportNew = 1;
                    } else if (!runs.get(i).isExported()) {
                        PresentationActivity.activeInstance.runsAdapter.exported.set(i, "");
                        uploadNew = 1;
                        exportNew = 1;
                    } else {
                        PresentationActivity.activeInstance.runsAdapter.exported.set(i, "Exported");
                        uploadNew = 1;
                        deleteExported = 1;
                    }
                }

                PresentationActivity.runsAdapter.notifyDataSetChanged();

                uploadNewButton = (Button) PresentationActivity.activeInstance.findViewById(R.id.uploadNewButton);
                exportAllButton = (Button) PresentationActivity.activeInstance.findViewById(R.id.exportAllButton);
                exportNewButton = (Button) PresentationActivity.activeInstance.findViewById(R.id.exportNewButton);
                deleteExportedButton = (Button) PresentationActivity.activeInstance.findViewById(R.id.deletedExportedButton);
                deleteAllButton = (Button) PresentationActivity.activeInstance.findViewById(R.id.deleteAllButton);
                l = (LinearLayout) PresentationActivity.activeInstance.findViewById(R.id.resultsLayout);
                l.setVisibility(View.VISIBLE);

                //these are enabled regardless of the runs' status
                deleteAllButton.setEnabled(true);
                exportAllButton.setEnabled(true);

                // Upload New shows only when some run is not uploaded and a data group exists;
                // INVISIBLE keeps its space in the layout.
                if (uploadNew != 0 && PresentationActivity.activeInstance.hasDataGroup)
                    uploadNewButton.setVisibility(View.VISIBLE);
                else
                    uploadNewButton.setVisibility(View.INVISIBLE);

                //enable active instance buttons according to upload/export status
                if(exportNew != 0)
                    exportNewButton.setEnabled(true);
                else
                    exportNewButton.setEnabled(false);

                if (deleteExported != 0)
                    deleteExportedButton.setEnabled(true);
                else
                    deleteExportedButton.setEnabled(false);
            }

            // Reached after both success and failure.
            UploadDataDialogActivity.this.finish();
        }
    }

    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // Defaults to -1 when the extra is absent; the value travels to the task as text.
        long dataGroupId = i.getLongExtra("dataGroupId", -1);
        String activationId = i.getStringExtra("activationId");
        String experimentId = i.getStringExtra("experimentId");
        String packageId = i.getStringExtra("packageId");
        String subjectId = i.getStringExtra("subjectId");

        UploadDataTask task = new UploadDataTask(this);
        View promptsView;
        ProgressBar progress;
        LayoutInflater li = LayoutInflater.from(this);
        promptsView = li.inflate(R.layout.upload_data_dialog, null);
        progress = (ProgressBar) promptsView.findViewById(R.id.progress_bar);

        // onCreate runs on the UI thread, so runOnUiThread runs the dialog setup at once, before
        // the task starts below.
        runOnUiThread(new UploadDialogTask(this, promptsView, task));
        task.execute(new String[]{dataGroupId + "", activationId, experimentId, packageId, subjectId});
    }

    /**
     * Packs the ids under the keys read in onCreate and starts this activity from a.
     */
    public static void startUpload(long dataGroupId, String activationId, String experimentId, String packageId, String subjectId, Activity a)
    {
        Intent i = new Intent (a, UploadDataDialogActivity.class);
        i.putExtra("dataGroupId", dataGroupId);
        i.putExtra("activationId", activationId);
        i.putExtra("experimentId", experimentId);
        i.putExtra("packageId", packageId);
        i.putExtra("subjectId", subjectId);

        a.startActivity(i);
    }
}
