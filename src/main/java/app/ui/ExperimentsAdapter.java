package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stores the context and both arrays by reference; the arrays are not copied.
 */
public class ExperimentsAdapter extends RecyclerView.d<RecyclerView.x>
{
  public final Context context;
  public final String[] names;
  public final String[] details;

  public ExperimentsAdapter (Context context, String[] names, String[] details)
  {
    this.context=context;
    this.names = names;
    this.details = details;
  }

  /**
   * The holder keeps its root view in a public field.
   */
  public static class ItemViewHolder extends RecyclerView.x {
    public View itemView;

    public ItemViewHolder(View v) {
      super(v);
      this.itemView = v;
    }
  }
}
