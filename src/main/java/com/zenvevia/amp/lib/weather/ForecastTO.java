/*
 * Holds the daily forecast entries and turns each entry's raw fields into display values: a
 * weekday name, rounded temperatures and the first icon.
 */
package com.zenvevia.amp.lib.weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Daily forecast as the weather server sends it:
 * {"list":[{"dt":seconds, "temp":{"min":..., "max":...}, "weather":[{"icon":"01d"}]}, ...]}.
 */
public class ForecastTO {

	private List<ForecastInfo> list;

	public List<ForecastInfo> getForecastInfo() {
		return list;
	}

	public static class ForecastInfo {
		private long dt;
		private Temp temp;
		private List<WeatherTO.Condition> weather;

		static class Temp {
			double min;
			double max;
		}

		/** Short day name, e.g. "Mon". */
		public String getFormattedWeekDay() {
			// dt is in seconds, so it is multiplied by 1000 for Date; the day name follows the
			// default locale and time zone.
			return new SimpleDateFormat("EEE").format(new Date(dt * 1000));
		}

		public int getMinTemperature() {
			// Math.round rounds halves up, so 21.5 becomes 22 and -0.5 becomes 0.
			return (int) Math.round(temp.min);
		}

		public int getMaxTemperature() {
			return (int) Math.round(temp.max);
		}

		public String getIcon() {
			return weather.get(0).icon;
		}
	}
}
