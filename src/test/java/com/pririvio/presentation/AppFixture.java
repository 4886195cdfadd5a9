/*
 * Static helpers shared by the Robolectric tests. clean resets the external files folder, write
 * and localExperiment lay out experiment folders on disk, and start builds PresentationActivity
 * and drains the main looper. tap and swipe send synthetic touch sequences to the experiments
 * RecyclerView. installPackage zips a local folder and adds it through the static
 * presentationData, so a PresentationActivity must be started before it is called. waitFor
 * alternates looper idling with real sleeps so that background threads can progress.
 */
package com.pririvio.presentation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import app.ui.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.SearchResultData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared test set-up: a clean app folder, experiment folders written as a user places them, and
 * the launcher activity started the way Android starts it.
 */
public final class AppFixture {
    /**
     * Key=value lines with two configurations and two scenarios; each scenario line is "name;file"
     * and names a file that localExperiment writes, with Main at index 0 and Practice at index 1.
     */
    public static final String EXP =
        "name=Stroop Task\nversion=1.2\nauthor=A. Researcher\nid={0F4D1A8E-2B47-4C1B-9E4A-6D7C2A1B3C5D}\n"
        + "subject_id=EDIT\ntouch_quit=Tap three times to quit\nconfiguration=Default\nconfiguration=Practice\n"
        + "scenario=Main;main.sce\nscenario=Practice;practice.sce\n";

    private AppFixture() {}

    public static void clean() {
        // AppStorage keeps the external storage folder of the process's first start, as on a
        // device; Robolectric makes a new one for every test, so it is pointed back at that one.
        String root = AppStorage.filesPath.substring(0, AppStorage.filesPath.indexOf("/Android/data/"));
        ShadowEnvironment.setExternalStorageDirectory(new File(root).toPath());
        delete(new File(AppStorage.filesPath));
    }

    /**
     * Deletes depth first, since a folder is removed only once it is empty; listFiles is null for
     * plain files and missing paths, and delete results are ignored, so a missing path is a no-op.
     */
    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    public static File write(File file, String text) throws IOException {
        // Parent folders are created as needed; an existing file is overwritten with the UTF-8
        // bytes of text.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** A local experiment folder with two scenarios and two configurations. */
    public static File localExperiment(String folder, String exp) throws IOException {
        File dir = new File(AppStorage.filesPath + "/experiments/" + folder);
        // The experiment file is always named stroop.exp, whatever the folder.
        write(new File(dir, "stroop.exp"), exp);
        write(new File(dir, "main.sce"), "trial 1\ntrial 2\n");
        write(new File(dir, "practice.sce"), "practice trial\n");
        return dir;
    }

    /** A clean app with the local Stroop experiment installed, started. */
    public static PresentationActivity startWithStroop() throws IOException {
        clean();
        localExperiment("Stroop", EXP);
        return start();
    }

    public static PresentationActivity start() {
        // setup() runs create, start and resume; idle then drains work posted to the main looper
        // before the activity is returned.
        PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static TabHost tabs(PresentationActivity activity) {
        return (TabHost) activity.findViewById(R.id.tabHost);
    }

    public static String tabTitle(PresentationActivity activity, int index) {
        return ((TextView) tabs(activity).getTabWidget().getChildTabViewAt(index)).getText().toString();
    }

    public static RecyclerView list(PresentationActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.experiments_list);
    }

    /** A finger's tap on a row of the installed experiments list. */
    public static void tap(PresentationActivity activity, int row) {
        idle();
        View child = list(activity).getChildAt(row);
        // Both events hit the centre of the row.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list(activity).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 40 ms apart at the same point, which the list reads as a tap.
        list(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger's swipe to the right across most of a row. */
    public static void swipe(PresentationActivity activity, int row) {
        RecyclerView list = list(activity);
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f, w = list.getWidth();
        long t = SystemClock.uptimeMillis();
        // Starts 5 px from the left edge and moves to 30% and then 80% of the list width over 60
        // ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.8f, y, 0));
        idle();
    }

    /** A downloaded package, zipped as the server sends it and added by the app's native side. */
    public static void installPackage(long webId, String packageId, int startTime, int endTime) throws IOException {
        // A data group id of -1 leaves hasDataGroupId false, because only values of 0 or more set
        // it.
        installPackage(webId, packageId, startTime, endTime, -1);
    }

    public static void installPackage(long webId, String packageId, int startTime, int endTime, long dataGroupId)
            throws IOException {
        // For web id 7, this writes folder Pkg7 with the experiment name "Package 7".
        File dir = localExperiment("Pkg" + webId, EXP.replace("Stroop Task", "Package " + webId));
        // The archive goes two levels above the folder, beside the experiments folder, named
        // "<webId>.ppk", e.g. 7.ppk.
        File zip = new File(dir.getParentFile().getParentFile(), webId + ".ppk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : dir.listFiles()) {
                // Entry names are prefixed with the folder name, so the archive unpacks into
                // Pkg<webId>/.
                out.putNextEntry(new ZipEntry("Pkg" + webId + "/" + f.getName()));
                out.write(java.nio.file.Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        // The source folder is removed, so the list shows the installed package but not a second,
        // local copy.
        delete(dir);
        SearchResultData data = new SearchResultData();
        // Fields are set through the JNI setters on the native object behind data.
        PresentationWrapperJNI.SearchResultData_licenseWebItemExptId_set(data.swigCPtr, data, webId);
        PresentationWrapperJNI.SearchResultData_packageId_set(data.swigCPtr, data, packageId);
        PresentationWrapperJNI.SearchResultData_startTime_set(data.swigCPtr, data, startTime);
        PresentationWrapperJNI.SearchResultData_endTime_set(data.swigCPtr, data, endTime);
        PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(data.swigCPtr, data, dataGroupId >= 0);
        PresentationWrapperJNI.SearchResultData_dataGroupId_set(data.swigCPtr, data, dataGroupId);
        // The zip is only needed while add_experiment reads it, so it is deleted afterwards.
        PresentationActivity.presentationData.add_experiment(data, zip.getAbsolutePath());
        zip.delete();
    }

    /** Lets the app's background tasks and the main looper run until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds with a real 25 ms sleep between them, about 10 s, before failing with
        // an AssertionError.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    public static int now() {
        // Whole seconds since the epoch as an int, the unit used by the start and end times given
        // to installPackage and the server fixture.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
