/*
 * Common contract for text commands: each implementation receives the invoking member, the text
 * channel and the whole message.
 */
package me.jalnotro.voicebot.commands;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public interface ServerCommand {

    void performCommand(Member m, TextChannel channel, Message message);
}
