/*
 * Checks showErrorDialog with the report flag off: it starts ErrorDialogActivity from the caller,
 * and that activity, built from the started intent, shows an "Error!" alert whose scrolling text
 * holds the message; the positive button finishes the activity.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogActivityTest {

    @Test
    public void errorDialogShowsMessageAndOkayFinishes() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The false flag asks for a plain error dialog with no report step.
        ErrorDialogActivity.showErrorDialog("Disk is full.", caller, false);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), started.getComponent().getClassName());

        ErrorDialogActivity dialogActivity = Robolectric.buildActivity(ErrorDialogActivity.class, started).setup().get();
        // The dialog is shown by work posted to the main looper, so the looper is drained before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error!", shadowOf(dialog).getTitle().toString());
        // The dialog's view is a ScrollView whose first child is the message TextView.
        TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("Disk is full."));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
    }
}
