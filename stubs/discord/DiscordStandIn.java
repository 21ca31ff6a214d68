/*
 * A stand-in for Discord's server side, for running and testing the bot on a machine where Discord can't be had.
 * It is not Discord: one guild, and only the REST calls and gateway events that JDA 5.6.1 and this bot's jobs use,
 * answered from the stand-in's own state. REST on http://localhost:<restPort>/api/v10/, the gateway on
 * ws://localhost:<gatewayPort>; the ports are the system properties standin.restPort and standin.gatewayPort.
 * A person acts as the guild's users by typed lines (`help` lists them), the tests by act(line); each thing the bot
 * does is printed and kept in record.
 */
package discord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn extends WebSocketServer {
    public static final long GUILD = 1000000000000000000L, TEAM_ROLE = GUILD + 1, BOT_ROLE = GUILD + 2,
            BOT = GUILD + 10, ADMIN = GUILD + 11, ANNA = GUILD + 12,
            GENERAL = GUILD + 20, LOG = GUILD + 21, TEAM = GUILD + 22, CATEGORY = GUILD + 23, CREATE = GUILD + 24, LOUNGE = GUILD + 25;
    static final long DISCORD_EPOCH = 1420070400000L;
    public static final long NEO = (System.currentTimeMillis() - DISCORD_EPOCH) << 22; // an account created now
    static final String EVERYONE_PERMISSIONS = "3230720"; // view, send, embed, history, connect, speak

    /** What the bot did, one line a thing, as printed. */
    public final List<String> record = Collections.synchronizedList(new ArrayList<>());
    final Map<String, DataObject> users = new LinkedHashMap<>();     // by name
    final Map<Long, DataObject> members = new LinkedHashMap<>();     // guild members by user id
    final Map<Long, DataObject> channels = new LinkedHashMap<>();
    final Map<Long, DataObject> messages = new HashMap<>();
    final Map<Long, Long> voice = new HashMap<>();                   // user id -> voice channel id
    final Map<Long, Long> dms = new HashMap<>();                     // user id -> DM channel id
    final Set<Long> bans = new HashSet<>();
    final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();
    final HttpServer rest;
    long sequence, counter;

    public DiscordStandIn(int restPort, int gatewayPort) throws IOException {
        super(new InetSocketAddress("localhost", gatewayPort));
        setReuseAddr(true);
        rest = HttpServer.create(new InetSocketAddress("localhost", restPort), 0);
        rest.createContext("/api/v10/", this::rest);
        user(BOT, "VoiceBot", true);
        user(ADMIN, "admin", false);
        user(ANNA, "anna", false);
        user(NEO, "neo", false); // not yet in the guild
        member(BOT, BOT_ROLE);
        member(ADMIN, TEAM_ROLE);
        member(ANNA);
        channel(GENERAL, 0, "general", null);
        channel(LOG, 0, "log", null);
        channel(TEAM, 0, "team", null);
        channel(CATEGORY, 4, "Voice", null);
        channel(CREATE, 2, "Create Channel", CATEGORY);
        channel(LOUNGE, 2, "Lounge", null);
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(Integer.getInteger("standin.restPort", 8090), Integer.getInteger("standin.gatewayPort", 8091));
        discord.begin();
        System.out.println("Discord stand-in: REST http://localhost:" + discord.rest.getAddress().getPort() + "/api/v10/, gateway ws://localhost:" + discord.getPort());
        System.out.println("guild " + GUILD + ", roles: @everyone " + GUILD + ", Team (Manage Server) " + TEAM_ROLE + ", VoiceBot (Administrator) " + BOT_ROLE);
        discord.users.values().forEach(u -> System.out.println("user " + u.getString("username") + " " + u.getString("id") + (discord.members.containsKey(u.getLong("id")) ? "" : " (not in the guild)")));
        discord.channels.values().forEach(c -> System.out.println("channel " + c.getString("name") + " " + c.getString("id")));
        System.out.println("Type 'help' for what the users can do.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank())
                System.out.println(discord.act(line.trim()));
        }
    }

    public void begin() {
        rest.start();
        start();
    }

    // ---- what the users do ----

    static final String HELP = String.join("\n",
            "say <user> <channel> <text>       post a message in a text channel (name or id); prints its id; one not in the guild posts as a webhook",
            "edit <message id> <text>           edit a message",
            "delete <message id>                delete a message",
            "voice <user> <channel|none>        join, move to or leave (none) a voice channel",
            "join|leave|unban <user>            join or leave the guild, or lift a ban",
            "dm <user> <text>                   send the bot a direct message",
            "name|discriminator|avatar <user> <value>   change a user's name, discriminator or avatar hash",
            "help                               this list");

    /** Carries out one console line as the named user, dispatching the event Discord would send; returns what happened. */
    public synchronized String act(String line) {
        String[] w = line.split(" ", 4);
        try {
            switch (w[0]) {
                case "say": {
                    DataObject channel = channel(w[2]);
                    DataObject message = message(snowflake(), channel.getLong("id"), user(w[1]), String.join(" ", Arrays.copyOfRange(w, 3, w.length)), DataArray.empty());
                    dispatch("MESSAGE_CREATE", message);
                    return "message " + message.getString("id");
                }
                case "edit": {
                    DataObject message = messages.get(Long.parseLong(w[1]));
                    message.put("content", line.split(" ", 3)[2]).put("edited_timestamp", OffsetDateTime.now().toString());
                    dispatch("MESSAGE_UPDATE", message);
                    return "edited " + w[1];
                }
                case "delete": {
                    DataObject message = messages.remove(Long.parseLong(w[1]));
                    dispatch("MESSAGE_DELETE", DataObject.empty().put("id", w[1]).put("channel_id", message.getString("channel_id")).put("guild_id", String.valueOf(GUILD)));
                    return "deleted " + w[1];
                }
                case "voice":
                    return voice(user(w[1]).getLong("id"), w[2].equals("none") ? null : channel(w[2]).getLong("id"));
                case "join": {
                    DataObject user = user(w[1]);
                    if (bans.contains(user.getLong("id")))
                        return w[1] + " is banned";
                    dispatch("GUILD_MEMBER_ADD", member(user.getLong("id")).put("guild_id", String.valueOf(GUILD)));
                    return w[1] + " joined";
                }
                case "leave":
                    return remove(user(w[1]).getLong("id"), "left");
                case "unban":
                    bans.remove(user(w[1]).getLong("id"));
                    return w[1] + " is no longer banned";
                case "dm": {
                    DataObject user = user(w[1]);
                    DataObject message = message(snowflake(), dm(user.getLong("id")), user, line.split(" ", 3)[2], DataArray.empty());
                    dispatch("MESSAGE_CREATE", message);
                    return "dm " + message.getString("id");
                }
                case "name":
                case "discriminator":
                case "avatar": {
                    DataObject user = user(w[1]);
                    user.put(w[0].equals("name") ? "username" : w[0], w[2]);
                    dispatch("GUILD_MEMBER_UPDATE", members.get(user.getLong("id")).put("guild_id", String.valueOf(GUILD)));
                    return w[1] + "'s " + w[0] + " is now " + w[2];
                }
                case "help":
                    return HELP;
                default:
                    return "unknown line; " + HELP;
            }
        } catch (RuntimeException e) {
            return "could not do that (" + e + "); help:\n" + HELP;
        }
    }

    String voice(long userId, Long channelId) {
        if (channelId == null)
            voice.remove(userId);
        else
            voice.put(userId, channelId);
        dispatch("VOICE_STATE_UPDATE", voiceState(userId, channelId));
        return users(userId) + (channelId == null ? " left voice" : " is in voice channel " + channels.get(channelId).getString("name"));
    }

    String remove(long userId, String how) {
        if (voice.containsKey(userId))
            voice(userId, null);
        members.remove(userId);
        dispatch("GUILD_MEMBER_REMOVE", DataObject.empty().put("guild_id", String.valueOf(GUILD)).put("user", userById(userId)));
        return users(userId) + " " + how;
    }

    // ---- what the bot does ----

    void rest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/v10/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        DataObject request = body.isEmpty() ? DataObject.empty() : DataObject.fromJson(body);
        String[] p = path.split("/");
        Object answer;
        synchronized (this) {
            answer = answer(method + " " + path.replaceAll("\\d+", "{}"), p, request);
        }
        int status = answer == null ? 404 : answer instanceof DataObject ? 200 : 204;
        if (answer == null) {
            System.out.println("[stand-in] unknown request: " + method + " " + path + " " + body);
            // Every unknown route, and a PATCH or DELETE of a missing message or channel, gets
            // this generic 404 with code 0. Discord answers a missing channel with code 10003 and
            // a missing message with code 10008.
            answer = DataObject.empty().put("message", "404: Not Found").put("code", 0);
        }
        byte[] out = status == 204 ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        // Responses carry no rate-limit headers, and no request is checked for authorization or
        // permissions, unlike Discord, which does both.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The answer to one REST call: a DataObject, 204 for none, null for a call the stand-in doesn't know. */
    Object answer(String route, String[] p, DataObject request) {
        switch (route) {
            case "GET users/@me":
                return userById(BOT);
            case "POST users/@me/channels":
                return dmChannel(request.getLong("recipient_id"));
            case "POST channels/{}/messages": {
                DataArray embeds = request.optArray("embeds").orElse(DataArray.empty());
                DataObject message = message(snowflake(), Long.parseLong(p[1]), userById(BOT), request.getString("content", ""), embeds);
                print(where(Long.parseLong(p[1])) + " message " + message.getString("id") + ": " + message.getString("content"), embeds);
                dispatch("MESSAGE_CREATE", message);
                return message;
            }
            case "PATCH channels/{}/messages/{}": {
                DataObject message = messages.get(Long.parseLong(p[3]));
                if (message == null)
                    return null;
                // Only content is changed, and the printed line never shows embeds. Embeds sent in
                // the request are ignored, whereas Discord replaces the message's embeds.
                message.put("content", request.getString("content", message.getString("content"))).put("edited_timestamp", OffsetDateTime.now().toString());
                print(where(Long.parseLong(p[1])) + " message " + p[3] + " edited: " + message.getString("content"), DataArray.empty());
                dispatch("MESSAGE_UPDATE", message);
                return message;
            }
            case "POST guilds/{}/channels": {
                // Only type, name and parent_id are used; any permission overwrites or other
                // settings in the request are dropped, which Discord would apply.
                DataObject channel = channel(snowflake(), request.getInt("type"), request.getString("name"), request.isNull("parent_id") ? null : request.getLong("parent_id"));
                print("channel created: " + channel.getString("name") + " " + channel.getString("id") + " (type " + channel.getInt("type") + ")", DataArray.empty());
                dispatch("CHANNEL_CREATE", channel);
                return channel;
            }
            case "PUT channels/{}/permissions/{}": {
                DataObject channel = channels.get(Long.parseLong(p[1]));
                DataArray overwrites = DataArray.empty();
                channel.getArray("permission_overwrites").stream(DataArray::getObject).filter(o -> !o.getString("id").equals(p[3])).forEach(overwrites::add);
                overwrites.add(request.put("id", p[3]));
                channel.put("permission_overwrites", overwrites);
                print("permissions of " + channel.getString("name") + " for " + (request.getInt("type") == 0 ? "role " : "member ") + p[3] + ": allow " + request.get("allow") + ", deny " + request.get("deny"), DataArray.empty());
                dispatch("CHANNEL_UPDATE", channel);
                return 204;
            }
            case "DELETE channels/{}": {
                DataObject channel = channels.remove(Long.parseLong(p[1]));
                if (channel == null)
                    return null;
                print("channel deleted: " + channel.getString("name") + " " + p[1], DataArray.empty());
                dispatch("CHANNEL_DELETE", channel);
                return channel;
            }
            case "PATCH guilds/{}/members/{}": {
                long userId = Long.parseLong(p[3]);
                // Only channel_id is read, and the answer is 204 with no body, where Discord
                // answers 200 with the member object.
                print("moved " + users(userId) + " to " + channels.get(request.getLong("channel_id")).getString("name"), DataArray.empty());
                voice(userId, request.getLong("channel_id"));
                return 204;
            }
            case "DELETE guilds/{}/members/{}":
                print("kicked " + users(Long.parseLong(p[3])), DataArray.empty());
                remove(Long.parseLong(p[3]), "was kicked");
                return 204;
            case "PUT guilds/{}/bans/{}": {
                long userId = Long.parseLong(p[3]);
                // Any delete_message_seconds in the request is ignored, whereas Discord then also
                // deletes that user's recent messages.
                bans.add(userId);
                print("banned " + users(userId), DataArray.empty());
                if (members.containsKey(userId))
                    remove(userId, "was banned");
                return 204;
            }
            default:
                return null;
        }
    }

    void print(String what, DataArray embeds) {
        List<String> lines = new ArrayList<>(List.of("[bot] " + what));
        embeds.stream(DataArray::getObject).forEach(e -> lines.add("      embed" + (e.hasKey("color") ? String.format(" colour=#%06X", e.getInt("color")) : "")
                + " title=" + e.getString("title", "") + " | author=" + e.optObject("author").map(a -> a.getString("name", "")).orElse("")
                + " | footer=" + e.optObject("footer").map(f -> f.getString("text", "")).orElse("")
                + " | image=" + e.optObject("image").map(i -> i.getString("url", "")).orElse("")
                + " | description=" + e.getString("description", "")));
        lines.forEach(System.out::println);
        record.add(String.join("\n", lines));
    }

    String where(long channelId) {
        DataObject channel = channels.get(channelId);
        return channel != null ? "#" + channel.getString("name") : "DM to " + dms.entrySet().stream().filter(d -> d.getValue() == channelId).map(d -> users(d.getKey())).findFirst().orElse("?");
    }

    // ---- the gateway ----

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        connection.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        DataObject payload = DataObject.fromJson(text);
        // Only heartbeat (1) and identify (2) get an answer; resume and other opcodes are ignored,
        // unlike Discord, which replays missed events on resume.
        if (payload.getInt("op") == 1)
            connection.send("{\"op\":11}");
        else if (payload.getInt("op") == 2)
            identify(connection);
    }

    synchronized void identify(WebSocket connection) {
        send(connection, "READY", DataObject.empty().put("v", 10).put("user", userById(BOT)).put("session_id", "standin-" + snowflake())
                .put("guilds", DataArray.empty().add(DataObject.empty().put("id", String.valueOf(GUILD)).put("unavailable", true)))
                .put("private_channels", DataArray.empty()));
        DataArray voiceStates = DataArray.empty();
        voice.keySet().forEach(userId -> voiceStates.add(voiceState(userId, voice.get(userId))));
        send(connection, "GUILD_CREATE", DataObject.empty().put("id", String.valueOf(GUILD)).put("name", "Stand-in Guild").put("owner_id", String.valueOf(ADMIN))
                .put("afk_timeout", 300).put("member_count", members.size()).put("members", DataArray.fromCollection(members.values()))
                .put("channels", DataArray.fromCollection(channels.values())).put("voice_states", voiceStates)
                .put("roles", DataArray.empty().add(role(GUILD, "@everyone", 0, EVERYONE_PERMISSIONS)).add(role(TEAM_ROLE, "Team", 1, "32")).add(role(BOT_ROLE, "VoiceBot", 2, "8")))
                .put("threads", DataArray.empty()).put("guild_scheduled_events", DataArray.empty()).put("emojis", DataArray.empty()));
        sessions.add(connection);
        print("logged in", DataArray.empty());
    }

    void send(WebSocket connection, String type, DataObject data) {
        // One sequence counter is shared by all sessions, while Discord numbers each session's
        // events separately.
        connection.send(DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data).toString());
    }

    void dispatch(String type, DataObject data) {
        sessions.forEach(connection -> send(connection, type, data));
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (sessions.remove(connection))
            print("logged out", DataArray.empty());
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println("[stand-in] gateway: " + e);
    }

    @Override
    public void onStart() {
    }

    // ---- state ----

    long snowflake() {
        // The low 22 bits hold only a counter, where Discord splits them into worker id, process
        // id and a 12-bit increment.
        return ((System.currentTimeMillis() - DISCORD_EPOCH) << 22) + (counter++ & 0x3FFFFF);
    }

    void user(long id, String name, boolean bot) {
        users.put(name, DataObject.empty().put("id", String.valueOf(id)).put("username", name).put("discriminator", "0001").put("avatar", null).put("bot", bot));
    }

    DataObject user(String name) {
        DataObject user = users.get(name);
        if (user == null)
            throw new IllegalArgumentException("no user " + name);
        return user;
    }

    DataObject userById(long id) {
        return users.values().stream().filter(u -> u.getLong("id") == id).findFirst().orElseThrow();
    }

    String users(long id) {
        return userById(id).getString("username");
    }

    DataObject member(long userId, long... roles) {
        DataArray roleIds = DataArray.empty();
        Arrays.stream(roles).forEach(r -> roleIds.add(String.valueOf(r)));
        DataObject member = DataObject.empty().put("user", userById(userId)).put("roles", roleIds).put("joined_at", OffsetDateTime.now().toString())
                .put("deaf", false).put("mute", false);
        members.put(userId, member);
        return member;
    }

    DataObject role(long id, String name, int position, String permissions) {
        return DataObject.empty().put("id", String.valueOf(id)).put("name", name).put("position", position).put("permissions", permissions).put("color", 0);
    }

    DataObject channel(long id, int type, String name, Long parent) {
        DataObject channel = DataObject.empty().put("id", String.valueOf(id)).put("type", type).put("guild_id", String.valueOf(GUILD)).put("name", name)
                .put("position", channels.size()).put("permission_overwrites", DataArray.empty()).put("parent_id", parent == null ? null : String.valueOf(parent))
                .put("bitrate", 64000).put("user_limit", 0);
        channels.put(id, channel);
        return channel;
    }

    DataObject channel(String nameOrId) {
        return channels.values().stream().filter(c -> c.getString("name").equals(nameOrId) || c.getString("id").equals(nameOrId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no channel " + nameOrId));
    }

    long dm(long userId) {
        return dms.computeIfAbsent(userId, u -> snowflake());
    }

    DataObject dmChannel(long userId) {
        return DataObject.empty().put("id", String.valueOf(dm(userId))).put("type", 1).put("recipients", DataArray.empty().add(userById(userId)));
    }

    DataObject message(long id, long channelId, DataObject author, String content, DataArray embeds) {
        embeds.stream(DataArray::getObject).forEach(e -> e.put("type", "rich"));
        DataObject message = DataObject.empty().put("id", String.valueOf(id)).put("channel_id", String.valueOf(channelId)).put("type", 0).put("author", author)
                .put("content", content).put("embeds", embeds).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("attachments", DataArray.empty()).put("timestamp", OffsetDateTime.now().toString());
        if (channels.containsKey(channelId)) {
            message.put("guild_id", String.valueOf(GUILD)).put("member", members.get(author.getLong("id")));
            if (!members.containsKey(author.getLong("id")))
                message.put("webhook_id", author.getString("id"));
        }
        messages.put(id, message);
        return message;
    }

    DataObject voiceState(long userId, Long channelId) {
        return DataObject.empty().put("guild_id", String.valueOf(GUILD)).put("user_id", String.valueOf(userId)).put("channel_id", channelId == null ? null : String.valueOf(channelId))
                .put("session_id", "voice-" + userId).put("member", members.get(userId));
    }
}
