/*
 * Shows progress by resizing a label that paints the bar image, so only the part within its width
 * is visible. In indeterminate mode it is stretched to full width, and a timer slides a 160-pixel
 * window of the image across it.
 */
package app.progress;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.Timer;

import app.core.ArtworkLoader;

/**
 * The bar that fill up the progress panel
 */
public class ProgressBar extends JLabel {
	
	private static final long serialVersionUID = 1L;

	private BufferedImage image;

	private boolean indeterminate;

	private int offset;

	private final Timer animationTimer = new Timer(40, event -> {
		// Moves 12 pixels every 40 ms and wraps at 700, so the window sweeps past the 541-pixel
		// bar and restarts.
		offset = (offset + 12) % 700;
		repaint();
	});

	public ProgressBar() {
		try { this.image = ArtworkLoader.loadImage("/assets/images/progress-bar.png"); }
		catch (Exception ignored) {}
		setBounds(0, 0, 0, 26);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		if (image == null) return;
		Graphics g = graphics.create();
		try {
			if (indeterminate) {
				g.clipRect(offset - 160, 0, 160, 26);
			}
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
	}

	public void setIndeterminate(boolean value) {
		this.indeterminate = value;
		if (value) {
			setSize(541, 26);
			animationTimer.start();
		} else animationTimer.stop();
		repaint();
	}

	public void setProgress(int value) {
		setIndeterminate(false);
		int clamped = Math.max(0, Math.min(100, value));
		// Example: 50 gives 541 * 50 / 100 = 270 pixels wide; 150 is clamped to 100 and gives 541.
		setSize((541 * clamped) / 100, 26);
		repaint();
	}
	
}
