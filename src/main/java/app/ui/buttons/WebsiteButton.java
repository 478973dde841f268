/*
 * Image-only button linking to the game's home page through Browser.openUrl, with static and hover
 * artwork swapped by the enter and exit listeners. Border, text and background painting are
 * disabled, so only the drawn image is visible.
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

public class WebsiteButton extends JButton {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	public WebsiteButton() {
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		try {
			this.image = ArtworkLoader.loadImage("/assets/images/website-static.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Browser.openUrl("https://game.example/");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					// Repaint follows the swap so the new image shows at once; a failed load keeps
					// the old one.
					image = ArtworkLoader.loadImage("/assets/images/website-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/website-static.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		this.setBounds(144, 36, 97, 22);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn at the origin without scaling, so the artwork size must match the bounds set in
		// the constructor.
		g.drawImage(image, 0, 0, null);
	}
}
