/*
 * Routes text-channel messages starting with .voice to the bot's command manager; when it reports
 * the subcommand as not handled, it replies with the lock and unlock usage.
 */
package me.jalnotro.voicebot.listener;

import me.jalnotro.voicebot.main.BotMain;

import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class CommandListener extends ListenerAdapter {

    @Override
    public void onMessageReceived(MessageReceivedEvent e) {
        String message = e.getMessage().getContentDisplay();
        if (!e.isFromType(ChannelType.TEXT)) {

        } else {
            TextChannel channel = e.getChannel().asTextChannel();
            if (message.startsWith(".voice")) {
                // The leading dot is dropped before splitting on single spaces, so ".voice lock"
                // gives ["voice", "lock"] and args[1] is the subcommand; a bare ".voice" has one
                // element and gets no reply.
                String[] args = message.substring(1).split(" ");
                if (args.length > 1) {
                    if (!BotMain.INSTATNCE.getCmdMan().perform(args[1], e.getMember(), channel, e.getMessage())) {
                        channel.sendMessage(e.getMessage().getMember().getAsMention() + " folgende Commands existieren: \n" +
                                "`.voice unlock` um den Channel zu entsperren. \n" +
                                "`.voice lock` um deinen Channel zu sperren.").queue();
                    }
                }
            }
        }
    }
}
