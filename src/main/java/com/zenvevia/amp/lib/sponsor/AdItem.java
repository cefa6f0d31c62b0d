/*
 * Holds one sponsor ad's data: two ids, the image as a Drawable and as a URL, a name, the URL
 * opened on tap, display time and order, view and click counters, and two enum choices parsed from
 * text. The constructor sets only the identity, image and link fields. Type, sizing mode,
 * counters, timing and the rotate flag start at their Java defaults (null, 0 or false) until their
 * setters run. Every field except itemId can be changed after construction.
 */
package com.zenvevia.amp.lib.sponsor;

import android.graphics.drawable.Drawable;

public class AdItem
{
    public enum AdType
    {
        FULL_SCREEN, BANNER
    }

    public enum ImageSizingMode
    {
        SCALE_CROP, SCALE_FIT
    }

    private Drawable bannerImage;
    private String imageUrl;
    private String name;
    private int id;
    private int itemId;
    private AdType adType;
    private ImageSizingMode sizingMode;
    private boolean rotateOnPageTransition;
    private String navigateUrl; // A navigate url, where an ad will go when tapped
    private int displayTime;
    private int displayOrder;
	private int viewCount;
	private int clickCount;

    /**
     * itemId has no setter, so the value passed here stays for the object's life.
     */
    public AdItem(int id, int itemId, Drawable bannerImage, String imageUrl, String name, String navigateUrl)
    {
        this.id = id;
        this.itemId = itemId;
        this.bannerImage = bannerImage;
        this.imageUrl = imageUrl;
        this.name = name;
        this.navigateUrl = navigateUrl;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getNavigateUrl()
    {
        return navigateUrl;
    }

    public void setNavigateUrl(String navigateUrl)
    {
        this.navigateUrl = navigateUrl;
    }

    public Drawable getBannerImage()
    {
        return bannerImage;
    }

    public void setBannerImage(Drawable bannerImage)
    {
        this.bannerImage = bannerImage;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    public int getDisplayTime()
    {
        return displayTime;
    }

    public void setDisplayTime(int displayTime)
    {
        this.displayTime = displayTime;
    }

    public void setViewCount (int viewCount)
    {
    	this.viewCount = viewCount;
    }
    
    public int getViewCount ()
    {
    	return viewCount;
    }
    
    /**
     * Counters change by one with no bounds check. Decrementing a view count of 0 gives -1, and
     * incrementing past Integer.MAX_VALUE wraps to a negative int.
     */
    public void incrementViewCount ()
    {
    	viewCount++;
    }
    
    public void decrementViewCount ()
    {
    	viewCount--;
    }
    
    public void setClickCount (int clickCount)
    {
    	this.clickCount = clickCount;
    }
    
    public int getClickCount ()
    {
    	return clickCount;
    }
    
    public void incrementClickCount ()
    {
    	clickCount++;
    }
    
    public void decrementClickCount ()
    {
    	clickCount--;
    }
    
    /**
     * Returns null until setAdType has run, because the constructor leaves the type unset.
     */
    public AdType getAdType()
    {
        return adType;
    }

    /**
     * Parses the type text case-insensitively: "FullScreen" or "FULLSCREEN" gives FULL_SCREEN,
     * while "Banner", an empty string or any other text gives BANNER. A null argument throws
     * NullPointerException from the equalsIgnoreCase call.
     */
    public void setAdType(String adType)
    {
        if (adType.equalsIgnoreCase("FullScreen"))
            this.adType = AdType.FULL_SCREEN;
        else
        // default value is banner
            this.adType = AdType.BANNER;
    }

    public boolean isRotateOnPageTransition()
    {
        return rotateOnPageTransition;
    }

    public void setRotateOnPageTransition(boolean rotateOnPageTransition)
    {
        this.rotateOnPageTransition = rotateOnPageTransition;
    }

    /**
     * Also null until setSizingMode runs.
     */
    public ImageSizingMode getSizingMode()
    {
        return sizingMode;
    }

    /**
     * Same scheme as setAdType: only "ScaleToFit" in any letter case selects SCALE_FIT, all other
     * text selects SCALE_CROP, and null throws NullPointerException.
     */
    public void setSizingMode(String sizingMode)
    {
        if (sizingMode.equalsIgnoreCase("ScaleToFit"))
            this.sizingMode = ImageSizingMode.SCALE_FIT;
        else
        // default value is crop
            this.sizingMode = ImageSizingMode.SCALE_CROP;
    }

    public int getItemId()
    {
        return itemId;
    }
}
