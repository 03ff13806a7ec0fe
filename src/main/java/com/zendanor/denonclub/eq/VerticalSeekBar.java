package com.zendanor.denonclub.eq;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned on its side: 0 at the bottom, max at the top. The view is measured and laid
 * out with width and height swapped and drawn on a canvas rotated by -90 degrees. It reports
 * changes through its own listener, which takes a VerticalSeekBar.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	// True only while a touch sets the progress, so the listener can tell drags from setProgress calls.
	private boolean mFromUser;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are passed swapped, so SeekBar lays its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with swapped specs, then reported swapped back. Example: a slot 40 wide and 300
		// high is measured as a 300 × 40 bar, then set as 40 × 300.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Together with the translation, a point (x, y) of the horizontal bar lands at (y, height
		// - x), so x = 0 is at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * Sets the progress like SeekBar does and, when it changed, tells the listener (fromUser
	 * false unless a touch is setting it).
	 */
	@Override
	public synchronized void setProgress(int progress) {
		int oldProgress = getProgress();
		super.setProgress(progress);
		// The thumb is placed for the swapped size, so it is placed again for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// Only a real change is reported; setting the same value again tells the listener nothing.
		if (mOnSeekBarChangeListener != null && getProgress() != oldProgress) {
			mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), mFromUser);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			trackTouchEvent(event);
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancel does not move the progress; the last tracked value stays.
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	/**
	 * Maps the touch's y to a progress: the bottom end of the track is 0 and the top end is max.
	 * On the rotated canvas the left padding lies at the bottom and the right padding at the top.
	 */
	private void trackTouchEvent(MotionEvent event) {
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		// Example: height 300 and paddings of 10 give 280 available; touch y 150 gives 140 from
		// the bottom, a scale of 0.5, and 50 for a max of 100. Values outside the track are
		// clamped to 0 or 1.
		float fromBottom = getHeight() - getPaddingLeft() - event.getY();
		float scale;
		if (available <= 0 || fromBottom < 0) {
			scale = 0.0f;
		} else if (fromBottom > available) {
			scale = 1.0f;
		} else {
			scale = fromBottom / available;
		}

		// Set only around this call, so the listener sees fromUser true for touches alone.
		mFromUser = true;
		setProgress(Math.round(scale * getMax()));
		mFromUser = false;
	}
}
