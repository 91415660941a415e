/*
 * Lists the sub, super and baseline vertical-align keywords, and maps an exact keyword string back
 * to its constant.
 */
package com.cydevia.core.util.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum SubSuperScript {

	SUB("sub"), SUPER("super"), BASELINE("baseline");

	@NotNull
	private String value;

	private SubSuperScript(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	public String getValue() {
		return value;
	}

	@Nullable
	public static SubSuperScript parse(@Nullable String value) {
		for (SubSuperScript val : values()) {
			if (val.getValue().equals(value)) {
				return val;
			}
		}
		return null;
	}

}
