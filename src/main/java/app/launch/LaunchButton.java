/*
 * Draws the image-based launch button and turns a click into either a new update check or a client
 * launch. A retry flag switches both the click action and the painting to a text RETRY button;
 * markReady clears it and enables the button. The launch runs on a background thread, and the
 * atomic starting flag keeps a second click from starting another launch while one is running.
 */
package app.launch;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;

import app.config2.JavaRuntime;
import app.core.ArtworkLoader;
import app.core.ClientLauncher;
import app.core.Launcher;
import app.core.LauncherState;
import app.launcher.ClientUpdater;

public class LaunchButton extends JButton {
	private static final long serialVersionUID = 1L;

	private final BufferedImage normalImage;

	private final BufferedImage hover;
	
	private BufferedImage image;

	private boolean retry;

	private final AtomicBoolean starting = new AtomicBoolean();

	public LaunchButton() {
		normalImage = loadImage("launch-static.png");
		hover = loadImage("launch-hover.png");
		this.image = normalImage;

		setBorder(null);
		setText(null);
		// Starts disabled and is drawn faded until markReady enables it.
		setEnabled(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);
		setFocusPainted(false);
		setToolTipText("Launch Arcus");

		addActionListener(e -> {
			if (retry) Launcher.checkForUpdates();
			else launch();
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) { image = hover; repaint(); }

			@Override
			public void mouseExited(MouseEvent e) { image = normalImage; repaint(); }
		});

		setBounds(294, 417, 242, 54);
	}

	private static BufferedImage loadImage(String name) {


			// A missing or unreadable image yields null, and paintComponent then draws nothing for
			// that image.
			try { return ArtworkLoader.loadImage("/assets/images/" + name); }
			catch (Exception ignored) {return null; }
	}

	/**
	 * Leaves retry mode and enables the button, so PLAY can be clicked.
	 */
	public void markReady() {
		setRetryMode(false);
		setEnabled(true);
	}

	public void setRetryMode(boolean retry) {
		this.retry = retry;
		setToolTipText(retry ? "Retry update" : "Launch Arcus");
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (retry) {
			g.setColor(new Color(40, 34, 30));
			g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.setColor(new Color(221, 189, 112));
			g.setFont(new Font("Arial", Font.BOLD, 22));
			FontMetrics fm = g.getFontMetrics();
			String text = "RETRY";
			// Centres the text: with width 242 and text 70 pixels wide, x = 86; the baseline is
			// set so the glyphs sit midway in the 54-pixel height.
			g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
		}
		else if (image != null) {
			Graphics2D g2d = (Graphics2D) g.create();
			if (!isEnabled()) {
				// The 45% opacity is set on a copy of the graphics, so it does not affect later
				// painting.
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
			}
			g2d.drawImage(image, 0, 0, null);
			g2d.dispose();
		}
	}


	public void launch() {
		if (!ClientUpdater.isReady()) return;
		// Only the caller that flips starting from false to true proceeds; others return until the
		// finally block resets it.
		if (!starting.compareAndSet(false, true)) return;

		setEnabled(false);
		Launcher.setState(LauncherState.LAUNCHING_GAME);
		new Thread(() -> {
			try {
				Launcher.setStatus("Starting Arcus...");
				Launcher.setProgress(-1);
				ClientLauncher.launch(JavaRuntime.getJavaPath(), ClientUpdater.getClientJarPath(), ClientUpdater.getHomeDirectory());
				// On success the window is disposed and the process exits, both on the event
				// thread.
				Launcher.runOnEventThread(() -> {
					if (Launcher.window != null) {
						Launcher.window.dispose();
					}
					System.exit(0);
				});
			} catch (Exception exception) {
				Launcher.runOnEventThread(() -> {
					if (Launcher.window != null) {
						Launcher.window.setVisible(true);
					}
				});
				Launcher.showError("Client could not start", exception);
			} finally {
				starting.set(false);
			}
		}, "Arcus game").start();
	}

}
