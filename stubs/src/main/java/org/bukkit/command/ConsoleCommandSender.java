// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
