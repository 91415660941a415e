/*
 * Unchecked error whose message names the type and the unparseable input.
 */
package com.cydevia.core.util.xml;

public class DataFormatException extends RuntimeException {
	public DataFormatException(String typeName, String input) {
		super("Unparseable " + typeName + ": " + input);
	}
}
