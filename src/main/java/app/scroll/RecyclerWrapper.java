/*
 * Keeps a RecyclerView in a final field so it can be passed wherever a ScrollSource is expected.
 */
package app.scroll;

import android.support.v7.widget.RecyclerView;

public class RecyclerWrapper
  implements ScrollSource
{
  public final RecyclerView recyclerView;

  public RecyclerWrapper (RecyclerView view)
  {
    this.recyclerView = view;
  }
}
