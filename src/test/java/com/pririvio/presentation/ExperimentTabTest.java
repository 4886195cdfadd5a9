/*
 * Tests the tabs that open once an experiment is chosen. setUp starts the app with the local
 * Stroop experiment and taps list row 0, which loads it and opens the experiment tab. The tests
 * rely on the tab indices seen here: 2 is the list, 4 the experiment and 5 the info tab. Other
 * cases drive the activity's handlers directly with null views: editing a scenario, showing the
 * last terminal output, opening help and the back key, which walks the tab history and exits the
 * process from the list.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvio.mnl.AndroidScenario;

import java.io.File;
import java.nio.file.Files;

import app.ui.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTabTest {
    private PresentationActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppFixture.startWithStroop();
        AppFixture.tap(activity, 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void experimentTabShowsScenariosConfigurationsAndSubjectId() {
        ListView scenarios = (ListView) activity.findViewById(R.id.scenarioListView);
        assertEquals(2, scenarios.getAdapter().getCount());
        // Clicking position 1 selects Practice; the selected row's background is
        // selected_bar_color.
        scenarios.performItemClick(null, 1, 1);
        ColorDrawable background = (ColorDrawable) scenarios.getAdapter().getView(1, null, scenarios).getBackground();
        assertEquals(activity.getResources().getColor(R.color.selected_bar_color), background.getColor());
        // The touch_quit text from EXP is shown in parentheses.
        assertEquals("(Tap three times to quit)", text(R.id.exitInstructionsButton));

        ((Spinner) activity.findViewById(R.id.configurationSpinner)).setSelection(1);
        AppFixture.idle();
        AppFixture.tabs(activity).setCurrentTab(2);
        AppFixture.idle();
        AppFixture.tap(activity, 0);
        // The configuration chosen before going back to the list is still selected when the same
        // experiment is opened again.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.configurationSpinner)).getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.subjectIdEdit)).setText("S7");
        ((Button) activity.findViewById(R.id.startScenarioButton)).performClick();
        // The start button starts AndroidScenario for a result, passing the typed subject id and
        // configuration index 1.
        Intent launch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AndroidScenario.class.getName(), launch.getComponent().getClassName());
        assertEquals("S7", launch.getStringExtra("subject_id"));
        assertEquals(1, launch.getIntExtra("configuration", -1));
    }

    @Test
    public void infoTabShowsTheExperimentAndItsLocation() {
        AppFixture.tabs(activity).setCurrentTab(5);
        assertEquals("Stroop Task", text(R.id.nameTextView));
        assertEquals("1.2", text(R.id.versionTextView));
        assertEquals("A. Researcher", text(R.id.authorTextView));
        assertEquals("{0F4D1A8E-2B47-4C1B-9E4A-6D7C2A1B3C5D}", text(R.id.experimentIDTextView));
        assertEquals("Location: ", text(R.id.locationHeading));
        assertTrue(text(R.id.locationTextView).endsWith("/experiments/Stroop/stroop.exp"));
    }

    @Test
    public void editTabSavesWhenLeftAndCancelDiscards() throws Exception {
        File scenario = new File(AppStorage.filesPath + "/experiments/Stroop/main.sce");
        // editScenario loads main.sce, the file of scenario Main, into the editor.
        activity.editScenario(null);
        EditText editor = (EditText) activity.findViewById(R.id.editScenarioText);
        assertEquals("trial 1\ntrial 2\n", editor.getText().toString());
        editor.setText("trial 9\n");
        // Leaving the edit tab writes the editor text to the scenario file.
        AppFixture.tabs(activity).setCurrentTab(4);
        assertEquals("trial 9\n", new String(Files.readAllBytes(scenario.toPath())));

        activity.editScenario(null);
        editor.setText("discarded");
        // Cancelling drops the edit, so the file keeps the text saved before.
        activity.cancelScenarioEdit(null);
        assertEquals("trial 9\n", new String(Files.readAllBytes(scenario.toPath())));
    }

    @Test
    public void terminalTabShowsTheLastScenarioOutput() {
        // The scenario result's terminal output is stored and then shown on the terminal tab.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("terminal_output", "line A").putExtra("message", ""));
        activity.showLastTerminal(null);
        assertEquals("line A", text(R.id.terminalText));
    }

    @Test
    public void helpOpensTheHelpPage() {
        activity.launchHelp(null);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.help.example/mobile_help", help.getDataString());
    }

    @Test
    public void backKeyWalksBackThroughVisitedTabs() {
        AppFixture.tabs(activity).setCurrentTab(5);
        // Back returns through the visited tabs in reverse: 5 to 4, then 4 to 2.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(4, AppFixture.tabs(activity).getCurrentTab());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, AppFixture.tabs(activity).getCurrentTab());
        // Back on the list tab ends the process with status 0, which ExitGuard catches.
        assertEquals(Integer.valueOf(0), ExitGuard.run(() ->
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
    }

    @Test
    public void loadErrorReturnsToTheListAndAWarningStillOpens() throws Exception {
        AppFixture.clean();
        AppFixture.localExperiment("Broken", "name=Broken\nthis line is wrong\n");
        AppFixture.localExperiment("Warn", AppFixture.EXP + "colour=blue\n");
        activity = AppFixture.start();

        AppFixture.tap(activity, 0);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals("Error!", error.getStringExtra("dialog_title"));
        assertTrue(error.getStringExtra("error_string").contains("line 2"));
        // After the load error the list tab stays current.
        assertEquals(2, AppFixture.tabs(activity).getCurrentTab());

        AppFixture.tap(activity, 1);
        assertEquals("Warning", shadowOf(activity).getNextStartedActivity().getStringExtra("dialog_title"));
        // Despite the warning, the experiment tab opens.
        assertEquals(4, AppFixture.tabs(activity).getCurrentTab());
    }
}
