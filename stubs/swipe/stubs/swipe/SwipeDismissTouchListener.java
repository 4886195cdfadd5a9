/*
 * STAND-IN for the swipe-to-dismiss touch listener of a third-party library that no registry
 * serves. Written here from its callers (PresentationActivity's Experiments tab, StopClickListener);
 * see README.
 */
package stubs.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import app.scroll.RecyclerWrapper;
import app.scroll.ScrollListenerAdapter;

/**
 * Lets a row of the wrapped RecyclerView be swiped sideways. A row that the callbacks allow and
 * that is dragged past half the list's width slides out and waits; dismissDelay milliseconds later
 * the callbacks' onDismiss decides its fate. stop() puts a waiting row back. Rows that the
 * callbacks refuse do not move.
 */
public class SwipeDismissTouchListener<T extends RecyclerWrapper> implements View.OnTouchListener
{
  /**
   * Decides which rows may be swiped away and what happens to them.
   */
  public interface DismissCallbacks<T>
  {
    boolean canDismiss (int position);

    void onDismiss (T source, int position);
  }

  /**
   * Delay in milliseconds between a row sliding out and onDismiss.
   */
  public long dismissDelay = 0;

  public final T source;
  public final DismissCallbacks<T> callbacks;
  public final RecyclerView view;
  public final int touchSlop;
  public boolean paused = false;
  public View downChild = null;
  public int downPosition = RecyclerView.NO_POSITION;
  public float downX;
  public boolean swiping = false;
  public View pendingChild = null;
  public Runnable pendingDismiss = null;

  public SwipeDismissTouchListener (T source, DismissCallbacks<T> callbacks)
  {
    this.source = source;
    this.callbacks = callbacks;
    this.view = source.recyclerView;
    this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
  }

  /**
   * A scroll listener that holds swiping off while the list is being scrolled.
   */
  public ScrollListenerAdapter makeScrollListener ()
  {
    return new ScrollListenerAdapter(source, new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged (AbsListView list, int state)
      {
        paused = state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
      }

      @Override
      public void onScroll (AbsListView list, int first, int visible, int total)
      {
      }
    });
  }

  @Override
  public boolean onTouch (View v, MotionEvent e)
  {
    switch (e.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        downChild = null;
        swiping = false;
        if (paused || pendingChild != null)
          return false;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child == null)
          return false;
        int position = view.getChildAdapterPosition(child);
        if (position != RecyclerView.NO_POSITION && callbacks.canDismiss(position))
        {
          downChild = child;
          downPosition = position;
          downX = e.getRawX();
        }
        return false;

      case MotionEvent.ACTION_MOVE:
        if (downChild == null)
          return false;
        float dx = e.getRawX() - downX;
        if (!swiping && Math.abs(dx) > touchSlop)
        {
          swiping = true;
          view.requestDisallowInterceptTouchEvent(true);
        }
        if (swiping)
          downChild.setTranslationX(dx);
        return swiping;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (downChild == null)
          return false;
        float distance = e.getRawX() - downX;
        boolean consumed = swiping;
        if (swiping && e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance) > view.getWidth() / 2f)
          dismiss(downChild, downPosition, Math.signum(distance));
        else
          downChild.setTranslationX(0);
        downChild = null;
        swiping = false;
        return consumed;
    }
    return false;
  }

  public void dismiss (View child, final int position, float direction)
  {
    child.setTranslationX(direction * view.getWidth());
    pendingChild = child;
    pendingDismiss = new Runnable()
    {
      @Override
      public void run ()
      {
        pendingDismiss = null;
        callbacks.onDismiss(source, position);
      }
    };
    view.postDelayed(pendingDismiss, dismissDelay);
  }

  /**
   * Puts a row that was swiped away back in its place and forgets its dismissal.
   */
  public void stop ()
  {
    if (pendingDismiss != null)
      view.removeCallbacks(pendingDismiss);
    if (pendingChild != null)
      pendingChild.setTranslationX(0);
    pendingDismiss = null;
    pendingChild = null;
  }
}
