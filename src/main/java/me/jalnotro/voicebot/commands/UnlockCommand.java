/*
 * Handles a command that unlocks the caller's current voice channel. It confirms that the channel
 * is in the created-channels table and that the caller owns it. It then explicitly allows the
 * guild's public role to connect and reports each outcome as a coloured description message, while
 * database errors are only logged.
 */
package me.jalnotro.voicebot.commands;

import java.sql.ResultSet;
import java.sql.SQLException;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;

public class UnlockCommand implements ServerCommand {

    @Override
    public void performCommand(Member m, TextChannel channel, Message message) {
        String[] args = message.getContentDisplay().split(" ");
        // Only a message of exactly two space-separated tokens is handled; any other count ends
        // the method without a reply.
        if (args.length == 2) {
            Guild guild = m.getGuild();
            // Being in no voice channel gets the same reply as being in a channel that has no row
            // in the created-channels table.
            if (m.getVoiceState().getChannel() == null) {
                CreateDescription.createDescriptionMessage(m.getAsMention() + " du besitzt momentan keinen Channel!", "#FF0000", channel);
                return;
            }
            VoiceChannel vc = m.getVoiceState().getChannel().asVoiceChannel();
            ResultSet getChannelID = MySQL.queryMySQL("SELECT channel_id FROM createvoice_createdchannels WHERE channel_id = '" + vc.getIdLong() + "'");
            try {
                if (getChannelID.next()) {
                    // This second lookup matches both channel and caller, so a listed channel
                    // owned by someone else falls through to the else branch.
                    ResultSet getMemberID = MySQL.queryMySQL("SELECT user_id FROM createvoice_createdchannels WHERE channel_id = '" + vc.getIdLong() + "' AND user_id = '" + m.getIdLong() + "'");
                    if (getMemberID.next()) {
                        // setAllowed sets an explicit allow rather than removing the deny; queue()
                        // is asynchronous, so the reply below does not wait for the change to
                        // apply.
                        vc.upsertPermissionOverride(guild.getPublicRole()).setAllowed(Permission.VOICE_CONNECT).queue();
                        CreateDescription.createDescriptionMessage(m.getAsMention() + " dein channel wurde entsperrt!", "#00FF00", channel);
                    } else {
                        CreateDescription.createDescriptionMessage(m.getAsMention() + " das ist nicht dein Channel!", "#FF0000", channel);
                    }
                } else {
                    CreateDescription.createDescriptionMessage(m.getAsMention() + " du besitzt momentan keinen Channel!", "#FF0000", channel);
                }
            } catch (SQLException e) {
                LoggerInit.logger.warning(e.toString());
            }
        }
    }
}
