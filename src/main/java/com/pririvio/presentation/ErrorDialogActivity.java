/*
 * Shows errors and warnings in a dialog-only activity. The static helpers pack a message, a report
 * flag and a title into an Intent and start this activity, and onCreate reads them back to choose
 * a dialog. A plain dialog shows the scrollable text and finishes the activity on Okay. With the
 * report flag set, ReportDialogRunnable asks whether to send the error; on yes, showErrorDialog2
 * collects an optional email and posts the message with device and app details through
 * FormPostTask. The dialogs are non-cancelable, so the activity ends only through their buttons.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.data.FormPostTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class ErrorDialogActivity extends AppCompatActivity
{
    /**
     * Creates the folder if needed, then checks that it can be listed, and that it can be written
     * by creating and deleting a probe file. Returns the first failure as a readable message, or
     * null when every step passes; a null folder is not checked and also yields null.
     */
    public static String checkFileAccess(File f)
    {
        String error = null;

        if (f == null)
            return null;

        try {
            f.mkdirs();
        }
        catch (Exception e)
        {
            return "Unable to create " + f.getAbsolutePath() + ".";
        }

        // list() returns null when the path is not a readable directory, so null here counts as a
        // read failure.
        if (f.list() == null)
        {
            return "Unable to read from " + f.getAbsolutePath() + ".";
        }

        try {
            File t = new File(f + File.separator + "temp.txt");
            t.createNewFile();
            if (t.exists())
                t.delete();
        } catch (Exception e) {
            return "Unable to write to " + f.getAbsolutePath() + ".";
        }

        return error;
    }

    /**
     * Checks the four folders in order and stops at the first failure, so the message names only
     * that folder; e.g. if statsDir fails, eeData and statsTemplateDir are not checked. With
     * reportError set, a must be non-null: the error is shown without the report option and a is
     * finished.
     */
    static public String checkFileAccess(File dataDir, File statsDir, File eeData, File statsTemplateDir, Activity a, boolean reportError)
    {
        String error = null;

        error = checkFileAccess(dataDir);

        if (error == null)
            error = checkFileAccess(statsDir);

        if (error == null)
            error = checkFileAccess(eeData);

        if (error == null)
            error = checkFileAccess(statsTemplateDir);

        if (error != null && reportError)
        {
            showErrorDialog(error, a, false);
            a.finish();
        }

        return error;
    }

    /**
     * The extra keys must match those read in onCreate; sendReport true routes to the yes/no
     * report dialog instead of the plain one.
     */
    public static void showErrorDialog(String errorString, Activity a, boolean sendReport)
    {
        Intent i = new Intent(a, ErrorDialogActivity.class);
        i.putExtra("error_string", errorString);
        i.putExtra("send_report", sendReport);
        i.putExtra("dialog_title", "Error!");
        a.startActivity(i);
    }

    /**
     * Plain dialog: the message padded with blank lines, medium text style, 20 by 10 dp padding
     * converted through dpToPixels, and one Okay button that closes the dialog and finishes the
     * activity.
     */
    private void showErrorDialog(final String errorString, final String title)
    {
        runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDialogActivity.this);

                        ScrollView sv = new ScrollView(ErrorDialogActivity.this);

                        TextView tv = new TextView(ErrorDialogActivity.this);
                        tv.setText(new StringBuilder("\n")
                                .append(errorString).append("\n\n")
                                .toString());
                        tv.setTextAppearance(ErrorDialogActivity.this, android.R.style.TextAppearance_Medium);
                        tv.setPadding(dpToPixels(20), dpToPixels(10), dpToPixels(20), dpToPixels(10));
                        sv.addView(tv);

                        builder.setTitle(title)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        ErrorDialogActivity.this.finish();
                                    }
                                });

                        builder.setView(sv);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
    }

    /**
     * Turns the throwable's printed stack trace, with its causes, into text and reuses the string
     * overload.
     */
    public static void showErrorDialog(Throwable e, Activity a, boolean sendReport)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        showErrorDialog(sw.toString(), a, sendReport);
    }

    /**
     * Second step of the report flow, reached from ReportSendListener. Send Error posts the
     * message with OS, device, app and version fields plus the typed email, which may be empty. It
     * then finishes the activity whether or not the post could be started, and Cancel finishes
     * without sending.
     */
    final void showErrorDialog2(final String message)
    {
        // Kept as this text when the package lookup fails, so the report still carries a value for
        // app_version.
        String version = "Unable to load app version.";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        final String finalVersion = version;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater li = LayoutInflater.from(ErrorDialogActivity.this);
                View promptsView = li.inflate(R.layout.error_dialog_2, null);

                final EditText errorEditText = (EditText) promptsView.findViewById(R.id.error_edit_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDialogActivity.this);
                builder.setView(promptsView);
                builder.setTitle("Unexpected Error!")
                        .setCancelable(false)
                        .setPositiveButton("Send Error", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                final HashMap<String, String> params = new HashMap<String, String>();
                                params.put("os", "Android");
                                params.put("os_version", "" + Build.VERSION.SDK_INT);
                                params.put("app", getString(R.string.app_name));
                                params.put("app_version", finalVersion);
                                params.put("message", message);
                                params.put("device", Build.MANUFACTURER + " " + Build.MODEL + " " + System.getProperty("os.arch"));
                                params.put("email", errorEditText.getText().toString());

                                FormPostTask task = null;
                                // Failures while building or starting the task are printed only;
                                // the dialog still closes and the activity finishes.
                                try {
                                    task = new FormPostTask();
                                    task.params = params;
                                    task.execute(new String[]{"https://www.errors.example/errors/log_error"});
                                    dialog.cancel();

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                dialog.cancel();
                                ErrorDialogActivity.this.finish();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        ErrorDialogActivity.this.finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void showErrorDialogWithReport(final String errorString, final String title)
    {
        runOnUiThread(new ReportDialogRunnable(this, errorString, title));
    }

    /**
     * Same launch as the string showErrorDialog, but with a Warning title and the report option
     * always off.
     */
    public static void showWarningDialog(String errorString, Activity a)
    {
        Intent i = new Intent(a, ErrorDialogActivity.class);
        i.putExtra("error_string", errorString);
        i.putExtra("send_report", false);
        i.putExtra("dialog_title", "Warning");
        a.startActivity(i);
    }

    /**
     * Converts dp to pixels for this screen and drops the fraction; e.g. 10 dp at density 1.5
     * gives 15 px, and 20 dp at 1.333 gives 26.66, stored as 26.
     */
    public int dpToPixels(int dp) {

        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        return px;
    }

    /**
     * A missing send_report defaults to false, so an Intent without extras gets the plain dialog.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String errorString = intent.getStringExtra("error_string");
        boolean sendReport = intent.getBooleanExtra("send_report", false);
        String dialogTitle = intent.getStringExtra("dialog_title");

        if (sendReport)
            showErrorDialogWithReport(errorString, dialogTitle);
        else
            showErrorDialog(errorString, dialogTitle);
    }
}
