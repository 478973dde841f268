/*
 * Creates the borderless 800 by 600 launcher window, fills it with the main panel, makes it
 * draggable and shows it from the constructor. It also stores itself in Launcher.window, which
 * LaunchButton uses to dispose or re-show the window.
 */
package app.frame;

import java.awt.Color;

import javax.swing.JFrame;

import app.core.Launcher;
import app.panel.MainPanel;

/**
 * The frame that displays the launcher
 */
public class LauncherFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public LauncherFrame() {
		super("Arcus Launcher");
		setResizable(false);
		setSize(800, 600);
        setDefaultLookAndFeelDecorated(true);
        // Without a title bar the window has no system move handle, so the drag listener below
        // supplies movement.
        setUndecorated(true);
		getContentPane().add(new MainPanel());
		validate();
		this.getContentPane().setLayout(null);
		this.setLocationRelativeTo(null);
		FrameDragListener dragListener = new FrameDragListener(this);
		addMouseListener(dragListener);
		addMouseMotionListener(dragListener);
		setBackground(Color.DARK_GRAY);
		setForeground(Color.DARK_GRAY);
		this.setVisible(true);
		Launcher.window = this;
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

}
