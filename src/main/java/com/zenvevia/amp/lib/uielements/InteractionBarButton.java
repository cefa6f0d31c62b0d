/*
 * Wraps a text Button and an ImageButton, both inflated from one layout, into a single bar button.
 * Its icon, its label and which child shows follow a numeric type plus its selected and enabled
 * state. The type comes from an XML attribute or from setButtonType. Every change to type,
 * selection or enabled state goes through doSetup, which picks built-in icon and label resources
 * and passes them to setDrawable and setText. setDrawable decides which child is visible, and
 * setOnClickListener attaches to whichever child is visible at that moment, so set the type and
 * image before the listener.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.util.PxConverter;

public class InteractionBarButton extends FrameLayout
{
	/**
	 * Carries the label and, except in image-only mode, the icon.
	 */
	private Button mButton;
	private ImageButton mImageButton;
	
	/**
	 * isButtonTypeValid accepts only these seven values, 0 through 6; the first four have built-in
	 * icons and labels in doSetup.
	 */
	public static final int BTN_TYPE_FAVORITE = 0;
	public static final int BTN_TYPE_MAP = 1;
	public static final int BTN_TYPE_SCHEDULE = 2;
	public static final int BTN_TYPE_SHARE = 3;
	public static final int BTN_TYPE_IMAGE_ONLY = 4;
	public static final int BTN_TYPE_TEXT_ONLY = 5;
	public static final int BTN_TYPE_IMAGE_ABOVE_TEXT = 6;
	
	/**
	 * -1 marks that no valid type was given; doSetup then changes nothing, and setDrawable places
	 * images left of the text.
	 */
	private int mType = -1;
	
	/**
	 * Kept here rather than in View's own selected state; only the favorite and schedule types
	 * change their look with it.
	 */
	private boolean mSelected = false;
	
	public InteractionBarButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This frame is the inflation root, so the two buttons become its children and
		// findViewById can locate them.
		inflater.inflate(R.layout.interaction_bar_button, this);
		
		mButton = (Button) findViewById(R.id.ib_button);
		mImageButton = (ImageButton) findViewById(R.id.ib_image_button);
		
		TypedArray a = context.getTheme().obtainStyledAttributes
		(
			attrs,
	        R.styleable.InteractionBarButton,
	        0,
	        0
		);
	  
		try 
		{		
			// A missing attribute gives -1, which fails the validity check and leaves the type
			// unset.
			int type = a.getInteger(R.styleable.InteractionBarButton_button_type, -1);
			
			if (isButtonTypeValid(type)) 
			{
				mType = type;
				doSetup();
			}
			
			
			// Read after doSetup so that an image or title from XML replaces the type's built-in
			// one. The type must also be known first, because setDrawable lays the image out by
			// type.
			Drawable drawable = a.getDrawable(R.styleable.InteractionBarButton_button_image);
		
			if(drawable != null)
			{
				setDrawable(drawable);
			}
			
			String title = a.getString(R.styleable.InteractionBarButton_button_title);
			
			if(title != null)
			{
				setText(title);
			}
						
			int textColor = a.getColor(
								R.styleable.InteractionBarButton_textColor,
								context.getResources().getColor(R.color.interaction_bar_text));
			setTextColor(textColor);
			
			// The default is 15dp converted to pixels; getDimension also returns pixels, which
			// matches the pixel unit setTextSize uses.
			float textSize = a.getDimension(
								R.styleable.InteractionBarButton_textSize,
								PxConverter.convertDpToPixel(15));
			setTextSize(textSize);
									
		} 
		finally
		{
			// Recycled in finally so the TypedArray is returned even if a setter throws.
			a.recycle();
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		// The text button is checked first, and if neither child is visible the listener is
		// attached nowhere. Only setDrawable in image-only mode hides the text button, so a
		// listener set before that stays on the hidden child.
		if(mButton.getVisibility() == View.VISIBLE)
		{
			mButton.setOnClickListener(listener);
		}
		else if(mImageButton.getVisibility() == View.VISIBLE)
		{
			mImageButton.setOnClickListener(listener);
		}
	}
	
	private boolean isButtonTypeValid(int type) 
	{
		return (type == BTN_TYPE_FAVORITE ||
				type == BTN_TYPE_MAP ||
				type == BTN_TYPE_SCHEDULE ||
				type == BTN_TYPE_SHARE ||
				type == BTN_TYPE_IMAGE_ONLY ||
				type == BTN_TYPE_TEXT_ONLY ||
				type == BTN_TYPE_IMAGE_ABOVE_TEXT);
	}
	
	public int getButtonType() 
	{
		return mType;
	}
	
	public void setButtonType(int type)
	{
		// Passing the current type is ignored, so calling this again does not refresh the icon and
		// label.
		if (isButtonTypeValid(type) && (mType != type))
		{
			mType = type;
			doSetup();
		}
	}
	
	public void setText(String text)
	{
		// Only the text button shows text; in image-only mode the label is set but stays hidden.
		mButton.setText(text);
	}
	
	public void setText(int textId)
	{
		mButton.setText(textId);
	}
	
	public void setTextSize(float pixels)
	{
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
	}
		
	public void setTextColor(int color)
	{
		mButton.setTextColor(color);
	}
	
	@SuppressWarnings("deprecation")
	private void doSetup()
	{
		// Zero means leave unchanged. Image-only, text-only, image-above-text and unset types fall
		// to default and keep whatever image and text were set before.
		int imageId = 0;
		int textId = 0;
		
		switch (mType) 
		{
			case BTN_TYPE_FAVORITE:

				if (mSelected == true) 
				{
					imageId = R.drawable.btn_star_on_normal_holo_dark;
					textId = R.string.ib_btn_label_favorite_on;
				}
				else 
				{
					imageId = R.drawable.btn_star_off_normal_holo_dark;
					textId = R.string.ib_btn_label_favorite_off;
				}
				
				break;
				
			case BTN_TYPE_MAP:

				imageId = R.drawable.perm_group_location;
				textId = R.string.ib_btn_label_map;
				break;
				
			case BTN_TYPE_SCHEDULE:

				if (mSelected == true) 
				{
					imageId = R.drawable.btn_check_on_holo_dark;
					textId = R.string.ib_btn_label_schedule_on;
				}
				else 
				{
					imageId = R.drawable.btn_check_off_holo_dark;
					textId = R.string.ib_btn_label_schedule_off;
				}
				
				// A disabled schedule button swaps only its icon; the label still follows the
				// selected state.
				if(!mButton.isEnabled())
					imageId = R.drawable.btn_check_off_disable_holo_dark;
				
				break;
				
			case BTN_TYPE_SHARE:
				
				imageId = R.drawable.ic_menu_share_holo_dark;
				textId = R.string.ib_btn_label_share;
				break;
				
			default:
				break;
		}
		
		// Resources are read through the application context, not through this view's context.
		Context context = LibraryApplication.context;
		
		if(imageId != 0)
		{
			setDrawable(context.getResources().getDrawable(imageId));
		}
		
		if(textId != 0)
		{
			setText(context.getResources().getString(textId));
		}
	}
	
	
	public void setDrawable(Drawable d)
	{
		// Image-only mode hides the text button and shows the image in the ImageButton.
		if(mType == BTN_TYPE_IMAGE_ONLY)
		{
			mButton.setVisibility(View.GONE);
			mImageButton.setVisibility(View.VISIBLE);
			mImageButton.setImageDrawable(d);
		}
		else if(mType == BTN_TYPE_IMAGE_ABOVE_TEXT)
		{
			Resources r = LibraryApplication.context.getResources();
			
			mButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			mButton.setCompoundDrawablePadding(r.getDimensionPixelSize(R.dimen.interaction_button_image_above_text_drawable_padding));
			
			// Only the top padding changes; left, right and bottom keep the button's current
			// values.
			mButton.setPadding(mButton.getPaddingLeft(), r.getDimensionPixelSize(R.dimen.interaction_button_image_above_text_top_padding), mButton.getPaddingRight(), mButton.getPaddingBottom());
		}
		else
		{
			// Every other type, including unset, puts the icon left of the label.
			mButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}
	}
	
	@Override
	public void setSelected(boolean selected) 
	{
		mSelected = selected;
		doSetup();
	}
	
	@Override
	public boolean isSelected() 
	{
		return mSelected;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the text button is enabled or disabled. Because super is not called, the
		// ImageButton and this frame keep their state. doSetup then refreshes the schedule icon.
		mButton.setEnabled(enabled);
		doSetup();
	}	
}
