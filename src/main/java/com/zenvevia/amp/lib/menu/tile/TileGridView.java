package com.zenvevia.amp.lib.menu.tile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.etsy.android.grid.StaggeredGridView;

import java.lang.reflect.Field;

/**
 * The staggered grid of tile menus, whose margin between tiles is set from the menu's settings at
 * run time (the library grid reads it only from the layout's item_margin attribute).
 */
public class TileGridView extends StaggeredGridView {

	public TileGridView(Context context) {
		super(context);
	}

	public TileGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TileGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemMargin(int margin) {
		try {
			Field field = StaggeredGridView.class.getDeclaredField("mItemMargin");
			field.setAccessible(true);
			field.setInt(this, margin);
			requestLayout();
		} catch (Exception e) {
			Log.e("TileGridView", "could not set item margin", e);
		}
	}
}
