package com.privalio.commands;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * A command registered at run time from the config, handing each call to its executor
 */
public class DynamicCommand extends Command {

    private final CommandExecutor executor;

    public DynamicCommand(String name, String description, String usageMessage, List<String> aliases, CommandExecutor executor) {
        super(name, description, usageMessage, aliases);
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
