package me.jalnotro.voicebot;

import java.util.concurrent.ConcurrentHashMap;

import me.jalnotro.voicebot.commands.LockCommand;
import me.jalnotro.voicebot.commands.ServerCommand;
import me.jalnotro.voicebot.commands.SetupCommand;
import me.jalnotro.voicebot.commands.UnlockCommand;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class CommandManager {
    public ConcurrentHashMap<String, ServerCommand> commands;

    public CommandManager() {
        commands = new ConcurrentHashMap<>();
        commands.put("lock", new LockCommand());
        commands.put("unlock", new UnlockCommand());
        commands.put("setup", new SetupCommand());
    }

    public boolean perform(String command, Member m, TextChannel channel, Message message) {
        ServerCommand cmd = commands.get(command.toLowerCase());
        if (cmd != null) {
            cmd.performCommand(m, channel, message);
            return true;
        }
        return false;
    }
}
