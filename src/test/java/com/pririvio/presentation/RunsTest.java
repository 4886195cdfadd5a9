/*
 * Robolectric tests of the runs list for a selected experiment: how each run file's status is
 * shown, and how exporting, deleting and uploading change the files and those statuses. A helper
 * places run files and a .runstate file in the experiment's data folder, with modification times
 * one second apart, before tapping the experiment row. Exports are checked by listing the zip's
 * entries, and deletes by answering the confirmation dialog. Uploads are checked by running
 * UploadDataDialogActivity to completion and then reading what the server fixture stored.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import app.ui.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RunsTest {
    private PresentationActivity activity;
    /**
     * Holds the folder written by the last open call; tests read it to check which files a delete
     * left behind.
     */
    private File runs;

    @Before
    public void setUp() throws Exception {
        AppFixture.clean();
        ServerFixture.start();
        AppFixture.localExperiment("Stroop", AppFixture.EXP);
        activity = AppFixture.start();
    }

    /** Opens the experiment in the given row after placing run files as a scenario run leaves them. */
    private void open(int row, String folder, String state, String... names) throws Exception {
        // Run i gets the content "run i" and a modified time i seconds after a fixed instant, so
        // the last name given is always the newest. The .runstate text is written exactly as
        // passed.
        runs = new File(AppStorage.filesPath + "/data/" + folder);
        for (int i = 0; i < names.length; i++) {
            File run = AppFixture.write(new File(runs, names[i]), "run " + i);
            run.setLastModified(1700000000000L + i * 1000L);
        }
        AppFixture.write(new File(runs, ".runstate"), state);
        AppFixture.tap(activity, row);
    }

    /**
     * Takes element 1 of each adapter item, the status text, in list order.
     */
    private List<String> statuses() {
        ListView list = (ListView) activity.findViewById(R.id.runsListView);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((String[]) list.getAdapter().getItem(i))[1]);
        return r;
    }

    private List<String> zipped(String path) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorting keeps the assertions independent of entry order inside the zip.
        names.sort(null);
        return names;
    }

    @Test
    public void runsListShowsEachRunsStatusAndNamesTheExportAfterTheLastRun() throws Exception {
        // Reading the .runstate flags: 11 shows Uploaded/Exported, 10 Exported and 01 Uploaded,
        // while d.txt has no line and shows empty. The export name ends with d.txt's time,
        // 1700000000000 + 3 * 1000 ms, formatted as yyyyMMddHHmmss in the default time zone.
        open(0, "Stroop", "a.txt=11\nb.txt=10\nc.txt=01\n", "a.txt", "b.txt", "c.txt", "d.txt");
        assertEquals(Arrays.asList("Uploaded/Exported", "Exported", "Uploaded", ""), statuses());
        assertTrue(activity.exportFileName.endsWith(" export " + new java.text.SimpleDateFormat("yyyyMMddHHmmss")
            .format(new java.util.Date(1700000003000L)) + ".zip"));
    }

    @Test
    public void exportAllZipsEveryRunAndMarksThemWhenTheChooserReturns() throws Exception {
        // a.txt is already flagged as exported, so exportNew zips only b.txt. exportAll then
        // writes the same file name again with both runs.
        open(0, "Stroop", "a.txt=10\n", "a.txt", "b.txt");
        activity.exportNew(null);
        String zip = AppStorage.filesPath + "/data/data_for_export/" + activity.exportFileName;
        assertEquals(Arrays.asList("b.txt"), zipped(zip));

        activity.exportAll(null);
        assertEquals(Arrays.asList("a.txt", "b.txt"), zipped(zip));
        // The zip is offered through a chooser whose inner intent carries a content URI under the
        // app's file provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.pririvio.presentation.fileprovider", stream.getAuthority());

        // Request code 1 with RESULT_OK is the step after which both zipped runs read Exported.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Exported", "Exported"), statuses());
    }

    @Test
    public void deleteAsksFirstAndWarnsAboutUnuploadedData() throws Exception {
        // The trailing 601 gives package 9 a data group. Its runs go in the Pkg9 data folder.
        AppFixture.installPackage(9, "PKG-9", AppFixture.now() - 100, AppFixture.now() + 100000, 601);
        AppFixture.tabs(activity).setCurrentTab(1);
        open(1, "Pkg9", "a.txt=10\n", "a.txt", "b.txt");

        // a.txt is exported but not uploaded, so the confirmation warns about it. The negative
        // button leaves the files in place. The positive one then deletes the exported run,
        // leaving b.txt as the single unflagged row.
        activity.deleteExported(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("not yet been uploaded"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFixture.idle();
        assertTrue(new File(runs, "a.txt").exists());

        activity.deleteExported(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertFalse(new File(runs, "a.txt").exists());
        assertEquals(Arrays.asList(""), statuses());

        // deleteAll also removes the remaining unexported run.
        activity.deleteAll(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertFalse(new File(runs, "b.txt").exists());
    }

    /**
     * Skips queued intents until it finds the one for UploadDataDialogActivity, so one must have
     * been queued. It then runs that activity until it finishes.
     */
    private UploadDataDialogActivity upload() throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!UploadDataDialogActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(activity).getNextStartedActivity();
        UploadDataDialogActivity upload = Robolectric.buildActivity(UploadDataDialogActivity.class, intent).setup().get();
        AppFixture.waitFor(upload::isFinishing);
        return upload;
    }

    @Test
    public void uploadNewPostsEachRunAndStopsWithoutADataGroup() throws Exception {
        // Catalogue entry 3001 lists data group 601 and ends far in the future. Package 8 uses
        // group 999, which no entry lists.
        ServerFixture.entry(3001, "Upload Task", 4, "", "601", 0, 2000000000);
        AppFixture.installPackage(9, "PKG-9", AppFixture.now() - 100, AppFixture.now() + 100000, 601);
        AppFixture.installPackage(8, "PKG-8", AppFixture.now() - 100, AppFixture.now() + 100000, 999);
        AppFixture.tabs(activity).setCurrentTab(1);

        open(2, "Pkg9", "", "a.txt", "b.txt");
        View uploadNew = activity.findViewById(R.id.uploadNewButton);
        assertEquals(View.VISIBLE, uploadNew.getVisibility());
        uploadNew.performClick();
        upload();
        // The intent started after the upload carries the data group id that was used, 601.
        assertEquals(601, shadowOf(activity).getNextStartedActivity().getLongExtra("dataGroupId", -1));
        assertEquals(Arrays.asList("Uploaded", "Uploaded"), statuses());
        // Once every run is uploaded, Upload New is hidden and the server fixture holds both files
        // under uploads/601.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.uploadNewButton).getVisibility());
        String[] stored = new File(ServerFixture.storage, "uploads/601").list();
        Arrays.sort(stored);
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, stored);

        AppFixture.tabs(activity).setCurrentTab(2);
        // With group 999, nothing is uploaded: the statuses stay empty and no uploads/999 folder
        // exists.
        open(1, "Pkg8", "", "c.txt", "d.txt");
        upload();
        assertEquals(Arrays.asList("", ""), statuses());
        assertFalse(new File(ServerFixture.storage, "uploads/999").exists());
    }
}
