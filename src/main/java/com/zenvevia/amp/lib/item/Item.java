/*
 * A plain data holder that ItemManager and LocationInfoManager fill from database rows. It is
 * serializable, but the location field is transient and comes back null. The copy constructor
 * makes new extra-property and sub-item collections, so changing a copy's collections leaves the
 * original alone. The AmpLocation object itself is shared between the copies.
 */
package com.zenvevia.amp.lib.item;

import com.zenvevia.amp.lib.map.AmpLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One content item (a row of the Item table) with its extra properties. Extra-property keys are kept
 * lower-cased, and lookups lower-case the key asked for, so callers may use any case.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String content;
	private String itemType;
	private String imageUrl;
	private String imageFileName;
	private String imageFolderName;
	private int imageId;
	/**
	 * Filled only when the building query selected ParentId; otherwise it stays 0.
	 */
	private int parentId;
	/** Row id of the ItemSubItem entry that placed this item in the tree */
	private int treeId;
	private boolean favorite;
	/**
	 * Never null: setItemExtraProps replaces it with a new map even when it is given null.
	 */
	private Map<String, String> itemExtraProps = new HashMap<String, String>();
	/**
	 * Child ids in the order addSubItem received them; duplicates are kept.
	 */
	private List<Integer> subItems = new ArrayList<Integer>();
	/**
	 * Transient, so it is null after deserialization and must be set again.
	 */
	private transient AmpLocation location;

	public Item() {
	}

	public Item(Item item) {
		this.id = item.id;
		this.name = item.name;
		this.content = item.content;
		this.itemType = item.itemType;
		this.imageUrl = item.imageUrl;
		this.imageFileName = item.imageFileName;
		this.imageFolderName = item.imageFolderName;
		this.imageId = item.imageId;
		this.parentId = item.parentId;
		this.treeId = item.treeId;
		this.favorite = item.favorite;
		this.itemExtraProps = new HashMap<String, String>(item.itemExtraProps);
		this.subItems = new ArrayList<Integer>(item.subItems);
		this.location = item.location;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public void setImageFolderName(String imageFolderName) {
		this.imageFolderName = imageFolderName;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getTreeId() {
		return treeId;
	}

	public void setTreeId(int treeId) {
		this.treeId = treeId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public AmpLocation getLocation() {
		return location;
	}

	public void setLocation(AmpLocation location) {
		this.location = location;
	}

	public void addSubItem(Integer subItemId) {
		subItems.add(subItemId);
	}

	/**
	 * Returns the live map, so a caller's changes show in the item. Keys put here directly are not
	 * lower-cased, and getItemExtraProperty will not find one that has upper-case letters.
	 */
	public Map<String, String> getItemExtraProps() {
		return itemExtraProps;
	}

	/** Keeps a copy whose keys are lower-cased. */
	public void setItemExtraProps(Map<String, String> props) {
		itemExtraProps = new HashMap<String, String>();
		if (props != null) {
			// A null key would throw here. When two keys differ only in case, the one iterated
			// later wins.
			for (Map.Entry<String, String> entry : props.entrySet())
				itemExtraProps.put(entry.getKey().toLowerCase(), entry.getValue());
		}
	}

	/** @return the value of the extra property, whatever the case of key, or null if the item has none */
	public String getItemExtraProperty(String key) {
		return key == null ? null : itemExtraProps.get(key.toLowerCase());
	}

	public boolean getItemExtraPropertyBool(String key, boolean defaultValue) {
		String value = getItemExtraProperty(key);
		// A missing value and a blank one both give the default.
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		value = value.trim();
		// Any other non-blank value, such as "false", "0" or "on", gives false rather than the
		// default.
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	@Override
	public String toString() {
		// Leaves out the content, images and extra properties.
		return "Item [id=" + id + ", name=" + name + ", itemType=" + itemType + "]";
	}
}
