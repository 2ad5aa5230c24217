// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
