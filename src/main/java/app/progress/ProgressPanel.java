/*
 * Draws the progress container image behind a child ProgressBar placed at the panel's origin.
 * Callers drive progress through the public progressBar field.
 */
package app.progress;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

import app.core.ArtworkLoader;

/**
 * The panel that displays the progress bar
 */
public class ProgressPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private BufferedImage image;
	
	public ProgressBar progressBar;

	public ProgressPanel() {
		// The null layout lets the bar keep the width ProgressBar sets, which is how progress is
		// shown.
		setLayout(null);
		setBorder(null);
		setOpaque(false);
		try {
			image = ArtworkLoader.loadImage("/assets/images/progress-container.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		progressBar = new ProgressBar();
		this.add(progressBar);
		setBounds(137, 98, 541, 26);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
	
}
