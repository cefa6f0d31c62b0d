/*
 * Button whose background and text colors come from app-domain settings instead of fixed styles.
 * Each constructor tints layers of two layer-list drawables from the ButtonColor and
 * ButtonPressedColor settings and combines them into a StateListDrawable. It then builds a
 * ColorStateList from the two text-color settings. Missing or blank settings leave the existing
 * background or text color in place. The public setBackground and setTextColor overloads apply
 * explicit color strings the same way.
 */
package com.zenvevia.amp.lib.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.util.PxConverter;

public class AmpButton extends Button{
	
	/**
	 * Keys of the app-domain settings read by the constructors; their values are color strings
	 * parsed by ColorService.
	 */
	public static final String BUTTON_COLOR_ADS = "ButtonColor";
	public static final String BUTTON_TEXT_COLOR_ADS = "ButtonTextColor";
	public static final String BUTTON_PRESSED_COLOR_ADS = "ButtonPressedColor";
	public static final String BUTTON_PRESSED_TEXT_COLOR_ADS = "ButtonPressedTextColor";
	
	/**
	 * Alpha values, as strings, handed to ColorService.getColorInt for the stroke and the pressed
	 * glow.
	 */
	private static final String BUTTON_SHADOW_ALPHA = "136";
	private static final String PRESSED_GLOW_ALPHA = "144";

	// stroke width in dp
	private static final int STROKE_WIDTH = 2;
	
	/**
	 * All constructors apply the setting colors after super, so when settings are present they
	 * override colors set through XML attributes.
	 */
	public AmpButton(Context context) {
		super(context);
		setupButtonBackground();
		setupTextColor();
	}

	public AmpButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupButtonBackground();
		setupTextColor();
	}

	public AmpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupButtonBackground();
		setupTextColor();
	}
	
	private void setupButtonBackground(){
		Drawable regularDrawable = getRegularBackground();
		Drawable pressedDrawable = getPressedBackground();
		setBackground(regularDrawable, pressedDrawable);
	}
	
	/**
	 * Set the background for your button
	 * @param regularDrawable
	 * @param pressedDrawable
	 */
	public void setBackground(Drawable regularDrawable, Drawable pressedDrawable){
		// A null regular drawable changes nothing and keeps whatever background is already set.
		if(regularDrawable != null){
			// in case pressed drawable not defined, but regular drawable is.
			if(pressedDrawable == null){
				pressedDrawable = regularDrawable;
			}
			
			// create selector 
			StateListDrawable stateList = new StateListDrawable();
			// pressed
			stateList.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
			// not pressed (aka normal state)
			stateList.addState(new int[] {android.R.attr.state_enabled}, regularDrawable);
			// StateListDrawable uses the first matching state set, so the pressed entry goes
			// before the enabled one; a disabled, unpressed button matches neither entry.
			setBackgroundDrawable(stateList);
		}
	}
	
	/**
	 * A blank regular color leaves the background unchanged, while a blank pressed color reuses
	 * the regular drawable for the pressed state.
	 */
	public void setBackground(String regularColor, String pressedColor){
		setBackground(getRegularBackground(regularColor),
				getPressedBackground(pressedColor));
	}
	
	/**
	 * Get the regular background for the button ads setting
	 * @return
	 */
	private Drawable getRegularBackground(){
		String colorString  = LibraryApplication.getAppDomainSetting(BUTTON_COLOR_ADS);
		return getRegularBackground(colorString);
	}
	
	private Drawable getRegularBackground(String colorString){
		LayerDrawable button = null;
		// A null or whitespace-only color yields null, which setBackground treats as no custom
		// background.
		if(colorString != null && colorString.trim().length() != 0){
			button = (LayerDrawable) LibraryApplication.context.getResources().getDrawable(R.drawable.amp_button_background);
			// Layers 2 and 3 of the layer list are tinted as the sides and main face; these
			// indices follow the drawable's layer order.
			GradientDrawable sides = (GradientDrawable) button.getDrawable(2);
			GradientDrawable mainButton = (GradientDrawable) button.getDrawable(3);
			setColors(colorString, sides, mainButton);
		}
		return button;
	}

	/**
	 * Get the pressed background for the button ads setting
	 * @return
	 */
	private Drawable getPressedBackground(){
		String pressedColorString  = LibraryApplication.getAppDomainSetting(BUTTON_PRESSED_COLOR_ADS);
		return getPressedBackground(pressedColorString);
	}
		
	private Drawable getPressedBackground(String pressedColor){
		// the glow layer uses the pressed color with PRESSED_GLOW_ALPHA
		LayerDrawable pressedButton = null;
		if(pressedColor != null && pressedColor.trim().length() != 0){
			pressedButton = (LayerDrawable) LibraryApplication.context.getResources().getDrawable(R.drawable.amp_button_background_pressed);
			// In the pressed layer list, layer 0 is the glow and layers 3 and 4 play the roles
			// that 2 and 3 play in the regular one.
			int pressedColorGlow = ColorService.getColorInt(pressedColor, PRESSED_GLOW_ALPHA);
			GradientDrawable glow = (GradientDrawable)pressedButton.getDrawable(0);
			glow.setColor(pressedColorGlow);
			GradientDrawable sides = (GradientDrawable) pressedButton.getDrawable(3);
			GradientDrawable mainButton = (GradientDrawable) pressedButton.getDrawable(4);
			setColors(pressedColor, sides, mainButton);
		}
		return pressedButton;
	}
	
	/**
	 * Set the colors for the Drawables of this button
	 * @param colorString - original color String
	 * @param sides - side drawables
	 * @param mainButton - main button drawable
	 */
	private void setColors(String colorString, GradientDrawable sides, GradientDrawable mainButton){
		// Sides and face get the same solid color, and the face also gets a 2 dp stroke of that
		// color at the shadow alpha, converted to pixels for the screen density.
		int solidPressedColor = ColorService.getColorInt(colorString);
		int pressedStrokeColor = ColorService.getColorInt(colorString, BUTTON_SHADOW_ALPHA);
		sides.setColor(solidPressedColor);
		mainButton.setColor(solidPressedColor);
		mainButton.setStroke((int)PxConverter.convertDpToPixel(STROKE_WIDTH), pressedStrokeColor);
	}
	
	/**
	 * Setup the text color of the button.
	 */
	private void setupTextColor(){
		String textColorString = LibraryApplication.getAppDomainSetting(BUTTON_TEXT_COLOR_ADS);
		String pressedTextColorString = LibraryApplication.getAppDomainSetting(BUTTON_PRESSED_TEXT_COLOR_ADS);
		setTextColor(textColorString, pressedTextColorString);
	}
	
	public void setTextColor(String textColorString, String pressedTextColorString){
		// A null pressed color falls back to the normal text color. A null normal color leaves the
		// text color untouched even if a pressed color is set.
		pressedTextColorString = (pressedTextColorString == null) ? textColorString : pressedTextColorString;
		
		if(textColorString != null){
			int buttonTextColor = ColorService.getColorInt(textColorString);
			int buttonPressedTextColor = ColorService.getColorInt(pressedTextColorString);
			
			// ColorStateList takes the first matching row, so pressed and focused share the
			// pressed color and the empty set is the default.
			ColorStateList textColor = new ColorStateList(new int[][]{
				    new int[]{android.R.attr.state_pressed}, // pressed
				    new int[]{android.R.attr.state_focused}, // focused
				    new int[0]  // default
				},
				new int[]{
				    buttonPressedTextColor,
				    buttonPressedTextColor,
				    buttonTextColor
			});
			setTextColor(textColor);
		}
	}
}
