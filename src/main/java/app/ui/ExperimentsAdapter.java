/*
 * Feeds a RecyclerView from two parallel string arrays, with one row per name showing that name
 * and the details entry at the same index.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvio.presentation.R;

public class ExperimentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public final Context context;
  public final String[] names;
  /**
   * Must be at least as long as names, since rows are indexed into both arrays.
   */
  public final String[] details;

  public ExperimentsAdapter (Context context, String[] names, String[] details)
  {
    this.context=context;
    this.names = names;
    this.details = details;
  }

  @Override
  public int getItemCount ()
  {
    // The row count comes from names alone, so an empty names array gives an empty list.
    return names.length;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
  {
    return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.experiments_row, parent, false));
  }

  @Override
  public void onBindViewHolder (RecyclerView.ViewHolder holder, int i)
  {
    ((TextView)holder.itemView.findViewById(R.id.experiment_name_view)).setText(names[i]);
    ((TextView)holder.itemView.findViewById(R.id.experiment_details_view)).setText(details[i]);
  }

  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    public View itemView;

    public ItemViewHolder(View v) {
      super(v);
      this.itemView = v;
    }
  }
}
