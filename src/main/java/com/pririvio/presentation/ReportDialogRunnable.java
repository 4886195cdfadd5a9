/*
 * Builds the report question for ErrorDialogActivity: the error text sits between an apology and a
 * send question in a padded scrolling view. Its buttons go to ReportSendListener or
 * ReportCancelListener, which reach back through these fields.
 */
package com.pririvio.presentation;

import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

class ReportDialogRunnable implements Runnable
{
    /**
     * Package-private so both listeners can read them: the activity to finish or continue, and the
     * message to send.
     */
    final ErrorDialogActivity activity;
    final String message;
    final String title;

    ReportDialogRunnable(ErrorDialogActivity a, String errorString, String title)
    {
        activity = a;
        message = errorString;
        this.title = title;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ScrollView sv = new ScrollView(activity);

        TextView tv = new TextView(activity);
        tv.setText(new StringBuilder("\tUnfortunately, there has been an unexpected error that we don't know how to handle.\n\n")
                .append(message).append("\n\n")
                .append("\tWe apologize for any inconvenience.\n")
                .append("\tWould you like to send this error information to Acme so we can fix it?\n")
                .toString());
        tv.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        tv.setPadding(activity.dpToPixels(20), activity.dpToPixels(10), activity.dpToPixels(20), activity.dpToPixels(10));
        sv.addView(tv);

        // Non-cancelable, so Back does not dismiss it and one of the two buttons must be pressed.
        builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes", new ReportSendListener(this))
                .setNegativeButton("No", new ReportCancelListener(this));

        builder.setView(sv);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
