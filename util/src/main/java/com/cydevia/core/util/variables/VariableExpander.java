/*
 * Replaces each "$[name]" placeholder in a string with the value from an IVariablesProvider.
 * expandVariables resets expanded and singleVariable on every call, so expanded() and
 * getSingleVariable() describe only the most recent call.
 */
package com.cydevia.core.util.variables;

public class VariableExpander {
	public interface IVariablesProvider {
		boolean isKnown(String variableName);
		String getValue(String variableName);
	}

	private IVariablesProvider variableProvider;
	private boolean expandUnknownVariables;
	private boolean expanded;
	private String singleVariable;

	public VariableExpander(IVariablesProvider variableProvider) {
		if (variableProvider == null) {
			throw new IllegalArgumentException("variableProvider is null");
		}
		this.variableProvider = variableProvider;
	}

	public void setExpandUnknownVariables(boolean expandUnknownVariables) {
		this.expandUnknownVariables = expandUnknownVariables;
	}

	public boolean expanded() {
		return this.expanded;
	}

	public String getSingleVariable()
	{
		return this.singleVariable;
	}

	public String expandVariables(String string) {
		expanded = false;
		singleVariable = null;
		if (string == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		int b = 0;
		int idx = 0;
		while ((idx = string.indexOf("$[", b)) != -1) {
			buf.append(string.substring(b, idx));
			// For "a\$[x]" the backslash is kept and "$[" is copied as text, so the output stays
			// "a\$[x]".
			if (idx > 0 && string.charAt(idx - 1) == '\\') {
				buf.append("$[");
				b = idx + 2;
				continue;
			}
			int e = string.indexOf(']', idx + 2);
			if (e == -1) {
				// An unclosed "$[" and everything after it are copied unchanged by the tail step.
				b = idx;
				break;
			}
			String varName = string.substring(idx + 2, e);
			if (variableProvider.isKnown(varName)) {
				String varValue = variableProvider.getValue(varName);
				if (varValue != null) {
					buf.append(varValue);
					expanded = true;
					// This holds only when the whole input is one placeholder, such as "$[a]",
					// where idx is 0 and e is 3.
					if (idx == 0 && e == string.length() - 1) {
						singleVariable = varName;
					}
				}
			} else {
				// When expandUnknownVariables is true, an unknown placeholder is removed from the
				// output. A known one whose value is null is removed in either mode and does not
				// set expanded.
				if (!expandUnknownVariables) {
					buf.append("$[" + varName + "]");
				}
			}
			b = e + 1;
		}
		if (b < string.length()) {
			buf.append(string.substring(b));
		}
		return buf.toString();
	}
}
