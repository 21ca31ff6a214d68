/*
 * Handles the server setup command, which only members with Manage Server may use; the space-split
 * message selects a subcommand. With four tokens it stores the creation channel, adds or removes
 * an ignored channel, or sets the log or team channel. Each of these first queries whether a row
 * exists, then issues an UPDATE, INSERT or DELETE through MySQL. With three tokens it lists the
 * ignored channel names. Results are reported as coloured description messages, and unknown
 * subcommands get a help text.
 */
package me.jalnotro.voicebot.commands;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.main.BotMain;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.apache.commons.lang3.StringUtils;

public class SetupCommand implements ServerCommand {

    @Override
    public void performCommand(Member m, TextChannel channel, Message message) {
        // Splits on single spaces, so .voice setup createchannel 123 gives four tokens with the id
        // at index 3; doubled spaces add empty tokens and change the count, which sends the
        // message to another branch.
        String[] args = message.getContentDisplay().split(" ");
        // The permission check comes before any parsing, so members without Manage Server get only
        // the refusal at the end, whatever they typed.
        if (m.hasPermission(Permission.MANAGE_SERVER)) {
            // Four tokens means a subcommand with a channel id argument; three tokens are handled
            // further down, and any other count produces no reply at all.
            if (args.length == 4) {
                if (args[1].equalsIgnoreCase("setup")) {
                    if (args[2].equalsIgnoreCase("createchannel")) {
                        String channel_id = args[3];
                        // Looks up by guild so each guild keeps one createvoice_data row: an
                        // existing row is updated, otherwise a new one is inserted.
                        ResultSet guildid_exists = MySQL.queryMySQL("SELECT guild_id FROM createvoice_data WHERE guild_id = '" + channel.getGuild().getId() + "'");
                        try {
                            if (guildid_exists.next()) {
                                // Long.valueOf requires args[3] to be a plain decimal id such as
                                // 123456789; a mention or a channel name makes it throw
                                // NumberFormatException. The id is stored as given, and this
                                // branch does not look the channel up.
                                MySQL.updateQuery("UPDATE createvoice_data SET channel_id = '" + Long.valueOf(channel_id) + "' WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                                CreateDescription.createDescriptionMessageTitle("Der Channel für das erstellen von eigenen Channels wurde geupdated!", "#00FF00", "Createchannel wurde geupdated!", channel);
                            } else {
                                MySQL.updateQuery("INSERT INTO createvoice_data(channel_id, guild_id) VALUES('" + Long.valueOf(channel_id) + "', '" + Long.valueOf(channel.getGuild().getId()) + "')");
                                CreateDescription.createDescriptionMessageTitle("Der Channel für das erstellen von eigenen Channels wurde gesetzt!", "#00FF00", "Createchannel wurde erstellt!", channel);
                            }
                        } catch (SQLException e) {
                            // Failures in this branch both notify the channel through BotMain and
                            // log the exception text.
                            BotMain.sendErrorMessage(channel);
                            LoggerInit.logger.warning(e.toString());
                        }
                    } else if (args[2].equalsIgnoreCase("ignorechannel")) {
                        String channel_id = args[3];
                        // The duplicate check matches ignored_channel_id only, not the guild, so
                        // an id that is already listed anywhere counts as present.
                        ResultSet ignoredchannelid_exsits = MySQL.queryMySQL("SELECT ignored_channel_id FROM createvoice_setup WHERE ignored_channel_id = '" + Long.valueOf(channel_id) + "'");
                        try {
                            if (ignoredchannelid_exsits.next()) {
                                CreateDescription.createDescriptionMessageTitle("Dieser channel ist Bereits in der Ignoerierten Liste! \nWenn du den channel entfernen möchtest schreibe `.voice setup removeignoredchannel <channel_id>`.\n Falls du wissen möchtest welche channel bereits in der Liste sind tippe `.voice setup ignoredchannelslist`", "#FF0000", "Channel existiert bereits!", channel);
                            } else {
                                // Stores the channel's current name next to its id so the list
                                // subcommand can print names without further lookups. The name
                                // comes from getTextChannelById, so args[3] must be a text channel
                                // the bot can see, and the name is escaped before it is placed
                                // inside the quoted literal.
                                MySQL.updateQuery("INSERT INTO createvoice_setup(guild_id, ignored_channel_id, channel_name) VALUES('" + Long.valueOf(channel.getGuild().getId()) + "', '" + Long.valueOf(channel_id) + "', '" + escapeSqlString(channel.getGuild().getJDA().getTextChannelById(channel_id).getName()) + "')");
                                CreateDescription.createDescriptionMessageTitle("Der channel wurde hinzugefügt!", "#00FF00", "Liste wurde geupdated!", channel);
                            }
                        } catch (SQLException e) {
                            BotMain.sendErrorMessage(channel);
                            LoggerInit.logger.warning(e.toString());
                        }
                    } else if (args[2].equalsIgnoreCase("removeignoredchannel")) {
                        String channel_id = args[3];
                        // Deletion is only attempted when the id is found, so the reply can tell a
                        // removed channel from one that was never listed.
                        ResultSet ignoredchannelid_exsits = MySQL.queryMySQL("SELECT ignored_channel_id FROM createvoice_setup WHERE ignored_channel_id = '" + Long.valueOf(channel_id) + "'");
                        try {
                            if (ignoredchannelid_exsits.next()) {
                                MySQL.updateQuery("DELETE FROM createvoice_setup WHERE ignored_channel_id = '" + Long.valueOf(channel_id) + "'");
                                // The mention is built after the delete has been issued, and it
                                // needs the id to resolve to a text channel the bot can still see.
                                CreateDescription.createDescriptionMessageTitle("Du hast erfolgreich den channel " + channel.getGuild().getJDA().getTextChannelById(channel_id).getAsMention() + " entfernt!", "#00FF00", "Channel erfolgreich entfernt!", channel);
                            } else {
                                CreateDescription.createDescriptionMessageTitle("Dieser channel existier nicht in der Ignoerierten Liste!", "#FF0000", "Channel nicht gefunden!", channel);
                            }
                        } catch (SQLException e) {
                            BotMain.sendErrorMessage(channel);
                            LoggerInit.logger.warning(e.toString());
                        }
                    } else if (args[2].equalsIgnoreCase("logchannel")) {
                        String channel_id = args[3];
                        // Keeps one log channel per guild: an existing row for the guild is
                        // overwritten with the new id and name, otherwise a new row is inserted.
                        ResultSet logchannel_exists = MySQL.queryMySQL("SELECT channel_id FROM createvoice_logchannel WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                        try {
                            if (logchannel_exists.next()) {
                                // Name and id are written together so the stored name always
                                // belongs to the channel that is now configured.
                                MySQL.updateQuery("UPDATE createvoice_logchannel SET channel_id = '" + Long.valueOf(channel_id) + "', channel_name = '" + escapeSqlString(channel.getGuild().getJDA().getTextChannelById(channel_id).getName()) + "'" + " WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                                CreateDescription.createDescriptionMessageTitle("Der Logchannel wurde erfolgreich auf " + channel.getGuild().getJDA().getTextChannelById(channel_id).getAsMention() + " gesetzt!", "#00FF00", "Logchannel Updated!", channel);
                            } else {
                                MySQL.updateQuery("INSERT INTO createvoice_logchannel(guild_id, channel_id, channel_name) VALUES('" + Long.valueOf(channel.getGuild().getId()) + "', '" + Long.valueOf(channel_id) + "', '" + escapeSqlString(channel.getGuild().getJDA().getTextChannelById(channel_id).getName()) + "')");
                                CreateDescription.createDescriptionMessageTitle("Der Logchannel wurde erfolgreich zu " + channel.getGuild().getJDA().getTextChannelById(channel_id).getAsMention() + " gesetzt!", "#00FF00", "Logchannel created!", channel);
                            }
                        } catch (SQLException e) {
                            BotMain.sendErrorMessage(channel);
                            LoggerInit.logger.warning(e.toString());
                        }
                    } else if (args[2].equalsIgnoreCase("teamchat")) {
                        String channel_id = args[3];
                        // Uses the same per-guild update-or-insert as the log channel, against
                        // createvoice_teamchat.
                        ResultSet teamchannelExists = MySQL.queryMySQL("SELECT channel_id FROM createvoice_teamchat WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                        try {
                            if (teamchannelExists.next()) {
                                // The name is looked up and escaped exactly as in the log channel
                                // branch, so args[3] must again resolve to a visible text channel.
                                MySQL.updateQuery("UPDATE createvoice_teamchat SET channel_id = '" + Long.valueOf(channel_id) + "', channel_name = '" + escapeSqlString(channel.getGuild().getJDA().getTextChannelById(channel_id).getName()) + "'" + " WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                                CreateDescription.createDescriptionMessageTitle("Der Teamchat wurde erfolgreich auf " + channel.getGuild().getJDA().getTextChannelById(channel_id).getAsMention() + " geupdated!", "#00FF00", "Teamchat Updated!", channel);
                            } else {
                                MySQL.updateQuery("INSERT INTO createvoice_teamchat(guild_id, channel_id, channel_name) VALUES('" + Long.valueOf(channel.getGuild().getId()) + "', '" + Long.valueOf(channel_id) + "', '" + escapeSqlString(channel.getGuild().getJDA().getTextChannelById(channel_id).getName()) + "')");
                                CreateDescription.createDescriptionMessageTitle("Der Teamchat wurde erfolgreich zu " + channel.getGuild().getJDA().getTextChannelById(channel_id).getAsMention() + " gesetzt!", "#00FF00", "Teamchat created!", channel);
                            }
                        } catch (SQLException e) {
                            // Unlike the other branches, this one prints the stack trace and sends
                            // no error message to the channel.
                            e.printStackTrace();
                        }
                    } else {
                        // Any other subcommand word with four tokens falls back to the help text
                        // that lists the setup commands.
                        channel.sendMessage(message.getMember().getAsMention() + " folgende setup Commands existieren: \n"
                                + "`.voice setup createchannel <channel_id>` um den Channel festzulegen wo der Nutzer ein neuen Channel erstellen kann. \n"
                                + "`.voice setup ignorechannel <channel_id>` um einen Channel hinzuzufügen wo gelöschte nachrichten nicht geloggt werden. \n"
                                + "`.voice setup removeignoredchannel <channel_id>` um einen Channel aus der Ignorierten Liste zu entfernen. \n"
                                + "`.voice setup ignoredchannelslist` zeigt dir die Liste der momentan ignorierten Channel an.").queue();
                    }
                } else {
                    // Reached when the second token is not setup.
                    channel.sendMessage(message.getMember().getAsMention() + " folgende setup Commands existieren: \n"
                            + "`.voice setup createchannel <channel_id>` um den Channel festzulegen wo der Nutzer ein neuen Channel erstellen kann. \n"
                            + "`.voice setup ignorechannel <channel_id>` um einen Channel hinzuzufügen wo gelöschte nachrichten nicht geloggt werden. \n"
                            + "`.voice setup removeignoredchannel <channel_id>` um einen Channel aus der Ignorierten Liste zu entfernen. \n"
                            + "`.voice setup ignoredchannelslist` zeigt dir die Liste der momentan ignorierten Channel an.").queue();
                }
            } else if (args.length == 3) {
                if (args[1].equalsIgnoreCase("setup")) {
                    // ignoredchannelslist is the only three-token subcommand.
                    if (args[2].equalsIgnoreCase("ignoredchannelslist")) {
                        // Reads the names that were stored when the channels were added, filtered
                        // by this guild, so renaming a channel later does not change what is
                        // listed.
                        ResultSet getAllIgnoredChannels = MySQL.queryMySQL("SELECT channel_name FROM createvoice_setup WHERE guild_id = '" + Long.valueOf(channel.getGuild().getId()) + "'");
                        try {
                            // The first next() both tests for an empty result and moves to the
                            // first row, so the do-while below reads that row before advancing
                            // again.
                            if (getAllIgnoredChannels.next()) {
                                List<String> channelnames = new ArrayList<>();
                                try {
                                    do {
                                        String channels = getAllIgnoredChannels.getString("channel_name");
                                        channelnames.add(channels);
                                    } while (getAllIgnoredChannels.next());
                                    // Names are joined with a comma and a space; for example, rows
                                    // general and memes give general, memes.
                                    CreateDescription.createDescriptionMessageTitle(StringUtils.join(channelnames, ", "), "#00FFFF", "Ignored channel list", channel);
                                } catch (SQLException e) {
                                    LoggerInit.logger.warning(e.toString());
                                }
                            } else {
                                // An empty result gets a hint on how to add an ignored channel
                                // instead of an empty list.
                                CreateDescription.createDescriptionMessageTitle("Es wurden keine ignorierten Channel in der Datenbank gefunden. Wenn du welche hinzufügen möchtest tippe einfach `.voice setup ignorechannel <channel_id>`", "#FF0000", "No Ignored channels found", channel);
                            }
                        } catch (SQLException e) {
                            LoggerInit.logger.warning(e.toString());
                        }
                    } else {
                        // Three tokens with any other subcommand word also get the help text.
                        channel.sendMessage(message.getMember().getAsMention() + " folgende setup Commands existieren: \n"
                                + "`.voice setup createchannel <channel_id>` um den Channel festzulegen wo der Nutzer ein neuen Channel erstellen kann. \n"
                                + "`.voice setup ignorechannel <channel_id>` um einen Channel hinzuzufügen wo gelöschte nachrichten nicht geloggt werden. \n"
                                + "`.voice setup removeignoredchannel <channel_id>` um einen Channel aus der Ignorierten Liste zu entfernen. \n"
                                + "`.voice setup ignoredchannelslist` zeigt dir die Liste der momentan ignorierten Channel an.").queue();
                    }
                } else {
                    channel.sendMessage(message.getMember().getAsMention() + " folgende setup Commands existieren: \n"
                            + "`.voice setup createchannel <channel_id>` um den Channel festzulegen wo der Nutzer ein neuen Channel erstellen kann. \n"
                            + "`.voice setup ignorechannel <channel_id>` um einen Channel hinzuzufügen wo gelöschte nachrichten nicht geloggt werden. \n"
                            + "`.voice setup removeignoredchannel <channel_id>` um einen Channel aus der Ignorierten Liste zu entfernen. \n"
                            + "`.voice setup ignoredchannelslist` zeigt dir die Liste der momentan ignorierten Channel an.").queue();
                }
            }
        } else {
            // Shown to anyone without Manage Server, regardless of the arguments.
            channel.sendMessage(message.getMember().getAsMention() + " Dazu hast du keine Rechte!").queue();
        }
    }

    /**
     * Doubles backslashes and single quotes so that a channel name can sit inside a single-quoted
     * SQL literal; for example, Bob's \ room becomes Bob''s \\ room. Ids do not pass through here
     * because Long.valueOf has already limited them to a sign and digits.
     */
    private static String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
