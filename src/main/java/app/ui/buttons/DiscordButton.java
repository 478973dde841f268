/*
 * Image-only link button: it shows static artwork, switches to hover artwork while the pointer is
 * inside, and hands a fixed Discord invite URL to Browser.openUrl on click. With border, fill and
 * opacity off, the drawn image is all that shows.
 */
package app.ui.buttons;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;

import app.core.ArtworkLoader;
import app.core.Browser;

public class DiscordButton extends JButton {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	public DiscordButton() {
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		// A failed load is printed and leaves image null.
		try {
			this.image = ArtworkLoader.loadImage("/assets/images/discord-static.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Browser.openUrl("https://discord.gg/example");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					// Each enter or exit reloads from resources; no image is cached between
					// hovers.
					image = ArtworkLoader.loadImage("/assets/images/discord-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/discord-static.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Absolute bounds in the parent, sized to the artwork.
		this.setBounds(584, 36, 97, 22);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
}
