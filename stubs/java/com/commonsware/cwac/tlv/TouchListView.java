// Stand-in for the CWAC TouchListView library (not served by any registry): a ListView whose rows
// are dragged by their grabber view to a new place (DropListener) or slid right off (RemoveListener).
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public static final int SLIDE_RIGHT = 1;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int itemHeight = -1;
	private int grabberId = -1;
	private int removeMode = -1;
	private int dragFrom = INVALID_POSITION;
	private float dragX;

	public TouchListView(Context context) {
		super(context);
	}

	/**
	 * attrs go only to ListView here. The CWAC class reads its grabber, row heights and remove
	 * mode from them, and the stub needs setAttrs for these instead.
	 */
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAttrs(int itemHeight, int grabberId, int removeMode) {
		this.itemHeight = itemHeight;
		this.grabberId = grabberId;
		this.removeMode = removeMode;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = grabberId != -1 ? row.findViewById(grabberId) : null;
				Rect r = new Rect();
				if (grabber != null) {
					grabber.getHitRect(r);
					r.offset(row.getLeft(), row.getTop());
				}
				if (grabber == null || r.contains(x, y)) {
					dragFrom = pos;
					dragX = ev.getX();
					return true;
				}
			}
			dragFrom = INVALID_POSITION;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (action == MotionEvent.ACTION_CANCEL) {
				return true;
			}
			if (removeMode == SLIDE_RIGHT && removeListener != null && ev.getX() - dragX > getWidth() / 4) {
				removeListener.remove(from);
			} else if (dropListener != null) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == INVALID_POSITION) {
					to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				if (to != from) {
					dropListener.drop(from, to);
				}
			}
		}
		return true;
	}
}
