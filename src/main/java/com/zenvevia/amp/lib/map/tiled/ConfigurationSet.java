/*
 * Describes one zoom level of a tiled image: its full pixel size and a file-name pattern that
 * getTileFile fills in for each tile.
 */
package com.zenvevia.amp.lib.map.tiled;

/**
 * One zoom level of a tiled image: its size in pixels and the pattern of its tile files, where
 * %zoom% is left for TiledScrollView and %row% and %col% take a tile's horizontal and vertical
 * index (the x and y of the "zoom-x-y" names the tile zip holds).
 */
public class ConfigurationSet {
	private final String pattern;
	private final int width;
	private final int height;

	public ConfigurationSet(String pattern, int width, int height) {
		this.pattern = pattern;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getTileFile(int zoom, int x, int y) {
		// Placeholders are replaced in order, x going into %row% and y into %col%: pattern
		// t/%zoom%_%row%_%col%.png with zoom 2, x 3, y 5 gives t/2_3_5.png.
		return pattern.replace("%zoom%", String.valueOf(zoom)).replace("%row%", String.valueOf(x)).replace("%col%", String.valueOf(y));
	}
}
