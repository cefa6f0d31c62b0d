/*
 * Implemented by ImageManager; saveImage reports whether the fetch produced a file.
 */
package com.zenvevia.amp.lib.image;

import java.util.List;

/**
 * Saves images ahead of use and records the saved ones.
 */
public interface ImageService {
	public boolean saveImage(ImageManager.ImageUrl image);

	public void updateDbForSavedImages(List<ImageManager.ImageUrl> images);
}
