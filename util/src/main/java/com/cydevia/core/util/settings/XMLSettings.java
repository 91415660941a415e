/*
 * Holds one settings level in three insertion-ordered maps (plain values, string arrays, child
 * sections) and reads or writes them as a nested XML tree. Typed getters parse the stored strings
 * on each call; typed put methods store String.valueOf of the value. load parses the whole
 * document before clearing anything, then fills the maps from the root element, recursing into
 * nested section elements. save writes items, then lists, then child sections, indenting four
 * spaces per level.
 */
package com.cydevia.core.util.settings;

import com.cydevia.core.util.EscapeChars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ISettings kept as XML: a section element per settings object, with an item element per value and
 * a list element (of item elements) per array. Files are UTF-8.
 */
public class XMLSettings implements ISettings {

    /**
     * Both load and save use these names, so files already on disk load only while they stay the
     * same.
     */
    private static final String TAG_SECTION = "section";
    private static final String TAG_ITEM = "item";
    private static final String TAG_LIST = "list";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_VALUE = "value";

    @NotNull
    private String name;
    /**
     * A key may map to null: load stores it for an item with no value attribute, and save then
     * writes that item without one.
     */
    @NotNull
    private final Map<String, String> items = new LinkedHashMap<>();
    @NotNull
    private final Map<String, String[]> arrays = new LinkedHashMap<>();
    /**
     * Keyed by each section's name, so adding a section whose name is already present replaces the
     * old one while keeping its place in the order.
     */
    @NotNull
    private final Map<String, ISettings> sections = new LinkedHashMap<>();

    public XMLSettings(@NotNull String name) {
        this.name = name;
    }

    @Override
    public ISettings addNewSection(String sectionName) {
        XMLSettings section = new XMLSettings(sectionName);
        addSection(section);
        return section;
    }

    @Override
    public void addSection(ISettings settings) {
        sections.put(settings.getName(), settings);
    }

    @Override
    public String get(String key) {
        return items.get(key);
    }

    @Override
    public String[] getArray(String key) {
        // Returns the stored array itself, so changes made to it change these settings.
        return arrays.get(key);
    }

    @Override
    public String[] getArray(String key, String[] defaultValue) {
        String[] value = arrays.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = items.get(key);
        // Any text other than true, in any case, reads as false rather than the default; only a
        // missing key gives the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Override
    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return Boolean.parseBoolean(items.get(key));
    }

    @Override
    public double getDouble(String key) throws NumberFormatException {
        // A missing key throws NumberFormatException, as a value that does not parse does.
        return Double.parseDouble(getNumber(key));
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return parse(key, defaultValue, Double::valueOf);
    }

    @Override
    public float getFloat(String key) throws NumberFormatException {
        return Float.parseFloat(getNumber(key));
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return parse(key, defaultValue, Float::valueOf);
    }

    @Override
    public int getInt(String key) throws NumberFormatException {
        // Integer.parseInt accepts no fraction and no surrounding blanks, so 12.5 or " 12" throws,
        // while Double.parseDouble does skip surrounding blanks.
        return Integer.parseInt(getNumber(key));
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return parse(key, defaultValue, Integer::valueOf);
    }

    @Override
    public long getLong(String key) throws NumberFormatException {
        return Long.parseLong(getNumber(key));
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return parse(key, defaultValue, Long::valueOf);
    }

    @NotNull
    private <T> T parse(String key, @NotNull T defaultValue, @NotNull Function<String, T> parser) {
        try {
            // getNumber turns a missing key into NumberFormatException, so this one catch covers
            // both missing and unparsable values; for example getInt on a key holding 3.0 returns
            // the default.
            return parser.apply(getNumber(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A missing value does not parse either.
     */
    @NotNull
    private String getNumber(String key) {
        String value = items.get(key);
        if (value == null) {
            throw new NumberFormatException("No value for " + key);
        }
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ISettings getSection(String sectionName) {
        return sections.get(sectionName);
    }

    @Override
    public ISettings[] getSections() {
        // Sections come in the order their names were first added.
        return sections.values().toArray(new ISettings[0]);
    }

    /**
     * Replaces the name, values and sections by those read; XML that does not parse is an
     * IOException.
     */
    @Override
    public void load(Reader reader) throws IOException {
        Element root;
        try {
            // Parsing finishes before anything is cleared, so an invalid document leaves the
            // current contents as they were.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Invalid settings: " + e.getMessage(), e);
        }
        if (!TAG_SECTION.equals(root.getTagName())) {
            throw new IOException("Invalid settings: root element is " + root.getTagName());
        }
        items.clear();
        arrays.clear();
        sections.clear();
        load(root);
    }

    private void load(@NotNull Element element) {
        name = element.getAttribute(ATTR_NAME);
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (TAG_ITEM.equals(child.getTagName())) {
                    // A repeated key keeps the value of the later item. Elements other than item,
                    // list and section are skipped, as is all text.
                    items.put(child.getAttribute(ATTR_KEY), getValue(child));
                } else if (TAG_LIST.equals(child.getTagName())) {
                    List<String> values = new ArrayList<>();
                    for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
                        // Only item children count; any other element inside a list is skipped.
                        if (n instanceof Element && TAG_ITEM.equals(n.getNodeName())) {
                            values.add(getValue((Element) n));
                        }
                    }
                    arrays.put(child.getAttribute(ATTR_KEY), values.toArray(new String[0]));
                } else if (TAG_SECTION.equals(child.getTagName())) {
                    // The nested load reads the name, and the section is added only afterwards so
                    // that it is keyed by that name rather than the placeholder.
                    XMLSettings section = new XMLSettings("");
                    section.load(child);
                    addSection(section);
                }
            }
        }
    }

    @Nullable
    private static String getValue(@NotNull Element item) {
        // hasAttribute tells a missing value, read as null, from an empty one, which keeps null
        // values through a save and load.
        return item.hasAttribute(ATTR_VALUE) ? item.getAttribute(ATTR_VALUE) : null;
    }

    @Override
    public void load(String filePath) throws IOException {
        // Always read as UTF-8, matching save, and the file is closed even when loading fails.
        try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            load(reader);
        }
    }

    @Override
    public void put(String key, String[] value) {
        arrays.put(key, value);
    }

    @Override
    public void put(String key, double value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void put(String key, String value) {
        items.put(key, value);
    }

    @Override
    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    @Override
    public void save(Writer writer) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        save(writer, "");
        // The writer is flushed but left open; the caller closes it.
        writer.flush();
    }

    private void save(@NotNull Writer writer, @NotNull String indent) throws IOException {
        writer.write(indent + "<" + TAG_SECTION + attribute(ATTR_NAME, name) + ">\n");
        String inner = indent + "    ";
        for (Map.Entry<String, String> item : items.entrySet()) {
            writer.write(inner + "<" + TAG_ITEM + attribute(ATTR_KEY, item.getKey()) + attribute(ATTR_VALUE, item.getValue()) + "/>\n");
        }
        for (Map.Entry<String, String[]> array : arrays.entrySet()) {
            // An array stored as null is not written, so after a reload its key is absent.
            if (array.getValue() != null) {
                writer.write(inner + "<" + TAG_LIST + attribute(ATTR_KEY, array.getKey()) + ">\n");
                for (String value : array.getValue()) {
                    writer.write(inner + "    <" + TAG_ITEM + attribute(ATTR_VALUE, value) + "/>\n");
                }
                writer.write(inner + "</" + TAG_LIST + ">\n");
            }
        }
        for (ISettings section : sections.values()) {
            ((XMLSettings) section).save(writer, inner);
        }
        writer.write(indent + "</" + TAG_SECTION + ">\n");
    }

    @NotNull
    private static String attribute(@NotNull String attributeName, @Nullable String value) {
        // Line breaks and tabs become character references because an XML parser turns them into
        // spaces inside attribute values, so a value with a newline loads back unchanged. A null
        // value leaves the attribute out.
        return value == null ? "" : " " + attributeName + "=\"" + EscapeChars.forXML(value).replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;") + "\"";
    }

    @Override
    public void save(String filePath) throws IOException {
        // Written as UTF-8 to match the encoding named in the header; the file is closed even if
        // writing fails.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            save(writer);
        }
    }
}
