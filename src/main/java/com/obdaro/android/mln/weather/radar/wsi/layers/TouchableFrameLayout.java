/*
 * Frame layout that lets one observer watch every touch event headed for its children without
 * joining in dispatch. The observer is called from onInterceptTouchEvent, and the default
 * FrameLayout result is returned unchanged, so children receive events as usual.
 */
package com.obdaro.android.mln.weather.radar.wsi.layers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class TouchableFrameLayout extends FrameLayout {

  /**
   * Weak, so the caller must keep its own strong reference to the observer, or the callbacks
   * silently stop.
   */
  WeakReference<TouchObserver> observer = new WeakReference<>(null);

  public TouchableFrameLayout(Context context) {
    super(context);
  }

  public TouchableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setObserver(TouchObserver touchObserver) {
    this.observer = new WeakReference<>(touchObserver);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    TouchObserver observer = this.observer.get();
    if (observer != null) {
      observer.observedTouchEvent(ev);
    }
    return super.onInterceptTouchEvent(ev);
  }

  public interface TouchObserver {
    void observedTouchEvent(MotionEvent motionEvent);
  }
}
