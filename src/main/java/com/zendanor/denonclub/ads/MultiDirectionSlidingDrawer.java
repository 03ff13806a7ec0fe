package com.zendanor.denonclub.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The ad screen's drawer. The framework SlidingDrawer does the work (android:handle and
 * android:content name its two children); this class only makes animateOpen safe to call before
 * the drawer has been laid out.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Before the first layout pass the drawer has no size to animate across, and the framework's
	 * animation would run from a handle that is not placed yet. It is opened at once instead, so
	 * the first layout places the handle and content in the opened position.
	 */
	@Override
	public void animateOpen() {
		// A drawer with either dimension at 0 counts as not laid out, so it also opens at once
		// when collapsed to zero size.
		if (getWidth() == 0 || getHeight() == 0) {
			open();
		} else {
			super.animateOpen();
		}
	}
}
