/*
 * Draws a small image-only button that swaps to hover artwork while the pointer is over it and
 * ends the program on click. The constructor strips all standard button chrome, so the image drawn
 * in paintComponent is the only thing visible.
 */
package app.ui.buttons;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;

import app.core.ArtworkLoader;

public class CloseButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Reassigned by the hover listeners; when a load throws, the previous image stays.
	 */
	private BufferedImage image;

	public CloseButton() {
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		try {
			this.image = ArtworkLoader.loadImage("/assets/images/close.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// System.exit is queued on the event thread, so events already pending run first.
				EventQueue.invokeLater(() -> {
					System.exit(0);
				});
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/close-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/close.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Size matches the artwork; fixed bounds only hold in a container without a layout
		// manager.
		this.setBounds(782, 9, 11, 11);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
}
