// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    protected String description;
    protected String usageMessage;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        // A null description or usage stays null in this stub, unlike Bukkit, which fills in
        // defaults for both.
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = aliases != null ? aliases : new ArrayList<>();
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
}
