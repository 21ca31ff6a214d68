package me.jalnotro.voicebot;

import static discord.DiscordStandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import discord.DiscordStandIn;
import me.jalnotro.voicebot.main.BotMain;

import net.dv8tion.jda.api.JDA;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of ../shared/JOBS.md: BotMain against the Discord stand-in of stubs/ and MariaDB (set up by setup.sh). */
class BotJobsTest {
    static DiscordStandIn discord;
    static Connection db;
    /**
     * Suffixes of the createvoice_ tables; emptyTables clears each one, and the first test checks
     * that each one exists.
     */
    static final String[] TABLES = {"data", "setup", "deletedmessages", "logchannel", "createdchannels", "messages", "users", "captchas", "teamchat"};

    @BeforeAll
    static void start() throws Exception {
        // REST on 18090 and gateway on 18091, matching the URLs given to the bot below; both ports
        // must be free.
        discord = new DiscordStandIn(18090, 18091);
        discord.begin();
        System.setProperty("discord.rest", "http://localhost:18090/api/v10/");
        System.setProperty("discord.gateway", "ws://localhost:18091");
        System.setIn(new ByteArrayInputStream(new byte[0])); // the console is tested in its own process
        BotMain.main(new String[0]);
        BotMain.INSTATNCE.jda.awaitReady();
        // The tests' own connection, used to seed rows and read back what the bot wrote.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/createvoice", "discordbot", "DB_PASSWORD_PLACEHOLDER");
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // DELETE rather than DROP keeps the tables that the bot created at start.
        for (String table : TABLES)
            db.createStatement().executeUpdate("DELETE FROM createvoice_" + table);
        // Cleared after the tables, so botDid only matches lines recorded from here on.
        discord.record.clear();
    }

    // ---- helpers ----

    static <T> T poll(Supplier<T> value, Predicate<T> done, String what) {
        // Returns the first value that done accepts and retries every 50 ms. After 10 s it fails
        // the test and shows the last value seen. fail is generic, so returning it satisfies the
        // type even though it always throws. Example: a row the bot writes after 120 ms is found
        // on about the third or fourth try.
        long end = System.currentTimeMillis() + 10000;
        for (T v = value.get(); ; v = value.get()) {
            if (done.test(v))
                return v;
            if (System.currentTimeMillis() > end)
                return fail("waited in vain for " + what + ", last: " + v);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The first thing the bot did that contains all of these texts. */
    static String botDid(String... texts) {
        return poll(() -> List.copyOf(discord.record).stream().filter(r -> List.of(texts).stream().allMatch(r::contains)).findFirst().orElse(null),
                r -> r != null, String.join(" + ", texts));
    }

    static boolean botDidNot(String text) {
        // Checked once, not polled, so it only proves absence at that moment. The tests call it
        // after botDid has seen a line that was caused later.
        return List.copyOf(discord.record).stream().noneMatch(r -> r.contains(text));
    }

    static String value(String sql) {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            // Only the first column of the first row; null both for no row and for an SQL NULL.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String awaitValue(String sql, Predicate<String> done) {
        return poll(() -> value(sql), done, sql);
    }

    static String row(String sql) {
        // Waits for a first column that is neither null nor blank and returns it.
        return awaitValue(sql, v -> v != null && !v.isBlank());
    }

    static void noRow(String sql) {
        // Waits until the query gives no row or NULL, that is, until the bot has removed the row.
        awaitValue(sql, v -> v == null);
    }

    static String say(String user, long channel, String text) {
        return discord.act("say " + user + " " + channel + " " + text).substring("message ".length());
    }

    /**
     * Counts the open server connections of the database user. This count also includes the tests'
     * own connection, so it is only compared with a count taken earlier.
     */
    static final String CONNECTIONS = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'discordbot'";

    static void sql(String update) throws Exception {
        db.createStatement().executeUpdate(update);
    }

    /** anna joins the create channel and gets her own channel; returns its id. */
    static String annasChannel() throws Exception {
        // Registers CREATE as the guild's create channel, so anna joining it makes the bot create
        // a channel and move her there. The move line is awaited first, then the created channel's
        // row is polled.
        sql("INSERT INTO createvoice_data VALUES('" + CREATE + "', '" + GUILD + "')");
        discord.act("voice anna " + CREATE);
        botDid("moved anna to anna's Channel");
        return row("SELECT channel_id FROM createvoice_createdchannels WHERE user_id = '" + ANNA + "'");
    }

    // ---- jobs ----

    @Test
    void startCreatesTablesRegistersListenersAndGoesOnline() {
        for (String table : TABLES)
            assertNotNull(value("SHOW TABLES LIKE 'createvoice_" + table + "'"), table);
        JDA jda = BotMain.INSTATNCE.jda;
        // Counts every listener JDA holds, so registering another one in the bot changes this
        // number.
        assertEquals(8, jda.getRegisteredListeners().size());
        assertEquals(JDA.Status.CONNECTED, jda.getStatus());
        assertNotNull(jda.getGuildById(GUILD));
    }

    @Test
    void consoleExitLogsOutAndEndsTheProcess() throws Exception {
        File out = File.createTempFile("bot", ".log");
        Process bot = new ProcessBuilder("java", "-Ddiscord.rest=http://localhost:18090/api/v10/", "-Ddiscord.gateway=ws://localhost:18091",
                "-cp", System.getProperty("java.class.path"), BotMain.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
        // This can only be the child's login, because the in-process bot logged in before
        // emptyTables cleared the record.
        botDid("logged in");
        Writer console = new OutputStreamWriter(bot.getOutputStream());
        console.write("hello\n");
        console.flush();
        // An unknown console line should make the bot print its usage. The log file is reread on
        // each poll, and a read error is returned as text so the polling goes on.
        poll(() -> { try { return Files.readString(out.toPath()); } catch (Exception e) { return e.toString(); } }, s -> s.contains("Use 'exit' to shutdown the bot"), "the console's answer");
        console.write("exit\n");
        console.flush();
        // waitFor gives false if the process is still alive after 30 s, and that fails the test.
        assertTrue(bot.waitFor(30, TimeUnit.SECONDS), "the process ends");
        botDid("logged out");
    }

    @Test
    void unknownVoiceCommandListsTheCommands() {
        say("anna", GENERAL, ".voice dance");
        botDid("folgende Commands existieren", "`.voice lock`", "`.voice unlock`");
    }

    @Test
    void lockDeniesConnectingOnlyForTheOwner() throws Exception {
        discord.act("voice admin " + CREATE);
        say("admin", GENERAL, ".voice lock");
        botDid("colour=#FF0000", "du besitzt momentan keinen Channel!");
        String channel = annasChannel();
        say("anna", GENERAL, ".voice lock");
        botDid("colour=#00FF00", "dein channel wurde gesperrt!");
        // The deny value is Discord's Connect permission bit (1 << 20 = 1048576), set for the
        // @everyone role, whose id equals the guild id.
        botDid("permissions of anna's Channel for role " + GUILD + ": allow 0, deny 1048576");
        // admin joins anna's channel, which is not his, so that the ownership check is reached.
        discord.act("voice admin " + channel);
        say("admin", GENERAL, ".voice lock");
        botDid("colour=#FF0000", "das ist nicht dein Channel!");
        // Both leave, which empties the channel and leads the bot to delete it; after that anna
        // owns nothing.
        discord.act("voice admin none");
        discord.act("voice anna none");
        botDid("channel deleted: anna's Channel");
        // Without this, the last botDid could match admin's earlier "keinen Channel" reply.
        discord.record.clear();
        say("anna", GENERAL, ".voice lock");
        botDid("colour=#FF0000", "du besitzt momentan keinen Channel!");
    }

    @Test
    void unlockAllowsConnectingAgain() throws Exception {
        annasChannel();
        say("anna", GENERAL, ".voice unlock");
        botDid("colour=#00FF00", "dein channel wurde entsperrt!");
        // Only the allow part is matched, up to its comma, because the deny value is not what this
        // test is about.
        botDid("permissions of anna's Channel for role " + GUILD + ": allow 1048576,");
        discord.act("voice anna none");
        botDid("channel deleted: anna's Channel");
        say("anna", GENERAL, ".voice unlock");
        botDid("colour=#FF0000", "du besitzt momentan keinen Channel!");
    }

    @Test
    void setupCreateChannelSetsAndUpdatesOnlyWithManageServer() {
        // anna has only @everyone's permissions, while admin holds the Team role, which has Manage
        // Server.
        say("anna", GENERAL, ".voice setup createchannel " + CREATE);
        botDid("Dazu hast du keine Rechte!");
        // The first setup names GENERAL and still creates the row; the next call updates it to
        // CREATE.
        say("admin", GENERAL, ".voice setup createchannel " + GENERAL);
        botDid("colour=#00FF00", "Createchannel wurde erstellt!");
        say("admin", GENERAL, ".voice setup createchannel " + CREATE);
        botDid("Createchannel wurde geupdated!");
        // GROUP_CONCAT would show two ids if the update had added a row instead of replacing the
        // first one.
        assertEquals(String.valueOf(CREATE), value("SELECT GROUP_CONCAT(channel_id) FROM createvoice_data WHERE guild_id = '" + GUILD + "'"));
        assertNull(value("SELECT * FROM createvoice_setup"), "anna's command changed nothing");
    }

    @Test
    void ignoreChannelAddsItOnce() {
        say("admin", GENERAL, ".voice setup ignorechannel " + TEAM);
        botDid("colour=#00FF00", "Liste wurde geupdated!");
        // The bot stores the channel's name next to its id.
        assertEquals("team", value("SELECT channel_name FROM createvoice_setup WHERE ignored_channel_id = '" + TEAM + "'"));
        say("admin", GENERAL, ".voice setup ignorechannel " + TEAM);
        botDid("colour=#FF0000", "Channel existiert bereits!");
        // The duplicate attempt must not add a second row.
        assertEquals("1", value("SELECT COUNT(*) FROM createvoice_setup"));
    }

    @Test
    void removeIgnoredChannel() throws Exception {
        say("admin", GENERAL, ".voice setup removeignoredchannel " + TEAM);
        botDid("colour=#FF0000", "Channel nicht gefunden!");
        // Columns in table order: guild id, ignored channel id, channel name.
        sql("INSERT INTO createvoice_setup VALUES('" + GUILD + "', '" + TEAM + "', 'team')");
        say("admin", GENERAL, ".voice setup removeignoredchannel " + TEAM);
        botDid("colour=#00FF00", "Channel erfolgreich entfernt!");
        assertNull(value("SELECT * FROM createvoice_setup"));
    }

    @Test
    void ignoredChannelsList() throws Exception {
        say("admin", GENERAL, ".voice setup ignoredchannelslist");
        botDid("colour=#FF0000", "No Ignored channels found");
        sql("INSERT INTO createvoice_setup VALUES('" + GUILD + "', '" + TEAM + "', 'team'), ('" + GUILD + "', '" + LOG + "', 'log')");
        say("admin", GENERAL, ".voice setup ignoredchannelslist");
        // Expects the names joined by ", " in the order they were inserted.
        botDid("Ignored channel list", "description=team, log");
    }

    @Test
    void logChannelIsSetAndChanged() {
        say("admin", GENERAL, ".voice setup logchannel " + TEAM);
        botDid("Logchannel created!");
        say("admin", GENERAL, ".voice setup logchannel " + LOG);
        botDid("Logchannel Updated!");
        // A single value from GROUP_CONCAT shows that the second command replaced the first
        // channel instead of adding one.
        assertEquals(LOG + ":log", value("SELECT GROUP_CONCAT(channel_id, ':', channel_name) FROM createvoice_logchannel WHERE guild_id = '" + GUILD + "'"));
    }

    @Test
    void teamChatIsSetAndChanged() {
        say("admin", GENERAL, ".voice setup teamchat " + LOG);
        botDid("Teamchat created!");
        say("admin", GENERAL, ".voice setup teamchat " + TEAM);
        botDid("Teamchat Updated!");
        assertEquals(TEAM + ":team", value("SELECT GROUP_CONCAT(channel_id, ':', channel_name) FROM createvoice_teamchat WHERE guild_id = '" + GUILD + "'"));
    }

    @Test
    void setupHelpNamesTheCommandsThatExist() {
        // An unknown subcommand, even with an argument, gets the setup help list.
        say("admin", GENERAL, ".voice setup dance " + LOG);
        botDid("folgende setup Commands existieren", "`.voice setup createchannel <channel_id>`", "`.voice setup ignorechannel <channel_id>`",
                "`.voice setup removeignoredchannel <channel_id>`", "`.voice setup ignoredchannelslist`");
    }

    @Test
    void ownVoiceChannelIsMadeAndDeletedWhenEmpty() throws Exception {
        String channel = annasChannel();
        // Type 2 is Discord's voice channel type.
        botDid("channel created: anna's Channel " + channel + " (type 2)");
        assertEquals(CATEGORY, BotMain.INSTATNCE.jda.getVoiceChannelById(channel).getParentCategoryIdLong());
        discord.act("voice anna none");
        botDid("channel deleted: anna's Channel " + channel);
        noRow("SELECT * FROM createvoice_createdchannels");
        discord.record.clear();
        // The create channel is moved to LOUNGE, which has no category, to check that the new
        // channel then gets no parent either.
        sql("UPDATE createvoice_data SET channel_id = '" + LOUNGE + "'");
        discord.act("voice anna " + LOUNGE);
        botDid("moved anna to anna's Channel");
        assertNull(BotMain.INSTATNCE.jda.getVoiceChannelById(row("SELECT channel_id FROM createvoice_createdchannels")).getParentCategory());
        // anna leaves so the channel is deleted; this is not awaited.
        discord.act("voice anna none");
    }

    @Test
    void messagesAndTheirAuthorsAreStored() {
        // Taken before any messages, so the last check can see the bot go back to no more
        // connections than this.
        String connections = value(CONNECTIONS);
        discord.act("name anna O'Neil");
        // The text holds an apostrophe and a backslash (the Java literal's \\ is one backslash),
        // and the name holds an apostrophe, to test how the bot quotes values in SQL.
        String id = say("anna", GENERAL, "it's me\\");
        assertEquals("it/*/s me\\ O'Neil", row("SELECT CONCAT(message, ' ', user) FROM createvoice_messages WHERE message_id = '" + id + "' AND user_id = '" + ANNA + "'"));
        assertEquals("O'Neil", row("SELECT user_name FROM createvoice_users WHERE user_id = '" + ANNA + "'"));
        discord.act("name anna anna");
        id = say("neo", GENERAL, "from a webhook");
        row("SELECT message FROM createvoice_messages WHERE message_id = '" + id + "'");
        // Passes once the connection count is back at or below the earlier value.
        awaitValue(CONNECTIONS, v -> Integer.parseInt(v) <= Integer.parseInt(connections));
    }

    @Test
    void editsAreLoggedExceptInIgnoredChannels() throws Exception {
        sql("INSERT INTO createvoice_logchannel VALUES('" + GUILD + "', '" + LOG + "', 'log')");
        String general = say("anna", GENERAL, "before");
        // The new text ends in a backslash, to check that it reaches the log unchanged.
        discord.act("edit " + general + " after\\");
        botDid("#log", "Message Edited", "author=anna", "Before: **before**", "After: **after\\**");
        sql("INSERT INTO createvoice_setup VALUES('" + GUILD + "', '" + TEAM + "', 'team')");
        String team = say("anna", TEAM, "secret");
        discord.act("edit " + team + " hidden");
        // The general edit comes after the TEAM edit; once its log line appears, botDidNot shows
        // that the edit in the ignored channel was not logged.
        discord.act("edit " + general + " last");
        botDid("Before: **after\\**", "After: **last**");
        assertTrue(botDidNot("secret"));
    }

    @Test
    void deletionsAreLoggedExceptInIgnoredChannels() throws Exception {
        sql("INSERT INTO createvoice_logchannel VALUES('" + GUILD + "', '" + LOG + "', 'log')");
        String general = say("anna", GENERAL, "gone");
        discord.act("delete " + general);
        // The log line includes the deleted message's id and the text the bot had stored, which
        // Discord no longer holds once the message is deleted.
        botDid("#log", "Deleted Message", "author=anna", "**gone**", general);
        sql("INSERT INTO createvoice_setup VALUES('" + GUILD + "', '" + TEAM + "', 'team')");
        String team = say("anna", TEAM, "secret");
        String last = say("anna", GENERAL, "last");
        discord.act("delete " + team);
        discord.act("delete " + last);
        botDid("**last**");
        assertTrue(botDidNot("secret"));
    }

    @Test
    void avatarNameAndDiscriminatorAreStored() throws Exception {
        // Combines name#discriminator and the avatar URL, so one value covers all three stored
        // fields.
        String user = "SELECT CONCAT(user_name, '#', user_discriminator, ' ', avatarURL) FROM createvoice_users WHERE user_id = '" + ADMIN + "'";
        discord.act("avatar admin a1b2");
        // The avatar hash turns into a CDN URL with a .png ending.
        awaitValue(user, v -> v != null && v.equals("admin#0001 https://cdn.discordapp.com/avatars/" + ADMIN + "/a1b2.png"));
        discord.act("name admin O'Neil");
        awaitValue(user, v -> v.startsWith("O'Neil#0001 "));
        // After the row is deleted, the next change must insert it anew, not only update an
        // existing row.
        sql("DELETE FROM createvoice_users");
        discord.act("discriminator admin 0042");
        awaitValue(user, v -> v != null && v.startsWith("O'Neil#0042 "));
        sql("DELETE FROM createvoice_users");
        discord.act("name admin D'Arcy");
        awaitValue(user, v -> v != null && v.startsWith("D'Arcy#0042 "));
        discord.act("name admin admin");
        awaitValue(user, v -> v.startsWith("admin#0042 "));
    }

    @Test
    void newAccountGetsACaptchaOldOneDoesNot() throws Exception {
        sql("INSERT INTO createvoice_teamchat VALUES('" + GUILD + "', '" + TEAM + "', 'team')");
        // Deleted first, so the isFile check below proves that the bot wrote a new image.
        new File("/var/www/html/images/captcha.png").delete();
        discord.act("leave anna");
        discord.act("join anna");
        discord.act("join neo");
        botDid("#team", "Suspicious account found!", "author=neo", "Versuche: 0/3 | Kicks: 0/3");
        botDid("DM to neo", "Verdächtiger Account", "image=http://203.0.113.10/images/captcha.png");
        // Rows whose code is a single space are excluded; the code must be five capital letters or
        // digits.
        assertTrue(row("SELECT code FROM createvoice_captchas WHERE code <> ' ' AND user_id = '" + NEO + "'").matches("[A-Z0-9]{5}"));
        assertTrue(new File("/var/www/html/images/captcha.png").isFile());
        assertTrue(botDidNot("author=anna") && botDidNot("DM to anna"));
        // neo leaves so that later tests can add him again.
        discord.act("leave neo");
    }

    /**
     * Shared FROM and WHERE part for neo's captcha row.
     */
    static final String NEO_CAPTCHA = "FROM createvoice_captchas WHERE user_id = '" + NEO + "'";

    /** The team chat is set and neo joins; returns his captcha code once the team message's id is stored. */
    static String neoJoins() throws Exception {
        sql("INSERT INTO createvoice_teamchat VALUES('" + GUILD + "', '" + TEAM + "', 'team')");
        discord.act("join neo");
        // Waits until message_id_teamchat is set, the column that
        // createDescriptionTitleAuthorMessageFooterSQL writes after its send, so callers know the
        // team message exists.
        return row("SELECT code " + NEO_CAPTCHA + " AND code <> ' ' AND message_id_teamchat <> ' '");
    }

    @Test
    void rightCaptchaAnswerVerifies() throws Exception {
        String code = neoJoins();
        discord.act("dm neo " + code);
        botDid("DM to neo", "Erfolgreich verifiziert!");
        botDid("#team", "Erfolgreiche verifizierung!", "Der nutzer neo hat sich erfolgreich Verifiziert!");
        // A correct answer removes the captcha row.
        noRow("SELECT * " + NEO_CAPTCHA);
        discord.act("leave neo");
        discord.act("join neo");
        // Joining again gives neo a fresh row with a new code.
        code = row("SELECT code " + NEO_CAPTCHA + " AND code <> ' '");
        discord.act("leave neo");
        discord.act("dm neo " + code); // his user row went when he left
        noRow("SELECT * " + NEO_CAPTCHA);
    }

    @Test
    void wrongCaptchaAnswersAreCountedThenKickThenBan() throws Exception {
        String code = neoJoins();
        discord.act("dm neo x" + code);
        botDid("#team", "edited", "Versuche: 0/3 | Kicks: 0/3");
        assertEquals("1", row("SELECT attempts " + NEO_CAPTCHA));
        // Sets attempts to the limit directly instead of answering wrongly three more times.
        sql("UPDATE createvoice_captchas SET attempts = 3 WHERE user_id = '" + NEO + "'");
        discord.act("dm neo x" + code);
        botDid("kicked neo");
        botDid("#team", "Verifizierung gescheitert!");
        // Polled, because the kick count may be written after the kick line appears.
        awaitValue("SELECT kicks " + NEO_CAPTCHA, "1"::equals);
        assertTrue(botDidNot("banned"), "the first kick does not ban");
        // The kick removes the user row, just as leaving does.
        noRow("SELECT * FROM createvoice_users WHERE user_id = '" + NEO + "'");

        discord.act("join neo");
        // Joining again reuses the row: the kick count 1 shows in the new team message, and
        // attempts goes back to 0.
        botDid("Suspicious account found!", "Kicks: 1/3");
        awaitValue("SELECT attempts " + NEO_CAPTCHA, "0"::equals);
        code = value("SELECT code " + NEO_CAPTCHA);
        // With three kicks and three attempts, the next wrong answer leads to a ban instead of a
        // kick.
        sql("UPDATE createvoice_captchas SET attempts = 3, kicks = 3 WHERE user_id = '" + NEO + "'");
        discord.act("dm neo x" + code);
        botDid("banned neo");
        assertEquals("neo is banned", discord.act("join neo"));
        // Lifted so that later tests can add neo again.
        discord.act("unban neo");
    }

    @Test
    void leavingRemovesTheUser() throws Exception {
        // Values are user id, name, discriminator and avatar URL, with the text 'null' for no
        // avatar.
        sql("INSERT INTO createvoice_users VALUES('" + ANNA + "', 'anna', '0001', 'null')");
        discord.act("leave anna");
        noRow("SELECT * FROM createvoice_users WHERE user_id = '" + ANNA + "'");
        // anna joins again, so the guild keeps its usual members for later tests.
        discord.act("join anna");
    }
}
