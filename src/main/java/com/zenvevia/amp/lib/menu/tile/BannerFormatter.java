package com.zenvevia.amp.lib.menu.tile;

import com.zenvevia.amp.lib.item.Item;

/**
 * Tile settings of banner menus (one full-width tile per row), read from the menu item's Banner*
 * properties; banners keep a fixed height.
 */
public class BannerFormatter extends AbstractTileFormatter {

	public BannerFormatter(Item menuItem) {
		super(menuItem);
	}

	@Override
	public String getTitleHeightSettingName() {
		return "BannerTitleHeight";
	}

	@Override
	public int getTitleHeightDefault() {
		return 30;
	}

	@Override
	public String getAlignTitleTopSettingName() {
		return "BannerTitleLocation";
	}

	@Override
	public String getTitleLocationTopSetting() {
		return "top";
	}

	@Override
	public String getTitleBackgroundColorSettingName() {
		return "BannerTitleBackgroundColor";
	}

	@Override
	public String getTitleBackgroundColorDefault() {
		return "0,0,0,0.5";
	}

	@Override
	public String getTitleColorSettingName() {
		return "BannerTitleColor";
	}

	@Override
	public String getTitleColorDefault() {
		return "255,255,255";
	}

	@Override
	public String getTileSpacingSettingName() {
		return "BannerSpacing";
	}

	@Override
	public int getTileSpacingDefault() {
		return 4;
	}

	@Override
	public String getTileHeightSettingName() {
		return "BannerHeight";
	}

	@Override
	public int getTileHeightDefault() {
		return 100;
	}

	@Override
	public boolean useFixedHeight() {
		return true;
	}
}
