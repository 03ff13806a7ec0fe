package com.zendanor.denonclub.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zendanor.denonclub.R;

/**
 * The now playing queue's list. A touch that goes down on a row's drag handle
 * (np_queue_draghandle, shown in edit mode) drags that row: an image of the row follows the
 * finger, and on release the DropListener gets the row's old and new positions. Other touches
 * are handled as in any ListView.
 */
public class DragNDropListView extends ListView {

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;
	private PositionListener mPositionListener;

	private boolean mDragMode;
	private int mStartPosition;
	private View mDragItem;
	// The row's image, drawn at mDragY less the touch's offset within the row.
	private Bitmap mDragBitmap;
	private int mDragY;
	private int mDragPointOffset;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setPositionListener(PositionListener l) {
		mPositionListener = l;
	}

	/**
	 * A touch going down on a drag handle is kept by the list, so the row does not get it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends the rest of this gesture to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isOnDragHandle((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		// Drag mode is decided only on the down event; after that, the whole gesture goes through
		// the drag code, even when it leaves the handle.
		if (action == MotionEvent.ACTION_DOWN && isOnDragHandle(x, y)) {
			mDragMode = true;
		}
		if (!mDragMode) {
			return super.onTouchEvent(ev);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The down point gives the adapter position, and the child index is that position less
			// the first visible one.
			mStartPosition = pointToPosition(x, y);
			startDrag(mStartPosition - getFirstVisiblePosition(), y);
			break;
		case MotionEvent.ACTION_MOVE:
			drag(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragMode = false;
			stopDrag();
			// The end position is worked out on cancel too, but only a release reports a drop.
			int endPosition = positionAt(y);
			// Dropping a row on its own position reports nothing.
			if (action == MotionEvent.ACTION_UP && mDropListener != null && endPosition != mStartPosition) {
				mDropListener.onDrop(mStartPosition, endPosition);
			}
			break;
		}
		return true;
	}

	/**
	 * True when (x, y) lies on the visible drag handle of a row.
	 */
	private boolean isOnDragHandle(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// pointToPosition only returns a visible row here, so the child exists.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.np_queue_draghandle);
		if (handle == null || !handle.isShown()) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// The handle's drawing rect is in its own coordinates, so it is moved into the list's
		// coordinates before comparing it with the touch.
		offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}

	/**
	 * The adapter position of the row at y. Above the first visible row gives that row, and below
	 * the last one (or on a divider under it) gives the last row.
	 */
	private int positionAt(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		// With no children this gives the first visible position - 1.
		return getFirstVisiblePosition() + count - 1;
	}

	private void startDrag(int itemIndex, int y) {
		View item = getChildAt(itemIndex);
		mDragItem = item;
		// The offset keeps the grabbed point under the finger. Example: a down at y 130 on a row
		// whose top is 100 draws the image 30 above the finger.
		mDragPointOffset = y - item.getTop();
		mDragY = y;
		invalidate();

		// The image is taken before the listener hides the row.
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDragBitmap));

		if (mDragListener != null) {
			mDragListener.onStartDrag(item);
		}
	}

	/**
	 * Moves the row's image to y and, near the top or bottom edge, scrolls the list by one row.
	 */
	private void drag(int x, int y) {
		mDragY = y;
		invalidate();

		if (mDragListener != null) {
			mDragListener.onDrag(x, y, this);
		}

		if (mPositionListener != null) {
			// A sixth of the height: on a 600 px list, the top and bottom 100 px scroll.
			int edge = getHeight() / 6;
			int first = getFirstVisiblePosition();
			if (y < edge && first > 0) {
				// Asked again on every move event while the finger stays in the edge band.
				mPositionListener.tryToScrollInAndroid_1point5(first - 1);
			} else if (y > getHeight() - edge && getLastVisiblePosition() < getCount() - 1) {
				mPositionListener.tryToScrollInAndroid_1point5(first + 1);
			}
		}
	}

	private void stopDrag() {
		// Cleared before the listener runs, so dispatchDraw stops drawing the image.
		mDragBitmap = null;
		invalidate();

		if (mDragListener != null) {
			mDragListener.onStopDrag(mDragItem);
		}
		mDragItem = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so it lies on top, always at the list's left edge.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointOffset, null);
		}
	}
}
