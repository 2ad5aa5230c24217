// Stand-in for the Paper server that hosts PrivaLio: loads plugins/, runs the main thread, and plays
// the players and the other plugins (Vault, PlaceholderAPI) from its console.
package com.privalio.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.permission.Permission;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    /** A player known to the server, online or not. */
    private final class StandInPlayer implements Player {
        private final UUID id;
        private final String name;
        volatile InetSocketAddress address;
        volatile boolean online, played, op;

        StandInPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return played; }
        @Override public InetSocketAddress getAddress() { return address; }
        /**
         * Only the op flag decides here, for every permission. On Bukkit, a player who is not an
         * operator still has the permissions that default to true and any granted through
         * attachments.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public void sendMessage(String message) { print("[to " + name + "] " + message); }
        @Override public void kickPlayer(String message) { kick(this, message); }
    }

    private static final String USAGE = "join <name> [address] | quit|op <name> | chat|as|papi <name> <text> | group <name> [groups]"
            + " | act <name> move|interact|break|place|click|drop|pickup|damage | stop | a console command";

    private final File dir;
    /** Read by plugins through reflection, as on Paper. */
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Scheduler scheduler = new Scheduler();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, List<String>> groups = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final Logger log = LogManager.getRootLogger();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { log.info(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private AbstractAppender appender;

    private StandInServer(File dir) {
        this.dir = dir;
    }

    /** Sets Bukkit's server, starts the main thread, presents Vault and PlaceholderAPI, loads plugins/*.jar. */
    public static StandInServer start(File serverDir) {
        StandInServer s = new StandInServer(serverDir);
        Bukkit.setServer(s);
        s.captureLog();
        s.scheduler.start();
        Plugin vault = () -> "Vault";
        s.pluginManager.addPlugin(vault);
        s.pluginManager.addPlugin(() -> "PlaceholderAPI");
        s.servicesManager.register(Permission.class, new Permission() {
            @Override
            public String[] getPlayerGroups(Player player) { return s.groupsOf(player).toArray(new String[0]); }

            @Override
            public boolean playerInGroup(Player player, String group) { return s.groupsOf(player).contains(group); }
        }, vault);
        File[] jars = new File(serverDir, "plugins").listFiles((d, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            try {
                s.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception e) {
                s.log.error("Could not load " + jar, e);
            }
        }
        s.log.info("Done. Console: " + USAGE);
        return s;
    }

    /** Loads the plugin that the loader's plugin.yml names, registers its commands and enables it. */
    public JavaPlugin enable(ClassLoader loader) {
        return scheduler.callOnMain(() -> {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                PluginDescriptionFile d = new PluginDescriptionFile(in);
                File data = new File(dir, "plugins/" + d.getName());
                data.mkdirs();
                JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
                plugin.init(this, d, data, loader);
                d.getCommands().forEach((name, props) -> {
                    Map<String, Object> p = props != null ? props : Map.of();
                    List<String> aliases = new ArrayList<>();
                    if (p.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
                    else if (p.get("aliases") != null) aliases.add(String.valueOf(p.get("aliases")));
                    commandMap.register(d.getName(), new PluginCommand(name, String.valueOf(p.getOrDefault("description", "")),
                            String.valueOf(p.getOrDefault("usage", "/" + name)), aliases, plugin));
                });
                log.info("Enabling " + d.getName() + " v" + d.getVersion());
                plugins.add(plugin);
                pluginManager.addPlugin(plugin);
                plugin.onEnable();
                return plugin;
            } catch (Exception e) {
                throw new IllegalStateException("Could not enable the plugin: " + e, e);
            }
        });
    }

    /** Handles one console line (a verb above or a console command) and returns when it is done. */
    public void console(String line) {
        String l = line.strip();
        String[] w = l.split(" +", 3);
        if (l.isEmpty()) return;
        if (l.equals("stop")) stop();
        else if (w[0].equals("chat")) CompletableFuture.runAsync(() -> handle(l, w), scheduler.async).join();
        else scheduler.callOnMain(() -> handle(l, w));
    }

    private Void handle(String line, String[] w) {
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                case "quit", "chat", "as", "act" -> {
                    StandInPlayer p = players.get(offlineId(w[1]));
                    if (p == null || !p.online) print(w[1] + " is not online");
                    else if (w[0].equals("quit")) quit(p);
                    else if (w[0].equals("chat")) chat(p, w[2]);
                    else if (w[0].equals("as")) as(p, w[2]);
                    else act(p, w[2]);
                }
                case "op" -> {
                    offline(w[1]).op = true;
                    log.info("Made " + w[1] + " a server operator");
                }
                case "group" -> {
                    groups.put(offlineId(w[1]), w.length > 2 ? List.of(w[2].split(" +")) : List.of());
                    log.info(w[1] + "'s groups: " + groups.get(offlineId(w[1])));
                }
                case "papi" -> print("[papi " + w[1] + "] " + PlaceholderAPI.setPlaceholders(offline(w[1]), w.length > 2 ? w[2] : ""));
                default -> {
                    ServerCommandEvent e = new ServerCommandEvent(console, line.startsWith("/") ? line.substring(1) : line);
                    pluginManager.callEvent(e);
                    if (!e.isCancelled()) dispatchCommand(console, e.getCommand());
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print(USAGE);
        } catch (RuntimeException e) {
            log.error("Error handling '" + line + "'", e);
        }
        return null;
    }

    private void join(String name, String address) {
        StandInPlayer p = offline(name);
        if (p.online) return;
        p.address = new InetSocketAddress(address, 50000);
        p.online = true;
        log.info(name + "[/" + address + "] joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        p.played = true;
    }

    private void quit(StandInPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        log.info(p.name + " left the game");
    }

    private void kick(StandInPlayer p, String reason) {
        scheduler.runOnMain(() -> {
            if (!p.online) return;
            print("[kick " + p.name + "] " + reason);
            quit(p);
        });
    }

    private void chat(StandInPlayer p, String message) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, message);
        pluginManager.callEvent(e);
        // The broadcast always uses the fixed form "<name> message" and ignores any format or
        // recipient set that listeners change on the event. Bukkit formats the line with the
        // event's format, the player's display name and the message, and sends it only to the
        // event's recipients.
        if (!e.isCancelled()) broadcastMessage("<" + p.name + "> " + e.getMessage());
    }

    private void as(StandInPlayer p, String commandLine) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, commandLine.startsWith("/") ? commandLine : "/" + commandLine);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return;
        log.info(p.name + " issued server command: " + e.getMessage());
        dispatchCommand(p, e.getMessage().substring(1));
    }

    private void act(StandInPlayer p, String action) {
        Location from = new Location(0, 64, 0);
        Event e = switch (action) {
            case "move" -> new PlayerMoveEvent(p, from, new Location(1, 64, 0));
            case "interact" -> new PlayerInteractEvent(p);
            case "break" -> new BlockBreakEvent(p);
            case "place" -> new BlockPlaceEvent(p);
            case "click" -> new InventoryClickEvent(p);
            case "drop" -> new PlayerDropItemEvent(p);
            case "pickup" -> new EntityPickupItemEvent(p);
            case "damage" -> new EntityDamageByEntityEvent(p, p);
            default -> throw new ArrayIndexOutOfBoundsException();
        };
        pluginManager.callEvent(e);
        boolean stayed = e instanceof PlayerMoveEvent m && m.getTo().getX() == from.getX() && m.getTo().getY() == from.getY()
                && m.getTo().getZ() == from.getZ();
        print("[act " + p.name + " " + action + "] " + (stayed || ((Cancellable) e).isCancelled() ? "cancelled" : "allowed"));
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer offline(String name) {
        return players.computeIfAbsent(offlineId(name), id -> new StandInPlayer(id, name));
    }

    private List<String> groupsOf(Player player) {
        return groups.getOrDefault(player.getUniqueId(), List.of());
    }

    /** Log lines go through log4j's root logger to stdout and into output(), as on Paper's console. */
    private void captureLog() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        PatternLayout layout = PatternLayout.newBuilder().withPattern("[%d{HH:mm:ss} %level]: %notEmpty{[%c] }%msg%n").build();
        appender = new AbstractAppender("StandInServer", null, layout, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) { print(layout.toSerializable(event).stripTrailing()); }
        };
        appender.start();
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        new ArrayList<>(root.getAppenders().keySet()).forEach(root::removeAppender);
        root.addAppender(appender, null, null);
        root.setLevel(Level.INFO);
        ctx.updateLoggers();
    }

    private void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Disables every plugin on the main thread, then stops the loop and the async pool. */
    public void stop() {
        if (appender == null) return;
        scheduler.callOnMain(() -> {
            for (JavaPlugin p : plugins) {
                log.info("Disabling " + p.getName());
                try {
                    p.onDisable();
                } catch (Throwable e) {
                    log.error("Error disabling " + p.getName(), e);
                }
            }
            plugins.clear();
            return null;
        });
        try {
            scheduler.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ctx.getConfiguration().getRootLogger().removeAppender(appender.getName());
        ctx.updateLoggers();
        appender = null;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        StandInServer server = start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) server.console(line);
        server.stop();
        System.exit(0);
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * Fixed at 20 here, whereas the real server reads its limit from its configuration.
     */
    @Override public int getMaxPlayers() { return 20; }
    /**
     * Paper returns three different averages, over the last 1, 5 and 15 minutes. Here all three
     * are the same figure, which Scheduler.tps works out from the last 100 ticks only.
     */
    @Override public double[] getTPS() { return new double[] {scheduler.tps(), scheduler.tps(), scheduler.tps()}; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null && p.online ? p : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null ? p : new StandInPlayer(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : offline(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return getOnlinePlayers().size();
    }

    /** Runs the command named by the line's first word (and the server's own say); an unknown one answers the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandLine.startsWith("say ")) {
            broadcastMessage("[" + sender.getName() + "] " + commandLine.substring(4));
            return true;
        }
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (RuntimeException e) {
            log.error("Unhandled exception executing '" + commandLine + "'", e);
            return false;
        }
        sender.sendMessage("Unknown command: " + commandLine.strip().split(" ")[0]);
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand c ? c : null;
    }
}
