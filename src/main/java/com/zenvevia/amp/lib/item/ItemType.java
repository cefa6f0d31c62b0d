/*
 * Holds the fixed set of item type names as string constants and checks whether a given string
 * names one of them, ignoring letter case.
 */
package com.zenvevia.amp.lib.item;

/**
 * Only static members are declared, so callers use the constants and isValidType directly on the
 * class.
 */
public class ItemType {
	// Item types (alphabetical order)
	public static final String APP_LAUNCH = "applaunch";
	/**
	 * Every value is lowercase with no separators. isValidType depends on that: it lowercases only
	 * the input and then compares exactly, so a mixed-case constant could never match.
	 */
	public static final String CUSTOM_CONTENT_POINTER = "customcontentpointer";
	public static final String EVENT = "event";
	public static final String FORM = "form";
	public static final String FRIEND_FINDER = "friendfinder";
	public static final String HEADER = "header";
	public static final String KEYWORD_GROUP = "keywordgroup";
	public static final String LOCATION = "location";
	public static final String LOGIN_SCREEN = "loginscreen";
	public static final String MAP = "map";
	public static final String MEDIA = "media";
	public static final String MEMBER_CARD = "membercard";
	public static final String MENU = "menu";
	public static final String MY_SCHEDULE = "myschedule";
	public static final String NEAREST_LOCATION_FINDER = "nearestlocationfinder";
	public static final String PAGE = "page";
	public static final String POINT_OF_INTEREST = "pointofinterest";
	public static final String POSTCARD = "postcard";
	public static final String PROFILE = "profile";
	public static final String QR_CODE_SCANNER = "qrcodescanner";
	public static final String RSS_FEED = "rssfeed";
	public static final String SCHEDULE = "schedule";
	public static final String SCHEDULE_VIEW = "scheduleview";
	public static final String SCORE_CARD = "scorecard";
	public static final String SEARCH = "search";
	public static final String SETTINGS = "settings";
	public static final String SURVEY = "survey";
	public static final String TOUR = "tour";
	public static final String TWITTER = "twitter";
	public static final String URL = "url";
	public static final String WEATHER = "weather";

	/**
	 * Returns true when the argument, after lowercasing, equals one of the constants. For example
	 * "RssFeed" becomes "rssfeed" and matches RSS_FEED, while "rss_feed" or "rss feed" matches
	 * nothing and gives false.
	 */
	public static boolean isValidType(String itemType) {
		// A null argument throws NullPointerException here rather than returning false, so callers
		// must pass a non-null string. An empty string passes this line and then fails every
		// comparison.
		String itemTypeLowerCase = itemType.toLowerCase();
		// A type is valid only if it equals one of the constants in this chain, so each constant
		// declared above is also added here.
		if (itemTypeLowerCase.equals(APP_LAUNCH)
				|| itemTypeLowerCase.equals(CUSTOM_CONTENT_POINTER)
				|| itemTypeLowerCase.equals(EVENT)
				|| itemTypeLowerCase.equals(FORM)
				|| itemTypeLowerCase.equals(FRIEND_FINDER)
				|| itemTypeLowerCase.equals(HEADER)
				|| itemTypeLowerCase.equals(KEYWORD_GROUP)
				|| itemTypeLowerCase.equals(LOCATION)
				|| itemTypeLowerCase.equals(LOGIN_SCREEN)
				|| itemTypeLowerCase.equals(MAP)
				|| itemTypeLowerCase.equals(MEMBER_CARD)
				|| itemTypeLowerCase.equals(MEDIA)
				|| itemTypeLowerCase.equals(MENU)
				|| itemTypeLowerCase.equals(MY_SCHEDULE)
				|| itemTypeLowerCase.equals(NEAREST_LOCATION_FINDER)
				|| itemTypeLowerCase.equals(PAGE)
				|| itemTypeLowerCase.equals(POINT_OF_INTEREST)
				|| itemTypeLowerCase.equals(POSTCARD)
				|| itemTypeLowerCase.equals(PROFILE)
				|| itemTypeLowerCase.equals(QR_CODE_SCANNER)
				|| itemTypeLowerCase.equals(RSS_FEED)
				|| itemTypeLowerCase.equals(SCHEDULE)
				|| itemTypeLowerCase.equals(SCHEDULE_VIEW)
				|| itemTypeLowerCase.equals(SCORE_CARD)
				|| itemTypeLowerCase.equals(SEARCH)
				|| itemTypeLowerCase.equals(SETTINGS)
				|| itemTypeLowerCase.equals(SURVEY)
				|| itemTypeLowerCase.equals(TOUR)
				|| itemTypeLowerCase.equals(TWITTER)
				|| itemTypeLowerCase.equals(URL)
				|| itemTypeLowerCase.equals(WEATHER)) {
			// Reached on the first matching constant, since the || chain stops evaluating at that
			// point.
			return true;
		} else {
			// Also reached for whitespace-padded input such as " page", because nothing is trimmed
			// before comparing.
			return false;
		}
	}
}
