/*
 * Callback interface through which a Facebook post request reports its response text.
 */
package com.zenvevia.amp.lib.sn.facebook;

/**
 * Told when a Facebook post has finished; a null response means it failed.
 */
public interface FacebookPostListener
{
	public void finishedFacebookRequest(String response);
}
