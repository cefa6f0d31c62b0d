package com.zenvevia.amp.lib.menu.tile;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.util.PxConverter;

/**
 * Tile settings of staggered tile menus, read from the menu item's Tile* properties. Tiles take
 * their image's height unless TileFixedHeight is true.
 */
public class TileFormatter extends AbstractTileFormatter {

	public TileFormatter(Item menuItem) {
		super(menuItem);
	}

	/**
	 * How far down the first column starts (TileOffset, dp), in pixels.
	 */
	public int getOffset() {
		int offset = SettingsManager.getIntegerSetting(getMenuItem().getItemExtraProps(), "TileOffset", 0);
		return (int) PxConverter.convertDpToPixel(offset);
	}

	@Override
	public String getTitleHeightSettingName() {
		return "TileTitleHeight";
	}

	@Override
	public int getTitleHeightDefault() {
		return 30;
	}

	@Override
	public String getAlignTitleTopSettingName() {
		return "TileTitleLocation";
	}

	@Override
	public String getTitleLocationTopSetting() {
		return "top";
	}

	@Override
	public String getTitleBackgroundColorSettingName() {
		return "TileTitleBackgroundColor";
	}

	@Override
	public String getTitleBackgroundColorDefault() {
		return "0,0,0,0.5";
	}

	@Override
	public String getTitleColorSettingName() {
		return "TileTitleColor";
	}

	@Override
	public String getTitleColorDefault() {
		return "255,255,255";
	}

	@Override
	public String getTileSpacingSettingName() {
		return "TileSpacing";
	}

	@Override
	public int getTileSpacingDefault() {
		return 4;
	}

	@Override
	public String getTileHeightSettingName() {
		return "TileHeight";
	}

	@Override
	public int getTileHeightDefault() {
		return 150;
	}

	@Override
	public boolean useFixedHeight() {
		return SettingsManager.getBooleanSetting(getMenuItem().getItemExtraProps(), "TileFixedHeight", false);
	}
}
