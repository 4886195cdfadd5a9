/*
 * Handles uncaught exceptions by starting the error dialog with the report option for the stored
 * activity, then ends the process with exit code 10.
 */
package com.pririvio.presentation;

import android.app.Activity;
import android.os.Process;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final Activity activity;

    public ExceptionHandler(Activity a)
    {
        activity = a;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        ErrorDialogActivity.showErrorDialog(e, activity, true);
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
