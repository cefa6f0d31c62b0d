/*
 * Read-only holder for one key and value pair of the max-revisions answer; it has no setters.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * One entry of the max-revisions answer: {"Key":service name,"Value":highest revision}.
 */
public class MaxRevisionTO {
	private String key;
	private int value;

	public String getKey() {
		return key;
	}

	public int getValue() {
		return value;
	}
}
