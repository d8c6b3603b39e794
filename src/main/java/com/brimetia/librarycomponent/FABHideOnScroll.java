/*
 * Coordinator layout behavior that hides the floating action button while content scrolls down and
 * shows it again when content scrolls up. onStartNestedScroll accepts only vertical scrolls, and
 * onNestedScroll uses the sign of the consumed vertical distance together with the button's
 * current visibility.
 */
package com.brimetia.librarycomponent;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FABHideOnScroll extends FloatingActionButton.Behavior
{

	public FABHideOnScroll(Context context, AttributeSet attrs)
	{
		super();
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
	                           View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
	                           int dyUnconsumed)
	{
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		// The visibility check avoids repeated hide calls; show runs only from GONE, so a button
		// made INVISIBLE elsewhere stays hidden.
		if (child.getVisibility() == View.VISIBLE && dyConsumed > 0)
		{
			child.hide();
		}
		else if (child.getVisibility() == View.GONE && dyConsumed < 0)
		{
			child.show();
		}
	}

	/**
	 * The equality test rejects a scroll that reports both axes at once.
	 */
	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
	                                   View directTargetChild, View target, int nestedScrollAxes)
	{
		// Ensure we react to vertical scrolling
		return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
	}


}
