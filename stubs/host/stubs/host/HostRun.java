/*
 * HOST STAND-IN (Robolectric as Android): the start of the app and of its API, as a user and
 * another app start them (see README). It does the host's part and no more: the launcher activity
 * that the manifest names is started for the MAIN/LAUNCHER intent, or the activity another app
 * names is started with the extra given on the command line; activities started for a result are
 * run and their results handed back; what shows on the screen and the result are printed.
 *
 *   -Dstart.storage=DIR  the device's external storage (the app's experiments live under
 *                        DIR/Android/data/<package>/files/experiments)
 *   -Dstart.extra=NAME -Dstart.json=JSON  start the API activity (start.activity) with that extra
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("start.storage", "target/start-storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Device storage: " + storage);
        System.out.println("App files: " + storage + "/Android/data/" + context.getPackageName() + "/files");

        String extra = System.getProperty("start.extra");
        if (extra == null) {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = run(launcher);
            System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
            print(activity.getWindow().getDecorView(), "");
        } else {
            Intent intent = new Intent().setClassName(context, System.getProperty("start.activity",
                context.getPackageName() + ".LaunchDialogActivity")).putExtra(extra, System.getProperty("start.json", "{}"));
            Activity activity = run(intent);
            System.out.println("result code: " + shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("data: " + (result == null ? null : result.getStringExtra("data")));
            if (result != null && result.hasExtra("file_uris"))
                System.out.println("file_uris: " + result.getParcelableArrayListExtra("file_uris"));
        }
    }

    /** Starts an activity and lets it run until it finishes or waits for the user. */
    private static Activity run(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int quiet = 0, i = 0; i < 3000 && quiet < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.requestCode >= 0) {
                Activity child = run(started.intent);
                shadowOf(activity).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } else if (started != null) {
                runStartedIntent(started.intent);
            }
            Thread.sleep(5);
            quiet = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTask")
                && t.getState() == Thread.State.RUNNABLE) ? 0 : quiet + 1;
        }
        return activity;
    }

    /** Activities started without a result (error messages, dialogs) show what they have to say. */
    private static void runStartedIntent(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("(intent for another app: " + intent + ")");
            return;
        }
        Activity shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
            intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            printDialog(dialog);
    }

    private static void printDialog(Dialog dialog) {
        System.out.println("=== dialog ===");
        if (dialog instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            if (title != null && title.length() > 0) System.out.println(title);
        }
        print(dialog.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
