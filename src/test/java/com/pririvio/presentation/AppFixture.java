package com.pririvio.presentation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import app.ui.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

/**
 * Shared test set-up: a clean app folder, experiment folders written as a user places them, and
 * the launcher activity started the way Android starts it.
 */
public final class AppFixture {
    public static final String EXP =
        "name=Stroop Task\nversion=1.2\nauthor=A. Researcher\nid={0F4D1A8E-2B47-4C1B-9E4A-6D7C2A1B3C5D}\n"
        + "subject_id=EDIT\ntouch_quit=Tap three times to quit\nconfiguration=Default\nconfiguration=Practice\n"
        + "scenario=Main;main.sce\nscenario=Practice;practice.sce\n";

    private AppFixture() {}

    public static void clean() {
        delete(new File(AppStorage.filesPath));
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** A local experiment folder with two scenarios and two configurations. */
    public static File localExperiment(String folder, String exp) throws IOException {
        File dir = new File(AppStorage.filesPath + "/experiments/" + folder);
        write(new File(dir, "stroop.exp"), exp);
        write(new File(dir, "main.sce"), "trial 1\ntrial 2\n");
        write(new File(dir, "practice.sce"), "practice trial\n");
        return dir;
    }

    public static PresentationActivity start() {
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
}
