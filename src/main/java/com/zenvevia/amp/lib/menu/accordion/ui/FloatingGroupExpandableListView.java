package com.zenvevia.amp.lib.menu.accordion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;

/**
 * Animated accordion list that keeps the row of the open group floating at the top while its
 * children scroll under it; the next group's row pushes it up.
 */
public class FloatingGroupExpandableListView extends AnimatedExpandableListView {

	private View floatingView;

	public FloatingGroupExpandableListView(Context context) {
		super(context);
	}

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		long packed = getExpandableListPosition(first);
		if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
			return;
		}
		int group = getPackedPositionGroup(packed);
		floatingView = adapter.getGroupView(group, true, floatingView, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		floatingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = floatingView.getMeasuredHeight();
		floatingView.layout(0, 0, width, height);

		int offset = 0;
		if (group + 1 < adapter.getGroupCount()) {
			int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - first;
			if (next >= 0 && next < getChildCount() && getChildAt(next).getTop() < height) {
				offset = getChildAt(next).getTop() - height;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		floatingView.draw(canvas);
		canvas.restore();
	}
}
