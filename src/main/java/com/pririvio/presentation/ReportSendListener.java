/*
 * Yes button of the report dialog: closes it and opens the email form in showErrorDialog2 with the
 * same message.
 */
package com.pririvio.presentation;

import android.content.DialogInterface;

class ReportSendListener implements DialogInterface.OnClickListener
{
    private final ReportDialogRunnable owner;

    ReportSendListener(ReportDialogRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        owner.activity.showErrorDialog2(owner.message);
    }
}
