package me.jalnotro.voicebot.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * This class handles the random creation of a captcha image which gets saved as PNG
 * into the web server's image directory.
 */
public class CreateCaptchaImage {

    /**
     * Text of the most recent captcha, or the literal "null" until create() has run once.
     */
    @NotNull
    private static String code = "null";

    /**
     * Generates a new code and overwrites the single shared PNG, so each call replaces the
     * previous captcha and its code.
     */
    public static void create() throws IOException {
        int width = 250;
        int height = 125;
        code = Generator.generate();

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setColor(Color.decode("#3B8EB7"));
        g2d.fillRect(0, 0, width, height);

        g2d.setColor(Color.decode("#327B9F"));
        g2d.setFont(new Font("SansSerif", Font.PLAIN, 43));
        // Baseline y is 125 / 2 + 13 = 75, starting at x = 65.
        g2d.drawString(code, 65, height / 2 + 13);
        g2d.setColor(Color.black);

        // Draws random lines within the captcha.
        for (int i = 0; i < 6; i++) {
            // Endpoints run from x = 53 to x = 183, with y anywhere in 0..111 (125 - 14).
            int y1 = (int) Math.round(Math.random() * (height - 14) + 0);
            int y2 = (int) Math.round(Math.random() * (height - 14) + 0);
            g2d.drawLine(height - 72, y1, width - 67, y2);
        }

        // An instance of File which holds the path to save the image
        File file = new File("/var/www/html/images/captcha.png");
        // Writes the bufferedImage as PNG to the File above
        ImageIO.write(bufferedImage, "png", file);
    }

    /**
     * Matches only the image from the latest create() call.
     */
    @NotNull
    public static String getCode() {
        return code;
    }
}
