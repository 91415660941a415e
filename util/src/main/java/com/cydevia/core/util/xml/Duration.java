/*
 * Represents an ISO 8601 style duration with a sign, integer years, months, days, hours and
 * minutes, and fractional seconds. One constructor takes the parts directly. The other parses text
 * such as "-P1Y2MT3H4.5S" by splitting it at 'T' and reading number-unit pairs through readNumber
 * and readUnit, and any malformed input becomes DataFormatException. toString rebuilds the text
 * once and caches it, which holds because no field changes after construction.
 */
package com.cydevia.core.util.xml;

public class Duration {
	/**
	 * All parts are zero, so toString gives just "P".
	 */
	public static Duration ZERO = new Duration(false, 0, 0, 0, 0, 0, 0);

	private int years = 0;
	private int months = 0;
	private int days = 0;
	private int hours = 0;
	private int minutes = 0;
	private double seconds = 0.0;
	private boolean negative = false;
	private String string = null;

	private static final String TYPE_NAME = "duration";

	/** P[nY][nM][nD][T[nH][nM][nS]] */
	public Duration(boolean negative, int years, int months, int days, int hours, int minutes, double seconds) {
		this.negative = negative;
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/**
	 * Text shorter than three characters is rejected up front, since the shortest valid form, such
	 * as "P1Y", has three.
	 */
	public Duration(String duration) throws DataFormatException {
		if ((duration == null) || (duration.length() < 3)) {
			throw new DataFormatException(TYPE_NAME, duration);
		}
		String d = duration;

		if (duration.startsWith("-")) {
			negative = true;
			d = d.substring(1);
		}

		if (d.charAt(0) != 'P') {
			throw new DataFormatException(TYPE_NAME, duration);
		} else {
			d = d.substring(1);
		}

		String datePart;
		String timePart;
		// Splitting at the first 'T' is what lets 'M' mean months before it and minutes after it.
		int tidx = d.indexOf('T');
		if (tidx < 0) {
			datePart = d;
			timePart = "";
		} else {
			datePart = d.substring(0, tidx);
			timePart = d.substring(tidx + 1, d.length());
		}
		if ((datePart.length() == 0) && (timePart.length() == 0)) {
			throw new DataFormatException(TYPE_NAME, duration);
		}
		// Units must come in order and at most once each. For "P2D" the first unit read is D, so
		// the Y and M blocks are skipped, while "P1D2M" fails because nothing may follow D.
		if (datePart.length() > 0) {
			StringBuffer buff = new StringBuffer(datePart);
			String num = readNumber(buff, duration);
			char ch = readUnit(buff, duration, new char[] { 'Y', 'M', 'D' });
			if (ch == 'Y') {
				// readInt rejects a number with a dot, so only seconds may be fractional, and
				// "P1.5Y" throws.
				years = readInt(num, duration);
				if (buff.length() != 0) {
					num = readNumber(buff, duration);
					ch = readUnit(buff, duration, new char[] { 'M', 'D' });
				}
			}
			if (ch == 'M') {
				months = readInt(num, duration);
				if (buff.length() != 0) {
					num = readNumber(buff, duration);
					ch = readUnit(buff, duration, new char[] { 'D' });
				}
			}
			if (ch == 'D') {
				days = readInt(num, duration);
				if (buff.length() != 0) {
					throw new DataFormatException(TYPE_NAME, duration);
				}
			}
		}
		if (timePart.length() > 0) {
			StringBuffer buff = new StringBuffer(timePart);
			String num = readNumber(buff, duration);
			char ch = readUnit(buff, duration, new char[] { 'H', 'M', 'S' });
			if (ch == 'H') {
				hours = readInt(num, duration);
				if (buff.length() != 0) {
					num = readNumber(buff, duration);
					ch = readUnit(buff, duration, new char[] { 'M', 'S' });
				}
			}
			if (ch == 'M') {
				minutes = readInt(num, duration);
				if (buff.length() != 0) {
					num = readNumber(buff, duration);
					ch = readUnit(buff, duration, new char[] { 'S' });
				}
			}
			if (ch == 'S') {
				seconds = readDouble(num, duration);
				if (buff.length() != 0) {
					throw new DataFormatException(TYPE_NAME, duration);
				}
			}
		}
	}

	public int getYears() {
		return years;
	}

	public int getMonths() {
		return months;
	}

	public int getDays() {
		return days;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public double getSeconds() {
		return seconds;
	}

	public boolean isNegative() {
		return negative;
	}

	private static boolean isDigitOrDot(char ch) {
		switch (ch) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '.':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Consumes one character and returns it if it is acceptable. An empty buffer, as in "P15" with
	 * no unit, or any other character throws.
	 */
	private static char readUnit(StringBuffer buff, String duration, char[] acceptable) throws DataFormatException {
		if (buff.length() > 0) {
			char ch = buff.charAt(0);
			buff.deleteCharAt(0);
			for (char element : acceptable) {
				if (element == ch) { return ch; }
			}
		}
		throw new DataFormatException(TYPE_NAME, duration);
	}

	/**
	 * Takes the leading run of digits and dots, so a sign or letter first, as in "P-1Y", throws.
	 * The dots are checked later by readInt or readDouble.
	 */
	private static String readNumber(StringBuffer buff, String duration) throws DataFormatException {
		StringBuffer prefix = new StringBuffer();
		char ch;
		for (int i = 0; i < buff.length(); i++) {
			ch = buff.charAt(i);
			if (isDigitOrDot(ch)) {
				prefix.append(ch);
			} else {
				break;
			}
		}
		if (prefix.length() > 0) {
			buff.delete(0, prefix.length());
			return prefix.toString();
		} else {
			throw new DataFormatException(TYPE_NAME, duration);
		}
	}

	private static int readInt(String s, String duration) throws DataFormatException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Integer overflow, for example "P3000000000Y", also ends up here.
			throw new DataFormatException(TYPE_NAME, duration);
		}
	}

	private static double readDouble(String s, String duration) throws DataFormatException {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new DataFormatException(TYPE_NAME, duration);
		}
	}

	@Override
	public String toString() {
		if (string == null) {
			StringBuffer buff = new StringBuffer();
			if (negative) {
				buff.append("-");
			}
			buff.append("P");
			// Once any date part is nonzero, all three are written, so months 2 alone gives
			// "P0Y2M0D".
			if (years + months + days > 0) {
				buff.append(years + "Y");
				buff.append(months + "M");
				buff.append(days + "D");
			}
			if (hours + minutes + seconds > 0) {
				buff.append("T");
				buff.append(hours + "H");
				buff.append(minutes + "M");
				// Positive seconds print in Java double form, 1.5 as "1.5S" and 2 as "2.0S", while
				// zero prints "0S", so hours 1 alone gives "PT1H0M0S".
				if (seconds > 0) {
					buff.append(seconds + "S");
				} else {
					buff.append("0S");
				}
			}
			string = buff.toString();
		}
		return string;
	}
}
