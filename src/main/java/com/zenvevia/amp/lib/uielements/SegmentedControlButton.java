/*
 * Makes a radio button look like a plain button by clearing its check mark drawable; checking
 * still works through its RadioGroup.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One segment of a segmented control: a radio button of a RadioGroup drawn as a button.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable((android.graphics.drawable.Drawable) null);
	}
}
