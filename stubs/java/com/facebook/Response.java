// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response): the answer of the stand-in
// Graph service to one request, an id for what was created or an error.
package com.facebook;

public class Response {
	private final String id;
	private final FacebookException error;

	Response(String id, FacebookException error) {
		this.id = id;
		this.error = error;
	}

	/** The id of the post created, or null. */
	public String getPostId() {
		return id;
	}

	/**
	 * Unlike the SDK, whose getError gives a FacebookRequestError, this gives a FacebookException.
	 */
	public FacebookException getError() {
		return error;
	}

	@Override
	public String toString() {
		return error == null ? "{Response: id=" + id + "}" : "{Response: error=" + error.getMessage() + "}";
	}
}
