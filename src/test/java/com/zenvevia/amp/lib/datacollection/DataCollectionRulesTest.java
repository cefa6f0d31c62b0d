/*
 * Checks the data collection validation rules one at a time on a form built from field definitions
 * parsed from JSON. The required, numeric, range and email rules each refuse with their own title
 * and message. Each new value replaces the earlier one for the same field, so one form steps
 * through every case.
 */
package com.zenvevia.amp.lib.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;

import java.util.List;

public class DataCollectionRulesTest extends SocialTestCase {

	/**
	 * Set by the listener only when validation fails, and cleared before each run so an earlier
	 * refusal cannot carry over.
	 */
	private String refused;

	private String validate(DataCollectionForm form) {
		refused = null;
		boolean valid = form.validateData(new DataCollectionForm.FormSubmitListener() {
			public void onValidateError(String title, String message) {
				refused = title + ": " + message;
			}
		});
		// The boolean result and the listener must agree: a refusal always comes with false, and a
		// pass comes with no callback.
		assertEquals(valid, refused == null);
		return refused;
	}

	@Test
	public void requiredNumericRangeAndEmailRulesEachRefuseWithTheirMessage() {
		// UPPER_CAMEL_CASE maps the capitalised JSON keys onto the transfer object's lower camel
		// case fields.
		List<DataCollectionFieldTO> fields = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(
				"[{\"Type\":\"text\",\"Required\":true,\"Name\":\"Age\",\"Label\":\"Age\",\"Validators\":[{\"Type\":\"Numeric\"},"
						+ "{\"Type\":\"RangeValidator\",\"Min\":1,\"Max\":100}]},"
						+ "{\"Type\":\"text\",\"Name\":\"Email\",\"Label\":\"E-mail\",\"Validators\":[{\"Type\":\"emailvalidator\"}]}]",
				new TypeToken<List<DataCollectionFieldTO>>() {
				}.getType());
		DataCollectionFieldTO age = fields.get(0);
		DataCollectionFieldTO email = fields.get(1);
		DataCollectionForm form = new DataCollectionForm();
		form.init(72);
		form.addRequiredField(age);

		assertEquals("Missing field: Age is required.", validate(form));
		// A value of only whitespace still counts as missing rather than as not a number.
		form.addFormValue(age, "   ");
		assertEquals("Missing field: Age is required.", validate(form));
		form.addFormValue(age, "ten");
		assertEquals("Invalid entry: ten is not a number.", validate(form));
		form.addFormValue(age, "100.5");
		// 100.5 fails the range rule and not the numeric rule, so decimals parse. The bounds print
		// as doubles, 1.0 and 100.0. The next value, 100, passes, so the maximum is inclusive.
		assertEquals("Invalid entry: 100.5 must be between 1.0 and 100.0.", validate(form));
		form.addFormValue(age, "100");
		assertEquals(null, validate(form));
		// The email field was never added as required, yet a value given for it is still checked.
		form.addFormValue(email, "ann@");
		assertEquals("Invalid entry: Please enter a valid email address.", validate(form));
		form.addFormValue(email, "ann@example.com");
		assertTrue(validate(form) == null);
	}
}
