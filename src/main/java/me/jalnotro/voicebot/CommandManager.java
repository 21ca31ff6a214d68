/*
 * Maps command names to ServerCommand handlers filled in by the constructor, and runs the matching
 * handler with the member, channel and message when a name is found.
 */
package me.jalnotro.voicebot;

import java.util.HashMap;
import java.util.Map;

import me.jalnotro.voicebot.commands.LockCommand;
import me.jalnotro.voicebot.commands.ServerCommand;
import me.jalnotro.voicebot.commands.SetupCommand;
import me.jalnotro.voicebot.commands.UnlockCommand;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class CommandManager {
    private final Map<String, ServerCommand> commands = new HashMap<>();

    public CommandManager() {
        commands.put("lock", new LockCommand());
        commands.put("unlock", new UnlockCommand());
        commands.put("setup", new SetupCommand());
    }

    public boolean perform(String command, Member m, TextChannel channel, Message message) {
        // Lowercasing matches the all-lowercase keys, so "Lock" finds the lock handler; a null
        // name throws here.
        ServerCommand cmd = commands.get(command.toLowerCase());
        if (cmd != null) {
            cmd.performCommand(m, channel, message);
            return true;
        }
        // Unknown names run nothing.
        return false;
    }
}
