// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();
    void kickPlayer(String message);
}
