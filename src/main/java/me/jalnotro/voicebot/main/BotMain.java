/*
 * Starts the bot. main builds one BotMain, whose constructor sets up logging, publishes the
 * instance, creates the database tables and configures a JDABuilder with status, activity, and
 * member and message-content intents. It then registers the event listeners, builds the JDA
 * connection and starts a console thread that waits for exit. If the discord.rest property is set,
 * REST calls go to that base URL and the gateway address is taken from discord.gateway.
 * sendErrorMessage posts a fixed red error notice to a text channel.
 */
package me.jalnotro.voicebot.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.login.LoginException;

import me.jalnotro.voicebot.CommandManager;
import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.listener.AvatarUpdate;
import me.jalnotro.voicebot.listener.CaptchaPrivateMessageEvent;
import me.jalnotro.voicebot.listener.CommandListener;
import me.jalnotro.voicebot.listener.GuildMemberJoin;
import me.jalnotro.voicebot.listener.MessageDelete;
import me.jalnotro.voicebot.listener.MessageEvent;
import me.jalnotro.voicebot.listener.NameUpdate;
import me.jalnotro.voicebot.listener.VoiceListener;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

public class BotMain {
    /**
     * Assigned early in the constructor, before cmdMan and jda, so code reaching the instance
     * during construction would still see those fields as null.
     */
    public static BotMain INSTATNCE;
    public JDA jda;
    public JDABuilder jdaBuilder;
    private CommandManager cmdMan;

    public static void main(String[] args) {
        try {
            new BotMain();
        } catch (LoginException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public BotMain() throws LoginException, IllegalArgumentException {
        LoggerInit.initLogger();
        INSTATNCE = this;
        // Tables are created before the builder exists, so the database is ready before any
        // listener can receive an event.
        MySQL.createTable();
        jdaBuilder = JDABuilder.createDefault("YOUR_BOT_TOKEN");
        jdaBuilder.setStatus(OnlineStatus.ONLINE);
        jdaBuilder.setActivity(Activity.watching("nach uwu's"));
        jdaBuilder.enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.MESSAGE_CONTENT);
        // -Ddiscord.rest=<REST base URL> -Ddiscord.gateway=<ws:// URL> point the bot at another server than Discord (the stand-in of stubs/)
        if (System.getProperty("discord.rest") != null) {
            jdaBuilder.setRestConfig(new RestConfig().setBaseUrl(System.getProperty("discord.rest")));
            // The gateway URL is read from discord.gateway each time the session controller asks
            // for it, not once at startup.
            jdaBuilder.setSessionController(new ConcurrentSessionController() {
                @Override
                public String getGateway() {
                    return System.getProperty("discord.gateway");
                }
            });
        }
        // Created before any listener is added, so it exists before build() starts delivering
        // events.
        cmdMan = new CommandManager();
        //commands
        System.out.println("1");
        jdaBuilder.addEventListeners(new CommandListener());
        // Each printed "1" marks that the listener just before it was registered.
        System.out.println("1");
        //Voiceevent
        jdaBuilder.addEventListeners(new VoiceListener());
        //On Message Delete
        System.out.println("1");
        jdaBuilder.addEventListeners(new MessageDelete());
        System.out.println("1");
        //onMessageEdit and onMessageActions
        jdaBuilder.addEventListeners((new MessageEvent()));
        System.out.println("1");
        jdaBuilder.addEventListeners(new AvatarUpdate());
        System.out.println("1");
        //captcha
        jdaBuilder.addEventListeners(new CaptchaPrivateMessageEvent());
        System.out.println("1");
        jdaBuilder.addEventListeners(new GuildMemberJoin());
        System.out.println("1");
        jdaBuilder.addEventListeners(new NameUpdate());
        // build() starts connecting and returns without waiting for login to finish; shutdown()
        // only starts the console thread and does not stop the bot.
        jda = jdaBuilder.build();
        shutdown();
    }

    public void shutdown() {
        // Runs on its own thread so the constructor can return while the loop blocks on System.in.
        new Thread(() -> {
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            try {
                // Lines are read until "exit" in any letter case or end of input; at end of input
                // the thread simply ends, and the bot keeps running.
                while ((line = reader.readLine()) != null) {
                    if (line.equalsIgnoreCase("exit")) {
                        if (jda != null) {
                            jdaBuilder.setStatus(OnlineStatus.OFFLINE);
                            jda.shutdown();
                        }
                        // Closing the reader also closes System.in, so the console can't be read
                        // again afterward.
                        reader.close();
                        return;
                    } else {
                        System.out.println("Use 'exit' to shutdown the bot");
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    public CommandManager getCmdMan() {
        return cmdMan;
    }

    public static void sendErrorMessage(TextChannel channel){
        // The fixed German text says an error occurred and asks the user to contact support;
        // #FF0000 is red, passed on to CreateDescription.
        CreateDescription.createDescriptionMessage("Es ist ein Fehler aufgetreten! Kontaktieren Sie bitte den Support.", "#FF0000", channel);
    }
}
