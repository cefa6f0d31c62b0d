/*
 * Subclasses the platform DrawableWrapper without changing how it draws, and adds static helpers
 * that set a drawable as a view's background or as an action bar menu item's icon.
 */
package com.zenvevia.amp.lib.image;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

/**
 * A drawable that draws the drawable it wraps, plus the helpers that put a drawable on a view's
 * background or a menu item.
 */
public class DrawableWrapper extends android.graphics.drawable.DrawableWrapper {

	public DrawableWrapper(Drawable drawable) {
		super(drawable);
	}

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static void setBackgroundDrawableForMenuItem(MenuItem menuItem, Drawable drawable) {
		menuItem.setIcon(drawable);
	}
}
