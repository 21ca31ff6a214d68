/*
 * Checks a direct-message reply against the captcha code stored for its author in
 * createvoice_captchas and acts on the result. A match sends a success DM, deletes the captcha row
 * and posts a notice to the guild's team chat from createvoice_teamchat, using the avatar from
 * createvoice_users. A miss increments the stored attempts. At the attempt limit the user is
 * kicked from the stored guild and kicks is incremented, with a ban at the kick limit. Below the
 * limit, the team-chat notice is edited to show the counts. GuildMemberJoin prepares the row this
 * depends on by storing guild_id and code.
 */
package me.jalnotro.voicebot.listener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.main.BotMain;
import me.jalnotro.voicebot.mysql.MySQL;

import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class CaptchaPrivateMessageEvent extends ListenerAdapter {
    public void onMessageReceived(MessageReceivedEvent e) {
        // Only private channels are handled, so guild messages never reach the captcha check.
        if (!e.isFromType(ChannelType.PRIVATE)) return;
        // The timestamp is formatted once and passed as the last argument of the team-chat
        // notices.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currenttime = simpleDateFormat.format(new Date());
        // Messages from bots are ignored, including the DMs this bot sends itself; the inner isBot
        // test repeats the same check.
        if (e.getAuthor().isBot()) {

        } else {
            if (!e.getAuthor().isBot()) {
                System.out.println(e.getAuthor().getId());
                // If the author has no captcha row, the message is not a captcha answer and
                // nothing else happens.
                ResultSet getCode = MySQL.queryMySQL("SELECT code FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                try {
                    if (getCode.next()) {
                        String code = getCode.getString("code");
                        // Each column is fetched with its own query keyed by user_id; if there are
                        // duplicate rows, only the first row of each result is used.
                        ResultSet getAttempts = MySQL.queryMySQL("SELECT attempts FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                        if (getAttempts.next()) {
                            int attempts = getAttempts.getInt("attempts");
                            // The comparison is exact and case-sensitive on the displayed content,
                            // so extra spaces or different letter case count as a wrong answer.
                            if (e.getMessage().getContentDisplay().equals(code)) {
                                ResultSet getGuildID = MySQL.queryMySQL("SELECT guild_id FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                if (getGuildID.next()) {
                                    long guildid = getGuildID.getLong("guild_id");
                                    System.out.println(guildid);
                                    CreateDescription.createDescriptionPrivateUser(e.getMessage().getChannel().asPrivateChannel().getUser(), "Du wurdest erfolgreich verifiziert!\nDu kannst nun schreiben und hast zugriff auf alle Channel.", "#00FF00", "Erfolgreich verifiziert!");
                                    // The captcha row is deleted right after the success DM, so a
                                    // later DM from this user finds no row and stops at the first
                                    // lookup.
                                    MySQL.updateQuery("DELETE FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                    ResultSet getTeamchat = MySQL.queryMySQL("SELECT channel_id FROM createvoice_teamchat WHERE guild_id = '" + guildid + "'");
                                    System.out.println("1");
                                    if (getTeamchat.next()) {
                                        System.out.println("1");
                                        long teamchatid = getTeamchat.getLong("channel_id");
                                        ResultSet getAvatarURL = MySQL.queryMySQL("SELECT avatarURL FROM createvoice_users WHERE user_id = '" + e.getMessage().getChannel().asPrivateChannel().getUser().getId() + "'");
                                        if(getAvatarURL.next()) {
                                            System.out.println("1");
                                            String URL = getAvatarURL.getString("avatarURL");
                                            // The avatar column holds the text "null" when the
                                            // user had no avatar when the row was written, so a
                                            // default image is used instead.
                                            if (URL.equalsIgnoreCase("null")) {
                                                System.out.println("1");
                                                CreateDescription.createDescriptionTitleAuthorMessageFooter("Der nutzer " + e.getAuthor().getName() + " hat sich erfolgreich Verifiziert!", "#00FF00", e.getJDA().getGuildById(guildid).getTextChannelById(teamchatid), "http://203.0.113.10/images/default_discord_pfp.jpg", "Erfolgreiche verifizierung!", e.getAuthor().getName(), currenttime);
                                            } else {
                                                System.out.println("2");
                                                CreateDescription.createDescriptionTitleAuthorMessageFooter("Der nutzer " + e.getAuthor().getName() + " hat sich erfolgreich Verifiziert!", "#00FF00", e.getJDA().getGuildById(guildid).getTextChannelById(teamchatid), URL, "Erfolgreiche verifizierung!", e.getAuthor().getName(), currenttime);
                                            }
                                            System.out.println("1");

                                        }
                                    } else {
                                        System.out.println("4");
                                    }
                                }
                            } else {
                                // attempts holds the value read before this update, so the checks
                                // below see the old count. Starting from 0, wrong answers one to
                                // three store 1, 2 and 3, and the fourth wrong answer reads 3 and
                                // triggers the kick.
                                MySQL.updateQuery("UPDATE createvoice_captchas SET attempts = '" + (attempts+1) + "' WHERE user_id = '" + e.getAuthor().getId() + "'");
                                if (attempts == 3) {
                                    ResultSet getGuildID = MySQL.queryMySQL("SELECT guild_id FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                    if (getGuildID.next()) {
                                        long guild_id = getGuildID.getLong("guild_id");
                                        // The kick targets the guild stored with the captcha,
                                        // since a DM has no guild; queue() sends it asynchronously
                                        // without waiting for the result.
                                        BotMain.INSTATNCE.jda.getGuildById(guild_id).kick(e.getAuthor()).queue();
                                        // The team-chat notice and the kick counter are only
                                        // handled when the guild has a team-chat row; without one,
                                        // only the kick happens.
                                        ResultSet getTeamchat = MySQL.queryMySQL("SELECT channel_id FROM createvoice_teamchat WHERE guild_id = '" + guild_id + "'");
                                        if (getTeamchat.next()) {
                                            long teamchat = getTeamchat.getLong("channel_id");
                                            CreateDescription.createDescriptionMessageTitle("Der Nutzer " + e.getAuthor().getName() + " hat es nicht geschafft sich nach 3 Versuchen zu verifizieren. Der Nutzer wurde nun gekickt und hat einen weiteren Versuch", "#FF0000", "Verifizierung gescheitert!", BotMain.INSTATNCE.jda.getGuildById(guild_id).getTextChannelById(teamchat));
                                            ResultSet getKicks = MySQL.queryMySQL("SELECT kicks FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                            if (getKicks.next()) {
                                                int kicks = getKicks.getInt("kicks");
                                                // kicks is also compared by its value before the
                                                // increment: from 0, kicks one to three store 1 to
                                                // 3, and the fourth reads 3 and adds the ban.
                                                // attempts is not reset here; GuildMemberJoin resets
                                                // it when the user rejoins.
                                                MySQL.updateQuery("UPDATE createvoice_captchas SET kicks = '" + (kicks+1) + "' WHERE user_id = '" + e.getAuthor().getId() + "'");
                                                if (kicks == 3) {
                                                    // JDA's ban takes a message-deletion timeframe, here
                                                    // seven days, plus the reason text shown.
                                                    BotMain.INSTATNCE.jda.getGuildById(guild_id).ban(e.getAuthor(), 7, TimeUnit.DAYS).reason("Du wurdest gebannt da du nach 3 kicks nicht die Verifikation geschafft hast. Wenn etwas schief gelaufen ist dann schreibe uns bitte hier ein Entbannungsantrag: ").queue();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Below the limit, the team-chat message whose id is stored in
                                    // message_id_teamchat is edited in place instead of posting a
                                    // new one.
                                    ResultSet getGuildID = MySQL.queryMySQL("SELECT guild_id FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                    if (getGuildID.next()) {
                                        long guild_id = getGuildID.getLong("guild_id");
                                        ResultSet getTeamchat = MySQL.queryMySQL("SELECT channel_id FROM createvoice_teamchat WHERE guild_id = '" + guild_id + "'");
                                        if (getTeamchat.next()) {
                                            ResultSet getKicks = MySQL.queryMySQL("SELECT kicks FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                            if (getKicks.next()) {
                                                ResultSet getTeamChatID = MySQL.queryMySQL("SELECT message_id_teamchat FROM createvoice_captchas WHERE user_id = '" + e.getAuthor().getId() + "'");
                                                if (getTeamChatID.next()) {
                                                    long teamchat_id = getTeamChatID.getLong("message_id_teamchat");
                                                    int kicks = getKicks.getInt("kicks");
                                                    long teamchat = getTeamchat.getLong("channel_id");
                                                    // The attempt count shown is the value read before
                                                    // this wrong answer, so after the first wrong reply
                                                    // the text reads 0/3; kicks shows the stored kick
                                                    // count.
                                                    BotMain.INSTATNCE.jda.getGuildById(guild_id).getTextChannelById(teamchat).editMessageById(teamchat_id,  "Es wurde ein neuer Account gefunden. Die Person hat nun eine recaptcha erhalten und wird diese Ausf\u00fcllen m\u00fcssen.\n" +
                                                            "\n" +
                                                            "Versuche: " + (attempts) + "/3 | Kicks: " + (kicks) + "/3").queue();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException ex) {
                    // An SQL failure anywhere in the flow is printed and ends handling; kicks, DMs
                    // and row changes already sent or written stay in effect.
                    ex.printStackTrace();
                }
            }
        }
    }
}
