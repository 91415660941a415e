package com.cydevia.core.util.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A named settings object that holds typed name/value pairs and child sections, each of which is
 * itself an ISettings. It can be loaded from or saved to a reader, a writer or a file path. Each
 * typed getter has two forms. The one-argument form may throw NumberFormatException when a value
 * does not parse. The form with defaultValue returns that default on failure instead.
 */
public interface ISettings {

    /**
     * Add a new section
     *
     * @param name section name
     * @return new section
     */
    public ISettings addNewSection(String name);

    /**
     * Add a new settings object
     */
    public void addSection(ISettings settings);

    /**
     * Gets the named value as a string
     *
     * @param name name value
     * @return value associated with the name
     */
    public String get(String name);

    /**
     * Gets the named value as a array
     *
     * @param name name value
     * @return value associated with the name
     */
    public String[] getArray(String name);

    /**
     * Gets the named value as a array
     *
     * @param name name value
     * @param defaultValue the default value
     * @return value associated with the name
     */
    public String[] getArray(String name, String[] defaultValue);

    /**
     * Gets the named value as a boolean
     *
     * @param name name of value
     * @param defaultValue the default value
     * @return the boolean value
     */
    public boolean getBoolean(String name, boolean defaultValue);

    /**
     * Gets the named value as a boolean
     *
     * @param name name of value
     * @return the boolean value
     */
    public boolean getBoolean(String name);

    /**
     * Gets the named value as a double
     *
     * @param name name of value
     * @return parsed double
     * @throws NumberFormatException if value cannot be parsed as a double
     */
    public double getDouble(String name)
            throws NumberFormatException;

    /**
     * Gets the named value as a double
     *
     * @param name name of value
     * @param defaultValue default value to return if parsing fails
     * @return parsed double, defaultValue if parsing fails
     */
    public double getDouble(String name, double defaultValue);

    /**
     * Gets the named value as a float
     *
     * @param name name value
     * @return value associated with the name
     * @throws java.lang.NumberFormatException if parsing fails
     */
    public float getFloat(String name)
            throws NumberFormatException;

    /**
     * Gets the named value as a float
     *
     * @param name name value
     * @param defaultValue default value to use in case of failure
     * @return value associated with the name
     */
    public float getFloat(String name, float defaultValue);

    /**
     * Gets the named value as an int
     *
     * @param name name value
     * @return value associated with the name
     */
    public int getInt(String name)
            throws NumberFormatException;

    /**
     * Gets the named value as an int
     *
     * @param name name value
     * @param defaultValue default value to use in case of failure
     * @return value associated with the name
     */
    public int getInt(String name, int defaultValue);

    /**
     * Gets the named value as a long
     *
     * @param name name of value
     * @return parsed long
     * @throws NumberFormatException if name value could not be parsed as a long
     */
    public long getLong(String name)
            throws NumberFormatException;

    /**
     * Gets the named value as a long
     *
     * @param name name value
     * @param defaultValue default value to use in case of failure
     * @return value associated with the name
     */
    public long getLong(String name, long defaultValue);

    /**
     * Name of this settings object.
     */
    public String getName();

    /**
     * Returns a settings with given name if found.
     *
     * @param name name for section
     * @return the requested section
     */
    public ISettings getSection(String name);

    /**
     * Returns all sections held by this settings
     *
     * @return all sections held by this settings
     */
    public ISettings[] getSections();

    /**
     * Loads settings from <code>reader</code>.
     *
     * @param reader java.io.Reader
     */
    public void load(Reader reader)
            throws IOException;

    /**
     * Loads settings from the file named with <code>filePath</code>.
     *
     * @param filePath name settings file
     */
    public void load(String filePath)
            throws IOException;

    /**
     * Set the named property value as a string array
     *
     * @param name name for property
     * @param value values for property
     */
    public void put(String name, String[] value);

    /**
     * Set the named property value as a double
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, double value);

    /**
     * Set the named property value as a float
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, float value);

    /**
     * Set the named property value as an int
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, int value);

    /**
     * Set the named property value as a long
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, long value);

    /**
     * Set the named property value as a String
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, String value);

    /**
     * Set the named property value as a boolean
     *
     * @param name name for property
     * @param value value for property
     */
    public void put(String name, boolean value);

    /**
     * Saves this settings to <code>writer</code>.
     */
    public void save(Writer writer)
            throws IOException;

    /**
     * Saves this settings to a file named by <code>filePath</code>.
     *
     * @param filePath the path and name of the file to save this settings
     */
    public void save(String filePath)
            throws IOException;

}
