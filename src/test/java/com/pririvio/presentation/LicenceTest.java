/*
 * Robolectric tests of how licence dates and licence checks control an installed package's Start
 * button, and of licence activation and deactivation from the settings screen. Each test wipes the
 * app, starts a fresh server fixture and a PresentationActivity, installs packages, and then
 * selects a row to read the start button. Child activities such as the licence checker and the
 * activation screen are built by hand from the intents the main activity queued and run until they
 * finish. Their outcome is then passed back by calling onActivityResult directly.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private PresentationActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs first and the activity starts last, so the activity is created only after
        // the app state is wiped and the new server fixture is running.
        AppFixture.clean();
        ServerFixture.start();
        activity = AppFixture.start();
    }

    private Button start() {
        return (Button) activity.findViewById(R.id.startScenarioButton);
    }

    /**
     * Tab index 1 is where these tests select installed packages; tapping a row there makes the
     * start button reflect that package.
     */
    private void open(int row) {
        AppFixture.tabs(activity).setCurrentTab(1);
        AppFixture.tap(activity, row);
    }

    @Test
    public void startButtonFollowsTheLicencePeriod() throws Exception {
        // Three windows are set relative to now. Package 1 began 100 units ago and runs 100000
        // more, so it is current. Package 2 starts 100000 units ahead, so it is pending. Package 3
        // ended 100000 units ago, so it is expired. Rows 0, 1 and 2 follow this install order.
        int now = AppFixture.now();
        AppFixture.installPackage(1, "PKG-1", now - 100, now + 100000);
        AppFixture.installPackage(2, "PKG-2", now + 100000, now + 200000);
        AppFixture.installPackage(3, "PKG-3", now - 200000, now - 100000);

        open(0);
        assertEquals("Start", start().getText().toString());
        assertTrue(start().isEnabled());

        open(1);
        assertTrue(start().getText().toString().startsWith("Pending Experiment Start Date: "));
        assertFalse(start().isEnabled());

        // Before the expired package is opened, its experiment file is rewritten with
        // subject_id=HIDDEN and subject id S5 is stored for index 2. The search the button opens
        // then carries the experiment id joined to S5 by a hyphen.
        File exp = new File(activity.getFilesDir(), "packages/3/Pkg3/stroop.exp");
        Files.write(exp.toPath(), AppFixture.EXP.replace("subject_id=EDIT", "subject_id=HIDDEN").getBytes());
        PresentationActivity.presentationData.set_subject_id(2, "S5");
        open(2);
        assertEquals("Expired: Search for an updated version.", start().getText().toString());
        // Clicking an expired entry's button switches to the search tab, index 3, filled with that
        // query. The server fixture has no catalogue entries in this test, so the search ends with
        // No results.
        start().performClick();
        assertEquals(3, AppFixture.tabs(activity).getCurrentTab());
        assertEquals("{0F4D1A8E-2B47-4C1B-9E4A-6D7C2A1B3C5D}-S5",
            ((SearchView) activity.findViewById(R.id.search_view)).getQuery().toString());
        AppFixture.waitFor(() -> "No results".equals(((TextView) activity.findViewById(R.id.downloadMessage)).getText().toString()));
    }

    @Test
    public void dueLicenceCheckIsRefusedAndTheExperimentShowsExpired() throws Exception {
        AppFixture.installPackage(1, "PKG-1", AppFixture.now() - 100, AppFixture.now() + 100000);
        File info = new File(activity.getFilesDir(), "packages/1/package.info");
        // Setting lastCheck to 0 in package.info makes the licence check due, so opening the row
        // starts LicenseCheckActivity for a result.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath())).replaceAll("lastCheck=\\d+", "lastCheck=0").getBytes());
        open(0);
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The checker runs from the queued intent; the server has no catalogue entry for PKG-1
        // here, so the check is refused before the checker finishes.
        LicenseCheckActivity checker = Robolectric.buildActivity(LicenseCheckActivity.class, check).setup().get();
        AppFixture.waitFor(checker::isFinishing);

        // Request code 2 delivers the finished check. Afterwards the tabs are enabled again, the
        // package reads as expired and the check is no longer due.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(AppFixture.tabs(activity).getTabWidget().isEnabled());
        assertEquals("Expired: Search for an updated version.", start().getText().toString());
        assertFalse(PresentationActivity.presentationData.experiment_list_license_check_due(0));
    }

    @Test
    public void settingsActivationIsRefusedAndDeactivationNeedsNoRequest() throws Exception {
        // A fresh install opens settings with no licence: status None and no expiration.
        activity.launchSettings(null);
        TextView status = (TextView) activity.findViewById(R.id.activationStatusTextView);
        assertEquals("None", status.getText().toString());
        assertEquals("No active license", ((TextView) activity.findViewById(R.id.expirationTimeTextView)).getText().toString());

        ((EditText) activity.findViewById(R.id.accessCodeEdit)).setText("CODE-123");
        // The access code travels as the accessCode extra. The server fixture rejects it, so the
        // activation screen starts an error screen, and after request code 3 the status is still
        // None.
        activity.activate(null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("CODE-123", intent.getStringExtra("accessCode"));
        ActivatePresentationActivity activation = Robolectric.buildActivity(ActivatePresentationActivity.class, intent).setup().get();
        AppFixture.waitFor(activation::isFinishing);
        Intent error = shadowOf(activation).getNextStartedActivity();
        assertEquals("The access code was not accepted.", error.getStringExtra("error_string"));
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals("None", status.getText().toString());

        // Deactivation uses the same activation activity. It finishes with the static activated
        // flag set to true and starts no error screen.
        activity.deactivate(null);
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        ActivatePresentationActivity deactivation = Robolectric.buildActivity(ActivatePresentationActivity.class, intent).setup().get();
        AppFixture.waitFor(deactivation::isFinishing);
        assertTrue(ActivatePresentationActivity.activated);
        assertNull(shadowOf(deactivation).getNextStartedActivity());
    }
}
