package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.data.FileTreeScanner;
import app.ui.AppStorage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppFixture.clean();
        AppFixture.localExperiment("Stroop", AppFixture.EXP);
    }

    @Test
    public void startMakesFoldersAndListsInstalledExperiments() {
        PresentationActivity activity = AppFixture.start();
        assertTrue(new File(AppStorage.filesPath + "/experiments/Place experiment folders here.").isFile());
        assertTrue(new File(AppStorage.filesPath + "/data").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "package_drop").isDirectory());

        assertEquals("Installed Experiments", AppFixture.tabTitle(activity, 2));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.experiments_list);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.experiment_name_view);
        assertEquals("Stroop Task", name.getText().toString());
    }

    @Test
    public void dataTreeIsScannedAtStartAndAfterAReturningActivity() throws Exception {
        File earlier = AppFixture.write(new File(AppStorage.filesPath + "/data/Stroop/run1.txt"), "run");
        PresentationActivity activity = AppFixture.start();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(earlier.getAbsolutePath()));

        ShadowMediaScannerConnection.reset();
        File added = AppFixture.write(new File(AppStorage.filesPath + "/data/Stroop/run2.txt"), "run");
        activity.onActivityResult(5, 0, null);
        AppFixture.idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(added.getAbsolutePath()));
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(earlier.getAbsolutePath()));

        // a subfolder that cannot be listed (as an unreadable one, whose listing is null) stays a leaf
        File locked = new File(earlier.getParentFile(), "locked") {
            @Override
            public File[] listFiles() {
                return null;
            }
        };
        locked.mkdir();
        activity.scanner = new FileTreeScanner(new File(earlier.getParent()) {
            @Override
            public File[] listFiles() {
                return new File[] {locked};
            }
        }, activity);
        activity.onActivityResult(5, 0, null);
        assertEquals(2, activity.scanner.getEntries().size());
    }
}
