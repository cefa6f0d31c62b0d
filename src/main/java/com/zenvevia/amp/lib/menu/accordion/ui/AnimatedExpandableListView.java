package com.zenvevia.amp.lib.menu.accordion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can open and close with their child rows fading in and out.
 * Its adapter (directly or inside a WrapperExpandableListAdapter) is an
 * AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	static final long ANIMATION_DURATION = 250;

	private AnimatedExpandableListAdapter animatedAdapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		ExpandableListAdapter inner = adapter instanceof WrapperExpandableListAdapter
				? ((WrapperExpandableListAdapter) adapter).getWrappedAdapter() : adapter;
		animatedAdapter = inner instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) inner : null;
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		if (animatedAdapter != null) {
			animatedAdapter.animatingGroup = groupPosition;
			post(new Runnable() {
				public void run() {
					animatedAdapter.animatingGroup = -1;
				}
			});
		}
		return expandGroup(groupPosition);
	}

	/**
	 * The visible child rows fade out, then the group closes.
	 */
	public boolean collapseGroupWithAnimation(final int groupPosition) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPosition) {
				getChildAt(i).startAnimation(fade(1, 0));
			}
		}
		postDelayed(new Runnable() {
			public void run() {
				collapseGroup(groupPosition);
			}
		}, ANIMATION_DURATION);
		return true;
	}

	static Animation fade(float from, float to) {
		Animation a = new AlphaAnimation(from, to);
		a.setDuration(ANIMATION_DURATION);
		return a;
	}

	/**
	 * Adapter whose child rows come from getRealChildView / getRealChildrenCount; rows of a group
	 * being opened with animation fade in.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		int animatingGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (groupPosition == animatingGroup) {
				view.startAnimation(fade(0, 1));
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
