/*
 * Robolectric tests of the search tab against the server fixture's catalogue: which entries a
 * search shows and in what order, what happens when the server is down, and downloading a package
 * with and without a password. Setup writes four current entries, one protected by a password and
 * one with data group 601, then opens tab 3. Searches go through the activity's search method and
 * wait until results or a final message appear. Downloads run DownloadDialogActivity from the
 * intent a row's button queues.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchDownloadTest {
    private PresentationActivity activity;

    @Before
    public void setUp() throws Exception {
        AppFixture.clean();
        ServerFixture.start();
        int now = AppFixture.now();
        // Each entry's window runs from 100 units ago to 100000 ahead. Delta's password mixes
        // characters that have special meaning in URLs and form encoding.
        ServerFixture.entry(2001, "Beta Task", 4, "", "", now - 100, now + 100000);
        ServerFixture.entry(2002, "Alpha Task", 6, "", "601", now - 100, now + 100000);
        ServerFixture.entry(2003, "Gamma Task", 3, "", "", now - 100, now + 100000);
        ServerFixture.entry(2004, "Delta Task", 4, "se&cret+1 #%=", "", now - 100, now + 100000);
        activity = AppFixture.start();
        AppFixture.tabs(activity).setCurrentTab(3);
    }

    private TextView message() {
        return (TextView) activity.findViewById(R.id.downloadMessage);
    }

    private ListView results() {
        return (ListView) activity.findViewById(R.id.remote_experiments_list);
    }

    private void search(String terms) throws Exception {
        SearchView view = (SearchView) activity.findViewById(R.id.search_view);
        view.setQuery(terms, false);
        activity.search(view);
        // Searching... is the in-progress message; the wait ends once an adapter is set or the
        // message changes.
        AppFixture.waitFor(() -> results().getAdapter() != null || !message().getText().toString().equals("Searching..."));
    }

    private View row(int i) {
        // Builds a fresh row view on each call, so later reads see the current state, such as the
        // button label.
        return results().getAdapter().getView(i, null, results());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchKeepsPlatformFourSortedByName() throws Exception {
        // Gamma, with platforms 3, is left out, while values 4 and 6 stay, sorted by name. Row
        // fields come from the entry: author Lab 2002, version 2002 % 10 = 2 shown as 2.0, and ids
        // built from 2002.
        search("task");
        assertEquals(3, results().getAdapter().getCount());
        View first = row(0);
        assertEquals("Alpha Task", text(first, R.id.remote_experiment_name_view));
        assertEquals("Lab 2002", text(first, R.id.remote_experiment_author_view));
        assertEquals("2.0", text(first, R.id.remote_experiment_version_view));
        assertEquals("{EXP-2002}", text(first, R.id.remote_experiment_experiment_id_view));
        assertEquals("PKG-2002", text(first, R.id.remote_experiment_package_id_view));
        assertEquals("Beta Task", text(row(1), R.id.remote_experiment_name_view));
        assertEquals("Delta Task", text(row(2), R.id.remote_experiment_name_view));

        // A query that matches nothing leaves the message at No results.
        search("nothing like this");
        assertEquals("No results", message().getText().toString());
    }

    @Test
    public void serverDownShowsNotAvailableAndNoResults() throws Exception {
        // Deleting the catalogue folder makes the server unavailable. The search then shows No
        // results and starts an error screen.
        AppFixture.delete(ServerFixture.catalogue);
        search("task");
        assertEquals("No results", message().getText().toString());
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertTrue(error.getStringExtra("error_string").contains("not currently available"));
    }

    private DownloadDialogActivity download(int row) {
        View r = row(row);
        // Clicks the row's download button and builds DownloadDialogActivity from the intent it
        // queued.
        r.findViewById(R.id.downloadButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
    }

    @Test
    public void downloadInstallsThePackage() throws Exception {
        search("alpha");
        DownloadDialogActivity dialog = download(0);
        AppFixture.waitFor(dialog::isFinishing);
        // The package lands as package_drop/2002.ppk. The app then switches to tab 2 with one
        // installed item, and tab 5 shows the package id as its location.
        assertTrue(new java.io.File(dialog.getFilesDir(), "package_drop/2002.ppk").isFile());
        assertEquals(2, AppFixture.tabs(activity).getCurrentTab());
        assertEquals(1, AppFixture.list(activity).getAdapter().getItemCount());
        AppFixture.tap(activity, 0);
        AppFixture.tabs(activity).setCurrentTab(5);
        assertEquals("{PKG-2002}", ((TextView) activity.findViewById(R.id.locationTextView)).getText().toString());

        AppFixture.tabs(activity).setCurrentTab(3);
        // Back on search, the same row's button now reads Already Installed.
        assertEquals("Already Installed", ((Button) row(0).findViewById(R.id.downloadButton)).getText().toString());
    }

    @Test
    public void passwordPromptRetriesAfterAWrongPassword() throws Exception {
        search("delta");
        DownloadDialogActivity dialog = download(0);
        AppFixture.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        Button ok = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until the password field has text.
        assertFalse(ok.isEnabled());
        ((EditText) prompt.findViewById(R.id.password_edit)).setText("wrong");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // A wrong password brings up a new prompt, so the wait looks for a different dialog that
        // still has a password field.
        AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt
            && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_edit) != null);

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The password was incorrect.", ((TextView) again.findViewById(R.id.message_text)).getText().toString());
        ((EditText) again.findViewById(R.id.password_edit)).setText("se&cret+1 #%=");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(dialog::isFinishing);
        assertEquals(1, AppFixture.list(activity).getAdapter().getItemCount());
    }
}
