/*
 * Tests XMLSettings, covering typed values, string arrays and nested sections. They are written
 * with save and read back with load into a fresh instance. It also checks fallbacks for missing or
 * unparsable values, and whether the value is returned or a NumberFormatException is thrown.
 * Finally it checks storage in a UTF-8 file, where truncated XML fails with an IOException.
 */
package com.cydevia.core.util.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedValuesArraysAndSectionsSurviveARoundTrip() throws Exception {
        // Saved under the name "Launcher" and loaded into an instance named "other". The name read
        // back must come from the document, not from the loading instance.
        XMLSettings settings = new XMLSettings("Launcher");
        settings.put("int", 42);
        settings.put("long", 1L << 40);
        settings.put("double", 2.5);
        settings.put("float", 1.5f);
        settings.put("flag", true);
        // Quotes, angle brackets, an ampersand and a newline all have to be escaped in the XML and
        // restored exactly.
        settings.put("text", "a \"quoted\" <value> & more\nsecond line");
        // The empty middle element must come back as its own empty entry, not be dropped.
        settings.put("list", new String[] { "x", "", "z & <z>" });
        // addNewSection returns the new section, so the chained calls build app containing inner
        // containing deep.
        settings.addNewSection("app").addNewSection("inner").put("deep", "yes");

        StringWriter out = new StringWriter();
        settings.save(out);
        ISettings read = new XMLSettings("other");
        read.load(new StringReader(out.toString()));

        assertEquals("Launcher", read.getName());
        assertEquals(42, read.getInt("int"));
        assertEquals(1L << 40, read.getLong("long"));
        assertEquals(2.5, read.getDouble("double"), 0.0);
        assertEquals(1.5f, read.getFloat("float"), 0.0f);
        assertTrue(read.getBoolean("flag"));
        assertEquals("a \"quoted\" <value> & more\nsecond line", read.get("text"));
        assertArrayEquals(new String[] { "x", "", "z & <z>" }, read.getArray("list"));
        assertEquals("yes", read.getSection("app").getSection("inner").get("deep"));
        // inner is nested under app, so only one top-level section is counted.
        assertEquals(1, read.getSections().length);
    }

    @Test
    public void missingOrBadValuesGiveDefaultsOrNumberFormatException() {
        XMLSettings settings = new XMLSettings("s");
        settings.put("text", "abc");
        // "abc" cannot be parsed as an int, so the default 7 is returned.
        assertEquals(7, settings.getInt("text", 7));
        assertEquals(8L, settings.getLong("missing", 8L));
        assertEquals(0.5, settings.getDouble("text", 0.5), 0.0);
        assertTrue(settings.getBoolean("missing", true));
        // Unlike the numeric getters, a present but non-boolean value yields false rather than the
        // default.
        assertFalse(settings.getBoolean("text", true));
        assertNull(settings.get("missing"));
        assertNull(settings.getArray("missing"));
        assertArrayEquals(new String[] { "d" }, settings.getArray("missing", new String[] { "d" }));
        assertNull(settings.getSection("missing"));
        try {
            // Without a default, a missing key is not returned as zero but raises
            // NumberFormatException, the same as an unparsable value.
            settings.getInt("missing");
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            settings.getFloat("text");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void filesAreUtf8AndABrokenFileIsAnIOException() throws Exception {
        File file = new File(tmp.getRoot(), "settings.xml");
        XMLSettings settings = new XMLSettings("s");
        // Non-ASCII letters show whether save and load use the same UTF-8 encoding.
        settings.put("name", "Žluťoučký kůň");
        settings.save(file.getPath());
        XMLSettings read = new XMLSettings("s");
        read.load(file.getPath());
        assertEquals("Žluťoučký kůň", read.get("name"));

        // Overwrites the file with XML cut off inside a tag, so loading it must fail with an
        // IOException.
        Files.write(file.toPath(), "<section name=\"s\"><item key=".getBytes());
        try {
            read.load(file.getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
