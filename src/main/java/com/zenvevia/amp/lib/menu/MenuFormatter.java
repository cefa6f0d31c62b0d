/*
 * Builds MenuSettings, a set of cell styling values for a menu's child rows, from string key/value
 * maps. getGlobalSettings reads the application-wide map from LibraryApplication under plain keys.
 * getMenuSettings reads the wrapped item's own extra properties under "children"-prefixed keys,
 * and loads them from the main database when the item carries none. Each key found with non-blank
 * text overwrites a default, so absent keys leave the MenuSettings defaults in place. Colors pass
 * through ColorService.getColorInt and sizes through Integer.parseInt.
 */
package com.zenvevia.amp.lib.menu;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.Map;

public class MenuFormatter {
	/**
	 * Item whose extra properties feed getMenuSettings; it may be null, and getMenuSettings then
	 * returns untouched defaults.
	 */
	private Item menuItem;


	private final String TAG = "MenuFormatter";	
	
	public MenuFormatter(Item menuItem) {
		this.menuItem = menuItem;
	}
	
	public MenuSettings getGlobalSettings() {
		Map<String, String> ieps = LibraryApplication.getAppDomainSettings();
		
		MenuSettings settings = new MenuSettings();
		
		// A null value, or one that is empty after trimming, is skipped and the field keeps null
		// or NOT_SET; an accepted value is stored untrimmed.
		String imagePath = ieps.get("cellbackgroundimage");
		if(imagePath != null && imagePath.trim().length() > 0) {
			settings.setChildrenBkgImagePath(imagePath);
		}
		
		String selectedImagePath = ieps.get("selectedcellbackgroundimage");
		if(imagePath != null && imagePath.trim().length() > 0) {
			settings.setChildrenSelectedBkgImagePath(selectedImagePath);
		}
		
		String txtColor = ieps.get("celltextcolor");
		if(txtColor != null && txtColor.trim().length() > 0) {
			// Color text becomes an int only through ColorService.getColorInt, and whatever that
			// returns is stored as is.
			settings.setChildrenTextColor(ColorService.getColorInt(txtColor));
		}
		
		String bkgColor = ieps.get("cellbackgroundcolor");
		if(bkgColor != null && bkgColor.trim().length() > 0) {
			settings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
		}
		
		String selectedBkgColor = ieps.get("selectedcellbackgroundcolor");
		if(selectedBkgColor != null && selectedBkgColor.trim().length() > 0) {
			settings.setChildrenSelectedBkgColor(ColorService.getColorInt(selectedBkgColor));
		}
		
		String height = ieps.get("rowheight");
		if(height != null && height.trim().length() > 0) {
			// Integer.parseInt does not trim, so "48" works but " 48" or "48dp" passes the blank
			// check and throws NumberFormatException, which aborts the whole call rather than
			// skipping this key.
			settings.setChildrenRowHeight(Integer.parseInt(height));
		}
		
		String menuIconWidth = ieps.get("menuiconwidth");
		if(menuIconWidth != null && menuIconWidth.trim().length() > 0) {
			settings.setChildrenMenuIconWidth(Integer.parseInt(menuIconWidth));
		}
		
		String discUrl = ieps.get("disclosureurl");
		if(discUrl != null && discUrl.trim().length() > 0) {
			settings.setChildrenDiscInd(discUrl);
		}
		
		String discWidth = ieps.get("disclosureiconwidth");
		if(discWidth != null && discWidth.trim().length() > 0) {
			settings.setChildrenDiscWidth(Integer.parseInt(discWidth));
		}
		
		// The same unprefixed "celltype" key is read here and in getMenuSettings.
		String cellType = ieps.get("celltype");
		if(cellType != null && cellType.trim().length() > 0) {
			settings.setCellType(cellType);
		}
		
		return settings;
	}
	
	public MenuSettings getMenuSettings() {
		// A new object is built on every call and nothing is cached, so each call re-reads the
		// maps and possibly the database.
		MenuSettings settings = new MenuSettings();
		if (menuItem != null) {
			Map<String, String> ieps = menuItem.getItemExtraProps();
			// An item whose extras are null or empty gets them fetched by id from the database; a
			// non-empty map is used as is, even if it lacks every styling key.
			if (ieps == null || ieps.size() == 0) {
				ieps = getItemExtraProperties(menuItem.getId());
			}
			
			// Item-level keys carry a "children" prefix, e.g. "childrenrowheight" instead of
			// "rowheight"; only the keys read below are applied from the item.
			String imagePath = ieps.get("childrencellbackgroundimage");
			if(imagePath != null && imagePath.trim().length() > 0) {
				settings.setChildrenBkgImagePath(imagePath);
			}
			String selectedImagePath = ieps.get("childrenselectedcellbackgroundimage");
			if(imagePath != null && imagePath.trim().length() > 0) {
				settings.setChildrenSelectedBkgImagePath(selectedImagePath);
			}
			
			String txtColor = ieps.get("childrencelltextcolor");
			if(txtColor != null && txtColor.trim().length() > 0) {
				settings.setChildrenTextColor(ColorService.getColorInt(txtColor));
			}
			
			String bkgColor = ieps.get("childrencellbackgroundcolor");
			if(bkgColor != null && bkgColor.trim().length() > 0) {
				settings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
			}
			
			String selectedBkgColor = ieps.get("childrenselectedcellbackgroundcolor");
			if(selectedBkgColor != null && selectedBkgColor.trim().length() > 0) {
				settings.setChildrenSelectedBkgColor(ColorService.getColorInt(selectedBkgColor));
			}
			
			String height = ieps.get("childrenrowheight");
			if(height != null && height.trim().length() > 0) {
				// Same parse rule as in getGlobalSettings: text that is not a plain integer throws
				// out of this method.
				settings.setChildrenRowHeight(Integer.parseInt(height));
			}
			
			String discUrl = ieps.get("childrendisclosureurl");
			if(discUrl != null && discUrl.trim().length() > 0) {
				settings.setChildrenDiscInd(discUrl);
			}
			
			String cellType = ieps.get("celltype");
			if(cellType != null && cellType.trim().length() > 0) {
				settings.setCellType(cellType);
			}
		}
		return settings;
	}
	
	/**
	 * Reads one item's extra properties from the main database while holding that database's lock.
	 */
	private Map<String, String> getItemExtraProperties(int id)
	{
		DatabaseService database = DatabaseManager.getMainDatabase();
		Map<String, String> iepMap = new HashMap<String, String>();
		
		try
		{
			// The lock call sits inside try, so the finally block runs unlock on every exit,
			// including when the read throws; the returned map replaces the empty HashMap created
			// above.
			database.lock();
			iepMap = database.getItemExtraProperties(id);
		}
		finally
		{
			database.unlock();
		}
		
		return iepMap;
	}
	
	/**
	 * Styling values for a list's child cells. Every int field starts at NOT_SET and every String
	 * at null, so a reader can tell which values a formatter method actually supplied; the setters
	 * only assign and do no validation.
	 */
	public static class MenuSettings
	{
		/**
		 * Initial value of each int field, kept until the matching setter runs; compare against it
		 * rather than 0, since a parsed size of 0 is stored as 0.
		 */
		public static final int NOT_SET = -124;
		
		//Other menu props
		private int childrenTextColor = NOT_SET, childrenBkgColor = NOT_SET,
			childrenSelectedBkgColor = NOT_SET, childrenRowHeight = NOT_SET,
			childrenDiscWidth = NOT_SET, childrenMenuIconWidth = NOT_SET;
		private String cellType, 
				childrenBkgImagePath, 
				childrenDiscInd,
				childrenSelectedBkgImagePath;

		public int getChildrenTextColor() {
			return childrenTextColor;
		}
		public void setChildrenTextColor(int childrenTextColor) {
			this.childrenTextColor = childrenTextColor;
		}
		public int getChildrenBkgColor() {
			return childrenBkgColor;
		}
		public void setChildrenBkgColor(int childrenBkgColor) {
			this.childrenBkgColor = childrenBkgColor;
		}
		public int getChildrenRowHeight() {
			return childrenRowHeight;
		}
		public int getChildrenDiscWidth() {
			return childrenDiscWidth;
		}
		public int getChildrenMenuIconWidth() {
			return childrenMenuIconWidth;
		}
		public void setChildrenRowHeight(int childrenRowHeight) {
			this.childrenRowHeight = childrenRowHeight;
		}
		public String getChildrenDiscInd() {
			return childrenDiscInd;
		}
		public void setChildrenDiscInd(String childrenDiscInd) {
			this.childrenDiscInd = childrenDiscInd;
		}
		public void setChildrenDiscWidth(int childrenDiscWidth) {
			this.childrenDiscWidth = childrenDiscWidth;
		}
		public void setChildrenMenuIconWidth(int childrenMenuIconWidth) {
			this.childrenMenuIconWidth = childrenMenuIconWidth;
		}
		public String getCellType() {
			return cellType;
		}
		public void setCellType(String cellType) {
			this.cellType = cellType;
		}
		public String getChildrenBkgImagePath() {
			return childrenBkgImagePath;
		}
		public void setChildrenBkgImagePath(String childrenBkgImagePath) {
			this.childrenBkgImagePath = childrenBkgImagePath;
		}
		@Override
		public String toString() {
			return "MenuSettings [childrenTextColor=" + childrenTextColor
					+ ", childrenBkgColor=" + childrenBkgColor
					+ ", childrenSelectedBkgColor=" + childrenSelectedBkgColor
					+ ", childrenRowHeight=" + childrenRowHeight
					+ ", childrenDiscInd=" + childrenDiscInd + ", cellType="
					+ cellType + ", childrenDiscWidth=" + childrenDiscWidth
					+ ", childrenMenuIconWidth=" + childrenMenuIconWidth
					+ ", childrenBkgImagePath=" + childrenBkgImagePath
					+ ", childrenSelectedBkgImagePath="
					+ childrenSelectedBkgImagePath + "]";
		}
		public int getChildrenSelectedBkgColor() {
			return childrenSelectedBkgColor;
		}
		public void setChildrenSelectedBkgColor(int childrenSelectedBkgColor) {
			this.childrenSelectedBkgColor = childrenSelectedBkgColor;
		}
		public String getChildrenSelectedBkgImagePath() {
			return childrenSelectedBkgImagePath;
		}
		public void setChildrenSelectedBkgImagePath(String imagePath) {
			this.childrenSelectedBkgImagePath = imagePath;
		}

		
	}
	
}
