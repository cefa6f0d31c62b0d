/*
 * Wraps the platform mailto parser and exposes the recipient, copy, subject and body fields it
 * finds.
 */
package com.zenvevia.amp.lib.map.gps_map.share;

/**
 * A mailto: link read into its fields; the platform's MailTo does the parsing.
 */
public class MailTo {
	private final android.net.MailTo mailTo;

	private MailTo(android.net.MailTo mailTo) {
		this.mailTo = mailTo;
	}

	/**
	 * Parsing happens once here; each getter then reads from the parsed result.
	 */
	public static MailTo parse(String url) {
		return new MailTo(android.net.MailTo.parse(url));
	}

	public String getTo() {
		return mailTo.getTo();
	}

	public String getCc() {
		return mailTo.getCc();
	}

	public String getSubject() {
		return mailTo.getSubject();
	}

	public String getBody() {
		return mailTo.getBody();
	}
}
