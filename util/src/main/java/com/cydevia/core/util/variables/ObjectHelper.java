/*
 * Converts an arbitrary object to a String, Integer, Byte, Long, Boolean or Float. A null input
 * yields the caller's default, and a value already of the wanted type is returned as is. Some
 * numeric types are cast, and anything else is parsed from its String.valueOf text, so the numeric
 * getters other than the two IfValid ones can throw NumberFormatException. The primitive getters
 * box their default and unwrap the result, while isLong and isInteger test text without throwing.
 */
package com.cydevia.core.util.variables;

import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectHelper {
	/**
	 * These are the digit counts of the maximum values, 19 for long and 10 for int. Any shorter
	 * text holds at most 18 or 9 digits, which cannot overflow, so only strings at least this long
	 * need a real parse.
	 */
	private static final int LONG_MAX_LENGTH = String.valueOf(Long.MAX_VALUE).length();
	private static final int INTEGER_MAX_LENGTH = String.valueOf(Integer.MAX_VALUE).length();

	private ObjectHelper() {
		/* Hidden. */
	}

	@Nullable
	public static String getString(@Nullable Object o, @Nullable String def) {
		if (o == null) {
			return def;
		} else if (o instanceof String) {
			return (String) o;
		}
		return String.valueOf(o);
	}

	@Nullable
	public static Integer getInteger(@Nullable Object o, @Nullable Integer def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Integer) {
			return (Integer) o;
		}
		if (o instanceof Long) {
			// long to int conversion - will take even last 32 bits
			return new Integer((int) getPLong(o, 0));
		}
		// Other types, such as a Short or a Double, are parsed from their text, so a Double 1.5 or
		// non-numeric text throws NumberFormatException rather than returning def.
		return Integer.valueOf(getString(o, null));
	}

	@SuppressWarnings("boxing")
	@Nullable
	public static Byte getByte(@Nullable Object o, @Nullable Byte def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Byte) {
			return (Byte) o;
		}
		if (o instanceof Integer) {
			// The cast keeps the low 8 bits, so an Integer 300 becomes 44 and 200 becomes -56.
			return new Byte((byte) getInt(o, 0));
		}
		if (o instanceof Long) {
			// long to int to byte conversion - will take even last 8 bits
			return new Byte((byte) getPLong(o, 0));
		}
		return Byte.valueOf(getString(o, null));
	}

	@Nullable
	public static Long getLong(@Nullable Object object, @Nullable Long def) {
		// Passing true lets a malformed string throw from Long.valueOf; getLongIfValid passes
		// false, so the same input, such as a Double 2.0 whose text is "2.0", yields def instead.
		Long value = tryGetLong(object, true);
		return value != null ? value : def;
	}

	@Nullable
	public static Long getLongIfValid(@Nullable Object object, @Nullable Long def) {
		Long value = tryGetLong(object, false);
		return value != null ? value : def;
	}

	@SuppressWarnings("boxing")
	@Nullable
	private static Long tryGetLong(@Nullable Object object, boolean failIfInvalid) {
		if (object != null) {
			if (object instanceof Long) {
				return (Long) object;
			}
			if (object instanceof Integer) {
				return new Long(getInt(object, 0));
			}
			String string = getString(object, null);
			if (!failIfInvalid && !isLong(string)) {
				return null;
			}
			return Long.valueOf(string);
		}
		return null;
	}

	public static boolean isLong(@Nullable String string) {
		if (string == null || string.isEmpty()) {
			return false;
		}
		if (string.length() >= LONG_MAX_LENGTH) {
			try {
				Long.parseLong(string);
				return true;
			} catch (@SuppressWarnings("unused") Exception e) {
				return false;
			}
		}
		return isWholeNumber(string);
	}

	public static boolean isInteger(@Nullable String string) {
		if (string == null || string.isEmpty()) {
			return false;
		}
		if (string.length() >= INTEGER_MAX_LENGTH) {
			try {
				Integer.parseInt(string);
				return true;
			} catch (@SuppressWarnings("unused") Exception e) {
				return false;
			}
		}
		return isWholeNumber(string);
	}

	/**
	 * Accepts an optional leading '+' or '-' followed by one or more characters that
	 * Character.isDigit accepts; a lone sign is rejected. Callers have already ruled out empty
	 * text, so charAt(0) always has a character to read.
	 */
	private static boolean isWholeNumber(@NotNull String string) {
		int start = 0;
		char firstChar = string.charAt(0);
		if (firstChar == '-' || firstChar == '+') {
			if (string.length() <= 1) {
				return false;
			}
			start++;
		}
		for (int idx = start; idx < string.length(); idx++) {
			if (!Character.isDigit(string.charAt(idx))) {
				return false;
			}
		}
		return true;
	}

	public static int getInt(@Nullable Object o, int def) {
		return ObjectUtils.notNull(getInteger(o, def)).intValue();
	}

	public static byte getPByte(@Nullable Object o, byte def) {
		return ObjectUtils.notNull(getByte(o, def)).byteValue();
	}

	public static long getPLong(@Nullable Object object, long def) {
		return ObjectUtils.notNull(getLong(object, def)).longValue();
	}

	public static long getPLongIfValid(@Nullable Object object, long def) {
		return ObjectUtils.notNull(getLongIfValid(object, def)).longValue();
	}

	@Nullable
	public static Boolean getBoolean(@Nullable Object o, @Nullable Boolean def) {
		if (o == null) {
			return def;
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		}
		// Boolean.valueOf gives true only for "true" in any letter case, so text such as "yes" or
		// "1" yields false, never def.
		return Boolean.valueOf(getString(o, null));
	}

	public static boolean getPBoolean(@Nullable Object o, boolean def) {
		return ObjectUtils.notNull(getBoolean(o, def)).booleanValue();
	}

	@SuppressWarnings("boxing")
	@Nullable
	public static Float getFloat(@Nullable Object o, @Nullable Float def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Float) {
			return (Float) o;
		} else if (o instanceof Number) {
			// Any other Number, such as a Double or a Long, goes through floatValue, which may
			// round; for example a Double 0.1 becomes the nearest float.
			return ((Number) o).floatValue();
		}
		return Float.valueOf(getString(o, null));
	}

	public static float getPFloat(@Nullable Object o, float def) {
		return ObjectUtils.notNull(getFloat(o, def)).floatValue();
	}
}
