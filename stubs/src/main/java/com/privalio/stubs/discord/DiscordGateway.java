// Stand-in for Discord's gateway (WebSocket, JSON, zlib-stream as JDA asks by default): only what PrivaLio's JDA uses.
package com.privalio.stubs.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

final class DiscordGateway extends WebSocketServer {
    /** One connection: its zlib stream (null when JDA asked for no compression), sequence and state. */
    static final class Session {
        Deflater zlib;
        int seq;
        boolean ready;
    }

    private final DiscordStandIn discord;
    private final CountDownLatch started = new CountDownLatch(1);

    DiscordGateway(DiscordStandIn discord) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.discord = discord;
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        if (handshake.getResourceDescriptor().contains("compress=zlib-stream")) session.zlib = new Deflater();
        conn.setAttachment(session);
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", 41250);
        send(conn, 10, hello, null);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        JsonElement d = payload.get("d");
        // Presence and member requests are served even before identify, where Discord closes the
        // connection with 4003.
        switch (payload.get("op").getAsInt()) {
            case 1 -> send(conn, 11, null, null);
            // A second identify on the same connection sends READY and GUILD_CREATE again, where
            // Discord closes the connection with 4005.
            case 2 -> discord.identify(conn, d.getAsJsonObject());
            case 3 -> discord.presence(d.getAsJsonObject());
            case 6 -> send(conn, 9, new JsonPrimitive(false), null); // no resuming: JDA identifies again
            case 8 -> discord.chunk(conn, d.getAsJsonObject());
            // Unknown opcodes are ignored here, where Discord closes the connection with 4001.
            default -> { }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) started.countDown();
        discord.log("error: gateway " + e);
    }

    /** Sends one payload; t != null makes it a dispatch (op 0) with the next sequence number. */
    void send(WebSocket conn, int op, JsonElement d, String t) {
        Session session = conn.getAttachment();
        synchronized (session) {
            JsonObject payload = new JsonObject();
            payload.addProperty("op", op);
            payload.add("d", d);
            if (t != null) {
                payload.addProperty("t", t);
                payload.addProperty("s", ++session.seq);
            }
            if (session.zlib == null) {
                conn.send(payload.toString());
                return;
            }
            session.zlib.setInput(payload.toString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            do {
                n = session.zlib.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                out.write(buf, 0, n);
            } while (n == buf.length);
            conn.send(out.toByteArray());
        }
    }

    void dispatch(String t, JsonObject d) {
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session != null && session.ready && conn.isOpen()) send(conn, 0, d, t);
        }
    }
}
