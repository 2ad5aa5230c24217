/*
 * Carries the player name and the Discord id and tag of a removed link to Bukkit listeners. The
 * three values are set once in the constructor and are only read after that.
 */
package com.privalio.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called on the main thread when a Minecraft account is unlinked from its Discord account.
 */
public class PrivaLioUnlinkEvent extends Event {

    /**
     * The list is static, so all instances share one list of registered listeners, and getHandlers
     * and getHandlerList both return that same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerName;
    private final String discordId;
    private final String discordTag;

    public PrivaLioUnlinkEvent(String playerName, String discordId, String discordTag) {
        this.playerName = playerName;
        this.discordId = discordId;
        this.discordTag = discordTag;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDiscordId() {
        return discordId;
    }

    public String getDiscordTag() {
        return discordTag;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
