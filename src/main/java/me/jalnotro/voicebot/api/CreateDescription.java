/*
 * Builds Discord embeds from a description and a colour string, then sends them through JDA to a
 * text channel or as a direct message to a user or member. Each public method starts from the
 * shared embed builder and adds a title, author, footer or image as needed. Each send is queued,
 * so no method waits for Discord to answer. The SQL variant also records the sent message's id
 * once Discord has confirmed it.
 */
package me.jalnotro.voicebot.api;

import java.awt.Color;

import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class CreateDescription {

    public static void createDescriptionMessage(String description, String color, TextChannel channel) {
        channel.sendMessageEmbeds(embed(description, color).build()).queue();
    }

    public static void createDescriptionMessageTitle(String description, String color, String title, TextChannel channel) {
        channel.sendMessageEmbeds(embed(description, color).setTitle(title).build()).queue();
    }

    public static void createDescriptionTitleAuthorMessageFooter(String description, String color, TextChannel channel, String authorIconUrl, String title, String authorName, String footer) {
        channel.sendMessageEmbeds(titleAuthorFooter(description, color, authorIconUrl, title, authorName, footer)).queue();
    }

    // Also stores the sent team chat message's id in the captcha row of the user named as author
    public static void createDescriptionTitleAuthorMessageFooterSQL(String description, String color, TextChannel channel, String authorIconUrl, String title, String authorName, String footer) {
        // The UPDATE runs in the success callback, because the message id exists only after
        // Discord has created the message. The id is concatenated into the SQL, while the author
        // name is bound as a parameter. Every captcha row of every user stored under that name is
        // updated, and none is when no name matches.
        channel.sendMessageEmbeds(titleAuthorFooter(description, color, authorIconUrl, title, authorName, footer)).queue(message ->
                MySQL.updateQuery("UPDATE createvoice_captchas SET message_id_teamchat = '" + message.getIdLong() + "' WHERE user_id IN (SELECT user_id FROM createvoice_users WHERE user_name = ?)", authorName));
    }

    public static void createDescriptionPrivateUser(User user, String description, String color, String title) {
        MessageEmbed embed = embed(description, color).setTitle(title).build();
        // flatMap chains opening the DM channel and sending into one request, so a single queue
        // call runs both in order.
        user.openPrivateChannel().flatMap(privateChannel -> privateChannel.sendMessageEmbeds(embed)).queue();
    }

    public static void createDescriptionPrivateMemberMessageTitle(Member member, String description, String color, String title, String imageUrl) {
        MessageEmbed embed = embed(description, color).setTitle(title).setImage(imageUrl).build();
        member.getUser().openPrivateChannel().flatMap(privateChannel -> privateChannel.sendMessageEmbeds(embed)).queue();
    }

    private static EmbedBuilder embed(String description, String color) {
        // Color.decode accepts forms such as "#FF0000" or "0xFF0000". A string it cannot parse
        // throws NumberFormatException before anything is sent.
        return new EmbedBuilder().setDescription(description).setColor(Color.decode(color));
    }

    private static MessageEmbed titleAuthorFooter(String description, String color, String authorIconUrl, String title, String authorName, String footer) {
        // a user without avatar is stored with the avatar URL "null"
        String iconUrl = authorIconUrl == null || authorIconUrl.equalsIgnoreCase("null") ? null : authorIconUrl;
        return embed(description, color).setTitle(title).setAuthor(authorName, null, iconUrl).setFooter(footer).build();
    }
}
