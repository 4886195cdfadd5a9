/*
 * No button of the report dialog: closes the dialog and finishes the owning error activity, so
 * nothing is sent.
 */
package com.pririvio.presentation;

import android.content.DialogInterface;

class ReportCancelListener implements DialogInterface.OnClickListener
{
    private final ReportDialogRunnable owner;

    ReportCancelListener(ReportDialogRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        owner.activity.finish();
    }
}
