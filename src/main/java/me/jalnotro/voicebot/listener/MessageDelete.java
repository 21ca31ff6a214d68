/*
 * Reports deleted messages to a guild's log channel. It finds the channel in
 * createvoice_logchannel, skips channels listed as ignored in createvoice_setup, and reads the
 * text and author stored in createvoice_messages under the deleted message's id. The author's name
 * and avatar come from createvoice_users. The deletion event carries only ids, so a message with
 * no stored copy produces no log entry. The log embed shows the old text in bold and a path to the
 * message position.
 */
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
import net.dv8tion.jda.api.events.message.MessageDeleteEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class MessageDelete extends ListenerAdapter {
    public MessageDelete() {

    }
    public void onMessageDelete(MessageDeleteEvent e) {
        // Day, month and year are slash-separated here, unlike the dotted format of the captcha
        // notices; the time is when the event is handled.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();

        String messageid = e.getMessageId();
        ResultSet getLogChannel = MySQL.queryMySQL("SELECT channel_id FROM createvoice_logchannel WHERE guild_id = '" + Long.valueOf(e.getGuild().getId()) + "'");
        try {
            if (getLogChannel.next()) {
                Long logChannel_id = getLogChannel.getLong("channel_id");
                // The guild id is read back through the log channel's id, not taken from the
                // event, and it selects the guild where the log channel is resolved.
                ResultSet getGuildID = MySQL.queryMySQL("SELECT guild_id FROM createvoice_logchannel WHERE channel_id ='" + logChannel_id + "'");
                if(getGuildID.next()) {
                    Long guildid = getGuildID.getLong("guild_id");
                    ResultSet getIgnoredChannels = MySQL.queryMySQL("SELECT ignored_channel_id FROM createvoice_setup WHERE guild_id = '" + Long.valueOf(e.getGuild().getId()) + "'");
                        // All ignored channel ids of the guild are collected; contains() below
                        // works because the long channel id is boxed to a Long, which compares by
                        // value.
                        List<Long> channel_id = new ArrayList<Long>();
                        while (getIgnoredChannels.next()) {
                            Long channelids = getIgnoredChannels.getLong("ignored_channel_id");
                            channel_id.add(channelids);
                        }
                        if (!channel_id.contains(e.getChannel().getIdLong())) {
                            // The stored copy is matched by message id alone, so the channel does
                            // not need to match.
                            ResultSet getOldMessage = MySQL.queryMySQL("SELECT message FROM createvoice_messages WHERE message_id = '" + messageid + "'");
                            if (getOldMessage.next()) {
                                ResultSet getUserID = MySQL.queryMySQL("SELECT user_id FROM createvoice_messages WHERE message_id = '" + messageid + "'");
                                if (getUserID.next()) {
                                    Long user_id = getUserID.getLong("user_id");
                                    ResultSet getAvatarURL = MySQL.queryMySQL("SELECT avatarURL FROM createvoice_users WHERE user_id = '" + user_id + "'");
                                    if (getAvatarURL.next()) {
                                        String url = getAvatarURL.getString("avatarURL");
                                        ResultSet getUsername = MySQL.queryMySQL("SELECT user_name FROM createvoice_users WHERE user_id = '" + user_id + "'");
                                        if(getUsername.next()) {
                                            String username = getUsername.getString("user_name");
                                            String message = getOldMessage.getString("message");
                                            TextChannel logchannel = e.getJDA().getGuildById(guildid).getTextChannelById(logChannel_id);
                                            // "/*/" in the stored message stands for a single quote
                                            CreateDescription.createDescriptionTitleAuthorMessageFooter("**" + message.replace("/*/", "\'") + "**", "#FF0000", logchannel, url, "Deleted Message", username, simpleDateFormat.format(date) + " URL: https://discord.com/channels/" + e.getGuild().getId() + "/" + e.getChannel().getId() + "/" +e.getMessageId());
                                        } else {
                                            // The numbered prints mark which lookup found no row:
                                            // 1 username, 2 avatar, 3 author id, 4 stored message,
                                            // 5 ignored channel, 7 guild id, 8 log channel.
                                            System.out.println("1");
                                        }
                                    } else {
                                        System.out.println("2");
                                    }
                                } else {
                                    System.out.println("3");
                                }
                            }else {
                                System.out.println("4");
                            }
                        } else {
                            System.out.println("5");
                        }
                } else {
                    System.out.println("7");
                }
            } else {
                System.out.println("8");
            }
        }
        catch (SQLException e1) {
            // An SQL error is logged as a warning and the deletion goes unreported.
            LoggerInit.logger.warning(e1.toString());
        }
    }
}
