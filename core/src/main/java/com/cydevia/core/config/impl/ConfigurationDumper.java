/*
 * Renders a configuration object as an indented text tree by reflection. The object's first
 * implemented interface supplies the methods: those whose return type name ends in Configuration
 * are recursed into by a new dumper indented two more spaces. The rest are invoked and printed as
 * name: value lines. Each level writes an empty line, its name, its properties, then its children,
 * with methods sorted by name ignoring case.
 */
package com.cydevia.core.config.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationDumper {

    @NotNull
    private static final Logger log = Logger.getLogger(ConfigurationDumper.class);

    @NotNull
    private final Object configuration;
    @NotNull
    private final StringBuilder builder = new StringBuilder();
    /**
     * Prefix for the name line; depth d is indented 2*d spaces.
     */
    @NotNull
    private final String indent;
    @NotNull
    private final String configurationName;

    public ConfigurationDumper(@NotNull Object configuration) {
        // The top level has no indent and takes its name from the object's type; nested dumpers
        // are named after their getter instead.
        this(configuration, "", getConfigurationName(configuration));
    }

    private ConfigurationDumper(@NotNull Object configuration, String indent, String configurationName) {
        this.configuration = configuration;
        this.indent = indent;
        this.configurationName = configurationName;
    }

    @NotNull
    public String dump() {
        try {
            // Example, for an object whose first interface is IConfiguration: an empty line,
            // IConfiguration, lines like   isWindows: 'false', then blocks headed   database and
            // so on.
            appendNewLine();
            appendConfigurationName(configurationName);
            appendProperties();
            appendSubconfigurations();
            return builder.toString();
        } catch (Exception e) {
            log.error("Dump failed", e);
        }
        return "Dump failed";
    }

    private void appendConfigurationName(@NotNull String configurationName) {
        builder.append(indent + configurationName);
        appendNewLine();
    }

    private void appendProperties() throws IllegalAccessException, InvocationTargetException {
        String subindent = indent + "  ";

        List<Method> propertyMethods = getPropertyMethods();
        for (Method propertyMethod : propertyMethods) {
            // Called with no arguments; null prints as null, a password or secret as '***', and any
            // other value as name: 'value'.
            Object returnValue = propertyMethod.invoke(configuration);
            builder.append(subindent + propertyMethod.getName() + ": ");
            if (returnValue != null && isSecret(propertyMethod)) {
                builder.append("'***'");
            } else if (returnValue != null) {
                builder.append("'" + returnValue + "'");
            } else {
                builder.append("null");
            }
            appendNewLine();
        }
    }

    private void appendSubconfigurations() throws Exception {
        String subindent = indent + "  ";
        List<Method> methods = getSubconfigurationMethods();
        for (Method method : methods) {
            Object returnValue = method.invoke(configuration);
            // The child block is named by the getter, e.g. database rather than
            // IDatabaseConfiguration. A null child dumps as Dump failed, because getInterface
            // calls getClass on it.
            builder.append(new ConfigurationDumper(returnValue, subindent, method.getName()).dump());
        }
    }

    private void appendNewLine() {
        builder.append(System.getProperty("line.separator"));
    }

    @NotNull
    private static String getConfigurationName(@NotNull Object configuration) {
        // Falls back to the concrete class when it implements no interface. Only the simple name
        // is kept: com.cydevia.core.config.IUiConfiguration gives IUiConfiguration.
        Class clazz = getInterface(configuration);
        if (clazz == null) {
            clazz = configuration.getClass();
        }

        String fullName = clazz.getName();
        int lastDot = fullName.lastIndexOf('.');
        return lastDot >= 0 ? fullName.substring(lastDot + 1) : fullName;
    }

    @NotNull
    private List<Method> getPropertyMethods() {
        return getConfigurationMethods(false);
    }

    @NotNull
    private List<Method> getSubconfigurationMethods() {
        return getConfigurationMethods(true);
    }

    @NotNull
    private List<Method> getConfigurationMethods(boolean subconfigurations) {
        List<Method> methods = new ArrayList<>();
        Class configurationInterface = getInterface(configuration);
        if (configurationInterface != null) {
            // getDeclaredMethods sees only this one interface, including default methods such as
            // isDefaultAuthMethod, but nothing from interfaces it extends.
            for (Method method : configurationInterface.getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    Class<?> returnType = method.getReturnType();
                    // One test splits the methods into two disjoint lists; primitive returns like
                    // boolean never end in Configuration, so they are always properties.
                    if (subconfigurations == isConfigurationClass(returnType)) {
                        methods.add(method);
                    }
                }
            }
        }

        // Reflection order is unspecified, so names are sorted ignoring case: in IConfiguration,
        // getWorkspaceDir comes before isWindows, then repo.
        Collections.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                return m1.getName().compareToIgnoreCase(m2.getName());
            }
        });
        return methods;
    }

    @Nullable
    private static Class getInterface(@NotNull Object configurationObject) {
        // getInterfaces lists only the interfaces a class declares itself, so a subclass that
        // declares none gets null and dumps its class name with no methods.
        Class[] interfaces = configurationObject.getClass().getInterfaces();
        return interfaces.length > 0 ? interfaces[0] : null;
    }

    private static boolean isSecret(@NotNull Method method) {
        // A case-insensitive substring test, so sharedSecret, dbPassword and systemUserPassword
        // are all masked.
        String name = method.getName().toLowerCase();
        return name.contains("password") || name.contains("secret");
    }

    private boolean isConfigurationClass(@NotNull Class<?> clazz) {
        // The test is on the full type name, so IListStyleProvider, lacking the suffix, prints as
        // a single value.
        return clazz.getName().endsWith("Configuration");
    }
}
