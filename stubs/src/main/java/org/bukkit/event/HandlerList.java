// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.event;

/** Each event class's handler list; the stand-in PluginManager keeps the handlers itself. */
public class HandlerList {
}
