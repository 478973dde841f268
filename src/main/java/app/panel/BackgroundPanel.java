/*
 * Builds an 800 by 600 panel holding a label that shows the background image as an icon. A load
 * failure is only printed, leaving the label without an icon.
 */
package app.panel;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.core.ArtworkLoader;

public class BackgroundPanel extends JPanel {


    private static final long serialVersionUID = 1L;
    
    public BackgroundPanel() {
        JLabel backgroundLabel = new JLabel();
        backgroundLabel.setBorder(null);

        try {
            BufferedImage imgBg = ArtworkLoader.loadImage("/assets/images/Background.png");
            backgroundLabel.setIcon(new ImageIcon(imgBg));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        backgroundLabel.setBounds(0, 0, 800, 600);

        add(backgroundLabel);

        setBounds(0, 0, 800, 600);
    }
}
