/*
 * Robolectric tests of the services AndroidScenario gives its engine: installing the exception
 * handler, volume, the pause dialog, and text-to-speech voices and wave files. Two further tests
 * cover ways creation fails. Speech calls run on a separate thread while the test thread keeps the
 * main looper idle and plays the device's part in the speech engine callbacks. Without those
 * callbacks the calls would not return.
 */
package com.pririvio.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.pririvio.mnl.AndroidScenario;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScenarioServicesTest {

    /**
     * The exception handler and the error dialog are named by class name in extras; creation looks
     * up the handler class by that name.
     */
    private static Intent intent(String handler) {
        return new Intent(RuntimeEnvironment.getApplication(), AndroidScenario.class)
            .putExtra("exception handler", handler)
            .putExtra("error dialog activity", "com.pririvio.presentation.ErrorDialogActivity");
    }

    /**
     * The engine calls these services from its own thread while the main looper runs; the device's
     * speech engine (absent under Robolectric) reports itself ready and each wave file done.
     */
    private static <T> T onEngineThread(AndroidScenario scenario, Callable<T> call) throws Exception {
        // The test thread loops until the call completes, idling the main looper on each pass and
        // sleeping 10 ms between passes.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        boolean initialized = false;
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The flag and the identity check make onInit fire once, and only for the instance the
            // scenario currently holds.
            if (tts != null && scenario.tts == tts && !initialized) {  // a device reports ready after construction
                initialized = true;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // The progress listener is read from a private field by reflection. onDone is sent on
            // each pass while the scenario has not finished creating speech and some text has been
            // synthesized to a file.
            UtteranceProgressListener listener = tts == null ? null : ReflectionHelpers.getField(tts, "mUtteranceProgressListener");
            if (listener != null && !scenario.doneCreatingSpeech && shadowOf(tts).getLastSynthesizeToFileText() != null)
                listener.onDone("done");
            Thread.sleep(10);
        }
        // get rethrows any exception from the call, wrapped in ExecutionException.
        return task.get();
    }

    @Test
    public void servicesForTheEngine() throws Exception {
        AndroidScenario scenario = Robolectric.buildActivity(AndroidScenario.class,
            intent("com.pririvio.presentation.ApiExceptionHandler")).create().get();
        // Creation installs the named class as the default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApiExceptionHandler);

        scenario.setVolume(0.5);
        assertEquals(0.5, scenario.getVolume(), 0.1);

        // The looper is idled after showing the dialog and again after the click, so the dialog is
        // posted and the negative button's handler runs. That moves the state from PAUSED to QUIT.
        scenario.showPauseDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidScenario.PAUSED, scenario.getDialogState());
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        pause.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidScenario.QUIT, scenario.getDialogState());

        // One registered locale and one voice make getVoices return that voice's name followed by
        // a tab.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech.addVoice(new Voice("en-us-a", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        assertEquals("en-us-a\t", onEngineThread(scenario, scenario::getVoices));
        assertTrue(onEngineThread(scenario, () -> scenario.createSpeechWaveFile("hello")).endsWith("/temp_text_to_speech.wav"));
        // Clearing earlier started intents makes the next one read the error screen raised by the
        // unknown voice name.
        shadowOf(scenario).clearNextStartedActivities();
        onEngineThread(scenario, () -> {
            scenario.setVoice("no-such-voice");
            return null;
        });
        assertEquals("Requested voice not found", shadowOf(scenario).getNextStartedActivity().getStringExtra("error_string"));
    }

    @Test(expected = RuntimeException.class)
    public void missingExceptionHandlerFailsCreation() {
        // A handler class that cannot be found makes creation throw.
        Robolectric.buildActivity(AndroidScenario.class, intent("no.such.Handler")).create();
    }

    @Test(expected = RuntimeException.class)
    public void restartByAndroidFailsCreation() {
        // Passing a saved-instance Bundle, as Android does when it recreates an activity, also
        // makes creation throw.
        Robolectric.buildActivity(AndroidScenario.class, intent("com.pririvio.presentation.ApiExceptionHandler")).create(new Bundle());
    }
}
