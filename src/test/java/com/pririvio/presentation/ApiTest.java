/*
 * Drives LaunchDialogActivity as an outside app would, with a JSON request in either the
 * "local_data" extra (an experiment folder and a scenario name) or the "data" extra (a package or
 * experiment id that is searched for on, and downloaded from, the server fixture). Every test
 * reads the activity's result intent, whose "data" extra holds a JSON answer with an error_code,
 * and checks which code each path yields. setUp must run first, because it gives each test an
 * empty app folder, a running server fixture and a local Stroop experiment. runScenario feeds the
 * intent the launcher started into a real AndroidScenario, waits for the scenario to end and hands
 * its result back, so the launcher answers from an actual run.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pririvio.mnl.AndroidScenario;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import app.ui.AppStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** LaunchDialogActivity started by another app, as that app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Before
    public void setUp() throws Exception {
        // Clearing comes before the experiment is written, so that nothing an earlier test left in
        // the app folder survives into this one.
        AppFixture.clean();
        ServerFixture.start();
        AppFixture.localExperiment("Stroop", AppFixture.EXP);
    }

    /**
     * setup() runs create, start and resume, so work the activity does synchronously is done on
     * return; remote requests still need waitFor, because their search and download run in the
     * background.
     */
    private static LaunchDialogActivity launch(String extra, String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchDialogActivity.class).putExtra(extra, json);
        return Robolectric.buildActivity(LaunchDialogActivity.class, intent).setup().get();
    }

    /**
     * Needs the activity to have set a result carrying an intent; the answer is the JSON text in
     * that intent's "data" extra.
     */
    private static JSONObject answer(Activity launch) throws Exception {
        return new JSONObject(shadowOf(launch).getResultIntent().getStringExtra("data"));
    }

    /** The scenario the API started runs, and its result goes back to the API activity. */
    private static AndroidScenario runScenario(LaunchDialogActivity launch) {
        // Taking, not peeking, removes the started intent, so the result below is routed back to
        // the request that started it.
        ShadowActivity.IntentForResult started = shadowOf(launch).getNextStartedActivityForResult();
        AndroidScenario scenario = ScenarioTest.run(started.intent);
        // At most 50 steps of 20 ms on the main looper's clock, so the wait gives up after about
        // one simulated second.
        for (int i = 0; i < 50 && AndroidScenario.running(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Only a finishing scenario has a result to pass on; if it is still running, the launcher
        // gets nothing and the caller's result checks fail.
        if (scenario.isFinishing())
            shadowOf(launch).receiveResult(started.intent, shadowOf(scenario).getResultCode(), shadowOf(scenario).getResultIntent());
        return scenario;
    }

    @Test
    public void localLaunchRunsTheNamedScenario() throws Exception {
        LaunchDialogActivity launch = launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Practice\"}");
        Intent started = shadowOf(launch).peekNextStartedActivityForResult().intent;
        // Practice is the second scenario line in EXP, so its index is 1; no configuration is
        // asked for, so index 0 is passed.
        assertEquals(1, started.getIntExtra("scenario", -1));
        assertEquals(0, started.getIntExtra("configuration", -1));
        // The launcher names its own exception handler and error dialog classes in the intent it
        // starts.
        assertEquals("com.pririvio.presentation.ApiExceptionHandler", started.getStringExtra("exception handler"));
        assertEquals("com.pririvio.presentation.ErrorDialogActivity", started.getStringExtra("error dialog activity"));

        runScenario(launch);
        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        JSONObject answer = answer(launch);
        assertEquals(0, answer.getInt("error_code"));
        // A completed run is answered with code 0 and carries the scenario's terminal output.
        assertTrue(answer.getString("terminal_output").contains("Scenario Practice completed."));
    }

    @Test
    public void localLaunchErrors() throws Exception {
        // Both an unknown experiment folder and an unknown scenario in a known folder are answered
        // with 102.
        assertEquals(102, answer(launch("local_data", "{\"experiment\":\"Nowhere\",\"scenario\":\"Main\"}")).getInt("error_code"));
        assertEquals(102, answer(launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Nowhere\"}")).getInt("error_code"));

        LaunchDialogActivity noData = launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Main\"}");
        // A cancelled result with no intent at all is answered with 115.
        shadowOf(noData).receiveResult(shadowOf(noData).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(115, answer(noData).getInt("error_code"));

        LaunchDialogActivity cancelled = launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Main\"}");
        // A cancelled result that does carry terminal output is answered with 101 instead.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
            new Intent().putExtra("terminal_output", "stopped"));
        assertEquals(101, answer(cancelled).getInt("error_code"));

        // Rewriting main.sce to a single pause keeps the first run going, so that a second request
        // arrives while a scenario is active.
        AppFixture.write(new File(AppStorage.filesPath + "/experiments/Stroop/main.sce"), "pause\n");
        LaunchDialogActivity first = launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Main\"}");
        AndroidScenario paused = ScenarioTest.run(shadowOf(first).getNextStartedActivityForResult().intent);
        assertTrue(AndroidScenario.running());
        // The request made while a scenario is running is answered with 114 at once.
        assertEquals(114, answer(launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Main\"}")).getInt("error_code"));
        // Pressing the negative button of the latest alert dialog ends the paused scenario, which
        // the loop below waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 50 && AndroidScenario.running(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(paused.isFinishing());
    }

    @Test
    public void remoteLaunchSearchesDownloadsAndRuns() throws Exception {
        int now = AppFixture.now();
        // The entry's last two values put now between them: 100 s before and 100000 s after.
        ServerFixture.entry(2002, "Alpha Task", 4, "", "", now - 100, now + 100000);
        LaunchDialogActivity launch = launch("data",
            "{\"package_id\":\"PKG-2002\",\"scenario\":\"Main\",\"subject_id\":\"R1\",\"args\":[\"a\",\"b\"]}");
        // The search and download run in the background, so the test waits until the scenario
        // start is requested.
        AppFixture.waitFor(() -> shadowOf(launch).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(launch).peekNextStartedActivityForResult().intent;
        assertEquals("R1", started.getStringExtra("subject_id"));
        // The args array reaches the scenario as its JSON text, not as separate extras.
        assertEquals("[\"a\",\"b\"]", started.getStringExtra("args"));

        runScenario(launch);
        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        assertEquals(0, answer(launch).getInt("error_code"));
        // Result files are returned as a list of content URIs; this run yields exactly one.
        ArrayList<Uri> files = shadowOf(launch).getResultIntent().getParcelableArrayListExtra("file_uris");
        assertEquals(1, files.size());
        assertEquals("content", files.get(0).getScheme());

        LaunchDialogActivity failed = launch("data", "{\"package_id\":\"PKG-2002\",\"subject_id\":\"R2\"}");
        AppFixture.waitFor(() -> shadowOf(failed).peekNextStartedActivityForResult() != null);
        // A scenario result code of 100 with an error answer from the scenario is answered to the
        // caller with 101.
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, 100,
            new Intent().putExtra("data", LaunchDialogActivity.errorJson(100, "recreated")));
        assertEquals(101, answer(failed).getInt("error_code"));

        LaunchDialogActivity noData = launch("data", "{\"package_id\":\"PKG-2002\",\"subject_id\":\"R3\"}");
        AppFixture.waitFor(() -> shadowOf(noData).peekNextStartedActivityForResult() != null);
        // As with local launches, a cancelled result with no intent gives 115.
        shadowOf(noData).receiveResult(shadowOf(noData).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(115, answer(noData).getInt("error_code"));
    }

    /**
     * Serves requests that fail before any scenario is started; the activity finishes by itself
     * and its code is returned.
     */
    private static int remoteError(String request) throws Exception {
        LaunchDialogActivity launch = launch("data", request);
        AppFixture.waitFor(launch::isFinishing);
        return answer(launch).getInt("error_code");
    }

    @Test
    public void remoteLaunchErrors() throws Exception {
        int now = AppFixture.now();
        ServerFixture.entry(2101, "Twin Task", 4, "", "", now - 100, now + 100000);
        ServerFixture.entry(2102, "Twin Task", 4, "", "", now - 100, now + 100000);
        File twin = new File(ServerFixture.catalogue, "2102/entry.properties");
        // Rewriting entry 2102 to carry entry 2101's experiment id makes an experiment_id search
        // match two entries; that request is answered with 109.
        Files.write(twin.toPath(), new String(Files.readAllBytes(twin.toPath())).replace("{EXP-2102}", "{EXP-2101}").getBytes());
        // A password-protected entry whose password is "secret".
        ServerFixture.entry(2201, "Locked Task", 4, "secret", "", now - 100, now + 100000);

        // An unknown package id gives 104, and a wrong password for the locked entry gives 106.
        assertEquals(104, remoteError("{\"package_id\":\"PKG-0000\"}"));
        assertEquals(109, remoteError("{\"experiment_id\":\"{EXP-2101}\"}"));
        assertEquals(106, remoteError("{\"package_id\":\"PKG-2201\",\"password\":\"wrong\"}"));

        // With the right password, pressing the positive button of the dialog shown during the
        // transfer ends the request with 105.
        LaunchDialogActivity cancelled = launch("data", "{\"package_id\":\"PKG-2201\",\"password\":\"secret\"}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(cancelled::isFinishing);
        assertEquals(105, answer(cancelled).getInt("error_code"));

        // cancelled once its download has started: the wake lock it took is released
        PausedExecutorService tasks = new PausedExecutorService();
        // The paused executor holds AsyncTask work until runAll, so the download task has started
        // and taken its wake lock before the dialog is pressed.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        launch("data", "{\"package_id\":\"PKG-2201\",\"password\":\"secret\"}");
        tasks.runAll();
        AppFixture.idle();
        assertTrue(LaunchDialogActivity.downloadTask.wakeLock.isHeld());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertFalse(LaunchDialogActivity.downloadTask.wakeLock.isHeld());
    }

    @Test
    public void dueLicenceCheckIsRefusedAndUncaughtExceptionsAnswer100() throws Exception {
        // The main activity is started first, because installPackage adds through the static
        // presentationData it sets up.
        PresentationActivity app = AppFixture.start();
        AppFixture.installPackage(5, "PKG-5", AppFixture.now() - 100, AppFixture.now() + 100000);
        File info = new File(app.getFilesDir(), "packages/5/package.info");
        // Setting lastCheck to 0 in package.info makes the package's licence check due; the API
        // then refuses with 107 rather than running it.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath())).replaceAll("lastCheck=\\d+", "lastCheck=0").getBytes());
        LaunchDialogActivity launch = launch("data", "{\"package_id\":\"PKG-5\"}");
        AppFixture.waitFor(launch::isFinishing);
        assertEquals(107, answer(launch).getInt("error_code"));
        assertFalse(shadowOf(launch).getResultCode() == Activity.RESULT_OK);

        LaunchDialogActivity crashing = launch("local_data", "{\"experiment\":\"Stroop\",\"scenario\":\"Main\"}");
        // Calling the default handler directly stands in for a crash while a launch is open; it
        // answers with result code 100 and the exception message as error_description.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(100, shadowOf(crashing).getResultCode());
        assertEquals("boom", answer(crashing).getString("error_description"));
    }
}
