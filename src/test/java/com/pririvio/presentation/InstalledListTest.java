/*
 * Tests the installed-experiments list on tab 1 with two rows: the local Stroop experiment at row
 * 0 and package 7 at row 1. Swiping the local row brings no dialog and the row springs back.
 * Swiping the package row asks for confirmation: the negative button returns the row to place, and
 * the positive one removes both the row and the package folder. A tap on a package whose licence
 * check is due starts LicenseCheckActivity instead of opening the experiment.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstalledListTest {
    private PresentationActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppFixture.startWithStroop();
        // Installing after the app has started puts the package beside the local experiment,
        // giving the list its two rows.
        AppFixture.installPackage(7, "PKG-7", AppFixture.now() - 100, AppFixture.now() + 100000);
        AppFixture.tabs(activity).setCurrentTab(1);
        AppFixture.idle();
    }

    private AlertDialog swipeAndWait(int row) {
        // Resetting first ensures that a null result means this swipe showed no dialog, not that
        // an earlier one was missed.
        ShadowAlertDialog.reset();
        AppFixture.swipe(activity, row);
        // Advances the main looper clock 3.1 s, so that timed work following the swipe has run
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tapOpensTheExperimentTab() {
        AppFixture.tap(activity, 0);
        assertEquals(4, AppFixture.tabs(activity).getCurrentTab());
        assertEquals("Stroop Task", AppFixture.tabTitle(activity, 4));
    }

    @Test
    public void swipedPackageIsRemovedOnlyWhenConfirmedAndLocalRowsStay() {
        assertEquals(2, AppFixture.list(activity).getAdapter().getItemCount());
        File packageDir = new File(activity.getFilesDir(), "packages/7");
        assertTrue(packageDir.isDirectory());

        assertNull(swipeAndWait(0));
        assertEquals(0f, AppFixture.list(activity).getChildAt(0).getTranslationX(), 0f);

        AlertDialog dialog = swipeAndWait(1);
        // While the dialog is open, the swiped row stays shifted to the right.
        assertTrue(AppFixture.list(activity).getChildAt(1).getTranslationX() > 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFixture.idle();
        assertEquals(0f, AppFixture.list(activity).getChildAt(1).getTranslationX(), 0f);
        assertEquals(2, AppFixture.list(activity).getAdapter().getItemCount());

        swipeAndWait(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertEquals(1, AppFixture.list(activity).getAdapter().getItemCount());
        assertFalse(packageDir.exists());
    }

    @Test
    public void tapOnAPackageWithADueLicenceCheckStartsTheCheck() throws Exception {
        File info = new File(activity.getFilesDir(), "packages/7/package.info");
        // Setting lastCheck to 0 makes the package's licence check due.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath())).replaceAll("lastCheck=\\d+", "lastCheck=0").getBytes());
        AppFixture.tabs(activity).setCurrentTab(1);
        AppFixture.idle();

        AppFixture.tap(activity, 1);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LicenseCheckActivity.class.getName(), started.getComponent().getClassName());
        // The check is started for a result with the tapped row index, 1, and the tab widget is
        // disabled meanwhile.
        assertEquals(1, started.getIntExtra("selectedExperiment", -1));
        assertFalse(AppFixture.tabs(activity).getTabWidget().isEnabled());
    }
}
