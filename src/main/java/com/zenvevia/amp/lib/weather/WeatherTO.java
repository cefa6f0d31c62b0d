/*
 * Holds the current weather and exposes the place name, the temperature rounded to a whole number,
 * and the first condition's description and icon.
 */
package com.zenvevia.amp.lib.weather;

import java.util.List;

/**
 * Current conditions as the weather server sends them:
 * {"name":..., "main":{"temp":...}, "weather":[{"description":..., "icon":"01d"}]}.
 */
public class WeatherTO {

	private String name;
	private Main main;
	private List<Condition> weather;

	static class Main {
		double temp;
	}

	static class Condition {
		String description;
		String icon;
	}

	public String getName() {
		return name;
	}

	public int getCurrentTemperature() {
		return (int) Math.round(main.temp);
	}

	public String getCurrentWeather() {
		// Only the first condition is used when the server sends several.
		return weather.get(0).description;
	}

	public String getIcon() {
		return weather.get(0).icon;
	}
}
