/*
 * Checks the report path of ErrorDialogActivity with the report flag on. Its first positive button
 * opens a second dialog, titled "Unexpected Error!", with an address field; that dialog's positive
 * button finishes the activity and sends a report that the server fixture stores as one file of
 * key=value lines under its errors folder. The negative button finishes without sending. The last
 * test runs ExceptionHandler inside ExitGuard to catch the process exit and reads the report
 * intent it started.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        ServerFixture.start();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ErrorDialogActivity reportDialog(String message) {
        // The true flag adds the report step; the activity is built from the intent the caller
        // started.
        ErrorDialogActivity.showErrorDialog(message, caller, true);
        ErrorDialogActivity activity = Robolectric.buildActivity(ErrorDialogActivity.class,
            shadowOf(caller).getNextStartedActivity()).setup().get();
        AppFixture.idle();
        return activity;
    }

    /**
     * Idles after the click, so the next dialog or the finish has taken place before the test
     * looks.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppFixture.idle();
    }

    @Test
    public void reportIsSentWithTheTypedAddress() throws Exception {
        ErrorDialogActivity activity = reportDialog("Native failure 42");
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unexpected Error!", shadowOf(email).getTitle().toString());
        ((EditText) email.findViewById(R.id.error_edit_text)).setText("me@lab.example");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        File errors = new File(ServerFixture.storage, "errors");
        // The report is sent in the background, so the test waits until exactly one stored file
        // exists.
        AppFixture.waitFor(() -> errors.list() != null && errors.list().length == 1);
        String report = new String(Files.readAllBytes(errors.listFiles()[0].toPath()));
        for (String line : new String[] {"os=Android", "app=Experiment Launcher", "app_version=1.0", "message=Native failure 42",
                                         "email=me@lab.example"})
            assertTrue(report, report.contains(line + "\n"));
        assertTrue(report.contains("device="));
    }

    @Test
    public void noFinishesWithoutSending() throws Exception {
        ErrorDialogActivity activity = reportDialog("Native failure 43");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Nothing was sent, so the errors folder does not exist and list() returns null.
        assertNull(new File(ServerFixture.storage, "errors").list());
    }

    @Test
    public void uncaughtExceptionShowsTheReportDialogThenEndsTheProcess() {
        ExceptionHandler handler = new ExceptionHandler(caller);
        // ExitGuard returns the status the handler exits with; here it is 10.
        Integer status = ExitGuard.run(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken state")));
        assertEquals(Integer.valueOf(10), status);
        Intent report = shadowOf(caller).getNextStartedActivity();
        assertTrue(report.getBooleanExtra("send_report", false));
        assertTrue(report.getStringExtra("error_string").contains("java.lang.IllegalStateException: broken state"));
        // The error text holds the exception line and stack frames ("at ...").
        assertTrue(report.getStringExtra("error_string").contains("at "));
    }
}
