package com.cydevia.core.util.xml;

import java.util.Set;

/**
 * Every generated id is added to the given set, so the caller's set is mutated. Each counter only
 * grows, so ids already issued are skipped cheaply.
 */
public class DocumentPartIdGenerator {
	private Set<String> existingIds;
	private String kind;
	private int lastIdNumber;
	private int lastBlockNumber;
	private int lastMacroNumber;

	public DocumentPartIdGenerator(Set<String> existingIds, String kind) {
		super();
		this.existingIds = existingIds;
		this.kind = kind;
	}

	public String assignNewUniqueId(String id) {

		if (id != null && (id.startsWith("cydevia_wiki macro name=module-workitem") || id.startsWith("cydevia_wiki macro name=toc"))) {// work item and TOC macros keep their id
			return id;
		}

		String newId = null;

		// A null id gets a plain new id.
		if (id != null && id.startsWith("cydevia_editor_html_block")) {
			newId = assignNewHTMLBlockId();
		} else if (id != null && id.startsWith("cydevia_wiki macro name=")) {
			newId = assignNewMacroUID(id);
		} else {
			newId = assignNewPlainId();
		}
		existingIds.add(newId);
		return newId;
	}

	private String assignNewPlainId() {
		String newId;
		while (true) {
			newId = "cydevia_" + kind + "_" + lastIdNumber;
			lastIdNumber++;
			if (!existingIds.contains(newId)) {
				break;
			}
		}
		return newId;
	}

	private String assignNewHTMLBlockId() {
		String newId;
		while (true) {
			newId = "cydevia_editor_html_block_" + kind + "_" + lastBlockNumber;
			lastBlockNumber++;
			if (!existingIds.contains(newId)) {
				break;
			}
		}
		return newId;
	}

	/**
	 * Replaces the uid value, or appends a uid if there is none, and keeps the rest of the id.
	 * With kind "k", "cydevia_wiki macro name=x|uid=a|y" becomes "cydevia_wiki macro
	 * name=x|uid=k_0|y", and "cydevia_wiki macro name=x" becomes "cydevia_wiki macro
	 * name=x|uid=k_0".
	 */
	private String assignNewMacroUID(String id) {
		String prefix;
		String sufix;
		String uidStr = "uid=";
		int index = id.indexOf(uidStr);

		if (index < 0) {
			prefix = id;
			if (!prefix.endsWith("|")) {
				prefix += "|";
			}
			prefix += uidStr;
			sufix = "";
		} else {
			int startIndex = index + uidStr.length();
			prefix = id.substring(0, startIndex);
			int endIndex = id.indexOf('|', startIndex);
			sufix = endIndex < 0 ? "" : id.substring(endIndex);
		}

		String newId;
		while (true) {
			newId = prefix + kind + "_" + lastMacroNumber + sufix;
			lastMacroNumber++;
			if (!existingIds.contains(newId)) {
				break;
			}
		}
		return newId;
	}
}
