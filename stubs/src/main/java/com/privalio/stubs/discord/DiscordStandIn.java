// Stand-in for Discord: the HTTP API, the gateway and the users that PrivaLio's real JDA 5.6.1 talks to, with one
// guild from a world file. Only what PrivaLio uses. Each thing the bot or a webhook does prints one line.
package com.privalio.stubs.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

public class DiscordStandIn {
    /** A refusal answered the way Discord answers it: HTTP status, JSON error code and message. */
    static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final String[] ACTIVITIES = {"PLAYING", "STREAMING", "LISTENING", "WATCHING", "CUSTOM", "COMPETING"};
    private static final String[] OPTION_TYPES = {"", "subcommand", "group", "string", "integer", "boolean", "user",
            "channel", "role", "mentionable", "number", "attachment"};

    final String token, appId, guildId;
    private final JsonObject bot, guild;
    private final JsonArray roles;
    private final Map<String, JsonObject> users = new LinkedHashMap<>(), members = new LinkedHashMap<>(),
            channels = new LinkedHashMap<>(), dms = new HashMap<>(), webhooks = new LinkedHashMap<>(),
            interactions = new HashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    private final Map<String, JsonArray> commands = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private long lastId;
    private HttpServer http;
    private DiscordGateway gateway;

    private DiscordStandIn(JsonObject world) {
        JsonObject b = world.getAsJsonObject("bot");
        token = s(b, "token");
        appId = s(b, "application_id");
        bot = user(s(b, "id"), s(b, "username"), true);
        guild = world.getAsJsonObject("guild");
        guildId = s(guild, "id");
        roles = world.getAsJsonArray("roles");
        // Every role's color is forced to 0 whatever the world file gives, where Discord reports
        // each role's own color.
        for (JsonElement r : roles) r.getAsJsonObject().addProperty("color", 0);
        addMember(bot, b.getAsJsonArray("roles"));
        for (JsonElement e : world.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            addMember(user(s(m, "id"), s(m, "username"), false), m.getAsJsonArray("roles"));
        }
        int position = 0;
        for (JsonElement e : world.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            // Every guild channel becomes a text channel (type 0) with no permission overwrites,
            // whatever the world file says.
            ch.addProperty("type", 0);
            ch.addProperty("guild_id", guildId);
            ch.addProperty("position", position++);
            ch.add("permission_overwrites", new JsonArray());
            channels.put(s(ch, "id"), ch);
        }
        for (JsonElement e : world.getAsJsonArray("webhooks")) webhooks.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
    }

    /** Starts both servers on free loopback ports; the default world from the stubs jar when world is null. */
    public static DiscordStandIn start(Reader world) {
        try {
            if (world == null) {
                world = new InputStreamReader(DiscordStandIn.class.getResourceAsStream("/discord-world.json"), StandardCharsets.UTF_8);
            }
            DiscordStandIn d = new DiscordStandIn(JsonParser.parseReader(world).getAsJsonObject());
            d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            d.http.createContext("/", new DiscordRest(d));
            d.http.start();
            d.gateway = new DiscordGateway(d);
            d.gateway.begin();
            d.log("discord stand-in: discord.api-url " + d.apiUrl());
            d.log("discord stand-in: discord.gateway-url " + d.gatewayUrl());
            d.log("discord stand-in: discord.token " + d.token);
            for (JsonObject w : d.webhooks.values()) d.log("discord stand-in: webhook " + s(w, "name") + " " + d.webhookUrl(s(w, "id")));
            return d;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn d = start(args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8) : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) d.command(line);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    /** The execute URL of a world webhook, by name or id. */
    public String webhookUrl(String nameOrId) {
        for (JsonObject w : webhooks.values()) {
            if (nameOrId.equals(s(w, "name")) || nameOrId.equals(s(w, "id"))) {
                return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/" + s(w, "id") + "/" + s(w, "token");
            }
        }
        throw new IllegalArgumentException("no webhook " + nameOrId);
    }

    public List<String> output() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    public void stop() {
        http.stop(0);
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void log(String line) {
        synchronized (out) {
            out.add(line);
        }
        System.out.println(line);
    }

    // ---- The users: one console line each ----

    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            synchronized (this) {
                run(line.trim(), a);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log("error: missing arguments: " + line);
        } catch (RuntimeException e) {
            log("error: " + e.getMessage());
        }
    }

    private void run(String line, String[] a) {
        switch (a[0]) {
            case "say" -> {
                String[] w = line.split("\\s+", 4);
                JsonObject u = userArg(w[1]), body = new JsonObject();
                body.addProperty("content", w.length > 3 ? w[3] : "");
                post(channelFor(u, w[2]), u, body, 0, "message", true);
            }
            case "slash" -> {
                String[] w = line.split("\\s+", 5);
                JsonObject u = userArg(w[1]);
                slash(u, channelFor(u, w[2]), w[3], w.length > 4 ? w[4] : "");
            }
            case "click" -> {
                JsonObject u = userArg(a[1]), ch = null, m = null;
                for (Map.Entry<String, List<JsonObject>> e : messages.entrySet()) {
                    for (JsonObject x : e.getValue()) {
                        if (s(x, "id").equals(a[2])) {
                            m = x;
                            ch = channelFor(u, e.getKey());
                        }
                    }
                }
                if (m == null) throw new IllegalArgumentException("unknown message " + a[2]);
                if (buttons(m).stream().noneMatch(x -> a[3].equals(s(x, "custom_id")))) throw new IllegalArgumentException("message " + a[2] + " has no button " + a[3]);
                JsonObject data = new JsonObject();
                data.addProperty("custom_id", a[3]);
                data.addProperty("component_type", 2);
                log(tag(u) + " click " + where(ch) + " msg=" + a[2] + " button=" + a[3]);
                interact(3, u, ch, data, m);
            }
            case "submit" -> {
                String[] w = line.split("\\s+", 5);
                JsonObject u = userArg(w[1]), ch = channelFor(u, w[2]), data = new JsonObject();
                JsonArray rows = new JsonArray();
                StringBuilder shown = new StringBuilder();
                for (Map.Entry<String, String> e : pairs(w.length > 4 ? w[4] : "", null).entrySet()) {
                    JsonObject input = new JsonObject(), row = new JsonObject();
                    input.addProperty("type", 4);
                    input.addProperty("custom_id", e.getKey());
                    input.addProperty("value", e.getValue());
                    row.addProperty("type", 1);
                    row.add("components", new JsonArray());
                    row.getAsJsonArray("components").add(input);
                    rows.add(row);
                    shown.append(' ').append(e.getKey()).append('=').append(q(e.getValue()));
                }
                data.addProperty("custom_id", w[3]);
                data.add("components", rows);
                log(tag(u) + " submit " + where(ch) + " modal=" + w[3] + shown);
                interact(5, u, ch, data, null);
            }
            case "boost" -> {
                JsonObject u = userArg(a[1]);
                String since = Instant.now().toString();
                member(a[1]).addProperty("premium_since", since);
                log(tag(u) + " boost since=" + since);
                memberUpdate(a[1]);
                post(channels.get(s(guild, "system_channel_id")), u, new JsonObject(), 8, "message", true);
            }
            case "show" -> show(channels.get(a[1]), a[1]);
            case "dms" -> show(dms.get(s(userArg(a[1]), "id")), "dm with " + a[1]);
            case "roles" -> {
                JsonObject m = member(a[1]);
                StringJoiner names = new StringJoiner(", ").setEmptyValue("none");
                for (JsonElement r : m.getAsJsonArray("roles")) names.add(r.getAsString() + " " + s(role(r.getAsString()), "name"));
                String since = s(m, "premium_since");
                log("roles " + tag(m.getAsJsonObject("user")) + ": " + names + (since != null ? " boosting-since=" + since : ""));
            }
            default -> throw new IllegalArgumentException("unknown verb " + a[0]
                    + " (say, slash, click, submit, boost, show, roles, dms)");
        }
    }

    private void slash(JsonObject u, JsonObject ch, String name, String rest) {
        JsonObject cmd = null;
        for (String scope : new String[]{ch.has("guild_id") ? guildId : "", "global"}) {
            for (JsonElement e : commands.getOrDefault(scope, new JsonArray())) {
                if (cmd == null && name.equals(s(e.getAsJsonObject(), "name"))) cmd = e.getAsJsonObject();
            }
        }
        if (cmd == null) throw new IllegalArgumentException("no registered command /" + name);
        Set<String> names = new HashSet<>();
        for (JsonElement e : arr(cmd, "options")) names.add(s(e.getAsJsonObject(), "name"));
        Map<String, String> given = pairs(rest, names);
        JsonArray options = new JsonArray();
        JsonObject data = new JsonObject(), resolved = new JsonObject(), resolvedUsers = new JsonObject(), resolvedMembers = new JsonObject();
        for (JsonElement e : arr(cmd, "options")) {
            JsonObject decl = e.getAsJsonObject();
            String n = s(decl, "name"), v = given.get(n);
            if (v == null) {
                if (decl.has("required") && decl.get("required").getAsBoolean()) throw new IllegalArgumentException("/" + name + " needs " + n + "=...");
                continue;
            }
            int type = decl.get("type").getAsInt();
            JsonObject option = new JsonObject();
            option.addProperty("name", n);
            option.addProperty("type", type);
            // Only user options (type 6) get resolved entries; channel, role, mentionable and
            // attachment options go as bare strings without the resolved data Discord adds, and
            // subcommand options are not nested as Discord nests them.
            if (type == 6) {
                resolvedUsers.add(v, userArg(v));
                if (members.containsKey(v)) resolvedMembers.add(v, memberJson(v, false));
            }
            if (type == 4) option.addProperty("value", Long.parseLong(v));
            else if (type == 5) option.addProperty("value", Boolean.parseBoolean(v));
            else if (type == 10) option.addProperty("value", Double.parseDouble(v));
            else option.addProperty("value", v);
            options.add(option);
        }
        resolved.add("users", resolvedUsers);
        resolved.add("members", resolvedMembers);
        data.addProperty("id", s(cmd, "id"));
        data.addProperty("name", name);
        data.addProperty("type", 1);
        data.add("options", options);
        data.add("resolved", resolved);
        if (cmd.has("guild_id")) data.addProperty("guild_id", guildId);
        log(tag(u) + " slash " + where(ch) + " /" + name + (rest.isEmpty() ? "" : " " + rest));
        interact(2, u, ch, data, null);
    }

    /** name=value words; a word without '=' (or, for a command, with an undeclared name) continues the value. */
    private static Map<String, String> pairs(String rest, Set<String> names) {
        Map<String, String> map = new LinkedHashMap<>();
        String key = null;
        for (String word : rest.isBlank() ? new String[0] : rest.trim().split(" +")) {
            int i = word.indexOf('=');
            if (i > 0 && (names == null || names.contains(word.substring(0, i)))) {
                key = word.substring(0, i);
                map.put(key, word.substring(i + 1));
            } else if (key != null) {
                map.put(key, map.get(key) + " " + word);
            } else {
                throw new IllegalArgumentException("expected a known name=value, got " + word);
            }
        }
        return map;
    }

    private void interact(int type, JsonObject u, JsonObject ch, JsonObject data, JsonObject message) {
        String id = newId(), itoken = "interaction-token-" + id, uid = s(u, "id");
        JsonObject i = new JsonObject(), owners = new JsonObject(), context = new JsonObject();
        i.addProperty("id", id);
        i.addProperty("application_id", appId);
        i.addProperty("type", type);
        i.addProperty("token", itoken);
        i.addProperty("version", 1);
        i.addProperty("channel_id", s(ch, "id"));
        // The locale is always en-US, and app_permissions, guild_locale and the member's
        // permissions are never set, though Discord sends the user's own locale, app_permissions
        // and, in a guild, guild_locale and the member's permissions.
        i.addProperty("locale", "en-US");
        owners.addProperty("0", guildId);
        i.add("authorizing_integration_owners", owners);
        if (ch.has("guild_id")) {
            JsonObject g = new JsonObject();
            g.addProperty("id", guildId);
            i.add("guild", g);
            i.addProperty("guild_id", guildId);
            i.addProperty("context", 0);
            i.add("channel", ch);
            i.add("member", memberJson(uid, true));
        } else {
            // In the bot's DM the channel's recipient is the bot itself, as Discord sends it
            JsonObject c = new JsonObject();
            c.addProperty("id", s(ch, "id"));
            c.addProperty("type", 1);
            c.add("recipients", new JsonArray());
            c.getAsJsonArray("recipients").add(bot);
            i.addProperty("context", 1);
            i.add("channel", c);
            i.add("user", u);
        }
        i.add("data", data);
        if (message != null) {
            i.add("message", message);
            context.addProperty("message_id", s(message, "id"));
        }
        context.addProperty("channel_id", s(ch, "id"));
        context.addProperty("user_id", uid);
        // Interaction tokens never expire here and the same token can be answered any number of
        // times, where Discord wants one initial callback within three seconds, refuses a second
        // with 40060 and keeps the token usable for fifteen minutes.
        interactions.put(itoken, context);
        gateway.dispatch("INTERACTION_CREATE", i);
    }

    private void show(JsonObject ch, String what) {
        if (ch == null) {
            log("show " + what + ": none");
            return;
        }
        List<JsonObject> list = messages.getOrDefault(s(ch, "id"), List.of());
        log("show " + where(ch) + " messages=" + list.size());
        for (JsonObject m : list) log("show " + where(ch) + " msg=" + s(m, "id") + " by " + who(m) + describe(m));
    }

    // ---- The gateway ----

    synchronized void identify(WebSocket conn, JsonObject d) {
        if (!token.equals(s(d, "token"))) {
            log("gateway refused identify: wrong token (close 4004)");
            conn.close(4004, "Authentication failed.");
            return;
        }
        JsonObject ready = new JsonObject(), partial = new JsonObject(), app = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", bot);
        partial.addProperty("id", guildId);
        partial.addProperty("unavailable", true);
        ready.add("guilds", new JsonArray());
        ready.getAsJsonArray("guilds").add(partial);
        ready.addProperty("session_id", "session-" + newId());
        ready.addProperty("resume_gateway_url", gatewayUrl());
        ready.add("private_channels", new JsonArray());
        app.addProperty("id", appId);
        app.addProperty("flags", 0);
        ready.add("application", app);
        gateway.send(conn, 0, ready, "READY");

        JsonObject g = guild.deepCopy();
        for (String k : new String[]{"threads", "guild_scheduled_events", "emojis", "stickers", "voice_states", "presences", "features"}) {
            g.add(k, new JsonArray());
        }
        g.add("roles", roles);
        g.add("channels", new JsonArray());
        for (JsonObject ch : channels.values()) if (ch.has("guild_id")) g.getAsJsonArray("channels").add(ch);
        g.add("members", new JsonArray());
        // All members go into GUILD_CREATE whatever the intents or large_threshold in identify,
        // both of which limit the members Discord sends.
        for (JsonObject m : members.values()) g.getAsJsonArray("members").add(m);
        g.addProperty("member_count", members.size());
        g.addProperty("unavailable", false);
        g.addProperty("afk_timeout", 300);
        gateway.send(conn, 0, g, "GUILD_CREATE");
        ((DiscordGateway.Session) conn.getAttachment()).ready = true;
        log("gateway ready: bot " + s(bot, "id") + " " + s(bot, "username") + " in guild " + guildId);
        if (d.has("presence")) presence(d.getAsJsonObject("presence"));
    }

    synchronized void presence(JsonObject p) {
        String activity = "none";
        for (JsonElement e : arr(p, "activities")) {
            JsonObject a = e.getAsJsonObject();
            activity = ACTIVITIES[a.get("type").getAsInt()] + " " + q(s(a, "name"));
        }
        log("bot presence status=" + s(p, "status") + " activity=" + activity);
    }

    /** Request guild members (op 8): all of them, or those in user_ids. */
    synchronized void chunk(WebSocket conn, JsonObject r) {
        Set<String> ids = new HashSet<>();
        if (r.has("user_ids")) {
            JsonElement e = r.get("user_ids");
            for (JsonElement id : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) ids.add(id.getAsString());
        }
        JsonObject c = new JsonObject();
        c.addProperty("guild_id", guildId);
        c.add("members", new JsonArray());
        // Query, limit and presences in the request are ignored, so with no user_ids every member
        // comes back in one chunk, where Discord matches query against usernames, honours limit
        // and sends at most 1000 members per chunk.
        for (String id : members.keySet()) if (ids.isEmpty() || ids.contains(id)) c.getAsJsonArray("members").add(members.get(id));
        c.addProperty("chunk_index", 0);
        c.addProperty("chunk_count", 1);
        if (r.has("nonce")) c.add("nonce", r.get("nonce"));
        gateway.send(conn, 0, c, "GUILD_MEMBERS_CHUNK");
    }

    private void memberUpdate(String uid) {
        JsonObject d = memberJson(uid, true);
        d.addProperty("guild_id", guildId);
        gateway.dispatch("GUILD_MEMBER_UPDATE", d);
    }

    // ---- The HTTP API ----

    synchronized JsonElement rest(String method, String path, JsonElement body, Map<String, String> query) {
        String[] p = path.split("/");
        JsonObject b = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (method.equals("GET") && path.equals("users/@me")) return bot;
        if (method.equals("POST") && path.equals("users/@me/channels")) return openDm(s(b, "recipient_id"));
        if (method.equals("PUT") && p[0].equals("applications")) return putCommands(p.length > 3 ? p[3] : "global", body.getAsJsonArray());
        if (method.equals("POST") && p[0].equals("interactions") && p.length == 4) return callback(p[2], b);
        if (method.equals("POST") && p[0].equals("webhooks") && p.length == 3) {
            if (!p[1].equals(appId)) return webhook(p[1], p[2], b, "true".equals(query.get("wait")));
            JsonObject context = interaction(p[2]);
            return post(channels.get(s(context, "channel_id")), bot, b, 0,
                    "followup user=" + s(context, "user_id") + " ephemeral=" + ephemeral(b), !ephemeral(b));
        }
        // The guild id in the path is not checked, and role changes need no permission or
        // role-position check, where Discord answers 10004 Unknown Guild or 50013 Missing
        // Permissions.
        if (p[0].equals("guilds") && p.length >= 4 && p[2].equals("members")) {
            JsonObject m = member(p[3]);
            if (method.equals("GET") && p.length == 4) return memberJson(p[3], true);
            if (p.length == 6 && p[4].equals("roles")) {
                JsonObject role = role(p[5]);
                JsonArray list = m.getAsJsonArray("roles");
                boolean add = method.equals("PUT");
                list.remove(new JsonPrimitive(p[5]));
                if (add) list.add(p[5]);
                log("bot role-" + (add ? "added" : "removed") + " user=" + p[3] + " " + s(m.getAsJsonObject("user"), "username")
                        + " role=" + p[5] + " " + s(role, "name"));
                memberUpdate(p[3]);
                return null;
            }
        }
        if (p[0].equals("channels") && p.length >= 3 && p[2].equals("messages")) {
            JsonObject ch = channels.get(p[1]);
            if (ch == null) throw new Fail(404, 10003, "Unknown Channel");
            List<JsonObject> list = messages.computeIfAbsent(p[1], k -> new ArrayList<>());
            if (p.length == 3 && method.equals("POST")) return post(ch, bot, b, b.has("message_reference") ? 19 : 0, "message", true);
            if (p.length == 3 && method.equals("GET")) {
                // The limit is not clamped and after and around are ignored, where Discord accepts
                // a limit of 1 to 100 and pages by any of before, after or around.
                int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
                long before = Long.parseLong(query.getOrDefault("before", Long.toString(Long.MAX_VALUE)));
                JsonArray page = new JsonArray();
                for (int i = list.size() - 1; i >= 0 && page.size() < limit; i--) {
                    if (Long.parseLong(s(list.get(i), "id")) < before) page.add(list.get(i));
                }
                return page;
            }
            // Any number of ids is accepted and unknown ids are skipped, where Discord needs 2 to
            // 100 ids of messages no older than two weeks; no MESSAGE_DELETE_BULK is dispatched
            // either.
            if (p.length == 4 && p[3].equals("bulk-delete")) {
                Set<String> ids = new HashSet<>();
                for (JsonElement e : arr(b, "messages")) ids.add(e.getAsString());
                list.removeIf(m -> ids.contains(s(m, "id")));
                log("bot bulk-deleted " + where(ch) + " msgs=" + String.join(",", new TreeSet<>(ids)));
                return null;
            }
            JsonObject m = list.stream().filter(x -> s(x, "id").equals(p[3])).findFirst()
                    .orElseThrow(() -> new Fail(404, 10008, "Unknown Message"));
            if (p.length == 4 && method.equals("GET")) return m;
            if (p.length == 4 && method.equals("DELETE")) {
                // No MESSAGE_DELETE event is dispatched, unlike Discord.
                list.remove(m);
                log("bot deleted " + where(ch) + " msg=" + p[3]);
                return null;
            }
            // No MESSAGE_REACTION_ADD event is dispatched, unlike Discord.
            if (p.length == 7 && p[4].equals("reactions") && method.equals("PUT")) {
                boolean known = false;
                for (JsonElement r : arr(m, "reactions")) known |= p[5].equals(s(r.getAsJsonObject().getAsJsonObject("emoji"), "name"));
                if (!known) {
                    JsonObject r = new JsonObject(), emoji = new JsonObject();
                    emoji.addProperty("name", p[5]);
                    r.add("emoji", emoji);
                    r.addProperty("count", 1);
                    r.addProperty("me", true);
                    m.getAsJsonArray("reactions").add(r);
                }
                log("bot reaction " + where(ch) + " msg=" + p[3] + " emoji=" + p[5]);
                return null;
            }
        }
        // Any other route or method, such as editing a message or a member, ends here with 404,
        // though Discord serves it.
        throw new Fail(404, 0, "404: Not Found");
    }

    private JsonObject openDm(String uid) {
        JsonObject u = users.get(uid);
        if (u == null || u == bot) throw new Fail(404, 10013, "Unknown User");
        JsonObject ch = dms.get(uid);
        if (ch == null) {
            ch = new JsonObject();
            ch.addProperty("id", newId());
            ch.addProperty("type", 1);
            ch.add("recipients", new JsonArray());
            ch.getAsJsonArray("recipients").add(u);
            dms.put(uid, ch);
            channels.put(s(ch, "id"), ch);
            log("bot opened-dm " + where(ch));
        }
        return ch;
    }

    private JsonArray putCommands(String scope, JsonArray list) {
        StringJoiner shown = new StringJoiner(", ").setEmptyValue("none");
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("id", newId());
            c.addProperty("application_id", appId);
            if (!scope.equals("global")) c.addProperty("guild_id", scope);
            StringJoiner options = new StringJoiner(" ", "(", ")").setEmptyValue("");
            for (JsonElement o : arr(c, "options")) {
                JsonObject op = o.getAsJsonObject();
                boolean required = op.has("required") && op.get("required").getAsBoolean();
                options.add(s(op, "name") + ":" + OPTION_TYPES[op.get("type").getAsInt()] + (required ? "!" : ""));
            }
            shown.add("/" + s(c, "name") + options);
        }
        commands.put(scope, list);
        log("bot commands " + (scope.equals("global") ? "global" : "guild=" + scope) + ": " + shown);
        return list;
    }

    private JsonElement callback(String itoken, JsonObject b) {
        JsonObject context = interaction(itoken), data = b.has("data") ? b.getAsJsonObject("data") : new JsonObject();
        JsonObject ch = channels.get(s(context, "channel_id"));
        String who = " user=" + s(context, "user_id");
        switch (b.get("type").getAsInt()) {
            case 4 -> post(ch, bot, data, 0, "interaction-reply" + who + " ephemeral=" + ephemeral(data), !ephemeral(data));
            case 5 -> log("bot interaction-defer " + where(ch) + who + " ephemeral=" + ephemeral(data));
            case 6 -> log("bot interaction-defer-update " + where(ch) + who);
            // The message is changed in place with no MESSAGE_UPDATE dispatched and no
            // edited_timestamp set, unlike Discord.
            case 7 -> {
                String id = s(context, "message_id");
                JsonObject m = null;
                for (JsonObject x : messages.getOrDefault(s(ch, "id"), List.of())) if (s(x, "id").equals(id)) m = x;
                if (m == null) throw new Fail(404, 10008, "Unknown Message");
                for (String k : new String[]{"content", "embeds", "components"}) if (data.has(k)) m.add(k, data.get(k).deepCopy());
                for (JsonElement e : arr(m, "embeds")) e.getAsJsonObject().addProperty("type", "rich");
                log("bot interaction-update " + where(ch) + who + " msg=" + id + describe(m));
            }
            case 9 -> {
                StringJoiner inputs = new StringJoiner(",");
                for (JsonElement row : arr(data, "components")) {
                    for (JsonElement input : arr(row.getAsJsonObject(), "components")) inputs.add(s(input.getAsJsonObject(), "custom_id"));
                }
                log("bot modal " + where(ch) + who + " id=" + s(data, "custom_id") + " title=" + q(s(data, "title")) + " inputs=" + inputs);
            }
            default -> throw new Fail(400, 50035, "Invalid Form Body");
        }
        return null;
    }

    private JsonObject webhook(String id, String wtoken, JsonObject b, boolean wait) {
        JsonObject w = webhooks.get(id);
        if (w == null) throw new Fail(404, 10015, "Unknown Webhook");
        if (!wtoken.equals(s(w, "token"))) throw new Fail(401, 50027, "Invalid Webhook Token");
        b.addProperty("webhook_id", id);
        JsonObject m = post(channels.get(s(w, "channel_id")), user(id, b.has("username") ? s(b, "username") : s(w, "name"), true),
                b, 0, "message", true);
        return wait ? m : null;
    }

    /** Creates a message: kept in its channel and dispatched unless ephemeral, and printed. */
    private JsonObject post(JsonObject ch, JsonObject author, JsonObject data, int type, String verb, boolean keep) {
        JsonObject m = new JsonObject();
        String content = data.has("content") && !data.get("content").isJsonNull() ? data.get("content").getAsString() : "";
        JsonArray embeds = data.has("embeds") ? data.getAsJsonArray("embeds").deepCopy() : new JsonArray();
        if (content.length() > 2000) throw new Fail(400, 50035, "Invalid Form Body (content longer than 2000)");
        if (type != 8 && content.isEmpty() && embeds.isEmpty()) throw new Fail(400, 50006, "Cannot send an empty message");
        for (JsonElement e : embeds) e.getAsJsonObject().addProperty("type", "rich");
        m.addProperty("id", newId());
        m.addProperty("type", type);
        m.addProperty("channel_id", s(ch, "id"));
        if (ch.has("guild_id")) m.addProperty("guild_id", guildId);
        m.add("author", author);
        m.addProperty("content", content);
        m.add("embeds", embeds);
        m.add("components", data.has("components") ? data.get("components").deepCopy() : new JsonArray());
        // Mentions, mention_roles and attachments always stay empty, where Discord fills them from
        // the content and the uploaded files.
        for (String k : new String[]{"attachments", "mentions", "mention_roles", "reactions"}) m.add(k, new JsonArray());
        m.addProperty("timestamp", Instant.now().toString());
        m.addProperty("flags", data.has("flags") ? data.get("flags").getAsInt() : 0);
        for (String k : new String[]{"webhook_id", "message_reference"}) if (data.has(k)) m.add(k, data.get(k));
        String reply = m.has("message_reference") ? " reply-to=" + s(m.getAsJsonObject("message_reference"), "message_id") : "";
        log(who(m) + " " + verb + " " + where(ch) + " msg=" + s(m, "id") + (type != 0 ? " type=" + type : "") + reply + describe(m));
        if (keep) {
            messages.computeIfAbsent(s(ch, "id"), k -> new ArrayList<>()).add(m);
            JsonObject event = m.deepCopy();
            if (ch.has("guild_id") && !m.has("webhook_id") && members.containsKey(s(author, "id"))) {
                event.add("member", memberJson(s(author, "id"), false));
            }
            gateway.dispatch("MESSAGE_CREATE", event);
        }
        return m;
    }

    // ---- Lookups and printing ----

    private JsonObject interaction(String itoken) {
        JsonObject context = interactions.get(itoken);
        if (context == null) throw new Fail(404, 10062, "Unknown interaction");
        return context;
    }

    private JsonObject userArg(String id) {
        JsonObject u = users.get(id);
        if (u == null || u == bot) throw new IllegalArgumentException("unknown user " + id);
        return u;
    }

    private JsonObject member(String id) {
        JsonObject m = members.get(id);
        if (m == null) throw new Fail(404, 10007, "Unknown Member");
        return m;
    }

    private JsonObject memberJson(String id, boolean withUser) {
        JsonObject m = members.get(id).deepCopy();
        if (!withUser) m.remove("user");
        return m;
    }

    private JsonObject role(String id) {
        for (JsonElement r : roles) if (id.equals(s(r.getAsJsonObject(), "id"))) return r.getAsJsonObject();
        throw new Fail(404, 10011, "Unknown Role");
    }

    /** The channel, if the user can write in it: any guild channel, or the user's own DM with the bot. */
    private JsonObject channelFor(JsonObject u, String id) {
        JsonObject ch = channels.get(id);
        if (ch == null) throw new IllegalArgumentException("unknown channel " + id);
        if (!ch.has("guild_id") && !ch.getAsJsonArray("recipients").get(0).equals(u)) {
            throw new IllegalArgumentException("user " + s(u, "id") + " is not in dm " + id);
        }
        return ch;
    }

    private void addMember(JsonObject u, JsonArray roleIds) {
        JsonObject m = new JsonObject();
        m.add("user", u);
        m.add("roles", roleIds);
        // All members share one fixed joined_at, where Discord gives each member's own join time.
        m.addProperty("joined_at", "2024-01-01T00:00:00Z");
        m.add("premium_since", JsonNull.INSTANCE);
        m.addProperty("deaf", false);
        m.addProperty("mute", false);
        users.put(s(u, "id"), u);
        members.put(s(u, "id"), m);
    }

    private static JsonObject user(String id, String name, boolean isBot) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("username", name);
        u.addProperty("discriminator", "0");
        u.addProperty("bot", isBot);
        return u;
    }

    /** A snowflake of the current time: JDA reads creation times (and interaction expiry) from ids. */
    private synchronized String newId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis() - 1420070400000L << 22);
        return Long.toString(lastId);
    }

    private static boolean ephemeral(JsonObject data) {
        return data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
    }

    private String who(JsonObject m) {
        JsonObject a = m.getAsJsonObject("author");
        if (m.has("webhook_id")) return "webhook " + s(webhooks.get(s(m, "webhook_id")), "name") + " as " + q(s(a, "username"));
        return a.equals(bot) ? "bot" : tag(a);
    }

    private static String tag(JsonObject u) {
        return "user " + s(u, "id") + " " + s(u, "username");
    }

    private static String where(JsonObject ch) {
        return "ch=" + s(ch, "id") + (ch.has("guild_id") ? " #" + s(ch, "name")
                : " dm=" + s(ch.getAsJsonArray("recipients").get(0).getAsJsonObject(), "id"));
    }

    /** Content, embeds (title, description, fields, footer), buttons and reactions of a message. */
    private static String describe(JsonObject m) {
        StringBuilder b = new StringBuilder();
        String content = s(m, "content");
        if (content != null && !content.isEmpty()) b.append(" content=").append(q(content));
        for (JsonElement e : arr(m, "embeds")) {
            JsonObject embed = e.getAsJsonObject();
            StringJoiner parts = new StringJoiner(" ", " embed[", "]");
            for (String k : new String[]{"title", "description"}) if (s(embed, k) != null) parts.add(k + "=" + q(s(embed, k)));
            for (JsonElement f : arr(embed, "fields")) parts.add("field " + q(s(f.getAsJsonObject(), "name")) + "=" + q(s(f.getAsJsonObject(), "value")));
            if (embed.has("footer")) parts.add("footer=" + q(s(embed.getAsJsonObject("footer"), "text")));
            b.append(parts);
        }
        StringJoiner buttons = new StringJoiner(", ", " buttons[", "]").setEmptyValue("");
        for (JsonObject x : buttons(m)) buttons.add((x.has("custom_id") ? s(x, "custom_id") : s(x, "url")) + " " + q(s(x, "label")));
        b.append(buttons);
        StringJoiner reactions = new StringJoiner(" ", " reactions[", "]").setEmptyValue("");
        for (JsonElement r : arr(m, "reactions")) reactions.add(s(r.getAsJsonObject().getAsJsonObject("emoji"), "name"));
        return b.append(reactions).toString();
    }

    private static List<JsonObject> buttons(JsonObject m) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement row : arr(m, "components")) {
            for (JsonElement c : arr(row.getAsJsonObject(), "components")) list.add(c.getAsJsonObject());
        }
        return list;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String s(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String q(String text) {
        return "\"" + (text == null ? "" : text.replace("\n", "\\n")) + "\"";
    }
}
