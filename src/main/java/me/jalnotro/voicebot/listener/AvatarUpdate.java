/*
 * Keeps a user's createvoice_users row in step with their avatar: on an avatar change an existing
 * row gets the new URL, otherwise a full row with id, name, discriminator and avatar is inserted.
 */
package me.jalnotro.voicebot.listener;

import java.sql.ResultSet;
import java.sql.SQLException;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.user.update.UserUpdateAvatarEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class AvatarUpdate extends ListenerAdapter {
    public AvatarUpdate() {}
    public void onUserUpdateAvatar(UserUpdateAvatarEvent e) {
        User user = e.getUser();
        ResultSet getUser = MySQL.queryMySQL("SELECT user_id FROM createvoice_users WHERE user_id = '" + user.getId() + "'");
        try {
            // Whether the user has a row decides between update and insert; a SQLException while
            // reading the result is only logged as a warning.
            if (getUser.next()) {
                // With no custom avatar, getAvatarUrl() returns null and string concatenation
                // stores the text "null", which the other listeners test for to fall back to a
                // default image.
                MySQL.updateQuery("UPDATE createvoice_users SET avatarURL = '" + user.getAvatarUrl() + "' WHERE user_id = '" + user.getId() + "'");
            } else {
                // escape backslashes and quotes in the user name for the SQL literal
                String name = user.getName().replace("\\", "\\\\").replace("'", "\\'");
                MySQL.updateQuery("INSERT INTO createvoice_users(user_id, user_name, user_discriminator, avatarURL) VALUES('" + user.getId() + "', '" + name + "', '" + user.getDiscriminator() + "', '" + user.getAvatarUrl() + "')");
            }
        } catch (SQLException ex) {
            LoggerInit.logger.warning(ex.toString());
        }
    }
}
