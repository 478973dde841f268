/*
 * Image-only button that iconifies Launcher.window when clicked and shows hover artwork while the
 * pointer is over it. Button chrome is switched off, so the image drawn in paintComponent is its
 * whole appearance.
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
import app.core.Launcher;

public class MinimizeButton extends JButton {

	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	public MinimizeButton() {
		setBorder(null);
		setIconTextGap(0);
		setText(null);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);

		try {
			this.image = ArtworkLoader.loadImage("/assets/images/minimize.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The state change is queued on the event thread and acts on the shared
				// Launcher.window, which must exist by click time.
				EventQueue.invokeLater(() -> {
					Launcher.window.setState(Launcher.window.ICONIFIED);
				});
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				try {
					// Images are reloaded on every hover change; if loading throws, the previous
					// one stays.
					image = ArtworkLoader.loadImage("/assets/images/minimize-hover.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				try {
					image = ArtworkLoader.loadImage("/assets/images/minimize.png");
					repaint();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Fixed bounds sized to the artwork, kept only under a null layout.
		this.setBounds(760, 18, 11, 10);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
}
