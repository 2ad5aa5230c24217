// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.configuration;

/** The text is not valid YAML, or its top level is not a map. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
