// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands by label; plugins reach knownCommands by reflection, as on Paper. */
public class CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** Adds the name, the aliases and "prefix:name". */
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(name, command);
        for (String alias : command.getAliases()) knownCommands.put(alias.toLowerCase(Locale.ROOT), command);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        return true;
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs the command named by the first word; false when there is none. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
