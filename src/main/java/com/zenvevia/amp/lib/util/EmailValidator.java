/*
 * Accepts a trimmed address made of a local part, @, dot-separated domain labels and a letter-only
 * top level of at least two characters; null fails.
 */
package com.zenvevia.amp.lib.util;

import java.util.regex.Pattern;

public class EmailValidator {
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isValidEmailAddress(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}
}
