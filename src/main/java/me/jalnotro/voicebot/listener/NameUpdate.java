/*
 * Keeps the createvoice_users table in step with Discord user changes. When a user's name or
 * discriminator changes, JDA calls the matching handler. The handler looks the user up by id, then
 * either updates the one changed column or, if no row exists, inserts a full row with id, name,
 * discriminator and avatar URL. Both handlers follow the same select-then-write pattern through
 * the MySQL helper and log SQL errors as warnings.
 */
package me.jalnotro.voicebot.listener;

import java.sql.ResultSet;
import java.sql.SQLException;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.user.update.UserUpdateDiscriminatorEvent;
import net.dv8tion.jda.api.events.user.update.UserUpdateNameEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class NameUpdate extends ListenerAdapter {

    public void onUserUpdateName(UserUpdateNameEvent e){
        User user = e.getUser();
        // The select only tests whether a row exists for this id; the returned column is never
        // read.
        ResultSet getUsername = MySQL.queryMySQL("SELECT user_name FROM createvoice_users WHERE user_id = '" +user.getId()+ "'");
        try {
            if (getUsername.next()){
                // The new name goes in as the single ? parameter of updateQuery, and the id is
                // written into the statement text.
                MySQL.updateQuery("UPDATE createvoice_users SET user_name = ? WHERE user_id = '" + user.getId() + "'", user.getName());
            }else {
                // With no row yet, a complete row is inserted, so the user is stored from here on.
                MySQL.updateQuery("INSERT INTO createvoice_users(user_id, user_name, user_discriminator, avatarURL) VALUES('" + user.getId() + "', ?, '" + user.getDiscriminator() + "', '" + user.getAvatarUrl() + "')", user.getName());
            }
        } catch (SQLException throwables) {
            // A failure is only logged, and the event handler still returns normally.
            LoggerInit.logger.warning(throwables.toString());
        }
    }

    @Override
    public void onUserUpdateDiscriminator(UserUpdateDiscriminatorEvent e) {
        User user = e.getUser();
        ResultSet getDiscriminator = MySQL.queryMySQL("SELECT user_discriminator FROM createvoice_users WHERE user_id = '" +user.getId()+ "'");
        try {
            if (getDiscriminator.next()){
                MySQL.updateQuery("UPDATE createvoice_users SET user_discriminator = '"+user.getDiscriminator()+"' WHERE user_id = '" + user.getId() + "'");
            }else {
                // A user first seen through a discriminator change gets the same full row as in
                // onUserUpdateName.
                MySQL.updateQuery("INSERT INTO createvoice_users(user_id, user_name, user_discriminator, avatarURL) VALUES('" + user.getId() + "', ?, '" + user.getDiscriminator() + "', '" + user.getAvatarUrl() + "')", user.getName());
            }
        } catch (SQLException throwables) {
            LoggerInit.logger.warning(throwables.toString());
        }
    }
}
