/*
 * Link button for the vote page: static artwork normally, hover artwork while the pointer is
 * inside, and a click passes the vote URL to Browser.openUrl. The image field is its only state,
 * and paintComponent draws it unscaled at the origin.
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

public class VoteButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts null and stays so if the first load fails; the hover listeners replace it.
	 */
	private BufferedImage image;

	public VoteButton() {
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		try {
			this.image = ArtworkLoader.loadImage("/assets/images/vote-static.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Browser.openUrl("https://game.example/vote/");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/vote-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/vote-static.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Hard-coded bounds match the artwork size and need a parent without a layout manager.
		this.setBounds(315, 36, 63, 22);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
}
