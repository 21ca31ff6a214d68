/*
 * Registers each joining member in createvoice_users and createvoice_captchas, then puts accounts
 * created within about the last calendar month through a captcha. For such an account it posts a
 * notice with avatar, name and kick count to the guild's team chat, generates a captcha image and
 * sends it by DM. It then stores the guild and code on the captcha row and resets attempts to 0.
 * CaptchaPrivateMessageEvent later checks the DM reply against that stored code.
 */
package me.jalnotro.voicebot.listener;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.Date;

import me.jalnotro.voicebot.LoggerInit;
import me.jalnotro.voicebot.api.CreateCaptchaImage;
import me.jalnotro.voicebot.api.CreateDescription;
import me.jalnotro.voicebot.mysql.MySQL;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class GuildMemberJoin extends ListenerAdapter {

    public GuildMemberJoin() {

    }
    public void onGuildMemberJoin(GuildMemberJoinEvent e) {
        User user = e.getUser();
        System.out.println("1");
        // Both lookups run before either insert, so the checks below reflect the tables as they
        // were when the member joined.
        ResultSet getUser = MySQL.queryMySQL("SELECT user_id FROM createvoice_users WHERE user_id = '" + user.getId() + "'");
        ResultSet getUserCaptcha = MySQL.queryMySQL("SELECT user_id FROM createvoice_captchas WHERE user_id = '" + user.getId() + "'");
        try {
            System.out.println("1");
            // A rejoining user keeps their existing users row; name and avatar are not refreshed
            // here.
            if (!getUser.next()) {
                System.out.println("2");
                // escape backslashes and quotes in the user name for the SQL literal
                String name = user.getName().replace("\\", "\\\\").replace("'", "\\'");
                MySQL.updateQuery("INSERT INTO createvoice_users(user_id, user_name, user_discriminator, avatarURL) VALUES('" + user.getId() + "', '" + name + "', '" + user.getDiscriminator() + "', '" + user.getAvatarUrl() + "')");
            }
            if (!getUserCaptcha.next()) {
                // The new captcha row starts with placeholder guild, message and code values and
                // zero counters. A rejoining user keeps their old row and with it their kick
                // count.
                MySQL.updateQuery("INSERT INTO createvoice_captchas(guild_id, message_id, message_id_teamchat, user_id, code, attempts, kicks) VALUES(' ', ' ', ' ', '" + user.getId() + "', ' ', '" + 0 + "', '" + 0 + "')");
            }
            System.out.println("1");
        } catch (SQLException ex) {
            LoggerInit.logger.warning(ex.toString());
        }

        System.out.println("1");

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currenttime = simpleDateFormat.format(new Date());
        System.out.println("1");
        int createdyear = e.getUser().getTimeCreated().getYear();
        int createdmonth = e.getUser().getTimeCreated().getMonthValue();
        // Date.getMonth() is zero-based, getMonthValue() is one-based
        int monthsago = (Year.now().getValue() - createdyear) * 12 + (date.getMonth() + 1 - createdmonth);
        if (monthsago <= 1) {
            System.out.println("3");
            // The whole captcha path depends on the guild having a team-chat row; without one, the
            // new account is not challenged at all.
            ResultSet getLogChannel = MySQL.queryMySQL("SELECT channel_id FROM createvoice_teamchat WHERE guild_id = '" + Long.valueOf(e.getGuild().getId()) + "'");
            try {
                System.out.println("3");
                if(getLogChannel.next()) {
                    System.out.println("3");
                    Long logchannel_id = getLogChannel.getLong("channel_id");
                    System.out.println("3");
                    // The guild id is looked up again by channel id from the same table, and that
                    // guild is used to resolve the log channel.
                    ResultSet getGuildID = MySQL.queryMySQL("SELECT guild_id FROM createvoice_teamchat WHERE channel_id ='" + logchannel_id + "'");
                    if (getGuildID.next()) {
                        System.out.println("3");
                        Long guildID = getGuildID.getLong("guild_id");
                        System.out.println("3");
                        TextChannel logchannel = e.getJDA().getGuildById(guildID).getTextChannelById(logchannel_id);
                        System.out.println("3");
                        ResultSet getAvatarURL = MySQL.queryMySQL("SELECT avatarURL FROM createvoice_users WHERE user_id = '" + user.getId() + "'");
                        if (getAvatarURL.next()) {
                            System.out.println("3");
                            ResultSet getUsername = MySQL.queryMySQL("SELECT user_name FROM createvoice_users WHERE user_id = '" + user.getId() + "'");
                            if (getUsername.next()) {
                                System.out.println("3");
                                ResultSet getKicks = MySQL.queryMySQL("SELECT kicks FROM createvoice_captchas WHERE user_id = '" + user.getId() + "'");
                                if (getKicks.next()) {
                                    System.out.println("3");
                                    // kicks comes from the captcha row, which is kept across
                                    // leaving and rejoining, so a returning account shows its
                                    // earlier kick count.
                                    int kicks = getKicks.getInt("kicks");
                                    String username = getUsername.getString("user_name");
                                    String URL = getAvatarURL.getString("avatarURL");
                                    // The text "null" marks a user stored without an avatar, so a
                                    // default image is used.
                                    if (URL.equalsIgnoreCase("null")) {
                                        System.out.println("3");
                                        CreateDescription.createDescriptionTitleAuthorMessageFooterSQL("Es wurde ein neuer Account gefunden. Die Person hat nun eine recaptcha erhalten und wird diese Ausf\u00fcllen m\u00fcssen.\n" +
                                                "\n" +
                                                "Versuche: 0/3 | Kicks: " + kicks + "/3", "#FFFF00", logchannel, "http://203.0.113.10/images/default_discord_pfp.jpg", "Suspicious account found!", username, currenttime);
                                    } else {
                                        System.out.println("4");
                                        CreateDescription.createDescriptionTitleAuthorMessageFooterSQL("Es wurde ein neuer Account gefunden. Die Person hat nun eine recaptcha erhalten und wird diese Ausf\u00fcllen m\u00fcssen.\n" +
                                                "\n" +
                                                "Versuche: 0/3 | Kicks: " + kicks + "/3", "#FFFF00", logchannel, URL, "Suspicious account found!", username, currenttime);
                                    }
                                    System.out.println("3");
                                    // The captcha is generated before the DM is sent and before
                                    // its code is stored with getCode(); an IOException here skips
                                    // both steps.
                                    CreateCaptchaImage.create();
                                    CreateDescription.createDescriptionPrivateMemberMessageTitle(e.getMember()  , "Wir haben festgestellt das dein Account erst vor kurzem erstellt wurde, um Bot zu verhindern haben wir f\u00fcr neue neu erstellte Discord Account eine recaptcha um sicher zu gehen das es kein Bot ist. Du hast insgesamt 3 Versuche diese recaptcha zu schaffen, schaffst du es nicht wirst du gekickt und du kannst es nocheinmal versuchen. Beim 3ten kick wirst du automatisch gebannt da wir davon ausgehen das du ein Bot bist. Wenn du dies verstanden hast schreibe bitte den unten zu sehenden Code.", "#F6DF13", "Verd\u00e4chtiger Account", "http://203.0.113.10/images/captcha.png");
                                    // Writing guild_id and code is what makes the DM check in
                                    // CaptchaPrivateMessageEvent find this user; attempts goes
                                    // back to 0 on each challenge while kicks is left unchanged.
                                    MySQL.updateQuery("UPDATE createvoice_captchas SET guild_id = '" + e.getGuild().getId()  + "', code = '" + CreateCaptchaImage.getCode() + "', attempts = '0' WHERE user_id = '" + e.getUser().getId() + "'");
                                }
                            }
                        }
                    }
                }
            } catch (SQLException exception) {
                exception.printStackTrace();
            } catch (IOException ioException) {
                LoggerInit.logger.warning(ioException.getStackTrace().toString());
            }
        } else {

        }
    }

    /**
     * Leaving deletes only the users row. The captcha row and its kick count stay, so a rejoin
     * picks the count up again.
     */
    public void onGuildMemberRemove(GuildMemberRemoveEvent e) {
        User user = e.getUser();
        MySQL.updateQuery("DELETE FROM createvoice_users WHERE user_id = '" + user.getId() + "'");
    }
}
