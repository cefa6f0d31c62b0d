// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphUser): the signed-in user.
package com.facebook.model;

import java.util.Map;

/**
 * There is no getId here, unlike the SDK, so the id is read through asMap.
 */
public interface GraphUser {
	String getName();

	Map<String, Object> asMap();
}
