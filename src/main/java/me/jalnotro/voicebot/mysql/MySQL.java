/*
 * Opens a MySQL connection to the local createvoice database, creates the bot's tables, and runs
 * updates and queries through static methods that share one connection field and one statement.
 * connect is called at the start of updateQuery, queryMySQL and createTable. updateQuery and
 * queryMySQL then call disconnect once their statement has run. Every SQLException is logged as a
 * warning through LoggerInit instead of being thrown, so callers learn of failures only through
 * the log or a null result.
 */
package me.jalnotro.voicebot.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import me.jalnotro.voicebot.LoggerInit;

public class MySQL {
    /**
     * Shared by every method here; connect sets it and stmt is created from it, so stmt is only
     * usable once connect has succeeded.
     */
    public static Connection createvoice_database;
    /**
     * Plain statement used by queryMySQL for unparameterised queries; it is replaced on each
     * successful connect.
     */
    public static Statement stmt;

    public static void connect(){
        createvoice_database = null;
        if(!isConnected()) {
            try {
                // Loads the MySQL Connector/J driver class so that DriverManager can find it; a
                // missing driver lands in the catch and is only logged.
                Class.forName("com.mysql.cj.jdbc.Driver");
                createvoice_database = DriverManager.getConnection("jdbc:mysql://localhost:3306/createvoice", "discordbot",
                        "DB_PASSWORD_PLACEHOLDER");
                stmt = createvoice_database.createStatement();
            } catch (SQLException | ClassNotFoundException e) {
                LoggerInit.logger.warning(e.toString());
            }
        } else {
            System.out.println("Es besteht bereits eine Verbindung.");
        }
    }
    public static void disconnect(){
        if(isConnected()) {
            try {
                createvoice_database.close();
            } catch (SQLException throwables) {
                LoggerInit.logger.warning(throwables.toString());
            }
        }
    }
    /**
     * Only checks that the field is set; it does not ask the server whether the connection is
     * still open.
     */
    public static boolean isConnected(){
        return createvoice_database != null;
    }

    /**
     * IF NOT EXISTS makes repeated calls at each start harmless, but all statements share one try,
     * so the first failing CREATE skips every table after it.
     */
    public static void createTable() {
        //Creating tables on first start if not already exists
        try {
            connect();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_data(channel_id LONG, guild_id LONG)").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_setup(guild_id LONG, ignored_channel_id LONG, channel_name VARCHAR(101))").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_deletedmessages(id LONG, message TEXT, guild_id LONG, text_channel_id LONG, text_channel_name TEXT, user_id LONG, user_name VARCHAR (100))").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_logchannel(guild_id LONG, channel_id LONG, channel_name VARCHAR(101))").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_createdchannels(guild_id LONG, channel_id LONG, user_id LONG)").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_messages(guild_id LONG, message_id LONG, user_id LONG, message TEXT, user VARCHAR(100), date VARCHAR(30), lastUpdateDate VARCHAR(30))").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_users(user_id LONG, user_name TEXT, user_discriminator TEXT, avatarURL TEXT)").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_captchas(guild_id LONG, message_id LONG, message_id_teamchat LONG,user_id Long, code VARCHAR(5), attempts INTEGER, kicks INTEGER)").executeUpdate();
            createvoice_database.prepareStatement("CREATE TABLE IF NOT EXISTS createvoice_teamchat(guild_id LONG, channel_id LONG, channel_name TEXT)").executeUpdate();
        } catch (SQLException throwables) {
            LoggerInit.logger.warning(throwables.toString());
        }
    }

    // each ? in sqlCommand is filled with the next of parameters; synchronized, as the listeners and JDA's callbacks share the connection fields
    public static synchronized void updateQuery(String sqlCommand, Object... parameters){
        try {
            connect();
            PreparedStatement statement = createvoice_database.prepareStatement(sqlCommand);
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1, so parameters[0] fills the first ?; for
                // example updateQuery("DELETE FROM createvoice_data WHERE channel_id = ?", 42L)
                // binds 42 to index 1.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
            disconnect();
        } catch (SQLException e) {
            LoggerInit.logger.warning(e.toString());
            // Disconnecting in the catch as well means a failed update closes its connection just
            // like a successful one.
            disconnect();
        }
    }

    /**
     * Runs sqlCommand as given on stmt, with no parameter binding, and returns null when the query
     * fails, so callers must check for null before reading rows.
     */
    public static synchronized ResultSet queryMySQL(String sqlCommand){
        CachedRowSet result;
        try {
            connect();
            // the rows are copied, so that the connection can be closed before they are read
            result = RowSetProvider.newFactory().createCachedRowSet();
            result.populate(stmt.executeQuery(sqlCommand));
            disconnect();
            return result;
        } catch (SQLException e) {
            disconnect();
            LoggerInit.logger.warning(e.toString());
            return null;
        }
    }
}
