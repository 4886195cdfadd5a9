/*
 * Robolectric tests that a scenario launched from the Stroop experiment runs in AndroidScenario,
 * and that its result, errors, microphone request and pause dialog come back to
 * PresentationActivity correctly. Each test may rewrite the experiment's main.sce, sets a subject
 * id and presses Start. It then runs the intent queued for a result in a separately built
 * AndroidScenario whose frames come from a paused choreographer. The scenario's result is handed
 * back with receiveResult or a direct onActivityResult call.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvio.mnl.AndroidScenario;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    private PresentationActivity activity;

    @Before
    public void setUp() throws Exception {
        // Row 0 holds the Stroop experiment, and selecting it makes the start button and subject
        // id field apply to it.
        activity = AppFixture.startWithStroop();
        AppFixture.tap(activity, 0);
    }

    /**
     * Returns null when Start launched nothing for a result, which the tests use to detect a
     * refused launch.
     */
    private Intent startPressed() {
        ((Button) activity.findViewById(R.id.startScenarioButton)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Android starts the scenario activity; its first frame runs the engine. */
    static AndroidScenario run(Intent intent) {
        // frames come with the clock, as on a device, so a scenario that waits spans several
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        AndroidScenario scenario = Robolectric.buildActivity(AndroidScenario.class, intent).setup().get();
        // At 16 ms per frame, 100 ms of clock gives about six frames before the scenario is
        // returned. A scenario that waits longer is still running at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return scenario;
    }

    @Test
    public void scenarioRunsAndItsResultReachesTheApp() throws Exception {
        ((EditText) activity.findViewById(R.id.subjectIdEdit)).setText("S1");
        Intent launch = startPressed();
        // The launch names the app's exception handler and error dialog and passes the arguments
        // as the text [].
        assertEquals("com.pririvio.presentation.ExceptionHandler", launch.getStringExtra("exception handler"));
        assertEquals("com.pririvio.presentation.ErrorDialogActivity", launch.getStringExtra("error dialog activity"));
        assertEquals("[]", launch.getStringExtra("args"));

        AndroidScenario scenario = run(launch);
        // This short scenario ends within the 100 ms. It reports RESULT_OK and returns output
        // files, the first of which holds the scenario and subject_id lines.
        assertTrue(scenario.isFinishing());
        assertFalse(AndroidScenario.running());
        assertEquals(Activity.RESULT_OK, shadowOf(scenario).getResultCode());
        Intent result = shadowOf(scenario).getResultIntent();
        String run = new String(Files.readAllBytes(new File(result.getStringArrayExtra("output_files")[0]).toPath()));
        assertTrue(run.contains("scenario=Main\n"));
        assertTrue(run.contains("subject_id=S1\n"));

        // Passing the result back adds one run to the list and makes its terminal output available
        // to showLastTerminal.
        shadowOf(activity).receiveResult(launch, Activity.RESULT_OK, result);
        ListView runs = (ListView) activity.findViewById(R.id.runsListView);
        assertEquals(1, runs.getAdapter().getCount());
        activity.showLastTerminal(null);
        assertTrue(((TextView) activity.findViewById(R.id.terminalText)).getText().toString().contains("Scenario Main completed."));
    }

    @Test
    public void launchIsRefusedWithoutSubjectIdAndResultsReportTheirProblems() throws Exception {
        ((EditText) activity.findViewById(R.id.subjectIdEdit)).setText("");
        // An empty subject id stops the launch and shows an alert.
        assertNull(startPressed());
        assertEquals("Please enter a Subject Id.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Selecting Zed, which sets subject_id=NOT_USED, retitles tab 4 with its name; Start still
        // launches nothing for a result.
        AppFixture.localExperiment("Zed", "name=Zed\nsubject_id=NOT_USED\n");
        AppFixture.tabs(activity).setCurrentTab(1);
        AppFixture.tap(activity, 1);
        assertEquals("Zed", AppFixture.tabTitle(activity, 4));
        assertNull(startPressed());

        // RESULT_CANCELED with no data reports a run that did not complete. RESULT_FIRST_USER + 1
        // with a message shows that message and offers to send a report.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("error_string").contains("did not complete normally"));
        activity.onActivityResult(0, Activity.RESULT_FIRST_USER + 1, new Intent().putExtra("message", "engine failed").putExtra("terminal_output", ""));
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals("engine failed", error.getStringExtra("error_string"));
        assertTrue(error.getBooleanExtra("send_report", false));
    }

    @Test
    public void microphoneRequestRelaunchesOnceGranted() throws Exception {
        // A main.sce asking for the microphone ends cancelled after requesting RECORD_AUDIO,
        // because the permission is not yet granted.
        AppFixture.write(new File(AppStorage.filesPath + "/experiments/Stroop/main.sce"), "microphone\n");
        ((EditText) activity.findViewById(R.id.subjectIdEdit)).setText("S2");
        Intent launch = startPressed();
        AndroidScenario scenario = run(launch);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scenario).getResultCode());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(scenario).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, the cancelled result passed back makes the main activity
        // start AndroidScenario again, and on that run requestMicrophonePermission returns false.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(launch, Activity.RESULT_CANCELED, shadowOf(scenario).getResultIntent());
        Intent relaunch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AndroidScenario.class.getName(), relaunch.getComponent().getClassName());
        assertFalse(run(relaunch).requestMicrophonePermission());
    }

    @Test
    public void pauseDialogHoldsTheScenarioUntilResumed() throws Exception {
        // A pausing scenario is still running after the first 100 ms. Pressing Start meanwhile
        // opens the error dialog activity instead of a second scenario.
        AppFixture.write(new File(AppStorage.filesPath + "/experiments/Stroop/main.sce"), "pause\n");
        ((EditText) activity.findViewById(R.id.subjectIdEdit)).setText("S3");
        AndroidScenario scenario = run(startPressed());
        assertTrue(AndroidScenario.running());
        assertEquals(ErrorDialogActivity.class.getName(), startPressed().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(AndroidScenario.PAUSED, scenario.getDialogState());
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Experiment is paused", shadowOf(pause).getTitle().toString());
        // The positive button resumes the scenario. The loop idles for up to 100 steps of 20 ms
        // and stops as soon as no scenario is running.
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && AndroidScenario.running(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(AndroidScenario.RESUME, scenario.getDialogState());
        assertFalse(AndroidScenario.running());
        assertEquals(Activity.RESULT_OK, shadowOf(scenario).getResultCode());
    }
}
