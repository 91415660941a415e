/*
 * Holds the declarations of an inline CSS style as an ordered list of property/value rules, read
 * from and written back to the "style" attribute of a DOM element. Parsing splits on ';' and
 * lowercases each property and, except for font-family, each value. It skips parts that are empty,
 * have no colon, or have an empty side.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class CSSStyle {
	public static class Rule {
		private String property;
		private String value;

		public Rule(String property, String value) {
			if (ObjectUtils.emptyString(property)) {
				throw new IllegalArgumentException("property is empty");
			}
			if (ObjectUtils.emptyString(value)) {
				throw new IllegalArgumentException("value is empty");
			}
			this.property = property;
			this.value = value;
		}

		public String getProperty() {
			return property;
		}

		public String getValue() {
			return value;
		}

		public static Rule parse(String rule) {
			rule = rule.trim();
			if (rule.startsWith(";")) {
				rule = rule.substring(1);
			}
			if (rule.endsWith(";")) {
				rule = rule.substring(0, rule.length() - 1);
			}
			if (rule.length() == 0) {
				return null;
			}
			// Only the first ':' separates the property from the value, so a value that itself
			// contains a colon keeps it.
			int idx = rule.indexOf(':');
			if (idx < 0) {
				return null;
			}
			String property = rule.substring(0, idx).trim().toLowerCase();
			String value = rule.substring(idx + 1, rule.length()).trim();
			if (!CASE_SENSITIVE_PROPERTIES.contains(property)) {
				value = value.toLowerCase();
			}
			if ((property.length() == 0) || (value.length() == 0)) {
				return null;
			}
			return new Rule(property, value);
		}
	}

	private static Collection<String> CASE_SENSITIVE_PROPERTIES = Arrays.asList("font-family");

	private List<Rule> rules;

	public CSSStyle(List<Rule> rules) {
		this.rules = new ArrayList<Rule>();
		if (rules != null) {
			this.rules.addAll(rules);
		}
	}

	public List<Rule> getRules() {
		return Collections.unmodifiableList(rules);
	}

	/**
	 * Properties are stored lowercase, so a lookup must pass the lowercase name to match.
	 */
	public Rule getRule(String property) {
		for (Rule r : rules) {
			if (r.property.equals(property)) {
				return r;
			}
		}
		return null;
	}

	public void removeRule(Rule rule) {
		// Rule does not override equals, so only the same Rule instance is removed, not one with
		// equal content.
		rules.remove(rule);
	}

	public void addNewRule(Rule rule) {
		for (Rule r : rules) {
			if (r.property.equals(rule.property)) {
				return;
			}
		}
		rules.add(rule);
	}

	public void setRule(Rule rule) {
		for (Iterator<Rule> it = rules.iterator(); it.hasNext();) {
			Rule r = it.next();
			if (r.property.equals(rule.property)) {
				it.remove();
			}
		}
		// Every rule with the same property is removed and the new one is appended, so that
		// property moves to the end of toStyleString output.
		rules.add(rule);
	}

	public String toStyleString() {
		StringBuilder s = new StringBuilder();
		for (Rule rule : rules) {
			s.append(rule.property + ": " + rule.value + ";");
		}
		return s.toString();
	}

	public static CSSStyle parse(String style) {
		List<Rule> rules = new ArrayList<Rule>();
		if (style != null) {
			for (String ruleStr : style.split(";")) {
				Rule rule = Rule.parse(ruleStr);
				if (rule != null) {
					rules.add(rule);
				}
			}
		}
		return new CSSStyle(rules);
	}

	public void saveToElement(Element element) {
		// With no rules, an existing style attribute on the element is left as it is rather than
		// removed.
		if (!getRules().isEmpty()) {
			element.setAttribute("style", toStyleString());
		}
	}

	public static CSSStyle loadFromElement(Element element) {
		// DOM getAttribute returns an empty string when the attribute is absent, and that parses
		// to a style with no rules.
		return parse(element.getAttribute("style"));
	}
}
