/*
 * Read-only holder for a session response: a success flag, an error message and an integer data
 * value.
 */
package com.zenvevia.amp.lib.ff;

public class FriendSessionTO {
	private String errorMessage;
	private boolean success;
	private int data;
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	public boolean getSuccess(){
		return this.success;
	}
	
	public int getData(){
		return this.data;
	}
}
