/*
 * Lets the ViewPager's swipe paging be switched off. While paging is disabled, both touch hooks
 * return false, so the pager neither intercepts nor handles touches and leaves them to its child
 * views.
 */
package com.WelreTix.RecLib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;
 
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        } else {
        	return false;
        }
  

    }
 
    @Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
 
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
        	return false;
        }
    }
 
    /**
     * Paging is enabled by default; a change takes effect from the next touch event.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
