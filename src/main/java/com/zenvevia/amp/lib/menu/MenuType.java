/*
 * Holds the string names of the menu types, such as grid, tile, accordion and gallery, plus the
 * setting key "menutype" under which a menu's type is stored.
 */
package com.zenvevia.amp.lib.menu;

public class MenuType
{
	public static final String TOUR = "tour";
	public static final String GRID = "grid";
	public static final String TILE = "tile";
	public static final String ACCORDION = "accordion";
	public static final String ROTATING_IMAGE = "rotatingimage";
	public static final String BANNER = "banner";
	public static final String TOGGLE = "toggle";
	public static final String IMAGE_MAP = "imagemap";
	public static final String GALLERY = "gallery";
	
	/** menu setting names... */
	public static final String MENU_TYPE_SETTING = "menutype";
}
