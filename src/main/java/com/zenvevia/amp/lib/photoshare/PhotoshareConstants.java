/*
 * Request codes shared by the photo screens; the two values must differ so that onActivityResult
 * can tell a camera result from a gallery result.
 */
package com.zenvevia.amp.lib.photoshare;

/**
 * Request codes of the photo share screens: taking a photo with the camera app and choosing one
 * from the gallery.
 */
public interface PhotoshareConstants
{
	public static final int TAKE_PHOTO_REQUEST = 7701;
	public static final int CHOOSE_PHOTO_REQUEST = 7702;
}
