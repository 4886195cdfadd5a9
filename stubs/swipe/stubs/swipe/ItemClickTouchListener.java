/*
 * STAND-IN for the item-touch listener of a third-party swipe library that no registry serves.
 * Written here from its callers (PresentationActivity's Experiments tab); see README.
 */
package stubs.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a single tap on a row of a RecyclerView into OnItemClickListener.onItemClick with the row's
 * adapter position. It never takes the touch stream from the RecyclerView.
 */
public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener
{
  public final OnItemClickListener listener;
  public final GestureDetector gestures;

  public ItemClickTouchListener (Context context, OnItemClickListener listener)
  {
    this.listener = listener;
    this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapUp (MotionEvent e)
      {
        return true;
      }
    });
  }

  @Override
  public boolean onInterceptTouchEvent (RecyclerView view, MotionEvent e)
  {
    boolean tap = gestures.onTouchEvent(e);
    View child = view.findChildViewUnder(e.getX(), e.getY());
    if (tap && child != null)
    {
      int position = view.getChildAdapterPosition(child);
      if (position != RecyclerView.NO_POSITION)
        listener.onItemClick(child, position);
    }
    return false;
  }

  @Override
  public void onTouchEvent (RecyclerView view, MotionEvent e)
  {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent (boolean disallow)
  {
  }
}
