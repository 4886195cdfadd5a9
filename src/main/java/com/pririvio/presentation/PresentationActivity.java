/*
 * Runs the main screen of an experiment runner on Android. It uses one TabHost whose ten tab
 * indicators are reused as a three-part title bar (left link, centred title, right link or
 * spacer), and showTab rebuilds that bar and the matching page each time a tab is chosen. onCreate
 * checks storage access, then initialize creates the shared presentationData object and the tabs
 * and selects Refresh, which loads the experiment list and moves on to Experiments. The
 * Experiments, Experiment, Info, Edit, Terminal, Download and Settings pages read from and write
 * to presentationData, while fields such as experimentIndex, scenarioIndex and licenseStatus carry
 * the current selection from tab to tab. Child activities return through onActivityResult with
 * request codes 0 to 3, and the back key walks tabHistory.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.data.EditMode;
import app.data.FileTreeScanner;
import app.data.JsonFetcher;
import app.data.LicenseStatus;
import app.data.SearchResultComparator;

import app.scroll.RecyclerWrapper;

import app.ui.AppStorage;
import app.ui.ExperimentsAdapter;
import app.ui.RemoteExperimentAdapter;
import app.ui.RemoveExperimentClickListener;
import app.ui.RunsAdapter;
import app.ui.StopClickListener;

import stubs.swipe.ItemClickTouchListener;
import stubs.swipe.OnItemClickListener;
import stubs.swipe.SwipeDismissTouchListener;

import com.pririvio.mnl.AndroidScenario;
import com.pririvio.mnl.PresentationMobileData;
import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.RunInfoVector;
import com.pririvio.mnl.SearchResultData;
import com.pririvio.mnl.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresentationActivity extends AppCompatActivity {
	/**
	 * Static, so every instance of the class shares one data object; it is replaced on each
	 * initialize call.
	 */
	public static PresentationMobileData presentationData;
	/**
	 * Position in the installed-experiment list chosen by a tap; the experiment_list_* calls on
	 * the Experiment, Info and launch paths all read it.
	 */
	public int experimentIndex = 0;
	public String experimentId;
	public String packageId;
    /**
     * True from experiment_load in the Experiment tab until experiment_unload in the Experiments
     * tab, so an experiment is loaded once per visit rather than on every rebuild of the
     * Experiment tab.
     */
    public boolean experimentLoaded=false;
    /**
     * hasDataGroup, dataGroupId and activationId are filled when the Experiment tab is shown and
     * are later passed to uploads; dataGroupId and activationId keep their old values when
     * hasDataGroup is false.
     */
    public boolean hasDataGroup;
    public long dataGroupId;
    public String activationId;
    /**
     * Zip name used by exportAll and exportNew; showTab overwrites it while listing runs, so after
     * that it names the export after the last run in the list.
     */
    public String exportFileName="results.zip";
	/**
	 * scenarioIndex and configurationIndex are passed to the scenario activity; both reset to 0
	 * when the Experiments tab is shown, and each resets when its picker is hidden.
	 */
	public int scenarioIndex = 0;
	public int configurationIndex = 0;
	/**
	 * Cached from the Experiment tab; launchScenario reads it to choose between starting a run and
	 * searching for a newer version.
	 */
	public LicenseStatus licenseStatus = LicenseStatus.CURRENT;
	/**
	 * Number of scenario names put in the picker, used to bound list clicks.
	 */
	public int scenarioCount = 0;
	/**
	 * Set by the scenario editor's text watcher; while it is true, showTab writes the editor text
	 * back to the scenario file, then clears it.
	 */
	public boolean scenarioEdited = false;
	/**
	 * Each tab change pushes its tag here; onKeyDown pops it to provide back navigation between
	 * tabs.
	 */
	public Stack<String> tabHistory = new Stack<>();
	public FileTreeScanner scanner = null;
	/**
	 * Static, and replaced each time the Experiment tab lists runs.
	 */
	public static RunsAdapter runsAdapter;
	/**
	 * Set in onCreate; used as the Activity for uploads and for clearing focus after a search.
	 */
	public static PresentationActivity activeInstance=null;
	/**
	 * Text returned by the last scenario run, shown on the Terminal tab.
	 */
	public String terminalOutput = "";

	public File documentsDir = null;
	public File filesDir = null;
	public File cacheDir = null;

	/**
	 * Parallel arrays filled by the Refresh tab: the name and the local file at index i describe
	 * the same list entry, and onDismiss indexes experimentNames by row position.
	 */
	public String[] experimentNames = new String[0];
	public String[] experimentFiles = new String[0];
	/**
	 * Kept so the previous item-touch listener can be removed before a new one is added on each
	 * visit to the Experiments tab.
	 */
	public ItemClickTouchListener itemClickHelper = null;

	static {
		// Native libraries are loaded by name, without the "lib" prefix and the extension.
		System.loadLibrary("Presentation");
		// Loaded after the Presentation library; both loads run once when the class is
		// initialised, before onCreate of any instance.
		System.loadLibrary("lsl");
	}

	/**
	 * Builds the data object and the screen. When restart is true the no-argument
	 * PresentationMobileData constructor is used; when false the documents, files and cache paths
	 * set in onCreate are passed in, so those fields must be set first. A failure in either stage
	 * shows an error and finishes the activity.
	 */
	public void initialize(boolean restart) {
		setContentView(R.layout.activity_presentation);

        Utils.getDiagonalScreenSize(this);
		Utils.getAudioInputModes(this);

		try {
			if (restart) {
				presentationData = new PresentationMobileData();
			} else {
				// The first argument is an empty string; the other three are the absolute paths of
				// the directories chosen in onCreate.
				presentationData = new PresentationMobileData(
					"", documentsDir.getAbsolutePath(), filesDir.getAbsolutePath(),
					cacheDir.getAbsolutePath()
				);
			}
		} catch(Exception e) {
			// No tab can work without a data object, so the activity closes instead of going on.
			ErrorDialogActivity.showErrorDialog(e.getMessage(), this, false);
			finish();
			return;
		}

		try {
			TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(null);

			// An empty tab at index 0 pads the left side of the bar. A matching one is added at
			// the end (index 9), and showTab gives it weight 25 to balance a left link.
			int spacer1Index = 0;
			TabHost.TabSpec spacer1Spec = tabHost.newTabSpec("");
			spacer1Spec.setContent(R.id.tab_spacer_left);
			spacer1Spec.setIndicator(new TextView(this));
			tabHost.addTab(spacer1Spec);
			// Turning off clicks keeps taps on the spacer from selecting it.
			tabHost.getTabWidget().getChildTabViewAt(spacer1Index).setClickable(false);

			// The order of addTab calls fixes the indices used everywhere else: 1 Refresh, 2
			// Experiments, 3 Download, 4 Experiment, 5 Info, 6 Edit, 7 Terminal, 8 Settings, with
			// spacers at 0 and 9. Adding or moving a tab shifts every setCurrentTab and
			// getChildTabViewAt number in this class.
			TabHost.TabSpec tabSpecRefresh = tabHost.newTabSpec("Refresh");
			TextView textViewRefresh = new TextView(this);
			textViewRefresh.setText("Refresh");
			textViewRefresh.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			textViewRefresh.setGravity(Gravity.CENTER);
			// dpToPixels converts density-independent sizes: at a density of 2.0, 15 dp of padding
			// becomes 30 px and 56 dp becomes a 112 px height. Only this indicator gets an
			// explicit height.
			textViewRefresh.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			textViewRefresh.setHeight(dpToPixels(56));
			tabSpecRefresh.setIndicator(textViewRefresh);
			tabSpecRefresh.setContent(R.id.tab_refresh);
			tabHost.addTab(tabSpecRefresh);

			TabHost.TabSpec tabSpecExperiments = tabHost.newTabSpec("Experiments");
			TextView textViewExperiments = new TextView(this);
			textViewExperiments.setText("Experiments");
			textViewExperiments.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            // Tab labels start in the link colour; showTab switches the label that acts as the
            // title to text_color and rewrites labels as needed.
            textViewExperiments.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiments.setGravity(Gravity.CENTER);
			textViewExperiments.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecExperiments.setIndicator(textViewExperiments);
			tabSpecExperiments.setContent(R.id.tab_experiments);
			tabHost.addTab(tabSpecExperiments);

			TabHost.TabSpec tabSpecDownload = tabHost.newTabSpec("Download");
			TextView textViewDownload = new TextView(this);
			textViewDownload.setText("Download");
			textViewDownload.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textViewDownload.setTextColor(getResources().getColor(R.color.link_color));
			textViewDownload.setGravity(Gravity.CENTER);
			textViewDownload.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecDownload.setIndicator(textViewDownload);
			tabSpecDownload.setContent(R.id.tab_download);
			tabHost.addTab(tabSpecDownload);

			TabHost.TabSpec tabSpecExperiment = tabHost.newTabSpec("Experiment");
			TextView textViewExperiment = new TextView(this);
            textViewExperiment.setText("Experiment");
			textViewExperiment.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textViewExperiment.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiment.setGravity(Gravity.CENTER);
			textViewExperiment.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecExperiment.setIndicator(textViewExperiment);
			tabSpecExperiment.setContent(R.id.tab_experiment);
			tabHost.addTab(tabSpecExperiment);

			TabHost.TabSpec tabSpecInfo = tabHost.newTabSpec("Info");
            TextView textViewInfo = new TextView(this);
            textViewInfo.setText("Info");
            textViewInfo.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textViewInfo.setTextColor(getResources().getColor(R.color.link_color));
            textViewInfo.setGravity(Gravity.CENTER);
            textViewInfo.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecInfo.setIndicator(textViewInfo);
			tabSpecInfo.setContent(R.id.tab_info);
			tabHost.addTab(tabSpecInfo);

			TabHost.TabSpec tabSpecEdit = tabHost.newTabSpec("Edit");
            TextView textViewEdit = new TextView(this);
            textViewEdit.setText("Edit");
            textViewEdit.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textViewEdit.setTextColor(getResources().getColor(R.color.link_color));
            textViewEdit.setGravity(Gravity.CENTER);
            textViewEdit.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecEdit.setIndicator(textViewEdit);
			tabSpecEdit.setContent(R.id.tab_edit);
			tabHost.addTab(tabSpecEdit);

			TabHost.TabSpec tabSpecTerminal = tabHost.newTabSpec("Terminal");
			TextView textViewTerminal = new TextView(this);
			textViewTerminal.setText("Last Terminal Output");
			textViewTerminal.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textViewTerminal.setTextColor(getResources().getColor(R.color.link_color));
			textViewTerminal.setGravity(Gravity.CENTER);
			textViewTerminal.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecTerminal.setIndicator(textViewTerminal);
			tabSpecTerminal.setContent(R.id.tab_terminal);
			tabHost.addTab(tabSpecTerminal);

			TabHost.TabSpec tabSpecSettings = tabHost.newTabSpec("Settings");
			TextView textViewSettings = new TextView(this);
			textViewSettings.setText("Settings");
			textViewSettings.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            // Settings starts black, unlike the other labels; showTab sets it to text_color when
            // the tab is shown.
            textViewSettings.setTextColor(getResources().getColor(R.color.black));
			textViewSettings.setGravity(Gravity.CENTER);
			textViewSettings.setPadding(dpToPixels(15), 0, dpToPixels(15), 0);
			tabSpecSettings.setIndicator(textViewSettings);
			tabSpecSettings.setContent(R.id.tab_settings);
			tabHost.addTab(tabSpecSettings);

			// Read before the add, so it equals the index the right spacer will get: 9 with the
			// tabs above.
			int spacer2Index = tabHost.getTabWidget().getChildCount();
			TabHost.TabSpec spacer2Spec = tabHost.newTabSpec("");
			spacer2Spec.setContent(R.id.tab_spacer_right);
			spacer2Spec.setIndicator(new TextView(this));
			tabHost.addTab(spacer2Spec);
			tabHost.getTabWidget().getChildTabViewAt(spacer2Index).setClickable(false);

			// Registered after all tabs exist, so adding tabs does not fire it; only later
			// changes, such as the setCurrentTab(1) at the end, reach showTab and the history.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					tabHistory.push(tabId);
					showTab(tabId);
				}
			});
			// A tab view gets the tab drawable only when it contains a child with the framework
			// title id.
			TabWidget tabWidget = ((TabHost)findViewById(R.id.tabHost)).getTabWidget();
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View v = tabWidget.getChildAt(i);
				TextView tv = (TextView)v.findViewById(android.R.id.title);
				if(tv != null)
					v.setBackgroundResource(R.drawable.tab_drawable);
			}

			// Creates package_drop under the app's internal files directory, and the experiments
			// and data folders under AppStorage.filesPath; mkdirs returns false without failing
			// when a folder already exists.
			File files = new File(filesDir + "/package_drop");
			files.mkdirs();
			String docs = AppStorage.filesPath;
			File experiments = new File(docs + "/experiments");
			experiments.mkdirs();
			File data = new File(docs + "/data");
			data.mkdirs();
			// An empty marker file whose name tells users where to put experiment folders;
			// createNewFile leaves an existing one alone.
			File readme = new File(docs + "/experiments/Place experiment folders here.");
			readme.createNewFile();
			// The scanner covers the data folder. The paths of its current entries start a scan
			// session, and onActivityResult calls scanner.refresh after each child activity
			// returns.
			scanner = new FileTreeScanner(new File(docs + "/data"), this);
			ArrayList<FileTreeScanner.FileEntry> entries = scanner.getEntries();
			String[] paths = new String[entries.size()];
			int i = 0;
			for (FileTreeScanner.FileEntry entry : entries)
				paths[i++] = entry.path;
			scanner.new ScanSession(scanner.activity, paths);

			// Selecting Refresh runs showTab("Refresh"), which loads the list and then selects
			// Experiments, so start-up ends on the installed list.
			tabHost.setCurrentTab(1);
		} catch(Exception e) {
			ErrorDialogActivity.showErrorDialog(e, this, true);
			finish();
			return;
		}
	}

	/**
	 * The installed experiments list's tap and swipe callbacks. A tap opens the experiment, after
	 * a licence check when one is due; a swipe of a removable row asks whether to remove it.
	 */
	public class ExperimentActionListener implements SwipeDismissTouchListener.DismissCallbacks<RecyclerWrapper>, OnItemClickListener {
		public final TabHost tabHost;
		/**
		 * Set by showTab right after the swipe helper is built, because the helper has to be given
		 * this listener first.
		 */
		public SwipeDismissTouchListener<RecyclerWrapper> controller;

		public ExperimentActionListener(TabHost tabHost) {
			this.tabHost = tabHost;
		}

		@Override
		public void onItemClick(View view, int position) {
			// Stored before the licence branch so that both the Experiment tab and the
			// licence-check result read the tapped row.
			experimentIndex = position;
			// When a check is due, the tab bar is disabled and LicenseCheckActivity runs with
			// request code 2. onActivityResult re-enables the bar and opens tab 4 only if
			// LicenseCheckActivity.taskDone is set. Otherwise tab 4 (Experiment) opens directly.
			if (presentationData.experiment_list_license_check_due(position)) {
				tabHost.getTabWidget().setEnabled(false);
				Intent intent = new Intent(PresentationActivity.this, LicenseCheckActivity.class);
				intent.putExtra("selectedExperiment", position);
				startActivityForResult(intent, 2);
			} else
				tabHost.setCurrentTab(4);
		}

		@Override
		public boolean canDismiss(int position) {
			// Rows that the native list marks as not removable cannot be swiped away.
			return presentationData.experiment_list_removable(position);
		}

		@Override
		public void onDismiss(RecyclerWrapper source, int position) {
			// The row is removed only through RemoveExperimentClickListener on the positive
			// button. The dialog is not cancelable, so one of the two buttons has to be chosen.
			new AlertDialog.Builder(PresentationActivity.this)
				.setTitle("Remove Experiment")
				.setMessage("Remove " + experimentNames[position] + " from this device?")
				.setCancelable(false)
				.setPositiveButton("Remove", new RemoveExperimentClickListener(this, position))
				.setNegativeButton("Cancel", new StopClickListener(this))
				.show();
		}
	}

	/**
	 * Offers the file at path through a chooser built on an email-type ACTION_SEND intent. An
	 * Internet connection is required; the chooser runs with request code 1, and its result marks
	 * the data as exported.
	 */
	public void shareFile(String path) {
		if (!Utils.isInternetAvailable()) {
			ErrorDialogActivity.showErrorDialog(
				"Your device is not connected to the Internet.", this, false
			);
			return;
		}
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Context context = getApplicationContext();
				File f = new File(path);
				uri = FileProvider.getUriForFile(context, "com.pririvio.presentation.fileprovider", f);
			} else {
				uri = Uri.parse("file://" + path);
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			// The subject is the last path segment: "/x/data_for_export/run.zip" gives "run.zip".
			// split drops trailing empty strings, so "/a/b/" gives "b".
			String[] pathTokens = path.split("/");
			String subject = pathTokens[pathTokens.length - 1];
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, "Your data is attached.");
			i.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the receiving app read the content URI.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivityForResult(Intent.createChooser(i, "Select export application..."), 1);
			} catch (ActivityNotFoundException ex) {
				// Only a missing target app gets the toast; any other failure while building the
				// intent reaches the outer handler's error dialog.
				Toast.makeText(this, "There are no export applications installed.", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			ErrorDialogActivity.showErrorDialog(e, this, true);
		}
	}

	/**
	 * Rebuilds the tab bar and page for tabName. Before that, it saves any pending scenario edit
	 * whatever the tab name, so leaving the editor by any route writes the file. A name matching
	 * no branch only saves edits and makes tabs 1 and 2 visible.
	 */
	public void showTab(String tabName) {
		if(scenarioEdited) {
			// Backslashes in the native file name are turned into forward slashes before the file
			// is opened.
			String scenarioFilename = presentationData.experiment_scenario_filename(scenarioIndex).replace("\\", "/");
			File scenarioFile = new File(scenarioFilename);

			EditText editScenarioText = (EditText) findViewById(R.id.editScenarioText);
			String scenarioText = editScenarioText.getText().toString();
			try {
				// An existing file is deleted and then recreated with the editor text in the
				// platform default charset. A write error shows a dialog, and the flag is still
				// cleared below, so the save is not tried again.
				if (scenarioFile.exists()) {
					scenarioFile.delete();
				}
				FileOutputStream fOut = new FileOutputStream(scenarioFile);
				fOut.write(scenarioText.getBytes());
				fOut.close();
			} catch(IOException e) {
				ErrorDialogActivity.showErrorDialog(e, this, true);
			}
		}
		scenarioEdited = false;

		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		// Resets tabs 1 and 2 to visible; each branch below then hides what it does not need.
		tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);

		if(tabName.equals("Refresh")) {
			// Reloads the native list, copies names and local file names into the parallel arrays,
			// then moves to Experiments. If reading any entry throws, the arrays keep their
			// previous contents and the current tab does not change.
			presentationData.refresh_experiment_list();
			int count = presentationData.experiment_list_count();
			String experimentFile = "";
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> files = new ArrayList<>();
			try {
				for (int i = 0; i < count; i++) {
					// Only a file name that was read successfully is reported on error
					experimentFile = "";
					experimentFile = presentationData.experiment_list_filename(i);
					names.add(presentationData.experiment_list_name(i));
					files.add(presentationData.experiment_list_local_filename(i));
				}
			} catch(Exception e) {
				ErrorDialogActivity.showErrorDialog(
					"Error opening experiment file " + experimentFile + ". " + e.getMessage(), this, true
				);
				return;
			}
			experimentNames = Utils.convertStringList(names);
			experimentFiles = Utils.convertStringList(files);
			// This nested tab change goes back through the listener into showTab("Experiments")
			// and pushes that tag onto tabHistory above "Refresh".
			tabHost.setCurrentTab(2);
		}

		if(tabName.equals("Experiments")) {
			// Going back to the list unloads any loaded experiment, so the next Experiment tab
			// loads whichever row is tapped.
			if(experimentLoaded) {
				presentationData.experiment_unload();
				experimentLoaded = false;
			}
			scenarioIndex = 0;
			configurationIndex = 0;

			// Bar layout: the Refresh label on the left (weight 25), "Installed Experiments" in
			// the middle (50) and Download on the right (25); tab 0 and tabs 4 to 9 are hidden.
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
			// The cast to TextView holds because initialize passes TextViews as indicators.
			final TextView textView = (TextView)tabHost.getTabWidget().getChildTabViewAt(1);
			textView.setTextColor(getResources().getColor(R.color.link_color));
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(1).getLayoutParams();
			layout.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			TextView textViewExperiments = (TextView)tabHost.getTabWidget().getChildTabViewAt(2);
			textViewExperiments.setTextColor(getResources().getColor(R.color.text_color));
			textViewExperiments.setGravity(Gravity.CENTER);
			textViewExperiments.setText("Installed Experiments");
			LinearLayout.LayoutParams layoutExperiments = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(2).getLayoutParams();
			layoutExperiments.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
			TextView textViewDownload = (TextView)tabHost.getTabWidget().getChildTabViewAt(3);
			textViewDownload.setTextColor(getResources().getColor(R.color.link_color));
			textViewDownload.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textViewDownload.setText("Download");
			LinearLayout.LayoutParams layoutDownload = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(3).getLayoutParams();
			layoutDownload.weight = 25;

            tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.GONE);

			RecyclerView recyclerView = (RecyclerView)findViewById(R.id.experiments_list);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			// A new adapter and a new swipe helper are built on each visit, from the current
			// experimentNames and experimentFiles.
			ExperimentsAdapter experimentsAdapter = new ExperimentsAdapter(this, experimentNames, experimentFiles);
			recyclerView.setAdapter(experimentsAdapter);
            ExperimentActionListener actions = new ExperimentActionListener(tabHost);
            SwipeDismissTouchListener<RecyclerWrapper> helper = new SwipeDismissTouchListener<>(
                new RecyclerWrapper(recyclerView), actions
            );
            actions.controller = helper;
            helper.dismissDelay = 3000L;
            recyclerView.setOnTouchListener(helper);
            // Both the helper's touch listener and its scroll listener are attached; each setter
            // replaces the listener left from an earlier visit.
            recyclerView.setOnScrollListener(helper.makeScrollListener());

            // addOnItemTouchListener appends, so without this removal each visit would add another
            // listener and a tap would be handled once per visit.
            if (itemClickHelper != null) {
                recyclerView.removeOnItemTouchListener(itemClickHelper);
            }
            itemClickHelper = new ItemClickTouchListener(this, actions);
            recyclerView.addOnItemTouchListener(itemClickHelper);
		}

		// Bar layout: "< Experiments" link (25), "Download Experiments" title (50), right spacer
		// (25).
		if(tabName.equals("Download")) {
            tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
            tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			TextView textViewExperiments = (TextView)tabHost.getTabWidget().getChildTabViewAt(2);
			textViewExperiments.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiments.setText("< Experiments");
			textViewExperiments.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutExperiments = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(2).getLayoutParams();
			layoutExperiments.weight = 25;

            tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
            TextView textViewDownload = (TextView)tabHost.getTabWidget().getChildTabViewAt(3);
            textViewDownload.setTextColor(getResources().getColor(R.color.text_color));
            textViewDownload.setText("Download Experiments");
            textViewDownload.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutDownload = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(3).getLayoutParams();
            layoutDownload.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(9).getLayoutParams();
			layout.weight = 25;

			// The message is hidden on entry; search() shows it again for "Searching..." and "No
			// results".
			TextView downloadMessage = (TextView)findViewById(R.id.downloadMessage);
			downloadMessage.setVisibility(View.GONE);

			final ListView listview = (ListView)findViewById(R.id.remote_experiments_list);
			// An adapter from an earlier search is kept and only has its buttons refreshed; a new
			// search replaces it.
			RemoteExperimentAdapter experimentsAdapter = (RemoteExperimentAdapter)(listview.getAdapter());
			if(experimentsAdapter != null)
				experimentsAdapter.refreshButtons();

			final SearchView searchView = (SearchView)findViewById(R.id.search_view);
			searchView.setQueryHint("");
			searchView.setFocusableInTouchMode(true);

			// Installs the query listener on each visit; setOnQueryTextListener replaces the
			// previous one.
			setupSearch(searchView);
		}

		// Bar layout: "< Experiments" link (25), the experiment's name (50), Info link (25). The
		// experiment is then loaded if needed, and every control on the page is filled from
		// presentationData.
		if(tabName.equals("Experiment")) {
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			TextView textViewTab = (TextView)tabHost.getTabWidget().getChildTabViewAt(2);
			textViewTab.setTextColor(getResources().getColor(R.color.link_color));
			textViewTab.setText("< Experiments");
			textViewTab.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutTab = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(2).getLayoutParams();
			layoutTab.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.VISIBLE);
			TextView textViewExperiment = (TextView)tabHost.getTabWidget().getChildTabViewAt(4);
			textViewExperiment.setText(presentationData.experiment_list_name(experimentIndex));
			textViewExperiment.setTextColor(getResources().getColor(R.color.text_color));
			textViewExperiment.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layoutExperiment = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(4).getLayoutParams();
			layoutExperiment.weight = 50;

            tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.VISIBLE);
            TextView textViewInfo = (TextView)tabHost.getTabWidget().getChildTabViewAt(5);
            textViewInfo.setText("Info");
            textViewInfo.setTextColor(getResources().getColor(R.color.link_color));
            textViewInfo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutInfo = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(5).getLayoutParams();
            layoutInfo.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.GONE);

			if(!experimentLoaded) {
				try {
					// A failure whose message contains "Warning" is shown as a warning and the
					// experiment counts as loaded. Any other failure shows an error and sends the
					// user back to tab 2 (Experiments) without building the page.
					presentationData.experiment_load(experimentIndex);
				} catch(Exception e) {
					if(e.getMessage().contains("Warning"))
						ErrorDialogActivity.showWarningDialog(e.getMessage(), this);
					else {
						ErrorDialogActivity.showErrorDialog(e.getMessage(), this, false);
						tabHost.setCurrentTab(2);
						return;
					}
				}
				experimentLoaded = true;
			}

			presentationData.logfile_folder();

			// These ids, together with the data-group values below, are what uploadNew and the
			// automatic upload send.
			experimentId = presentationData.experiment_id();
			packageId = presentationData.experiment_list_package_id(experimentIndex);

			hasDataGroup = presentationData.experiment_list_has_data_group_id(experimentIndex);
			if(hasDataGroup) {
				dataGroupId = presentationData.experiment_list_data_group_id(experimentIndex);
				activationId = presentationData.experiment_list_activation_id(experimentIndex);
			}

			Button startScenario = (Button) findViewById(R.id.startScenarioButton);
			// CURRENT enables Start. EXPIRED or NO_LICENSE keep Start enabled but relabel it, and
			// launchScenario then searches for a newer version. Any other status disables the
			// button and shows the start time.
			licenseStatus = presentationData.experiment_list_license_status(experimentIndex);
			if(licenseStatus == LicenseStatus.CURRENT) {
				startScenario.setEnabled(true);
				startScenario.setText("Start");
			} else {
				String text = "";
				if(licenseStatus == LicenseStatus.EXPIRED || licenseStatus == LicenseStatus.NO_LICENSE) {
					text = "Expired: Search for an updated version.";
					startScenario.setEnabled(true);
				} else {
					startScenario.setEnabled(false);
					startScenario.setTextColor(getResources().getColor(R.color.link_color));
					// The native start time is in seconds; multiplying by 1000L in long arithmetic
					// gives the milliseconds Date needs, e.g. 90 becomes 90000. It is formatted in
					// the device's default time zone.
					long start_time = presentationData.experiment_list_start_time(experimentIndex) * 1000L;
					Date date = new Date(start_time);
					DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss, EEE MMM dd, yyyy");
					dateFormat.setTimeZone(TimeZone.getDefault());
					text = "Pending Experiment Start Date: " + dateFormat.format(date);
				}
				startScenario.setText(text);
			}

			// An upload starts by itself on entry when the experiment has a data group, the native
			// side reports unuploaded data and a connection exists.
			if(hasDataGroup && presentationData.contains_unuploaded() && Utils.isInternetAvailable())
				UploadDataDialogActivity.startUpload(
					dataGroupId, activationId, experimentId, packageId,
					presentationData.experiment_list_subject_id(experimentIndex), PresentationActivity.activeInstance
				);

			Button exitInstructions = (Button)findViewById(R.id.exitInstructionsButton);
			// Non-empty text is wrapped in parentheses, so "tap corners" is shown as "(tap
			// corners)"; empty text hides the button.
			String touch_quit_description = presentationData.touch_quit_description();
			if(touch_quit_description.length() > 0) {
				touch_quit_description = "(" + touch_quit_description + ")";
				exitInstructions.setVisibility(View.VISIBLE);
				exitInstructions.setText(touch_quit_description);
			} else
				exitInstructions.setVisibility(View.GONE);

			// scenarioCount ends equal to the number of names added, one per native scenario.
			int presentationScenarioCount = presentationData.experiment_scenario_count();
			ArrayList<String> scenarios = new ArrayList<>();
			scenarioCount = 0;
			for(int i = 0; i < presentationScenarioCount; i++) {
				scenarios.add(presentationData.experiment_scenario_name(i));
				scenarioCount++;
			}
			ListView scenarioList = (ListView) findViewById(R.id.scenarioListView);
			LinearLayout scenarioLayout = (LinearLayout) findViewById(R.id.scenarioListLayout);
			TextView textView = (TextView) findViewById(R.id.textViewScenarios);
			// The scenario picker appears for two or more scenarios, or in test mode even with
			// one. With fewer than two and no test mode, the index is forced to 0.
			if(scenarioCount < 2 && !presentationData.experiment_list_test_mode(experimentIndex)) {
				scenarioIndex = 0;
				scenarioLayout.setVisibility(View.GONE);
				scenarioList.setVisibility(View.GONE);
				textView.setVisibility(View.INVISIBLE);
			} else {
				scenarioLayout.setVisibility(View.VISIBLE);
				scenarioList.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				// Each row gets the selected-bar colour when its position equals scenarioIndex,
				// and a fixed height of 50 px. The click handler calls notifyDataSetChanged so the
				// highlight follows the selection.
				final ArrayAdapter<String> scenarioAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scenarios) {
					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						final TextView textView = (TextView) super.getView(position, convertView, parent);
						int backgroundColor = getResources().getColor(R.color.background_color);
						textView.setBackgroundColor(position == scenarioIndex ? getResources().getColor(R.color.selected_bar_color) : backgroundColor);
						textView.setTextAppearance(PresentationActivity.this, android.R.style.TextAppearance_Small);
						textView.setTextColor(getResources().getColor(R.color.text_color));
						textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50));
						return textView;
					}
				};
				scenarioList.setAdapter(scenarioAdapter);
				scenarioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// A position at or beyond scenarioCount leaves the selection unchanged,
						// but the list is still repainted.
						if (position < scenarioCount) {
							scenarioIndex = position;
						}
						scenarioAdapter.notifyDataSetChanged();
					}
				});
				scenarioList.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Keep the enclosing view from taking over the list's scrolling
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
			int presentationConfigurationCount = presentationData.experiment_configuration_count();
			Spinner configurationSpinner = (Spinner) findViewById(R.id.configurationSpinner);
			LinearLayout configurationsLayout = (LinearLayout) findViewById(R.id.configurationsLayout);
			// Same rule as for scenarios: the spinner is shown for two or more configurations, or
			// in test mode.
			if(presentationConfigurationCount < 2 && !presentationData.experiment_list_test_mode(experimentIndex)) {
				configurationSpinner.setVisibility(View.GONE);
				configurationsLayout.setVisibility(View.GONE);
				configurationIndex = 0;
			} else {
				configurationSpinner.setVisibility(View.VISIBLE);
				configurationsLayout.setVisibility(View.VISIBLE);
				String[] configurations = new String[presentationConfigurationCount];
				for(int i = 0; i < presentationConfigurationCount; i++)
					configurations[i] = presentationData.experiment_configuration_name(i);
				ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, configurations);
				configurationSpinner.setAdapter(adapter);
				configurationSpinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Each selection is written back to the native list so that the next
							// visit restores it.
							configurationIndex = position;
							presentationData.experiment_list_set_last_configuration_selection(experimentIndex, configurationIndex);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					}
				);
				int selection = presentationData.experiment_list_last_configuration_selection(experimentIndex);
				configurationSpinner.setSelection(selection);
			}

			TextView subjectIdTextView = (TextView) findViewById(R.id.subjectIdTextView);
			EditText subjectIdEdit = (EditText)findViewById(R.id.subjectIdEdit);
			// EDIT shows the field filled with the stored id and stores each change at once
			// through set_subject_id. HIDDEN hides it and keeps the stored id. NOT_USED hides it
			// and clears the stored id to an empty string.
			EditMode subjectIdType = presentationData.experiment_list_subject_id_type(experimentIndex);
			if(subjectIdType == EditMode.EDIT) {
				subjectIdEdit.setVisibility(View.VISIBLE);
				subjectIdTextView.setVisibility(View.VISIBLE);

				subjectIdEdit.setText(presentationData.experiment_list_subject_id(experimentIndex));
				subjectIdEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String subjectId = s.toString();
						presentationData.set_subject_id(experimentIndex, subjectId);
					}

					@Override
					public void afterTextChanged(Editable s) {
					}

				});
			} else if(subjectIdType == EditMode.HIDDEN) {
				subjectIdEdit.setVisibility(View.GONE);
                subjectIdTextView.setVisibility(View.GONE);
			} else if(subjectIdType == EditMode.NOT_USED) {
                presentationData.set_subject_id(experimentIndex, "");
				subjectIdEdit.setVisibility(View.GONE);
				subjectIdTextView.setVisibility(View.GONE);
			}

			Button editScenarioButton = (Button) findViewById(R.id.editScenarioButton);
			Button lastTerminalButton = (Button) findViewById(R.id.lastTerminalButton);
			// Test mode makes the scenario-editor and last-terminal buttons visible and clickable;
			// otherwise they keep their place in the layout but are invisible and not clickable.
			if(presentationData.experiment_list_test_mode(experimentIndex)) {
				editScenarioButton.setVisibility(View.VISIBLE);
				editScenarioButton.setClickable(true);
				lastTerminalButton.setVisibility(View.VISIBLE);
				lastTerminalButton.setClickable(true);
			} else {
				editScenarioButton.setVisibility(View.INVISIBLE);
				editScenarioButton.setClickable(false);
				lastTerminalButton.setVisibility(View.INVISIBLE);
				lastTerminalButton.setClickable(false);
			}

			// Builds a display string and a status string per run, and sets flags that decide the
			// buttons. uploadNeeded is set if any run is not uploaded; exportedExists and
			// unexportedExists are set if any run is, or is not, exported.
			RunInfoVector runs = presentationData.get_runs();
			ArrayList<String> dateStrings = new ArrayList<>();
			ArrayList<String> statusStrings = new ArrayList<>();
			boolean uploadNeeded = false;
			boolean unexportedExists = false;
			boolean exportedExists = false;
			for(int i = 0; i < runs.size(); i++) {
				long start_time_ms = runs.get(i).getLocalTimestamp() * 1000L;
				String name = runs.get(i).getDisplayString();
				dateStrings.add(name);
				// An id of 36 or more characters is cut to the 35 characters at positions 1 to 35;
				// a shorter id is used whole. For a 38-character id, the first character and the
				// last two are dropped.
				String shortened = experimentId.length() >= 36 ? experimentId.substring(1, 36) : experimentId;
				exportFileName = shortened + " export " + name + ".zip";
				// A non-zero timestamp names the zip with the run's local time as a 14-digit
				// yyyyMMddHHmmss stamp; zero falls back to the run's file name. exportFileName is
				// overwritten for each run, so the last run decides the name.
				if(start_time_ms != 0) {
					Date date = new Date(start_time_ms);
					DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss, EEE MMM dd, yyyy");
					dateFormat.setTimeZone(TimeZone.getDefault());
					DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					fileDateFormat.setTimeZone(TimeZone.getDefault());
					name = fileDateFormat.format(date);
				} else
					name = runs.get(i).getFilename();
				exportFileName = shortened + " export " + name + ".zip";
				// Status per run: exported and uploaded gives "Uploaded/Exported", exported only
				// gives "Exported", uploaded only gives "Uploaded", and neither gives an empty
				// string. Both non-uploaded cases set uploadNeeded.
				if(runs.get(i).isExported()) {
					if(runs.get(i).isUploaded())
						statusStrings.add("Uploaded/Exported");
					else {
						statusStrings.add("Exported");
						uploadNeeded = true;
					}
					exportedExists = true;
				} else {
					if(runs.get(i).isUploaded())
						statusStrings.add("Uploaded");
					else {
						statusStrings.add("");
						uploadNeeded = true;
					}
					unexportedExists = true;
				}
			}
			LinearLayout resultsLayout = (LinearLayout) findViewById(R.id.resultsLayout);
			ListView runsListView = (ListView) findViewById(R.id.runsListView);
			runsListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Keep the enclosing view from taking over the list's scrolling
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

			Button uploadNewButton = (Button) findViewById(R.id.uploadNewButton);
			Button exportAllButton = (Button) findViewById(R.id.exportAllButton);
			Button exportNewButton = (Button) findViewById(R.id.exportNewButton);
			Button deletedExportedButton = (Button) findViewById(R.id.deletedExportedButton);
			Button deleteAllButton = (Button) findViewById(R.id.deleteAllButton);
			// With no runs and no test mode, the results section is hidden and scenarioIndex is
			// reset. Otherwise Delete All and Export All are enabled, Upload shows only with
			// pending uploads and a data group, Export New needs an unexported run, and Delete
			// Exported needs an exported one.
			if(dateStrings.size() < 1 && !presentationData.experiment_list_test_mode(experimentIndex)) {
				scenarioIndex = 0;
				resultsLayout.setVisibility(View.GONE);
			} else {
				resultsLayout.setVisibility(View.VISIBLE);
				deleteAllButton.setEnabled(true);
				exportAllButton.setEnabled(true);

				if(uploadNeeded && hasDataGroup)
					uploadNewButton.setVisibility(View.VISIBLE);
				else
					uploadNewButton.setVisibility(View.INVISIBLE);
				if(unexportedExists)
					exportNewButton.setEnabled(true);
				else
					exportNewButton.setEnabled(false);
				if(exportedExists)
					deletedExportedButton.setEnabled(true);
				else
					deletedExportedButton.setEnabled(false);
				// The new adapter goes into the static runsAdapter field as well as onto the list.
				runsAdapter = new RunsAdapter(this, dateStrings, statusStrings);
				runsListView.setAdapter(runsAdapter);
			}
		}

		// Bar layout: "< Experiment" link (25), "Experiment Info" title (50), right spacer (25).
		// The fields show the loaded experiment's metadata.
		if(tabName.equals("Info")) {
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.VISIBLE);
			TextView textViewExperiment = (TextView)tabHost.getTabWidget().getChildTabViewAt(4);
			textViewExperiment.setText("< Experiment");
			textViewExperiment.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiment.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutExperiment = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(4).getLayoutParams();
			layoutExperiment.weight = 25;

            tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.VISIBLE);
            TextView textViewInfo = (TextView)tabHost.getTabWidget().getChildTabViewAt(5);
            textViewInfo.setText("Experiment Info");
            textViewInfo.setTextColor(getResources().getColor(R.color.text_color));
            textViewInfo.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutInfo = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(5).getLayoutParams();
            layoutInfo.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(9).getLayoutParams();
            layout.weight = 25;

			TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
			nameTextView.setText(presentationData.experiment_name());
			TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
			versionTextView.setText(presentationData.experiment_version());
			TextView authorTextView = (TextView) findViewById(R.id.authorTextView);
			authorTextView.setText(presentationData.experiment_author());
			TextView experimentIDTextView = (TextView) findViewById(R.id.experimentIDTextView);
			experimentIDTextView.setText(presentationData.experiment_id());
			String packageId = presentationData.experiment_list_package_id(experimentIndex);
			// Without a package id, the local file path is shown under "Location: "; otherwise the
			// id is shown in braces under "Package ID: ".
			if(packageId.isEmpty()) {
				TextView locationHeading = (TextView) findViewById(R.id.locationHeading);
				locationHeading.setText("Location: ");
				TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
				locationTextView.setText(presentationData.experiment_documents_local_filename());
			} else {
				TextView locationHeading = (TextView) findViewById(R.id.locationHeading);
				locationHeading.setText("Package ID: ");
				TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
				locationTextView.setText("{" + packageId + "}");
			}
		}

		// Bar layout: "< Experiment" link (25), the selected scenario's name (50), right spacer
		// (25). The scenario file at scenarioIndex is then read into the editor.
		if(tabName.equals("Edit")) {
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.VISIBLE);
			TextView textViewExperiment = (TextView)tabHost.getTabWidget().getChildTabViewAt(4);
			textViewExperiment.setText("< Experiment");
			textViewExperiment.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiment.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutExperiment = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(4).getLayoutParams();
			layoutExperiment.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.VISIBLE);
			TextView textViewID = (TextView)tabHost.getTabWidget().getChildTabViewAt(6);
			textViewID.setText(presentationData.experiment_scenario_name(scenarioIndex));
			textViewID.setTextColor(getResources().getColor(R.color.text_color));
			textViewID.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layoutID = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(6).getLayoutParams();
			layoutID.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutClose = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(9).getLayoutParams();
			layoutClose.weight = 25;

			String scenarioFilename = presentationData.experiment_scenario_filename(scenarioIndex).replace("\\", "/");
			File scenarioFile = new File(scenarioFilename);

			StringBuilder scenarioText = new StringBuilder();
			try {
				// Reads line by line and appends '\n' after each line, so all line endings become
				// '\n', and a last line without a newline gains one when the file is saved. On a
				// read error, a dialog is shown and the editor gets whatever was read before it.
				BufferedReader br = new BufferedReader(new FileReader(scenarioFile));
				String line;
				while ((line = br.readLine()) != null)
					scenarioText.append(line).append('\n');
				br.close();
			} catch(IOException e) {
				ErrorDialogActivity.showErrorDialog(e, this, true);
			}
			EditText editScenarioText = (EditText) findViewById(R.id.editScenarioText);
			editScenarioText.setText(scenarioText.toString());
			// Any change marks the scenario as edited. The next showTab call saves it, while
			// cancelScenarioEdit clears the flag first so the text is discarded.
			editScenarioText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					scenarioEdited = true;
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		// Bar layout: "< Experiment" link (25), the Terminal tab's own label as the title (50),
		// right spacer (25). The page shows terminalOutput from the last run.
		if(tabName.equals("Terminal")) {
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.VISIBLE);
			TextView textViewExperiment = (TextView)tabHost.getTabWidget().getChildTabViewAt(4);
			textViewExperiment.setText("< Experiment");
			textViewExperiment.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiment.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutExperiment = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(4).getLayoutParams();
			layoutExperiment.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.VISIBLE);
			TextView textViewTitle = (TextView)tabHost.getTabWidget().getChildTabViewAt(7);
			textViewTitle.setTextColor(getResources().getColor(R.color.text_color));
			textViewTitle.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layoutTitle = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(7).getLayoutParams();
			layoutTitle.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutClose = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(9).getLayoutParams();
			layoutClose.weight = 25;

			EditText terminalText = (EditText) findViewById(R.id.terminalText);
			terminalText.setText(terminalOutput);
		}

		// Bar layout: "< Experiments" link (25), Settings title (50), right spacer (25). The page
		// shows the native licence state.
		if(tabName.equals("Settings")) {
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			TextView textViewExperiments = (TextView)tabHost.getTabWidget().getChildTabViewAt(2);
			textViewExperiments.setText("< Experiments");
			textViewExperiments.setTextColor(getResources().getColor(R.color.link_color));
			textViewExperiments.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutExperiments = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(2).getLayoutParams();
			layoutExperiments.weight = 25;

			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(6).setVisibility(View.GONE);
			tabHost.getTabWidget().getChildTabViewAt(7).setVisibility(View.GONE);

			tabHost.getTabWidget().getChildTabViewAt(8).setVisibility(View.VISIBLE);
			TextView textViewSettings = (TextView)tabHost.getTabWidget().getChildTabViewAt(8);
			textViewSettings.setTextColor(getResources().getColor(R.color.text_color));
			textViewSettings.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layoutSettings = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(8).getLayoutParams();
			layoutSettings.weight = 50;

			tabHost.getTabWidget().getChildTabViewAt(9).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutClose = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(9).getLayoutParams();
			layoutClose.weight = 25;

			TextView activationStatusTextView_Settings = (TextView) findViewById(R.id.activationStatusTextView);
			TextView accessCodeHeading_Settings = (TextView) findViewById(R.id.accessCodeHeading);
			EditText accessCodeEdit_Settings = (EditText) findViewById(R.id.accessCodeEdit);
			Button activateButton_Settings = (Button) findViewById(R.id.activateButton);
			Button deactivateButton_Settings = (Button) findViewById(R.id.deactivateButton);
			// An active licence shows a green "Active" and only the deactivate button; otherwise a
			// red "None" is shown with the access-code field and the activate button.
			if(presentationData.license_active()) {
				activationStatusTextView_Settings.setText("Active");
				activationStatusTextView_Settings.setTextColor(getResources().getColor(R.color.green));
				accessCodeHeading_Settings.setVisibility(View.GONE);
				accessCodeEdit_Settings.setVisibility(View.GONE);
				activateButton_Settings.setVisibility(View.GONE);
				deactivateButton_Settings.setVisibility(View.VISIBLE);
			} else {
				activationStatusTextView_Settings.setText("None");
				activationStatusTextView_Settings.setTextColor(getResources().getColor(R.color.red));
				accessCodeHeading_Settings.setVisibility(View.VISIBLE);
				accessCodeEdit_Settings.setVisibility(View.VISIBLE);
				activateButton_Settings.setVisibility(View.VISIBLE);
				deactivateButton_Settings.setVisibility(View.GONE);
			}

			TextView expirationTimeTextView_Settings = (TextView) findViewById(R.id.expirationTimeTextView);
			expirationTimeTextView_Settings.setText(presentationData.license_expiration());
		}
	}

	/**
	 * Sends the typed access code with true; deactivate sends an empty code with false.
	 * onActivityResult handles request code 3 by reading ActivatePresentationActivity.activated.
	 */
	public void activate(View view) {
		EditText accessCode = (EditText) findViewById(R.id.accessCodeEdit);
		ActivatePresentationActivity.launch(accessCode.getText().toString(), true, this);
	}

	/**
	 * Starts the selected scenario after these checks, in order: no scenario is still running, at
	 * least one scenario exists, the licence is usable, and a subject id has been entered when one
	 * must be typed.
	 */
	public void launchScenario() {
		if (AndroidScenario.running()) {
			ErrorDialogActivity.showErrorDialog(
				"The previous scenario has not completed. Please wait and try again", this, false
			);
			return;
		}

		if (presentationData.experiment_scenario_count() == 0)
			return;

		// With an expired or missing licence, Start opens Download and submits a search for the
		// experiment id instead. When the subject id is hidden, the query becomes "id-subject",
		// which search() splits again with extract_search_string and extract_subject_id.
		if ((licenseStatus == LicenseStatus.EXPIRED) || (licenseStatus == LicenseStatus.NO_LICENSE)) {
			TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
			// Selecting tab 3 runs showTab("Download") first, which installs the query listener
			// that the submitting setQuery call relies on.
			tabHost.setCurrentTab(3);
			SearchView searchView = (SearchView) findViewById(R.id.search_view);
			String exptId = presentationData.experiment_id();
			EditMode subjectIdType = presentationData.experiment_list_subject_id_type(experimentIndex);
			if (subjectIdType == EditMode.HIDDEN) {
				StringBuilder sb = new StringBuilder(exptId).append('-');
				sb.append(presentationData.experiment_list_subject_id(experimentIndex));
				exptId = sb.toString();
			}
			searchView.setQuery(exptId, true);
		} else {
			EditMode subjectIdType = presentationData.experiment_list_subject_id_type(experimentIndex);
			// An editable subject id must not be empty. The dialog only informs the user, so Start
			// has to be pressed again.
			if(subjectIdType == EditMode.EDIT && presentationData.experiment_list_subject_id(experimentIndex).isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Please enter a Subject Id.");
				builder.setTitle("No Subject ID");
				builder.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which) {
							// Nothing to do here, just continue
						}
					}
				);
				builder.show();
			} else {
				try {
					Log.v("presentation", "Start Experiment Clicked");
					// The extras tell AndroidScenario which scenario and configuration to run, the
					// subject id, and the class names to use for exception handling and error
					// dialogs. Request code 0 sends the result to the scenario branch of
					// onActivityResult.
					Intent intent = new Intent(this, AndroidScenario.class);
					intent.putExtra("application", "presentation");
					intent.putExtra("scenario", scenarioIndex);
					intent.putExtra("configuration", configurationIndex);
					intent.putExtra(
						"subject_id",
						presentationData.experiment_list_subject_id(experimentIndex)
					);
					intent.putExtra("args", "[]");
					intent.putExtra("allow_pause", true);
					intent.putExtra(
						"exception handler",
						"com.pririvio.presentation.ExceptionHandler"
					);
					intent.putExtra(
						"error dialog activity",
						"com.pririvio.presentation.ErrorDialogActivity"
					);

					startActivityForResult(intent, 0);
				} catch (Exception e) {
					ErrorDialogActivity.showErrorDialog(e, this, true);
				}
			}
		}
	}

	/**
	 * Clearing the flag before switching to tab 4 keeps showTab from saving the editor text.
	 */
	public void cancelScenarioEdit(View view) {
		scenarioEdited = false;

		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setCurrentTab(4);
	}

	public void deactivate(View view) {
		ActivatePresentationActivity.launch("", false, this);
	}

	/**
	 * The warning mentions unuploaded data only when the experiment has a data group and the
	 * native side reports some. Confirming deletes the data natively and rebuilds the Experiment
	 * tab so the run list and buttons update.
	 */
	public void deleteAll(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Delete Confirmation");
		String message = hasDataGroup && presentationData.contains_unuploaded() ?
			"This experiment is configured to upload data, and some of the data that will be deleted has "
				+ "not yet been uploaded. Are you sure you want to permanently delete it?" :
			"Some data may not have been exported. Are you sure you want to permanently delete it?";
		builder.setMessage(message).setCancelable(false).setPositiveButton(
			"Delete",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					presentationData.delete_all();

					showTab("Experiment");
					dialog.dismiss();
				}
			}
		).setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same flow as deleteAll, but for exported runs; the stronger warning appears only for data
	 * that is exported but not yet uploaded.
	 */
	public void deleteExported(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Delete Confirmation");
		String message = hasDataGroup && presentationData.contains_exported_but_unuploaded() ?
			"This experiment is configured to upload data, and some of the data that will be deleted has "
				+ "not yet been uploaded. Are you sure you want to permanently delete it?" :
			"Are you sure you want to permanently delete the already exported data?";
		builder.setMessage(message).setCancelable(false).setPositiveButton(
			"Delete",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					presentationData.delete_exported();

					showTab("Experiment");
					dialog.dismiss();
				}
			}
		).setNegativeButton(
			"Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Converts dp to px with the display density and truncates toward zero: 15 dp at density 1.5
	 * is 22.5, giving 22 px.
	 */
	public int dpToPixels(int dp) {
		return (int)TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
		);
	}

	/**
	 * Opens tab 6 (Edit) only when the loaded experiment has scenarios, since the editor reads the
	 * file for scenarioIndex.
	 */
	public void editScenario(View view) {
		if(presentationData.experiment_scenario_count() > 0) {
			TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setCurrentTab(6);
		}
	}

	/**
	 * Removes the files in data_for_export, or a plain file at that path, recreates the folder,
	 * zips all data into exportFileName there and offers it for sharing. The Experiment tab is
	 * rebuilt at once, and again when the chooser returns with request code 1.
	 */
	public void exportAll(View view) {
		File exportDir = new File(AppStorage.filesPath + "/data/data_for_export/");
		if(exportDir.exists() && exportDir.isDirectory()) {
			File[] files = exportDir.listFiles();
			for(int i = 0; i < files.length; i++)
				files[i].delete();
		}
		if(exportDir.exists() && !exportDir.isDirectory())
			exportDir.delete();
		exportDir.mkdirs();
		String fileName = AppStorage.filesPath + "/data/data_for_export/" + exportFileName;
		presentationData.zip_all_files(fileName);
		shareFile(fileName);
		showTab("Experiment");
	}

	/**
	 * Same as exportAll, except that only unexported data is zipped.
	 */
	public void exportNew(View view) {
		File exportDir = new File(AppStorage.filesPath + "/data/data_for_export/");
		if(exportDir.exists() && exportDir.isDirectory()) {
			File[] files = exportDir.listFiles();
			for(int i = 0; i < files.length; i++)
				files[i].delete();
		}
		if(exportDir.exists() && !exportDir.isDirectory())
			exportDir.delete();
		exportDir.mkdirs();
		String fileName = AppStorage.filesPath + "/data/data_for_export/" + exportFileName;
		presentationData.zip_unexported_files(fileName);
		shareFile(fileName);
		showTab("Experiment");
	}

	/**
	 * Opens the help page in whichever app handles ACTION_VIEW for it.
	 */
	public void launchHelp(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.help.example/mobile_help"));
		startActivity(intent);
	}

	/**
	 * Tab 8 is Settings.
	 */
	public void launchSettings(View view) {
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setCurrentTab(8);
	}

	/**
	 * Request codes: 0 is a scenario run, 1 the share chooser, 2 the licence check and 3
	 * activation. The data scanner is refreshed after every result, before the scenario branch
	 * runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1) {
			// Called whatever the chooser's resultCode is.
			presentationData.confirm_exported();
			showTab("Experiment");
		}

		if(requestCode == 2) {
			// The bar was disabled in onItemClick. It is re-enabled and the Experiment tab opened
			// only when the licence task finished; showTab("Experiment") runs in both cases.
			if(LicenseCheckActivity.taskDone) {
				TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
				tabHost.getTabWidget().setEnabled(true);
				tabHost.setCurrentTab(4);
			}
			showTab("Experiment");
		}

		if(requestCode == 3) {
			if(ActivatePresentationActivity.activated)
				showTab("Settings");
		}

		try {
			scanner.refresh();
		} catch (Exception e) {
			ErrorDialogActivity.showErrorDialog(e, this, true);
		}

		if(requestCode == 0) {
			// A null Intent means the scenario returned no result data, which is reported as an
			// abnormal end.
			if (data == null) {
				ErrorDialogActivity.showErrorDialog(
					"The scenario did not complete normally due to an uncaught error. "
						+ "Inpsect recent data to verify existence and quality.",
					this, false
				);
			} else {
				// A cancel asking for the microphone relaunches the scenario if the permission is
				// now granted, returning before the tab rebuild; otherwise it reports the missing
				// permission and carries on.
				if (resultCode == Activity.RESULT_CANCELED &&
					data.getStringExtra("message").contentEquals("Requesting microphone permission")) {
					if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						launchScenario();
						return;
					}
					ErrorDialogActivity.showErrorDialog(
						"Requested scenario requires the microphone permission, " +
							"but the microphone permission has not been granted.",
						this, false
					);
				}
				terminalOutput = data.getStringExtra("terminal_output");
				// terminalOutput is replaced for every non-null result. RESULT_FIRST_USER is 1:
				// code 1 shows the message with the flag false, and codes 2 and above with the
				// flag true; lower codes add no dialog here.
				if (resultCode == Activity.RESULT_FIRST_USER)
					ErrorDialogActivity.showErrorDialog(data.getStringExtra("message"), this, false);
				if (resultCode >= Activity.RESULT_FIRST_USER + 1)
					ErrorDialogActivity.showErrorDialog(data.getStringExtra("message"), this, true);
			}
			showTab("Experiment");
		}

	}

	/**
	 * Sets the static activeInstance and the default uncaught-exception handler before anything
	 * else. When savedInstanceState is non-null, the access check is skipped and initialize(true)
	 * runs. Otherwise a failed check asks for storage write permission with request code 0, and
	 * onRequestPermissionsResult completes start-up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        activeInstance = this;
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		super.onCreate(savedInstanceState);
		boolean restored = savedInstanceState != null;

		// The return value is ignored; the call makes the platform create the app's external files
		// directory.
		getExternalFilesDir(null);
		documentsDir = new File(AppStorage.filesPath);
		filesDir = new File(getFilesDir().getAbsolutePath());
		cacheDir = getApplicationContext().getCacheDir();
		String e = restored ? null : ErrorDialogActivity.checkFileAccess(
			null, documentsDir, filesDir, cacheDir, this, false
		);
		if (e == null) {
			initialize(restored);
		} else {
			android.support.v4.app.ActivityCompat.requestPermissions(
				this,
				new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				0
			);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
	}

	/**
	 * The back key walks tabHistory, and the app exits with System.exit(0) when there is no
	 * earlier tab other than Refresh.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(tabHistory.size() > 1) {
				TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
				// Drop the current tab and return to the previous one, skipping the Refresh tab
				String popped = "Refresh";
				// Example: with history Refresh, Experiments, Experiment, back pops Experiment and
				// then Experiments, and selects Experiments, which the tab listener pushes again.
				// With history Refresh, Experiments, both are popped and the app exits. Two pops
				// are needed because the selected tab is pushed back by the listener.
				while(tabHistory.size() > 1 && popped.equals("Refresh")) {
					tabHistory.pop();
					popped = tabHistory.pop();
				}
				// Only Refresh was left below the first tab: there is nothing to go back to.
				if(popped.equals("Refresh"))
					System.exit(0);
				tabHost.setCurrentTabByTag(popped);
			} else
				System.exit(0);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * After the permission prompt, file access is checked again; on success initialize(false)
	 * runs, otherwise nothing more happens here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 0) {
			String e = ErrorDialogActivity.checkFileAccess(
					null, documentsDir, filesDir, cacheDir, this, true
			);
			if (e == null)
				initialize(false);
		}
	}

	/**
	 * Runs the remote search off the UI thread. The list is cleared and "Searching..." shown; the
	 * query is split natively into search terms and an assigned subject id; results are fetched as
	 * JSON, filtered, converted and sorted; then they are shown, or replaced by "No results".
	 */
	public void search(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		AsyncTask<String, Void, ArrayList<SearchResultData>> task = new AsyncTask<String, Void, ArrayList<SearchResultData>>() {
			@Override
			protected void onPreExecute() {
				ListView listview = (ListView)findViewById(R.id.remote_experiments_list);
				TextView downloadMessage = (TextView)findViewById(R.id.downloadMessage);
				listview.setAdapter(null);
				downloadMessage.setText("Searching...");
				downloadMessage.setVisibility(View.VISIBLE);
			}

			@Override
			protected ArrayList<SearchResultData> doInBackground(String... params) {
				HashMap<String, String> variables = new HashMap<>();
				String query = params[0];
				String newQuery = presentationData.extract_search_string(query);
				String assignedSubjectId = presentationData.extract_subject_id(query);
				variables.put("search_terms", newQuery);
				ArrayList<SearchResultData> data = new ArrayList<SearchResultData>();

				String url = "https://experiments.example/manager/licenses/web_items/expts";

				// Without a connection an empty list is returned, so "No results" follows the
				// dialog.
				if(!Utils.isInternetAvailable()) {
					ErrorDialogActivity.showErrorDialog(
						"Your device is not connected to the Internet.", PresentationActivity.this, false
					);
					return data;
				}
				JsonFetcher jsonFetcher = new JsonFetcher();
				try {
					JSONArray results = jsonFetcher.fetchJson(url, variables);
					for(int i = 0; i < results.length(); i++) {
						JSONObject result = results.getJSONObject(i);
						// Only entries whose platforms value has bit 4 set are kept; the others
						// are skipped without error.
						int platforms = result.getInt("platforms");
						if((platforms & 4) != 0) {
							SearchResultData datum = new SearchResultData();
							int startTime = result.getInt("startDate");
							// Each field is written into the result object through the
							// PresentationWrapperJNI setters, which take the object's swigCPtr
							// along with the object.
							PresentationWrapperJNI.SearchResultData_startTime_set(datum.swigCPtr, datum, startTime);
							int endTime = result.getInt("endDate");
							PresentationWrapperJNI.SearchResultData_endTime_set(datum.swigCPtr, datum, endTime);
							long groupId = result.getLong("groupId");
							PresentationWrapperJNI.SearchResultData_groupId_set(datum.swigCPtr, datum, groupId);
							long licenseWebItemExptId = result.getLong("licenseWebItemExptId");
							PresentationWrapperJNI.SearchResultData_licenseWebItemExptId_set(datum.swigCPtr, datum, licenseWebItemExptId);
							boolean requiresPassword = result.getBoolean("hasPassword");
							PresentationWrapperJNI.SearchResultData_requiresPassword_set(datum.swigCPtr, datum, requiresPassword);
							String packageId = result.getString("packageId");
							PresentationWrapperJNI.SearchResultData_packageId_set(datum.swigCPtr, datum, packageId);
							String experimentId = result.getString("experimentId");
							PresentationWrapperJNI.SearchResultData_experimentId_set(datum.swigCPtr, datum, experimentId);
							String activationId = result.getString("activationId");
							PresentationWrapperJNI.SearchResultData_activationId_set(datum.swigCPtr, datum, activationId);

							// Only the first data group id is stored; an empty array marks the
							// result as having none.
							JSONArray dataGroupIds = result.getJSONArray("dataGroupId");
							if(dataGroupIds.length() > 0) {
								PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(datum.swigCPtr, datum, true);
								long dataGroupId = dataGroupIds.getLong(0);
								PresentationWrapperJNI.SearchResultData_dataGroupId_set(datum.swigCPtr, datum, dataGroupId);
							} else
								PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(datum.swigCPtr, datum, false);
							String experimentName = result.getString("experimentName");
							PresentationWrapperJNI.SearchResultData_experimentName_set(datum.swigCPtr, datum, experimentName);
							String author = result.getString("author");
							PresentationWrapperJNI.SearchResultData_author_set(datum.swigCPtr, datum, author);
							String version = result.getString("version");
							PresentationWrapperJNI.SearchResultData_version_set(datum.swigCPtr, datum, version);
							// The subject id taken from the query is attached to every kept
							// result.
							PresentationWrapperJNI.SearchResultData_assignedSubjectId_set(datum.swigCPtr, datum, assignedSubjectId);
							data.add(datum);
						}
					}
					// Sorting happens only after the whole array is read. If a field is missing or
					// the fetch fails, the results added so far are returned unsorted after the
					// error dialog.
					Collections.sort(data, new SearchResultComparator());
				} catch(Exception e) {
					ErrorDialogActivity.showErrorDialog(
						"Example Labs experiment server is not currently available.", PresentationActivity.this, false
					);
				}
				return data;
			}

			@Override
			protected void onPostExecute(ArrayList<SearchResultData> data) {
				ListView listview = (ListView)findViewById(R.id.remote_experiments_list);
				TextView downloadMessage = (TextView)findViewById(R.id.downloadMessage);
				// An empty list clears the adapter and shows "No results".
				if(data.size() == 0) {
					listview.setAdapter(null);
					downloadMessage.setText("No results");
					downloadMessage.setVisibility(View.VISIBLE);
				} else {
					downloadMessage.setVisibility(View.GONE);
					listview.setAdapter(new RemoteExperimentAdapter(PresentationActivity.this, data));
					listview.setVisibility(View.VISIBLE);
				}
			}
		};
		SearchView searchView = (SearchView)findViewById(R.id.search_view);
		task.execute(searchView.getQuery().toString());
	}

	/**
	 * Hides stale results as soon as the query text differs from the last text seen. Submitting
	 * runs search and then drops the keyboard and the focus.
	 */
	private void setupSearch(final SearchView searchView) {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// The listener's memory of the last query starts empty, so the first non-empty change
			// hides the old results.
			String query = "";
			@Override
			public boolean onQueryTextChange(String text) {
				if(!query.equals(text)) {
					query = text;
					ListView listView = (ListView) findViewById(R.id.remote_experiments_list);
					TextView textView = (TextView) findViewById(R.id.downloadMessage);
					listView.setVisibility(View.GONE);
					textView.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				search(searchView);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				if(activeInstance.getCurrentFocus() != null)
					activeInstance.getCurrentFocus().clearFocus();
				return true;
			}
		});
	}

	/**
	 * Tab 7 is Terminal.
	 */
	public void showLastTerminal(View view) {
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setCurrentTab(7);
	}

	public void startScenario(View view) {
		launchScenario();
	}

	/**
	 * Uses the ids stored by the Experiment tab, so it depends on that tab having been shown for
	 * the current experiment.
	 */
	public void uploadNew(View v) {
		if(Utils.isInternetAvailable())
			UploadDataDialogActivity.startUpload(
				dataGroupId, activationId, experimentId, packageId,
				presentationData.experiment_list_subject_id(experimentIndex), activeInstance
			);
		else
			ErrorDialogActivity.showErrorDialog(
				"Your device is not connected to the Internet.", this, false
			);
	}
}
