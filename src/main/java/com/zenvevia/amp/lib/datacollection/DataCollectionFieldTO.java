/*
 * Carries one form field's description as parsed from JSON, together with the validators that
 * apply to it; the constructor builds a field that has no validators.
 */
package com.zenvevia.amp.lib.datacollection;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a data collection form, read with Gson from the "Fields" array of the formfields
 * JSON (upper-camel-case names: Type, Required, Name, Label, Values, Validators). Instances are
 * used as map keys by identity.
 */
public class DataCollectionFieldTO {
	private String type;
	private boolean required;
	private String name;
	private String label;
	/**
	 * Kept as one raw string; it is not split into choices here.
	 */
	private String values;
	private List<DataCollectionValidatorTO> validators;

	public DataCollectionFieldTO(String type, boolean required, String name, String label, String values) {
		this.type = type;
		this.required = required;
		this.name = name;
		this.label = label;
		this.values = values;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getValues() {
		return values;
	}

	/**
	 * A field without a "Validators" member gets an empty list, never null.
	 */
	public List<DataCollectionValidatorTO> getValidators() {
		// The empty list is created once and stored, so later calls return the same list and items
		// added to it stay with the field.
		if (validators == null) {
			validators = new ArrayList<DataCollectionValidatorTO>();
		}
		return validators;
	}
}
