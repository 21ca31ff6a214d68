package me.jalnotro.voicebot.listener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.message.MessageUpdateEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

/**
 * Logs guild messages into createvoice_messages and, when a message is edited, posts a
 * before/after embed to the guild's log channel.
 */
public class MessageEvent extends ListenerAdapter {

    public void onMessageReceived(MessageReceivedEvent e){
        if (!e.isFromGuild()) return;
        String messageContent = e.getMessage().getContentDisplay().replace("'", "/*/");
        Long guild_id = e.getGuild().getIdLong();
        Long message_id = e.getMessageIdLong();
        String user_name = e.getMessage().getAuthor().getName();
        User user = e.getAuthor();
        Date date = new Date();
        // The date is written in the default Date.toString() form. lastUpdateDate starts as a
        // single space and gets a date only once the message is edited and logged.
        MySQL.updateQuery("INSERT INTO createvoice_messages(guild_id, message_id, user_id, message, user, date, lastUpdateDate) VALUES('" +guild_id+"', '" +message_id+"', '" +user.getIdLong()+"', ?, ?, '" +date+"', ' ')", messageContent, user_name);
        ResultSet getUser = MySQL.queryMySQL("SELECT user_id FROM createvoice_users WHERE user_id = '" +user.getId()+ "'");
        try {
            // The author row is created only the first time the user is seen. Later messages leave
            // the stored name, discriminator and avatar unchanged.
            if (!getUser.next()){
                MySQL.updateQuery("INSERT INTO createvoice_users(user_id, user_name, user_discriminator, avatarURL) VALUES('" + user.getId() + "', ?, '" + user.getDiscriminator() + "', '" + user.getAvatarUrl() + "')", user.getName());
            }
        } catch (SQLException throwables) {
            LoggerInit.logger.warning(throwables.toString());
        }
    }

    public void onMessageUpdate(MessageUpdateEvent e) {
        if (!e.isFromGuild()) return;
        String newMessageContent = e.getMessage().getContentDisplay().replace("'", "/*/");
        Long guild_id = e.getGuild().getIdLong();
        Long message_id = e.getMessageIdLong();
        String user_name = e.getMessage().getAuthor().getName();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();

        ResultSet getLogChannel = MySQL.queryMySQL("SELECT channel_id FROM createvoice_logchannel WHERE guild_id = '" +Long.valueOf(e.getGuild().getId())+ "'");
        // Edits by bots are never stored or logged, although their messages are inserted on
        // receive.
        if (!e.getAuthor().isBot()){
            try {
                // If the guild has no log channel row, the stored message is not updated either.
                // Only the first matching row is used.
                if (getLogChannel.next()){
                    ResultSet getIgnoredChannels = MySQL.queryMySQL("SELECT ignored_channel_id FROM createvoice_setup WHERE guild_id = '" + Long.valueOf(e.getGuild().getId()) + "'");
                        List<Long> channel_id = new ArrayList<>();
                        while (getIgnoredChannels.next()) {
                            Long channelids = getIgnoredChannels.getLong("ignored_channel_id");
                            channel_id.add(channelids);
                        }
                        // Edits in ignored channels are skipped entirely, so the stored text stays
                        // at the old version.
                        if (!channel_id.contains(e.getChannel().getIdLong())) {
                            ResultSet oldMessageContent = MySQL.queryMySQL("SELECT message FROM createvoice_messages WHERE message_id = '" + message_id + "'");
                            // Messages received while the bot was offline have no row, so their
                            // edits are neither stored nor logged.
                            if (oldMessageContent.next()) {
                                String message = oldMessageContent.getString("message");
                                Long logChannel_id = getLogChannel.getLong("channel_id");
                                TextChannel logchannel = e.getJDA().getTextChannelById(logChannel_id);
                                // The old text was read first, so the embed can still show it as
                                // "Before".
                                MySQL.updateQuery("UPDATE createvoice_messages SET message = ?, lastUpdateDate = '" + date + "' WHERE message_id ='" + message_id + "'", newMessageContent);
                                // The footer is the edit time as dd/MM/yyyy HH:mm:ss, followed by
                                // a jump link built from guild, channel and message ids.
                                CreateDescription.createDescriptionTitleAuthorMessageFooter("Before: **" + message.replace("/*/", "'") + "**\n\n After: **" + newMessageContent.replace("/*/", "'") + "**", "#00FFFF", logchannel, e.getMessage().getMember().getUser().getAvatarUrl(), "Message Edited", user_name, simpleDateFormat.format(date) + " \nhttps://discord.com/channels/" + e.getGuild().getId() + "/" + e.getChannel().getId() + "/" + e.getMessageId());
                            }
                        }
                }
            } catch (SQLException throwables) {
                LoggerInit.logger.warning(throwables.toString());
            }
        }
    }
}
