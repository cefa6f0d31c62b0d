/*
 * Holds one validator's kind and numeric bounds; the fields are filled only by JSON parsing, and a
 * bound that is absent reads as 0.
 */
package com.zenvevia.amp.lib.datacollection;

/**
 * One validator of a form field, read with Gson from the "Validators" array of the formfields
 * JSON (upper-camel-case names: Type, Min, Max).
 */
public class DataCollectionValidatorTO {
	private String type;
	private double min;
	private double max;

	public String getType() {
		return type;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
