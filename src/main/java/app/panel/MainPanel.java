/*
 * Stacks the whole interface on one 800 by 600 panel: the top button strip, the launch button and
 * the status area, over a background image painted in paintComponent. The status panel and launch
 * button are public static fields, so other code reaches the single shared instances through
 * MainPanel.
 */
package app.panel;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import app.content.ContentPanel;
import app.launch.LaunchButton;
import app.core.ArtworkLoader;
import app.status.StatusPanel;

public class MainPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public static final StatusPanel statusPanel = new StatusPanel();
    public static final LaunchButton launchButton = new LaunchButton();

    private static BufferedImage backgroundImage;
    static {
        // Loaded once for the class; if loading fails, the panel paints only its default
        // background.
        try { backgroundImage = ArtworkLoader.loadImage("/assets/images/Background.png"); } catch (Exception ignored) {}
    }

    public MainPanel() {
        setLayout(null);
        add(new ContentPanel());
        add(launchButton);
        add(statusPanel);
        setBounds(0, 0, 800, 600);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, null);
        }
    }

}
