/*
 * Runs a presentation scenario on behalf of a calling app and returns its outcome as an activity
 * result. onCreate reads the request from intent extras, checks file access (asking for storage
 * permission if needed) and calls initialize, which creates the shared native
 * PresentationMobileData. In local mode it finds the named experiment and scenario on the device
 * and starts AndroidScenario directly. Otherwise the chain is checkLicenses (one LicenseTask per
 * listed experiment), then prepareDownload with SearchTask and DownloadTask, then launchScenario.
 * Each stage first asks presentationData whether the run is done and, if so, jumps to
 * deliverResult; onActivityResult turns the scenario's reply into the JSON or file URIs sent back.
 */
package com.pririvio.presentation;

import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import app.data.JsonFetcher;

import app.ui.AppStorage;

import com.pririvio.mnl.AndroidScenario;
import com.pririvio.mnl.IntVector;
import com.pririvio.mnl.MobileApiResult;
import com.pririvio.mnl.PresentationMobileData;
import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.RequestData;
import com.pririvio.mnl.RunParams;
import com.pririvio.mnl.SearchParams;
import com.pririvio.mnl.SearchResultData;
import com.pririvio.mnl.StringVector;
import com.pririvio.mnl.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchDialogActivity extends AppCompatActivity {
	/**
	 * The tasks and the native run state are static, so every instance of this activity shares
	 * them. The Cancel buttons capture their own final copies rather than reading these fields
	 * later.
	 */
	public static SearchTask searchTask;
	public static DownloadTask downloadTask;
	public static LicenseTask licenseTask;
	public android.app.AlertDialog licenseDialog;
	public android.app.AlertDialog downloadDialog;
	static {
		// Both native libraries load when the class is first used, before any
		// PresentationWrapperJNI call made by the methods below.
		System.loadLibrary("Presentation");
	    System.loadLibrary("lsl");
	}
	public ProgressBar progressBar;
	/**
	 * Request text from the starting intent or the saved state. It is parsed as JSON in local mode
	 * and passed to initialize_run_state otherwise.
	 */
	public String inputData = "";
	public File sourceDir = null;
    public File filesDir = null;
    public File cacheDir = null;
    /**
     * True when the request came from the local_data extra, or when neither earlier extra was
     * present. It selects the direct launch path in initialize and the JSON reply in
     * onActivityResult.
     */
    public boolean local = false;
	public static PresentationMobileData presentationData = null;
	/**
	 * Set once a reply has been chosen, so later calls to deliverResult return without overwriting
	 * it.
	 */
	public boolean resultSent = false;

	/**
	 * Builds the reply from presentationData's native result. Each output file path becomes a
	 * FileProvider content URI, granted for reading to the calling package and listed under
	 * file_uris, and the result code is RESULT_OK only when the result reports success. Error
	 * paths, the Cancel buttons and the scenario's end all call this, so the resultSent guard lets
	 * only the first call take effect.
	 */
	public final void deliverResult() {
		if(resultSent) return;
		resultSent = true;
		MobileApiResult result = presentationData.result();
	    Intent returnIntent = new Intent();
	    long outputFilesPtr = PresentationWrapperJNI.MobileApiResult_outputFiles_get(result.nativePointer, result);
	    // A null native pointer yields no vector
	    StringVector outputFiles = outputFilesPtr == 0L ? null : new StringVector(outputFilesPtr, false);
	    ArrayList<Uri> outputFileUris = new ArrayList();
	    for(int i = 0; outputFiles != null && i < outputFiles.size(); i++) {
	    	File outputFile = new File(outputFiles.getItem(i));
	    	Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.pririvio.presentation.fileprovider", outputFile);
	      	getApplicationContext().grantUriPermission(getCallingPackage(), outputFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	outputFileUris.add(outputFileUri);
	    }
	    returnIntent.putParcelableArrayListExtra("file_uris", outputFileUris);
	    returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    setResult(PresentationWrapperJNI.MobileApiResult_succeeded_get(result.nativePointer, result) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,returnIntent);
	    returnIntent.putExtra("data", PresentationWrapperJNI.MobileApiResult_results_get(result.nativePointer, result));
	    if(presentationData != null) presentationData.close();
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == 0) && !local) {
			if(data == null) {
		    	Intent returnData = new Intent();
		  	  	returnData.putExtra("data", errorJson(115, "The scenario did not complete normally due to an uncaught error."));
		  	  	setResult(Activity.RESULT_CANCELED, returnData);
		  	  	// resultSent keeps deliverResult below from replacing this reply.
		  	  	resultSent = true;
		  	  	if(presentationData != null) presentationData.close();
		  	  	finish();
			} else {
				String[] array = data.getStringArrayExtra("output_files");
		    	StringVector outputFiles = array == null ? null : new StringVector(array);
		    	// Any result code other than RESULT_OK counts as a failed scenario, including
		    	// custom codes.
		    	boolean failed = resultCode != Activity.RESULT_OK;
				presentationData.set_scenario_result(failed, data.getStringExtra("message"), data.getStringExtra("terminal_output"), outputFiles);
			}
			// Reached from both branches; after the null-data branch the resultSent guard makes
			// this call return at once.
			deliverResult();
		} else if((requestCode == 0) && local) {
    		Intent returnData = new Intent();

    		if(data == null) {
		    	returnData.putExtra("data", errorJson(115, "The scenario did not complete normally due to an uncaught error."));
		    	setResult(Activity.RESULT_CANCELED, returnData);
		    	if(presentationData != null) presentationData.close();
    		} else {
	    		String result;
				// Local replies are built here as JSON: RESULT_OK maps to error_code 0,
				// RESULT_CANCELED to 101, and any other code to 102 with the scenario message.
				// JSONObject.quote escapes the text, and String.valueOf turns a missing extra into
				// the text null.
				if (resultCode == Activity.RESULT_OK) {
	    			result = "{\"error_code\":0,\"terminal_output\":" + JSONObject.quote(String.valueOf(data.getStringExtra("terminal_output"))) +"}";
	    		} else if (resultCode == Activity.RESULT_CANCELED) {
	    			result = "{\"error_code\":101,\"terminal_output\":" + JSONObject.quote(String.valueOf(data.getStringExtra("terminal_output"))) +"}";
	    		} else {
	    			result = "{\"error_code\":102,\"error_description\":"+ JSONObject.quote(String.valueOf(data.getStringExtra("message"))) +",\"terminal_output\":" + JSONObject.quote(String.valueOf(data.getStringExtra("terminal_output"))) +"}";
	    		}
				returnData.putExtra("data", result);
		    	// The scenario's own result code is passed through unchanged to the caller.
		    	setResult(resultCode, returnData);
		    	if(presentationData != null) presentationData.close();
    		}
	    	finish();
    	}
	}

	/**
	 * Example: code 114 with text A scenario is already running gives
	 * {"error_code":114,"error_description":"A scenario is already running"}. A null text becomes
	 * the quoted word null.
	 */
	public static String errorJson(int code, String text) {
		return "{\"error_code\":"+code+",\"error_description\":"+JSONObject.quote(String.valueOf(text))+"}";
	}
	
	/**
	 * Looks up the requested experiment on the experiment server and requires exactly one match.
	 * Each failure records a download result, dismisses the dialog, delivers the reply and returns
	 * null, so onPostExecute does nothing.
	 */
	public class SearchTask extends AsyncTask<SearchParams, Integer, ArrayList<SearchResultData>> {
		public SearchParams searchParams;
		
		@Override 
		public void onPreExecute() {}
		
		@Override 
		public ArrayList<SearchResultData> doInBackground(SearchParams[] d) {
			searchParams = d[0];
			HashMap<String, String> urlParams = new HashMap();
			urlParams.put("search_terms", searchParams.getGuid());
			ArrayList<SearchResultData> searchResults = new ArrayList();
			// Without a network connection the run ends with code 105 before any request is made.
			if(!Utils.isInternetAvailable()) {
	  	    	presentationData.set_download_result(105, "Your device is not connected to the Internet.");
				downloadDialog.dismiss();
				deliverResult();
				return null;
			}
			JsonFetcher jsonFetcher = new JsonFetcher();
			try {
				JSONArray array = jsonFetcher.fetchJson("https://experiments.example/manager/licenses/web_items/expts", urlParams);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonResult = array.getJSONObject(i);
					// Entries whose platforms value has bit 0x4 clear are skipped.
					if((jsonResult.getInt("platforms") & 0x4) == 0) continue;
					SearchResultData resultData = new SearchResultData();
					// Copies each server field into a native SearchResultData. A missing or
					// mistyped field throws JSONException, which the catch below reports as code
					// 105.
					PresentationWrapperJNI.SearchResultData_startTime_set(resultData.swigCPtr, resultData, jsonResult.getInt("startDate"));
					PresentationWrapperJNI.SearchResultData_endTime_set(resultData.swigCPtr, resultData, jsonResult.getInt("endDate"));
					PresentationWrapperJNI.SearchResultData_groupId_set(resultData.swigCPtr, resultData, jsonResult.getLong("groupId"));
					PresentationWrapperJNI.SearchResultData_licenseWebItemExptId_set(resultData.swigCPtr, resultData, jsonResult.getLong("licenseWebItemExptId"));
					PresentationWrapperJNI.SearchResultData_requiresPassword_set(resultData.swigCPtr, resultData, jsonResult.getBoolean("hasPassword"));
					PresentationWrapperJNI.SearchResultData_packageId_set(resultData.swigCPtr, resultData, jsonResult.getString("packageId"));
					PresentationWrapperJNI.SearchResultData_experimentId_set(resultData.swigCPtr, resultData, jsonResult.getString("experimentId"));
					PresentationWrapperJNI.SearchResultData_activationId_set(resultData.swigCPtr, resultData, jsonResult.getString("activationId"));
					JSONArray dataGroupId = jsonResult.getJSONArray("dataGroupId");
					// Only the first dataGroupId entry is kept; an empty array clears
					// hasDataGroupId.
					if(dataGroupId.length() > 0) {
						PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(resultData.swigCPtr, resultData, true);
						PresentationWrapperJNI.SearchResultData_dataGroupId_set(resultData.swigCPtr, resultData, dataGroupId.getLong(0));
					} else {
						PresentationWrapperJNI.SearchResultData_hasDataGroupId_set(resultData.swigCPtr, resultData, false);
					}
					PresentationWrapperJNI.SearchResultData_experimentName_set(resultData.swigCPtr, resultData, jsonResult.getString("experimentName"));
					PresentationWrapperJNI.SearchResultData_author_set(resultData.swigCPtr, resultData, jsonResult.getString("author"));
					PresentationWrapperJNI.SearchResultData_version_set(resultData.swigCPtr, resultData, jsonResult.getString("version"));
					// A non-negative requested group id must equal the entry's group id, while a
					// negative one accepts any group. The guid is then compared with the package
					// id or the experiment id, depending on isPackageId.
					if(((searchParams.getGroupId() >= 0) && (searchParams.getGroupId() == PresentationWrapperJNI.SearchResultData_groupId_get(resultData.swigCPtr, resultData))) || (searchParams.getGroupId() < 0)) {
						boolean idMatch = false;
						if(PresentationWrapperJNI.SearchParams_isPackageId_get(searchParams.swigCPtr, searchParams)) {
							if (searchParams.getGuid().contentEquals(resultData.getPackageId())) idMatch = true;
						} else {
							if (searchParams.getGuid().contentEquals(resultData.getExperimentId())) idMatch = true;
						}
						if(idMatch) {
							searchResults.add(resultData);
						}
					}
				}
				// Zero matches end the run with 104 and two or more with 109, so the list returned
				// below holds exactly one entry. Example: a guid matched by two packages in the
				// same group yields 109.
				if (searchResults.size() < 1) {
		  	    	presentationData.set_download_result(104, "The specified experiment was not found on the server.");
					downloadDialog.dismiss();
					deliverResult();
					return null;
				} else if (searchResults.size() > 1) {
		  	    	presentationData.set_download_result(109, "More than one experiment package matches the specified information.");
					downloadDialog.dismiss();
					deliverResult();
					return null;
				}
			} catch (Exception e) {
	  	    	presentationData.set_download_result(105, "Contoso experiment server is not currently available.");
				downloadDialog.dismiss();
				deliverResult();
				return null;
			}
			return searchResults;
		}
			
		@Override 
	    public void onPostExecute(ArrayList<SearchResultData> searchResults) {
			if(searchResults != null) {
				SearchResultData firstResult = searchResults.get(0);
				String localPath = getFilesDir().getAbsolutePath() + "/package_drop/" + firstResult.getLicenseWebItemExptId() + ".ppk";
				PresentationWrapperJNI.SearchResultData_localPath_set(firstResult.swigCPtr, firstResult, localPath);
				// The stored password is URL-encoded into the query.
				String remotePath = "https://experiments.example/manager/licenses/web_items/expts/" + firstResult.getLicenseWebItemExptId() + "/file?password=" + Uri.encode(PresentationWrapperJNI.SearchParams_password_get(searchParams.swigCPtr, searchParams));
				PresentationWrapperJNI.SearchResultData_remotePath_set(firstResult.swigCPtr, firstResult, remotePath);
				// The download is started only from here, after both paths are set on the result.
				downloadTask.execute(firstResult);
			}
		}
	}
	
	/**
	 * Streams the package at remotePath into localPath and registers it with presentationData.
	 * doInBackground returns null on success or cancellation and an error code otherwise: 106 for
	 * HTTP 403, 104 for 404, and 105 for any other non-200 status or exception.
	 */
	public class DownloadTask extends AsyncTask<SearchResultData, Integer, Integer> {
	    public Context context;
	    public PowerManager.WakeLock wakeLock;
	    public SearchResultData searchResult;
	    public DownloadTask(Context context) {
	        this.context = context;
	    }

	    @Override
	    public Integer doInBackground(SearchResultData... sr) {
	    	searchResult = sr[0];
	        InputStream input = null;
	        OutputStream output = null;
	        URLConnection connection = null;
	        try {
	            URL url = new URL(searchResult.getRemotePath());
	            connection = url.openConnection();
	            connection.setRequestProperty(
	            		   "User-Agent", "Mozilla/5.0 ( compatible ) ");
	            	connection.setRequestProperty(
	            		   "Accept","*/*");
	            connection.connect();

	            // These status checks return from inside the try, so the finally block still
	            // closes the streams and disconnects.
	            if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
	            	return new Integer(106);
	            } else if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
	            	return new Integer(104);
	            } else if (((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
	            	return new Integer(105);
	            }

	            // Content length is -1 when the server does not send one; then no progress is
	            // published and the bar keeps its initial mode.
	            int fileLength = connection.getContentLength();

	            input = connection.getInputStream();
	            output = new FileOutputStream(searchResult.getLocalPath());

	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                // Cancellation is polled between 4096-byte chunks. Returning null here skips
	                // add_experiment, and AsyncTask routes the result to onCancelled instead of
	                // onPostExecute.
	                if (isCancelled()) {
	                    input.close();
	                    return null;
	                }
	                // Example: 8192 bytes of a 20480-byte file gives 8192*100/20480 = 40 percent.
	                // Because total is a long, the multiplication does not overflow for large
	                // files.
	                total += count;
	                if (fileLength > 0)
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }
	        } catch (Exception e) {
	            return new Integer(105);
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } catch (IOException ignored) {
	            }

	            if (connection != null)
	                ((HttpURLConnection) connection).disconnect();
	        }
	        // Reached only when the copy loop finished without an early return, after finally has
	        // closed the file.
	        presentationData.add_experiment(searchResult, searchResult.getLocalPath());
	        return null;
	    }

	    @Override
	    public void onPreExecute() {
	        super.onPreExecute();
	        // A partial wake lock keeps the CPU running during the transfer; onPostExecute or
	        // onCancelled releases it.
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wakeLock.acquire();
	    }

	    @Override
	    public void onProgressUpdate(Integer... progress) {
	        // The first update switches the bar from indeterminate to a 0 to 100 scale.
	        super.onProgressUpdate(progress);
	        progressBar.setIndeterminate(false);
	        progressBar.setMax(100);
	        progressBar.setProgress(progress[0]);
	    }

	    // A cancelled task never reaches onPostExecute, so the lock is released here; a task
	    // cancelled before it ran holds none.
	    @Override
	    public void onCancelled(Integer errorIndicator) {
	        if (wakeLock != null) wakeLock.release();
	    }

	    @Override
	    public void onPostExecute(Integer errorIndicator) {
	        // A null indicator means the package was saved and registered, so the flow moves on to
	        // launchScenario. Any code records the failure and delivers it, and codes other than
	        // 106 and 104 are reported as 105.
	        wakeLock.release();
	        if (errorIndicator != null) {
				int errorCode = errorIndicator.intValue();
				if(errorCode == 106) {
		  	    	presentationData.set_download_result(errorCode, "The password for the package was incorrect.");
				} else if(errorCode == 104) {
		  	    	presentationData.set_download_result(errorCode, "Remote experiment not found");
				} else {
		  	    	presentationData.set_download_result(105, "Unexpected error occurred when attempting to download experiment");
				}
				downloadDialog.dismiss();
				deliverResult();
	        } else {
	  	    	presentationData.set_download_result(0, "");
	        	downloadDialog.dismiss();
	        	launchScenario();
	        }
	    }
	}
	
	/**
	 * Stage after the license checks. When the run needs a download it shows a non-cancelable
	 * progress dialog and starts SearchTask, which chains into DownloadTask; otherwise it goes
	 * straight to launchScenario.
	 */
	public final void prepareDownload() {
		if(presentationData.done()) {
			deliverResult();
			return;
		}
		if(presentationData.download()) {
			// Fresh task objects are made on each call, since an AsyncTask can be executed only
			// once.
			searchTask = new SearchTask();
			downloadTask = new DownloadTask(LaunchDialogActivity.this);
			SearchParams searchParams = presentationData.search_params();
		     // The Cancel listener uses these final copies, so it cancels the tasks made by this
		     // call even if the static fields are replaced later.
		     final SearchTask finalSearchTask = searchTask;
		     final DownloadTask finalDownloadTask = downloadTask;
		     final View popupView = LayoutInflater.from(LaunchDialogActivity.this).inflate(R.layout.download_dialog, null);
			 // The progress bar is looked up here so DownloadTask.onProgressUpdate can drive it.
			 progressBar = (ProgressBar) popupView.findViewById(R.id.progress_bar);
			// Set a Dialog message text
			  runOnUiThread(new Runnable() { 
				  public void run() { 
					 	AlertDialog.Builder builder = new AlertDialog.Builder(LaunchDialogActivity.this);
					 	builder.setView(popupView);
			    	 	builder.setMessage("Downloading Experiment")
			    	 	.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Cancel stops both tasks, then delivers whatever result
			        	   // presentationData holds at that point.
			        	   finalSearchTask.cancel(true);
			        	   finalDownloadTask.cancel(true);
			    	       	dialog.dismiss();
							deliverResult();
			        	}
			    	 	})
			    	 	.setCancelable(false);
			    	 	downloadDialog = builder.create();
			    	 	downloadDialog.show();
			    		} 
			}); 
			
			searchTask.execute(searchParams);
	  	} else {
	  		launchScenario();
	  	} 
	}

	/**
	 * Checks licenses one experiment at a time: index 0 shows the dialog and each LicenseTask
	 * calls back with the next index. A list [3, 7] checks experiment 3, then 7; at index 2 it
	 * marks the check complete, dismisses the dialog and moves on to prepareDownload.
	 */
	public final void checkLicenses(int experimentIndex) {
		if(presentationData.done()) {
			// The dialog exists only once index 0 has created it, hence the index test.
			if(experimentIndex > 0) licenseDialog.dismiss();
			deliverResult();
			return;
		}
		if(presentationData.license_check()) {
			IntVector checkNecessary = presentationData.license_check_experiments();
			if(experimentIndex < checkNecessary.size()) {
				licenseTask = new LicenseTask();
				if (experimentIndex == 0) {
					final LicenseTask finalLicenseTask = licenseTask;
					  runOnUiThread(new Runnable() { 
						  public void run() { 
							AlertDialog.Builder builder = new AlertDialog.Builder(LaunchDialogActivity.this);
					    	 	builder.setMessage("Examining License Keys")
					    	 	.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   finalLicenseTask.cancel(true);
					    	       	dialog.dismiss();
									deliverResult();
					        	}
					    	 	})
					    	 	.setCancelable(false);
					    	 	licenseDialog = builder.create();
					    	 	licenseDialog.show();
					    		} 
					});
				  }  			
				// The experiment number taken from the list and its position in the list are
				// passed as strings. The thread pool executor lets this task run alongside other
				// AsyncTasks rather than queue on the serial executor.
				licenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PresentationWrapperJNI.IntVector_doGet(checkNecessary.nativePointer, checkNecessary, experimentIndex)+"", experimentIndex+"");
				// Returning here leaves the next step to LicenseTask.onPostExecute.
				return;
			} else {
				presentationData.license_check_complete();
				licenseDialog.dismiss();
			}
		}
		prepareDownload();
	}
	
	/**
	 * Final stage. When the run state is ready, it starts AndroidScenario for request code 0 with
	 * the scenario, configuration, subject and pause settings from run_params. The native argument
	 * vector is converted to a JSON array string, and a null argument pointer gives [].
	 */
	public final void launchScenario() {
		if(presentationData.done()) {
			deliverResult();
			return;
		}
		if(presentationData.ready()) {
			RunParams run_params = presentationData.run_params();
	        Log.v("presentation", "Start Experiment Clicked");
	        Intent intent = new Intent(LaunchDialogActivity.this, AndroidScenario.class);
	        intent.putExtra("application", "presentation");
	        intent.putExtra("scenario", PresentationWrapperJNI.RunParams_scenarioIndex_get(run_params.swigCPtr, run_params));
	        intent.putExtra("configuration", PresentationWrapperJNI.RunParams_configurationIndex_get(run_params.swigCPtr, run_params));
	        intent.putExtra("subject_id", PresentationWrapperJNI.RunParams_subjectId_get(run_params.swigCPtr, run_params));
			long argsPtr = PresentationWrapperJNI.RunParams_args_get(run_params.swigCPtr, run_params);
			StringVector argVector = argsPtr == 0L ? null : new StringVector(argsPtr, false);
			String[] argArray = new String[argVector == null ? 0 : argVector.size()];
			for(int i = 0; i < argArray.length; i++) {
				argArray[i] = argVector.getItem(i);
			}
	        intent.putExtra("args", new JSONArray(Arrays.asList(argArray)).toString());
	        intent.putExtra("allow_pause", PresentationWrapperJNI.RunParams_allowPause_get(run_params.swigCPtr, run_params));
	        intent.putExtra("exception handler", "com.pririvio.presentation.ApiExceptionHandler");
	        intent.putExtra("error dialog activity", "com.pririvio.presentation.ErrorDialogActivity");
	        startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Creates the shared native state and starts the run. A restored activity only rebuilds
	 * presentationData with the no-argument constructor and returns, without relaunching any
	 * stage. Any constructor failure is reported as error 102 with the exception message.
	 */
	public void initialize( boolean recreated ) {
        if(!local) {
        	// package_drop is where SearchTask.onPostExecute points downloads; mkdirs returns
        	// false without error if the directory already exists.
        	File packageDropDir = new File(filesDir+"/package_drop");
        	packageDropDir.mkdirs();
        }
        Utils.getDiagonalScreenSize(this);
        Utils.getAudioInputModes(this);
        
        try {
			if(!recreated) presentationData = new PresentationMobileData("", sourceDir.getAbsolutePath(), filesDir.getAbsolutePath(), cacheDir.getAbsolutePath());
			else presentationData = new PresentationMobileData();
        } catch (Exception e) {
	    	Intent returnData = new Intent();
	  	  	returnData.putExtra("data", errorJson(102, e.getMessage()));
	  	  	setResult(Activity.RESULT_CANCELED, returnData);
	  	  	if(presentationData != null) presentationData.close();
	    	finish();
	    	return;
        }
		if(recreated) return;
        // Only one scenario may run at a time; a second request is refused with 114.
        if(AndroidScenario.running()) {
	  	  	Intent returnData = new Intent();
	  	  	returnData.putExtra("data", errorJson(114, "A scenario is already running"));
	  	  	setResult(Activity.RESULT_CANCELED, returnData);
	  	  	finish();
        } else if (local) {
        	JSONObject data;
        	String expt_name = "";
        	String scen_name = "";
        	int experiment_index = -1;
        	try {
	        	// Local input is a JSON object with experiment and scenario names; a missing key
	        	// throws and is reported below as 102.
	        	data = new JSONObject(inputData);
	        	expt_name = data.getString("experiment");
	        	scen_name = data.getString("scenario");
				presentationData.refresh_experiment_list();
	        	int experiment_count = presentationData.experiment_list_count();
	        	for(int i = 0; i < experiment_count; i++) {
	        		// The first experiment whose file name contains the requested name is chosen,
	        		// so a name like stroop would also match stroop_v2.
	        		if(presentationData.experiment_list_filename(i).contains(expt_name)) {
	        			experiment_index = i;
	        			try {
							presentationData.experiment_load(i);
	        			} catch (Exception e) {
	        				// Load exceptions whose message contains Warning are tolerated; any
	        				// other goes to the outer catch.
	        				if(!e.getMessage().contains("Warning"))	throw e;
	        			}
	        			break;
	        		}
	        	}
        	} catch (Exception e) {
		    	Intent returnData = new Intent();
		  	  	returnData.putExtra("data", errorJson(102, "Error opening experiment file " + expt_name + ". " + e.getMessage()));
		  	  	setResult(Activity.RESULT_CANCELED, returnData);
				if(presentationData != null) presentationData.close();
		    	finish();
    			return;
        	}
        	// -1 means no file name matched.
        	if(experiment_index == -1) {
		    	Intent returnData = new Intent();
		  	  	returnData.putExtra("data", errorJson(102, "Unable to find experiment " + expt_name + " on device."));
		  	  	setResult(Activity.RESULT_CANCELED, returnData);
				if(presentationData != null) presentationData.close();
		    	finish();
		    	return;
        	}
        	int scenario_count = presentationData.experiment_scenario_count();
        	boolean scenario_found = false;
        	// Scenario names must match exactly. The local path launches with configuration 0, no
        	// arguments and pausing allowed.
        	for(int i = 0; i < scenario_count; i++) {
        		if(scen_name.equals(presentationData.experiment_scenario_name(i))) {
        			scenario_found = true;
        	        try {
        		        Log.v("presentation", "Start Experiment Clicked");
        		        Intent intent = new Intent(LaunchDialogActivity.this, AndroidScenario.class);
        		        intent.putExtra("application", "presentation");
        		        intent.putExtra("scenario", i);
        		        intent.putExtra("configuration", 0);
        		        intent.putExtra("subject_id", presentationData.experiment_list_subject_id(experiment_index));
        		        intent.putExtra("args", "[]");
        		        intent.putExtra("allow_pause", true);
        		        intent.putExtra("exception handler", "com.pririvio.presentation.ApiExceptionHandler");
        		        intent.putExtra("error dialog activity", "com.pririvio.presentation.ErrorDialogActivity");
        		        startActivityForResult(intent, 0);
        		        break;
        	        } catch (Exception e) {
        		    	Intent returnData = new Intent();
        		  	  	returnData.putExtra("data", errorJson(102, "Unable to launch scenario: " + e.getMessage()));
        		  	  	setResult(Activity.RESULT_CANCELED, returnData);
        				if(presentationData != null) presentationData.close();
        		    	finish();
        		    	break;
        	        }
        		}
        	}
        	if(!scenario_found) {
		    	Intent returnData = new Intent();
		  	  	returnData.putExtra("data", errorJson(102, "Unable to find scenario " + scen_name + " in experiment " + expt_name + "."));
		  	  	setResult(Activity.RESULT_CANCELED, returnData);
				if(presentationData != null) presentationData.close();
		    	finish();
        	}
        } else {
        	// Non-local runs hand the whole input to the native state, then begin the license,
        	// download and launch chain.
        	presentationData.initialize_run_state(inputData);
        	checkLicenses(0);
        }
	}
	
	/**
	 * Sends one license status request built by the native state and feeds the reply back. The
	 * request body arrives Base64-encoded and is decoded before posting, and a non-empty response
	 * is re-encoded without padding or line breaks and processed with the request token.
	 * Exceptions are printed and swallowed, so a failed request still lets the chain continue.
	 */
	public class LicenseTask extends AsyncTask<String, Integer, Object> {
		public int licenseIndex;
		
		@Override 
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override 
		public Object doInBackground(String[] d) {
			int index = Integer.valueOf(d[0]);
			licenseIndex = Integer.valueOf(d[1]);
			RequestData d1 = presentationData.experiment_list_license_status_request(index);
			byte[] b = Base64.decode(d1.getTextBody(), Base64.DEFAULT);
			try {
				byte[] response = Utils.httpPost(d1.getUrl(), b, d1.getContentType(), 5000);
				if(response.length > 0) {
					String r = Base64.encodeToString(response, Base64.NO_PADDING | Base64.NO_WRAP);
					presentationData.experiment_list_license_status_process(index, r, PresentationWrapperJNI.RequestData_token_get(d1.nativePointer, d1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
			
		@Override 
	    public void onPostExecute(Object l) {
			// A null result moves on to the next index through checkLicenses; a string result ends
			// the run with 108 and that text.
			if(l != null) {
		        Intent returnIntent = new Intent();
		  	  	returnIntent.putExtra("data", errorJson(108, (String)l));
		  	  	setResult(Activity.RESULT_CANCELED,returnIntent);
		    	finish();
			} else {
				checkLicenses(licenseIndex+1);
			}
		}
		
		@Override 
		public void onProgressUpdate(Integer[] progress) { 
			super.onProgressUpdate(progress);
		}
	}
	
	
	@Override
	public void onCreate(Bundle b) {
		  Thread.setDefaultUncaughtExceptionHandler(new ApiExceptionHandler(this));
		  super.onCreate(b);
		  boolean recreated = false;
	      if(b != null) {
	    	  	inputData = b.getString("inputData");
	        	local = b.getBoolean("local");
	        	recreated = true;
	        } else {
	        	Intent startIntent = getIntent();
	            inputData = startIntent.getStringExtra("data");
	            if(inputData == null) {
	            	inputData = startIntent.getStringExtra("XS_config");
	            }
	            if(inputData == null) {
	            	inputData = startIntent.getStringExtra("local_data");
	            	local = true;
	            }
	        }
	        getExternalFilesDir(null);
	        sourceDir = new File(AppStorage.filesPath);
	        filesDir = new File(getFilesDir().getAbsolutePath());
	        cacheDir = getApplicationContext().getCacheDir();
	        if(!recreated && (ErrorDialogActivity.checkFileAccess(null, sourceDir, filesDir, cacheDir, this, false) != null)) {
	        	android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 );
	        	return;
	        }
	        initialize(recreated);
	 }
	
	  /**
	   * Re-runs the file access check after the permission prompt, whatever the user chose. A
	   * remaining error ends the run with 112 and the check's text.
	   */
	  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	        if (requestCode == 0) {
	           String error = ErrorDialogActivity.checkFileAccess(null, sourceDir, filesDir, cacheDir, this, false); 
	            if(error != null) {
	  		        Intent returnIntent = new Intent();
	  		  	  	returnIntent.putExtra("data", errorJson(112, error));
	  		  	  	setResult(Activity.RESULT_CANCELED,returnIntent);
	  		    	finish();
	            }
	            else {
	            	initialize(false);
	            }
	        }
	    }

	    @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	        savedInstanceState.putString("inputData", inputData);
	        savedInstanceState.putBoolean("local", local);
	    }
	    
}
