/*
 * Reads tile and title layout values from a menu item's extra properties, with subclasses
 * supplying each setting's key and default. Numeric values are dp figures that are converted to
 * pixels before they are returned. Colors are setting strings turned into color ints by
 * ColorService. The title alignment is true only when the setting matches the subclass's top
 * value, ignoring case.
 */
package com.zenvevia.amp.lib.menu.tile;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.util.PxConverter;

public abstract class AbstractTileFormatter {

	private Item menuItem;

	public AbstractTileFormatter(Item menuItem) {
		super();
		this.menuItem = menuItem;
	}

	public Item getMenuItem() {
		return menuItem;
	}

	public abstract String getTitleHeightSettingName();

	public abstract int getTitleHeightDefault();

	/**
	 * A missing, blank or non-numeric setting falls back to the default. With the setting "abc"
	 * and a default of 30, 30 dp is converted. Parsing does not trim, so " 40" also falls back to
	 * the default.
	 */
	public int getTitleHeight() {
		String titleHeightString = SettingsManager.getStringSetting(
				menuItem.getItemExtraProps(), getTitleHeightSettingName());

		int textHeight = getTitleHeightDefault();
		if ((titleHeightString != null) && (titleHeightString.trim().length() > 0)) {
			try {
				textHeight = Integer.parseInt(titleHeightString);
			} catch (NumberFormatException nfe) {
				// do nothing
			}
		}
		return (int) PxConverter.convertDpToPixel(textHeight);
	}

	public abstract String getAlignTitleTopSettingName();

	public abstract String getTitleLocationTopSetting();

	public boolean alignTitleTop() {
		String titleLocation = SettingsManager.getStringSetting(
				menuItem.getItemExtraProps(), getAlignTitleTopSettingName());

		return ((titleLocation != null) && (titleLocation
				.equalsIgnoreCase(getTitleLocationTopSetting())));
	}

	public abstract String getTitleBackgroundColorSettingName();

	public abstract String getTitleBackgroundColorDefault();

	public int getTitleBackgroundColor() {
		String titleBackgroundColor = SettingsManager
				.getStringSetting(menuItem.getItemExtraProps(),
						getTitleBackgroundColorSettingName(),
						getTitleBackgroundColorDefault());
		return ColorService.getColorInt(titleBackgroundColor);
	}

	public abstract String getTitleColorSettingName();

	public abstract String getTitleColorDefault();

	public int getTitleColor() {
		String titleBackgroundColor = SettingsManager.getStringSetting(
				menuItem.getItemExtraProps(), getTitleColorSettingName(),
				getTitleColorDefault());
		return ColorService.getColorInt(titleBackgroundColor);
	}

	public abstract String getTileSpacingSettingName();
	public abstract int getTileSpacingDefault();

	/**
	 * Unlike the other getters, this reads the property straight from the item rather than through
	 * SettingsManager. The fallback and dp conversion work as in getTitleHeight.
	 */
	public int getTileSpacing() {
		String tileSpacingString = menuItem
				.getItemExtraProperty(getTileSpacingSettingName());

		int tileSpacing = getTileSpacingDefault();
		if ((tileSpacingString != null) && (tileSpacingString.trim().length() > 0)) {
			try {
				tileSpacing = Integer.parseInt(tileSpacingString);
			} catch (NumberFormatException nfe) {
				// do nothing
			}
		}
		return (int) PxConverter.convertDpToPixel(tileSpacing);
	}

	public abstract String getTileHeightSettingName();

	public abstract int getTileHeightDefault();

	/**
	 * Integer parsing and the default are left to SettingsManager.getIntegerSetting, and the
	 * result is converted from dp to pixels like the other sizes.
	 */
	public int getTileHeight() {
		int height = SettingsManager.getIntegerSetting(
				menuItem.getItemExtraProps(), getTileHeightSettingName(),
				getTileHeightDefault());
		return (int) PxConverter.convertDpToPixel(height);
	}

	public abstract boolean useFixedHeight();

}
