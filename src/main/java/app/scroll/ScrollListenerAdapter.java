/*
 * Forwards RecyclerView scroll-state changes to an AbsListView.OnScrollListener. Per-pixel scroll
 * events are ignored, and the source wrapper is not kept.
 */
package app.scroll;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

public class ScrollListenerAdapter extends RecyclerView.OnScrollListener
{
  public final AbsListView.OnScrollListener listener;


  public ScrollListenerAdapter (RecyclerWrapper source, AbsListView.OnScrollListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onScrollStateChanged (RecyclerView recyclerView, int state)
  {
    // The listener receives null as its view, so it must not dereference that argument.
    this.listener.onScrollStateChanged(null, state);
  }

  @Override
  public void onScrolled (RecyclerView recyclerView, int dx, int dy)
  {}
}
