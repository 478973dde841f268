/*
 * Image-only button that hands the store page URL to Browser.openUrl when clicked and trades its
 * static artwork for a hover version while the pointer is inside. All default button decoration is
 * off, so paintComponent supplies the whole look.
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

public class StoreButton extends JButton {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	public StoreButton() {
		// Without these, the look and feel would paint a border and background under the image.
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		try {
			this.image = ArtworkLoader.loadImage("/assets/images/store-static.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Browser.openUrl("https://game.example/store/");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/store-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/store-static.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Fixed position and artwork-sized bounds; these only take effect without a layout
		// manager.
		this.setBounds(450, 36, 71, 22);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
}
