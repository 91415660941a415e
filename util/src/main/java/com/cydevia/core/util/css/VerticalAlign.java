/*
 * Lists the top, middle and bottom alignment keywords, and turns an exact keyword string back into
 * its constant.
 */
package com.cydevia.core.util.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum VerticalAlign {

	TOP("top"), MIDDLE("middle"), BOTTOM("bottom");

	@NotNull
	private String value;

	private VerticalAlign(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	public String getValue() {
		return value;
	}

	@Nullable
	public static VerticalAlign parse(@Nullable String value) {
		for (VerticalAlign val : values()) {
			if (val.getValue().equals(value)) {
				return val;
			}
		}
		return null;
	}

}
