/*
 * Lists experiments found on a remote search, one row per SearchResultData, each with a download
 * button. getView inflates a row, marks its button with the row position and records it in
 * downloadButtons, showing "Download" with a click listener or "Already Installed" without one
 * depending on the shared presentationData. A click checks connectivity, looks the experiment up
 * by that position tag and starts DownloadDialogActivity with the experiment's fields as intent
 * extras. refreshButtons re-applies the installed check to every recorded button, so labels can be
 * updated after an install without rebuilding the rows.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pririvio.mnl.PresentationWrapperJNI;
import com.pririvio.mnl.SearchResultData;
import com.pririvio.mnl.Utils;
import com.pririvio.presentation.DownloadDialogActivity;
import com.pririvio.presentation.ErrorDialogActivity;
import com.pririvio.presentation.PresentationActivity;
import com.pririvio.presentation.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteExperimentAdapter extends ArrayAdapter<SearchResultData> implements View.OnClickListener
{
  public Activity activity;
  public List<SearchResultData> experiments;
  /**
   * Maps a row position to the last button created for it, and a later getView for the same
   * position replaces the entry.
   */
  public HashMap<Integer,Button> downloadButtons;


  public RemoteExperimentAdapter(Activity activity, List<SearchResultData> experiments)
  {
    super(activity,R.layout.experiments_row,experiments);
    this.activity = activity;
    this.experiments = experiments;

    downloadButtons = new HashMap<Integer,Button>();
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater   = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

    // A new row is inflated on each call, and convertView is not reused.
    View v = inflater.inflate(R.layout.remote_experiments_row, parent, false);
    TextView name = (TextView)v.findViewById(R.id.remote_experiment_name_view);
    TextView author = (TextView)v.findViewById(R.id.remote_experiment_author_view);
    TextView version = (TextView)v.findViewById(R.id.remote_experiment_version_view);
    TextView experimentId = (TextView)v.findViewById(R.id.remote_experiment_experiment_id_view);
    TextView packageId = (TextView)v.findViewById(R.id.remote_experiment_package_id_view);
    Button downloadButton = (Button)v.findViewById(R.id.downloadButton);
    // The tag carries the position to onClick, which uses it to find the experiment.
    downloadButton.setTag(position);

    downloadButtons.put(position,downloadButton);

    boolean buttonEnabled=false;

    // Installed experiments get no listener here and are made unclickable below, so only missing
    // ones can start a download.
    if(PresentationActivity.presentationData.is_installed(experiments.get(position)))
    {
      downloadButton.setText("Already Installed");

    }
    else
    {
      downloadButton.setText("Download");
      downloadButton.setOnClickListener(this);
      buttonEnabled=true;
    }

    downloadButton.setClickable(buttonEnabled);

    name.setText(experiments.get(position).getExperimentName());
    SearchResultData authorData = experiments.get(position);
    // Author and version are read through the JNI accessors, passing the native pointer and the
    // owning object.
    author.setText(PresentationWrapperJNI.SearchResultData_author_get(authorData.swigCPtr, authorData));
    SearchResultData versionData = experiments.get(position);
    version.setText(PresentationWrapperJNI.SearchResultData_version_get(versionData.swigCPtr, versionData));
    experimentId.setText(experiments.get(position).getExperimentId());
    packageId.setText(experiments.get(position).getPackageId());

    return v;
  }

  @Override
  public void onClick(View v)
  {
    // Without a connection an error dialog is shown on PresentationActivity's active instance and
    // nothing is launched.
    if(!Utils.isInternetAvailable())
    {
      ErrorDialogActivity.showErrorDialog("Your device is not connected to the Internet.", PresentationActivity.activeInstance,false);
      return;
    }

    // The tag was set as an int in getView and comes back boxed, so it is cast to Integer and
    // unboxed.
    SearchResultData experiment = experiments.get((Integer)v.getTag());

    Intent launchPresentationIntent = new Intent(activity, DownloadDialogActivity.class);
    // Each extra key is a name that DownloadDialogActivity reads back, so renaming a key here
    // means changing it there too.
    launchPresentationIntent.putExtra("startDate", PresentationWrapperJNI.SearchResultData_startTime_get(experiment.swigCPtr, experiment));

    launchPresentationIntent.putExtra("endDate", PresentationWrapperJNI.SearchResultData_endTime_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("groupId", PresentationWrapperJNI.SearchResultData_groupId_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("licenseWebItemExptId", experiment.getLicenseWebItemExptId());
    launchPresentationIntent.putExtra("hasPassword", PresentationWrapperJNI.SearchResultData_requiresPassword_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("packageId", experiment.getPackageId());
    launchPresentationIntent.putExtra("experimentId", experiment.getExperimentId());
    launchPresentationIntent.putExtra("activationId", PresentationWrapperJNI.SearchResultData_activationId_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("hasDataGroupId", PresentationWrapperJNI.SearchResultData_hasDataGroupId_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("dataGroupId", PresentationWrapperJNI.SearchResultData_dataGroupId_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("experimentName", experiment.getExperimentName());
    launchPresentationIntent.putExtra("author", PresentationWrapperJNI.SearchResultData_author_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("version", PresentationWrapperJNI.SearchResultData_version_get(experiment.swigCPtr, experiment));
    launchPresentationIntent.putExtra("assignedSubjectId", PresentationWrapperJNI.SearchResultData_assignedSubjectId_get(experiment.swigCPtr, experiment));
    // The server address is a fixed string and does not come from the experiment.
    launchPresentationIntent.putExtra("serverAddress", "https://server.example");

    activity.startActivity(launchPresentationIntent);
  }

  // updates the label and clickability of every download button created so far
  public void refreshButtons()
  {
    // Only buttons already created by getView are visited, so rows never shown stay untouched.
    for(Map.Entry<Integer,Button> entry : downloadButtons.entrySet())
    {
      int position = entry.getKey();
      Button downloadButton = entry.getValue();

      boolean buttonEnabled=false;

      // The same rule as in getView, so a newly installed experiment turns "Already Installed" and
      // unclickable.
      if(PresentationActivity.presentationData.is_installed(experiments.get(position)))
      {
        downloadButton.setText("Already Installed");

      }
      else
      {
        downloadButton.setText("Download");
        downloadButton.setOnClickListener(this);
        buttonEnabled=true;
      }

      downloadButton.setClickable(buttonEnabled);
    }
  }
}
