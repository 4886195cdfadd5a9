/*
 * Turns an uncaught exception into a failure result: its message goes into a "data" extra built by
 * errorJson, result code 100 is set, and the given activity finishes.
 */
package com.pririvio.presentation;

import android.app.Activity;
import android.content.Intent;

public class ApiExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public ApiExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Intent intent = new Intent();
        intent.putExtra("data", LaunchDialogActivity.errorJson(100, exception.getMessage()));
        activity.setResult(100, intent);
        activity.finish();
    }
}
