/*
 * Holds a shared "voicebot" logger that stays null until initLogger runs.
 */
package me.jalnotro.voicebot;

import java.util.logging.Logger;

public class LoggerInit {
    public static Logger logger;

    public static void initLogger() {
        logger = Logger.getLogger("voicebot");
    }
}
