/*
 * Implements join-to-create voice channels. Each guild has a trigger channel stored in
 * createvoice_data. Joining it makes the bot create a voice channel named after the member in the
 * same category, hide it from everyone else, let the member manage it and move them in. That
 * channel is then recorded in createvoice_createdchannels. When the last member leaves a recorded
 * channel, its row is deleted and the Discord channel is removed.
 */
package me.jalnotro.voicebot.listener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;
import net.dv8tion.jda.api.events.Event;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceUpdateEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class VoiceListener extends ListenerAdapter {
    /**
     * The map is static and is reassigned by every constructor call, so a second VoiceListener
     * would replace the first one's map.
     */
    public static Map<Long, Long> tempchannels;

    public VoiceListener(){
        tempchannels = new HashMap<>();
    }

    @Override
    public void onGuildVoiceUpdate(GuildVoiceUpdateEvent e) {
        // A move between channels sets both left and joined, so cleanup of the old channel runs
        // before the join check.
        if (e.getChannelLeft() != null) {
            onLeave(e.getChannelLeft().asVoiceChannel());
        }
        if (e.getChannelJoined() != null) {
            onJoin(e.getChannelJoined().asVoiceChannel(), e.getEntity(), e);
        }
    }

    //Join a Channel;
    public void onJoin(VoiceChannel joined, Member member, Event e) {
        // Only the first row returned for the guild is read, so one trigger channel per guild
        // takes effect.
        ResultSet createchannel_exists = MySQL.queryMySQL("SELECT channel_id FROM createvoice_data WHERE guild_id = '" + Long.valueOf(joined.getGuild().getId()) + "'");
        try {
            if (createchannel_exists.next()) {
                Long channel_id = createchannel_exists.getLong("channel_id");
                // Joining any other channel in the guild does nothing here.
                if (joined.getIdLong() == channel_id) {
                    Category cat = joined.getParentCategory();
                    // complete() blocks until Discord returns the new channel, because its id is
                    // needed for the overrides, the move and the database row; a member shown as
                    // Alex gets "Alex's Channel".
                    VoiceChannel vc = joined.getGuild().createVoiceChannel(member.getEffectiveName() + "'s Channel", cat).complete();
                    Guild guild = member.getGuild();
                    // Denying VIEW_CHANNEL to the public role hides the channel from the guild,
                    // while the member's own override lets them configure it.
                    vc.upsertPermissionOverride(guild.getPublicRole()).setDenied(Permission.VIEW_CHANNEL).queue();
                    vc.upsertPermissionOverride(member).setAllowed(Permission.MANAGE_CHANNEL).queue();
                    guild.moveVoiceMember(member, vc).queue();
                    // The row is written right away, without waiting for the queued override and
                    // move requests to finish.
                    MySQL.updateQuery("INSERT INTO createvoice_createdchannels(guild_id, channel_id, user_id) VALUES('" + Long.valueOf(joined.getGuild().getId()) + "', '" + vc.getIdLong() + "', '" + member.getIdLong() + "')");
                }
            }
        } catch (SQLException exception) {
            LoggerInit.logger.warning(exception.toString());
        }
    }

    //Leave a Channel;
    public void onLeave(VoiceChannel channel) {
        //IF usercount is smaller than 1 then remove it
        if (channel.getMembers().size() <= 0) {
            // This is reached only when the channel is now empty. The lookup checks whether the
            // channel is one the bot created, so trigger channels and other empty channels are
            // kept.
            ResultSet getChannel = MySQL.queryMySQL("SELECT channel_id FROM createvoice_createdchannels WHERE channel_id ='" + channel.getIdLong() + "'");
            try {
                if (getChannel.next()) {
                    Long channel_id = getChannel.getLong("channel_id");
                    // The row is removed before the delete is queued, so the channel is no longer
                    // tracked even if the Discord delete fails.
                    MySQL.updateQuery("DELETE FROM createvoice_createdchannels WHERE channel_id = '" + channel_id + "'");
                    channel.delete().queue();
                }
            } catch (SQLException exception) {
                LoggerInit.logger.warning(exception.toString());;
            }
        }
    }
}
