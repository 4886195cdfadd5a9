/*
 * Runs the app's native code inside a NativeActivity and gives it Java services to call: per-frame
 * timing through Choreographer, a pause dialog whose choice is read back through getDialogState,
 * music-stream volume, input audio formats, text-to-speech rendered to a wave file, and the
 * microphone permission request. onCreate must succeed first, because it installs an
 * uncaught-exception handler and looks up showErrorDialog by reflection from class names passed as
 * intent extras. Later speech errors are reported through that method. Speech methods create the
 * engine on first use and block by polling volatile flags that engine callbacks set, for up to 500
 * checks 10 ms apart, about five seconds.
 */
package com.pririvio.mnl;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AndroidScenario extends NativeActivity implements Choreographer.FrameCallback
{
	/**
	 * When true, doFrame re-posts this activity to the Choreographer after each frame, so the
	 * per-frame native callback keeps firing; when false the chain stops after the current frame.
	 */
	public boolean renewCallback = false;
	public static final int RESUME = 1;
	public static final int PAUSED = 0;
	public static final int QUIT = 2;
	/**
	 * Static, so all instances share it; showPauseDialog sets PAUSED and the dialog buttons set
	 * RESUME or QUIT on the UI thread.
	 */
	public static int dialogState = RESUME;

	public TextToSpeech tts;

	/**
	 * Written by the init listener and by speechProgressListener on engine threads, and polled by
	 * createTextToSpeech and createSpeechWaveFile; volatile so the polling thread sees those
	 * writes.
	 */
	public volatile boolean doneCreatingSpeech;
	public volatile boolean errorCreatingSpeech;

	/**
	 * Static method found in onCreate; each use invokes it with a null receiver and the arguments
	 * (message, activity, flag).
	 */
	public Method showErrorDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v("AndroidScenario","Calling AndroidScenario onCreate");
		// The handler class is named by the "exception handler" intent extra and needs a public
		// constructor taking an Activity; a missing extra or an unbuildable class stops the
		// activity from starting.
		try {
			// Load our Java exception handler class.
			Thread.setDefaultUncaughtExceptionHandler
			((Thread.UncaughtExceptionHandler) Class.forName(getIntent().getStringExtra("exception handler")).
			getConstructor(Class.forName("android.app.Activity")).newInstance(this));
		} catch (Exception e) {
			Log.v("System.err","Unable to load exception handler.");
			e.printStackTrace();
			throw new RuntimeException (e);
		}
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		// A non-null saved state means the system recreated the activity after killing it; this
		// code treats that as fatal and aborts with an explanatory message.
		if (savedInstanceState != null)
		{
			String msg = "The Presentation Scenario was killed and restarted by Android. Try freeing up resources on your device, or getting a more powerful device.";
			throw new RuntimeException(msg);
		}
		// Looks up showErrorDialog(String, Activity, boolean) on the class named by the "error
		// dialog activity" extra; getDeclaredMethod finds only methods declared on that class
		// itself, not inherited ones.
		try {
			// Load showErrorDialog method.
			showErrorDialog = Class.forName(getIntent().getStringExtra("error dialog activity")).
			getDeclaredMethod("showErrorDialog",String.class,Class.forName("android.app.Activity"), boolean.class);
		} catch (Exception e) {
			Log.v("System.err","Unable to load show error dialog method.");
			e.printStackTrace();
			throw new RuntimeException (e);
		}
	}

	/**
	 * Only logs; nothing is written to outState and super is not called, so no view state is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.v("AndroidScenario","AndroidScenario instance closed by Android");
	}


	public static native boolean running();
	/**
	 * Receives each frame time in nanoseconds, called from doFrame on the UI thread.
	 */
	public native void frameTimeCallback(long frameTimeNanos);
	@Override
	public void onBackPressed() { /* disable back button */ }

	@Override
	public void onDestroy()
	{
		// Releases the speech engine's service connection.
		if (tts != null)
			tts.shutdown();
		super.onDestroy();
	}


	@Override
	public void doFrame(long frameTimeNanos)
	{
		// A Choreographer frame callback fires once, so it has to be posted again after every
		// frame to keep receiving frames.
		frameTimeCallback(frameTimeNanos);
		if (renewCallback)
		{
			postCallback();
		}
	}

	public void postCallback()
	{
		// Choreographer.getInstance returns the instance for the calling thread's looper, so the
		// post is moved to the UI thread; this lets a caller on any thread start the frame chain.
		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Choreographer mChoreographer = Choreographer.getInstance();
					mChoreographer.postFrameCallback(AndroidScenario.this);
				}
			});

	}


	public void showPauseDialog()
	{
		// Set before the dialog is posted, so a getDialogState call right after this returns
		// PAUSED even before the dialog appears.
		dialogState = PAUSED;
		runOnUiThread(new Runnable() {
			public void run()
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(AndroidScenario.this);
				// Not cancelable, so only the two buttons close the dialog, leaving dialogState at
				// RESUME or QUIT.
				builder.setTitle("Experiment is paused")
					.setCancelable(false)
					.setPositiveButton("Resume", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							dialogState=RESUME;
						}
					})
					.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							dialogState = QUIT;
						}
					});

				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}


	/**
	 * percentVolume is a fraction, not a percent: with a maximum of 15, 0.5 gives round(7.5) = 8.
	 * Flag 0 changes the level without showing the system volume UI.
	 */
	public void setVolume(double percentVolume)
	{
		Context context = getApplicationContext();
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		double maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int newVolume = (int)Math.round(maxVolume*percentVolume);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,newVolume,0);
	}
	/**
	 * Returns the music-stream level as a fraction of its maximum, the inverse of setVolume; level
	 * 8 of 15 gives about 0.533, so a set-then-get round trip is quantized to steps of 1/max.
	 */
	public double getVolume()
	{
		Context context = getApplicationContext();
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		double maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		double volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volume/maxVolume;
	}

	public int getDialogState()
	{
		return dialogState;
	}

	public int androidSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns a flat array of triples (channel count, bit depth, sample rate) for every channel
	 * count and encoding each input device reports; only 16- and 8-bit PCM encodings produce
	 * entries. Example: a device with channels {1,2} and 16-bit PCM at 48000 yields {1,16,48000,
	 * 2,16,48000}. Below API 23 it returns the single triple {1,16,rate}.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public int[] audioInputModes()
	{
		Context context = getApplicationContext();
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (androidSdkVersion() >= Build.VERSION_CODES.M)
		{
			ArrayList<Integer> audioInfo = new ArrayList<Integer>();
			AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
			for (int i = 0; i < devices.length; i++)
			{
				int[] channelCounts = devices[i].getChannelCounts();
				int[] encodings = devices[i].getEncodings();
				// The rate is the output sample-rate property parsed as an integer, the same for
				// every device; the inner sampleRate loop runs over this single entry.
				int[] sampleRates =  new int[] { new Integer(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) };
				for (int channelCount : channelCounts)
				{
					for (int encoding : encodings)
					{
						for (int sampleRate = 0; sampleRate < 1; sampleRate++)
						{
							int sampleRateInt = sampleRates[sampleRate];
							switch (encoding)
							{
								case AudioFormat.ENCODING_PCM_16BIT:
									audioInfo.add(channelCount);
									audioInfo.add(16);
									audioInfo.add(sampleRateInt);
									break;
								case AudioFormat.ENCODING_PCM_8BIT:
									audioInfo.add(channelCount);
									audioInfo.add(8);
									audioInfo.add(sampleRateInt);
									break;
							}
						}
					}
				}
			}
			// Unboxes the list into an int[] of the same length, a multiple of three.
			int[] arr = new int[audioInfo.size()];
			for (int i = 0; i < audioInfo.size(); i++)
			{
				arr[i] = audioInfo.get(i);
			}
			return arr;
		}
		else
		{
			return new int[] { 1, 16, new Integer(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) };
		}
	}

	/**
	 * Creates the engine on first use, then returns the name of its current voice.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getVoice() throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		if (tts == null)
		{
			createTextToSpeech();
		}
		return tts.getVoice().getName();
	}
	/**
	 * Matches voiceName exactly against the engine's voices. A network-only voice is refused when
	 * Utils.isInternetAvailable is false. After a successful set, a throwaway synthesis makes the
	 * new voice load before returning. Each failure shows a dialog, with false as its flag, and
	 * returns normally.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setVoice(String voiceName) throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		Boolean done = false;
		if (tts == null)
		{
			createTextToSpeech();
		}
		Set<Voice> availableVoices = tts.getVoices();
		for (Voice voice : availableVoices)
		{
			if (voiceName.equals(voice.getName()))
			{
				if (voice.isNetworkConnectionRequired())
				{
					if (!Utils.isInternetAvailable())
					{
						showErrorDialog.invoke(null,"Requested voice requires a network connection, but no network is active",this,done);
						return;
					}
				}
				int result = tts.setVoice(voice);
				if (result != TextToSpeech.SUCCESS)
				{
					showErrorDialog.invoke(null,"Unable to set voice",this,done);
					return;
				}
				else
				{
					String dummyText = "Dummy file to force initialization completion";
					createSpeechWaveFile(dummyText);
					return;
				}
			}
		}
		showErrorDialog.invoke(null,"Requested voice not found",this,done);
	}

	/**
	 * Appends a tab after each voice name, so voices A and B give "A\tB\t"; with no voices nothing
	 * is appended.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String getVoices() throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		if (tts == null)
		{
			createTextToSpeech();
		}
		Set<Voice> availableVoices = tts.getVoices();
		String voiceList = "";
		for (Voice voice : availableVoices)
		{
			voiceList += voice.getName() + "\t";
		}
		return voiceList;
	}

	/**
	 * Registered on the engine by the init listener; onDone and onError end the polling loop in
	 * createSpeechWaveFile, which clears both flags before each request.
	 */
	private UtteranceProgressListener speechProgressListener = new UtteranceProgressListener()
	{
		@Override
		public void onStart(String utteranceId)
		{
		}
		@Override
		public void onDone(String utteranceId)
		{
			doneCreatingSpeech = true;
		}
		@Override
		public void onError(String utteranceId)
		{
			errorCreatingSpeech = true;
		}
	};

	/**
	 * Starts the engine and blocks the caller until onInit reports success, checking every 10 ms
	 * for up to 500 checks, then runs a throwaway synthesis to finish warming the engine. A
	 * timeout, or an API level below 21, is reported through showErrorDialog instead of throwing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void createTextToSpeech() throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		int MAX_ITERATIONS = 500;
		int DELAY_MS = 10;
		if (androidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Cleared before the engine is built so a true value left from an earlier synthesis
			// cannot end the wait early.
			doneCreatingSpeech = false;
			tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(final int status) {
						try {
							if (status == TextToSpeech.SUCCESS)
							{
								Locale defaultLocale = Locale.getDefault();
								// The locale is applied and the listener registered before the
								// flag is set, so the waiting thread resumes with a configured
								// engine.
								setTextToSpeechLocale(defaultLocale);

								tts.setOnUtteranceProgressListener(speechProgressListener);

								doneCreatingSpeech = true;
							}
							else
							{
								// A failed status leaves doneCreatingSpeech false, so the waiting
								// loop also runs to its timeout and shows its own dialog.
								showErrorDialog.invoke(null,"Unable to intialize text to speech",AndroidScenario.this,true);
							}
						} catch (final java.lang.IllegalAccessException accessException) {
							Log.v("System.err","Unable to display error dialog.");
							accessException.printStackTrace();
							throw new RuntimeException (accessException);
						} catch (final java.lang.reflect.InvocationTargetException invokeException) {
							Log.v("System.err","Unable to display error dialog.");
							invokeException.printStackTrace();
							throw new RuntimeException (invokeException);
						} catch (final RuntimeException runtimeException) {
							Log.v("System.err","Unable to display error dialog.");
							runtimeException.printStackTrace();
							throw new RuntimeException (runtimeException);
						}
					}
				}
			);

			// Wait until the TTS is initialized
			for (int iterations = 0; iterations < MAX_ITERATIONS; iterations++)
			{
				if (doneCreatingSpeech)
				{
					// Create one dummy speech sound to force initialization of the rest of the speech core.
					String dummyText = "Dummy file to force initialization completion";
					createSpeechWaveFile(dummyText);
					return;
				}
				// An interrupt is ignored and the loop goes on to its next check.
				try {Thread.sleep(DELAY_MS);} catch (Exception e) {}
			}

			showErrorDialog.invoke(null,"Unable to initialize text to speech (timeout).",this,true);
		}
		else
		{
			showErrorDialog.invoke(null,"Text to speech requires Android 5.0 (Lollipop) or later.",this,false);
		}
	}

	/**
	 * Asks the engine whether the locale is available, checking the default locale when the
	 * argument is null. An available result switches the language; missing data opens the system
	 * voice-data installer when the network is up, or else shows a dialog; an unsupported locale
	 * shows a dialog; any other result changes nothing. tts must already exist.
	 */
	public void setTextToSpeechLocale(Locale requestedLocale) throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		Boolean done = false;
		Context context = getApplicationContext();
		Locale locale = requestedLocale != null ? requestedLocale : Locale.getDefault();
		int result = tts.isLanguageAvailable(locale);
		switch (result)
		{
			case TextToSpeech.LANG_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				tts.setLanguage(requestedLocale);
				break;
			case TextToSpeech.LANG_MISSING_DATA:
				if (!Utils.isInternetAvailable())
				{
					showErrorDialog.invoke(null,"Internet is required to download text-to-speech data",this,done);
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					context.startActivity(intent);
				}
				break;
			case TextToSpeech.LANG_NOT_SUPPORTED:
				showErrorDialog.invoke(null,"Default text to speech language not supported",this,done);
				break;
		}
	}

	/**
	 * Hides the navigation bar in immersive mode; SYSTEM_UI_FLAG_IMMERSIVE is read by reflection,
	 * and any failure is swallowed, leaving the UI unchanged.
	 */
	public void setTrueFullscreen() {
		View decorView = getWindow() != null ? getWindow().getDecorView() : null;
		if (decorView != null) {
			View rootView = decorView.getRootView();
			if (rootView != null) {
				try {
					rootView.setSystemUiVisibility(
						View.class.getField("SYSTEM_UI_FLAG_IMMERSIVE").getInt(null)
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Renders text to one fixed file in the cache directory and returns its path, so each call
	 * overwrites the previous result and callers must use the file before the next synthesis. It
	 * polls every 10 ms, up to 500 times, for onDone or onError; on error or timeout it shows a
	 * dialog and returns an empty path.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public String createSpeechWaveFile(String text) throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		int MAX_ITERATIONS = 500;
		int DELAY_MS = 10;
		Boolean done = false;
		if (tts == null)
		{
			createTextToSpeech();
		}
		doneCreatingSpeech = false;
		errorCreatingSpeech = false;
		String filePath =  getApplicationContext().getCacheDir().getAbsolutePath() + "/temp_text_to_speech.wav";
		Bundle bundle = new Bundle();
		// Each request gets a random utterance id, but the listener ignores ids, so completion of
		// any utterance sets the flag.
		tts.synthesizeToFile(text, bundle, new File(filePath), UUID.randomUUID().toString());
		for (int iterations = 0; iterations < MAX_ITERATIONS; iterations++)
		{
			if (doneCreatingSpeech)
			{
				return filePath;
			}
			else if (errorCreatingSpeech)
			{
				showErrorDialog.invoke(null,"Unable to synthesize text to speech",this,done);
				return "";
			}
			try {Thread.sleep(DELAY_MS);} catch (Exception e) {}
		}

		showErrorDialog.invoke(null,"Unable to synthesize text to speech (timeout)",this,done);
		return "";
	}

	/**
	 * Request code that onRequestPermissionsResult compares to recognize the microphone request.
	 */
	public final int REQUEST_MICROPHONE = 0;

	/**
	 * Returns true when a request was just started, with the answer arriving later in
	 * onRequestPermissionsResult, and false when the permission is already granted.
	 */
	public boolean requestMicrophonePermission()
	{
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_MICROPHONE);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult (
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		if (requestCode == REQUEST_MICROPHONE)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals(Manifest.permission.RECORD_AUDIO))
				{
				}
			}
		}
	}

}
