// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.event;

/** Something that happened; PluginManager.callEvent passes it to the listeners. */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /** Plugins' events override this, as Bukkit requires; the stand-in keeps handlers in PluginManager. */
    public HandlerList getHandlers() { return HANDLERS; }
}
