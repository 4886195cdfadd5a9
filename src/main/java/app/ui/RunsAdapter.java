/*
 * Adapts two parallel lists of run names and export states to a ListView, with one row per name.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pririvio.presentation.R;

import java.util.ArrayList;

public class RunsAdapter extends BaseAdapter
{
  /**
   * Static, so it holds the inflater from the most recently constructed adapter and is shared by
   * all instances.
   */
  public static LayoutInflater inflater = null;

  public ArrayList<String> names;
  /**
   * Read at the same index as names, so it must be at least as long.
   */
  public ArrayList<String> exported;

  public Context context;

  public RunsAdapter(Activity activity, ArrayList<String> results, ArrayList<String> exported)
  {
    names=results;
    this.exported = exported;
    context=activity;

    inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

  }


  public int getCount()
  {
    return names.size();
  }


  public Object getItem(int position)
  {
    // Each item is a two-element array: index 0 is the name and index 1 is its export state.
    String result[] = new String[2];
    result[0] = names.get(position);
    result[1] = exported.get(position);
    return result;
  }

  public long getItemId(int position)
  {
    return position;
  }


  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A fresh row is inflated without a parent for every call, and convertView is ignored.
    View v = inflater.inflate(R.layout.results_data_row, null);

    v.setBackgroundColor(context.getResources().getColor(R.color.background_color));

    TextView text = (TextView)v.findViewById(R.id.results_data_view);
    TextView is_exported = (TextView)v.findViewById(R.id.is_exported_view);

    text.setText(names.get(position));
    is_exported.setText(exported.get(position));



    return v;
  }
}
