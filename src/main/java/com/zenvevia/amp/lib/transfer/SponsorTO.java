/*
 * Holds one sponsor record and converts it to ContentValues whose keys are bracketed column names,
 * so a caller can write it as a database row. canonicalize lowercases the ad type and sizing mode,
 * and equals and hashCode cover all eight fields, so two records match only when every value,
 * revision included, is equal.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

public class SponsorTO implements ObjectTO{

	private long id;
	private String imageUrl;
	private String navigateUrl;
	private String adType;
	private String imageSizingMode;
	private boolean rotateOnPageTransition;
	private int timer;
	private int revision;
	
	@Override
	public String getRevisionName() {
		// The returned name is the "[Revision]" column key without its brackets.
		return "Revision";
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getRevision() {
		return revision;
	}

	@Override
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();

		// SQLite accepts square brackets as identifier quoting, so "[_id]" names the _id column.
		values.put("[_id]", id);
		values.put("[ImageUrl]", imageUrl);
		values.put("[NavigateUrl]", navigateUrl);
		values.put("[AdType]", adType);
		values.put("[ImageSizingMode]", imageSizingMode);
		// The flag is stored as the text "true" or "false", not as 1 or 0.
		values.put("[RotateOnPageTransition]", Boolean.toString(rotateOnPageTransition));
		values.put("[Timer]", timer);
		values.put("[Revision]", revision);
		
		return values;
	}
	
	@Override
	public void canonicalize() {
		// Both fields must be non-null here, or toLowerCase throws a NullPointerException; calling
		// this before equals makes "Banner" and "banner" compare equal.
		this.imageSizingMode = this.imageSizingMode.toLowerCase();
		this.adType = this.adType.toLowerCase();
	}

	@Override
	public void doExtraDbWork() {
		return;
	}

	@Override
	public String toString() {
		return "SponsorTO [id=" + id + ", imageUrl=" + imageUrl
				+ ", navigateUrl=" + navigateUrl + ", adType=" + adType
				+ ", imageSizingMode=" + imageSizingMode
				+ ", rotateOnPageTransition=" + rotateOnPageTransition
				+ ", timer=" + timer + ", revision=" + revision + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adType == null) ? 0 : adType.hashCode());
		// The 64-bit id is folded into 32 bits by XOR-ing its high and low halves; 1231 and 1237
		// below are the values Boolean.hashCode uses.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime
				* result
				+ ((imageSizingMode == null) ? 0 : imageSizingMode.hashCode());
		result = prime * result
				+ ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result
				+ ((navigateUrl == null) ? 0 : navigateUrl.hashCode());
		result = prime * result + revision;
		result = prime * result + (rotateOnPageTransition ? 1231 : 1237);
		result = prime * result + timer;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SponsorTO other = (SponsorTO) obj;
		if (adType == null) {
			if (other.adType != null)
				return false;
		} else if (!adType.equals(other.adType))
			return false;
		if (id != other.id)
			return false;
		if (imageSizingMode == null) {
			if (other.imageSizingMode != null)
				return false;
		} else if (!imageSizingMode.equals(other.imageSizingMode))
			return false;
		if (imageUrl == null) {
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (navigateUrl == null) {
			if (other.navigateUrl != null)
				return false;
		} else if (!navigateUrl.equals(other.navigateUrl))
			return false;
		if (revision != other.revision)
			return false;
		if (rotateOnPageTransition != other.rotateOnPageTransition)
			return false;
		if (timer != other.timer)
			return false;
		return true;
	}

	
}
