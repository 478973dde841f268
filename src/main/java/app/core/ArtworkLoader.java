/*
 * Resolves a launcher image by name in three steps: a classpath resource, then a file under
 * Launcher/ or the working directory, then a placeholder drawn in code. The first image stored for
 * each name is kept in a concurrent map, so later calls return that same instance. Only names
 * under /assets/images/ without '..' are accepted. The placeholder's size, label and drawing style
 * are chosen from the prefix of the file name.
 */
package app.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.imageio.ImageIO;

/**
 * Loads launcher artwork from the classpath or the working directory, drawing fallback artwork when an image
 * is missing, and caches the result.
 */
public final class ArtworkLoader {
    /**
     * Keyed by the full requested name. Nothing in this class removes entries, so a placeholder
     * stays cached for the life of the JVM even if the real file appears later.
     */
    private static final ConcurrentMap<String, BufferedImage> imageCache = new ConcurrentHashMap<>();

    private ArtworkLoader() {
    }

    public static BufferedImage loadImage(String name) throws IOException {
        // Null, any name outside /assets/images/ and any name containing '..' fail with
        // IOException before the cache is consulted.
        if (name == null || !name.startsWith("/assets/images/") || name.contains("..")) {
            throw new IOException("Invalid launcher image path: " + name);
        }

        BufferedImage cached = imageCache.get(name);
        if (cached != null) {
            return cached;
        }

        BufferedImage image = null;
        // getResourceAsStream returns null for an absent resource, which leaves image null and
        // moves on to the file lookup. A resource that exists but cannot be decoded throws
        // instead.
        try (InputStream in = ArtworkLoader.class.getResourceAsStream(name)) {
            if (in != null) {
                image = readImage(in, name);
            }
        }

        if (image == null) {
            // Dropping the leading slash makes the name relative. For example,
            // /assets/images/close.png becomes assets/images/close.png, which is resolved first
            // against Launcher/ and then against the working directory.
            String relative = name.substring(1);
            for (Path candidate : new Path[] { Paths.get("Launcher"), Paths.get(".") }) {
                Path path = candidate.resolve(relative);
                if (Files.isRegularFile(path)) {
                    try (InputStream in = Files.newInputStream(path)) {
                        image = readImage(in, name);
                    }
                    // The loop stops at the first regular file found. readImage throws if that
                    // file cannot be decoded, so an unreadable copy under Launcher/ is not skipped
                    // in favour of the one in the working directory.
                    break;
                }
            }
        }

        boolean fallback = image == null;
        if (fallback) {
            // Only the part after the last slash picks the placeholder, e.g. launch-hover.png.
            image = createFallbackImage(name.substring(name.lastIndexOf('/') + 1));
        }

        // Two threads can build an image for the same name at the same time. putIfAbsent keeps
        // whichever was stored first, and every caller returns that one. The missing-file warning
        // prints only in the thread whose placeholder was stored.
        BufferedImage previous = imageCache.putIfAbsent(name, image);
        if (previous != null) {
            return previous;
        }
        if (fallback) {
            System.err.println("Arcus launcher: missing " + name + "; using fallback artwork.");
        }
        return image;
    }

    private static BufferedImage readImage(InputStream in, String name) throws IOException {
        // ImageIO.read returns null when no reader recognizes the data. Turning that into an
        // IOException keeps null in loadImage meaning only "not found".
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Invalid launcher image: " + name);
        }
        return image;
    }

    private static BufferedImage createFallbackImage(String name) {
        // These defaults, 97x22 with the default label, apply to any name that no branch matches.
        // The website- and discord- branches change only the label, and store- and vote- keep the
        // height of 22.
        int width = 97;
        int height = 22;
        String text = "ARCUS";
        if (name.equals("Background.png")) {
            width = 800;
            height = 600;
        } else if (name.startsWith("progress-")) {
            width = 541;
            height = 26;
        } else if (name.startsWith("launch-")) {
            width = 242;
            height = 54;
            text = "PLAY";
        } else if (name.startsWith("store-")) {
            width = 71;
            text = "STORE";
        } else if (name.startsWith("vote-")) {
            width = 63;
            text = "VOTE";
        } else if (name.startsWith("website-")) {
            text = "WEBSITE";
        } else if (name.startsWith("discord-")) {
            text = "DISCORD";
        } else if (name.startsWith("close")) {
            width = 11;
            height = 11;
        } else if (name.startsWith("minimize")) {
            width = 11;
            height = 2;
        } else if (name.equals("runelite-box.png")) {
            width = 18;
            height = 18;
            text = "A";
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Any name containing "hover" gets the lighter accent, so a hover variant differs from
            // its base image.
            Color accent = name.contains("hover") ? new Color(255, 222, 151) : new Color(221, 189, 112);
            if (name.equals("Background.png")) {
                g.setPaint(new GradientPaint(0, 0, new Color(38, 33, 30), 0, height, new Color(15, 15, 18)));
                g.fillRect(0, 0, width, height);
                g.setFont(new Font(Font.SERIF, Font.BOLD, 52));
                g.setColor(accent);
                g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, 180);
            } else if (name.startsWith("progress-")) {
                // progress-bar.png is filled with the accent, while other progress- names get the
                // dark fill. Both get an accent outline.
                g.setColor(name.equals("progress-bar.png") ? accent : new Color(29, 26, 24));
                g.fillRoundRect(0, 0, width, height, 8, 8);
                g.setColor(accent);
                // The outline is drawn at width-1 and height-1 so that its right and bottom edges
                // fall inside the image.
                g.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);
            } else if (name.startsWith("close")) {
                g.setColor(accent);
                g.drawLine(1, 1, width - 2, height - 2);
                g.drawLine(1, height - 2, width - 2, 1);
            } else if (name.startsWith("minimize")) {
                g.setColor(accent);
                g.fillRect(0, 0, width, height);
            } else {
                if (name.startsWith("launch-")) {
                    g.setColor(new Color(40, 34, 30));
                    g.fillRoundRect(0, 0, width, height, 8, 8);
                    g.setColor(accent);
                    g.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);
                }
                g.setColor(accent);
                // The font size follows the image height: 22 for heights above 30 (only the
                // 54-high launch- button), 13 otherwise.
                g.setFont(new Font("Arial", Font.BOLD, height > 30 ? 22 : 13));
                FontMetrics metrics = g.getFontMetrics();
                // The baseline (height + ascent - descent) / 2 centres the text vertically. For
                // example, height 22, ascent 12 and descent 3 give (22+12-3)/2 = 15.
                g.drawString(text, (width - metrics.stringWidth(text)) / 2,
                        (height + metrics.getAscent() - metrics.getDescent()) / 2);
            }
        } finally {
            // Disposing in finally releases the graphics context even if font lookup or drawing
            // throws.
            g.dispose();
        }
        return image;
    }
}
