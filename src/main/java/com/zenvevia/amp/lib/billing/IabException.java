/*
 * A checked exception carrying the reason a billing call failed, such as an inventory query made
 * after dispose.
 */
package com.zenvevia.amp.lib.billing;

/**
 * A billing call that failed.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	public IabException(String message) {
		super(message);
	}
}
