package com.zenvevia.amp.lib.menu;

/**
 * One slide of a rotating image menu, read by gson from the "items" array of the
 * rotatingimagemenuconfiguration property: type "adunit" (data = ad unit id) or "applink"
 * (data = image URL, navigationUrl = internal://N).
 */
class Items {
	String type;
	String data;
	String navigationUrl;

	@Override
	public String toString() {
		return "Items [type=" + type + ", data=" + data + ", navigationUrl=" + navigationUrl + "]";
	}
}
