/*
 * Builds random five-character codes with SecureRandom from a fixed alphabet.
 */
package me.jalnotro.voicebot.api;

import java.security.SecureRandom;

public class Generator {
    /**
     * 32 symbols, leaving out I, O, 0 and 1, so five picks give 32^5 = 33,554,432 possible codes.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generate() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return code.toString();
    }
}
