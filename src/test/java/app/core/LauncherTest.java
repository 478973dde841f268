/*
 * Builds one LauncherFrame on the Swing thread for the whole class, then drives it through
 * Launcher's static methods and synthetic mouse events. The results are read back through the
 * static fields MainPanel.statusPanel, MainPanel.launchButton and Launcher.window. The window and
 * its state are shared between the tests, so each test sets the state it checks.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

import app.Fixtures;
import app.frame.LauncherFrame;
import app.panel.MainPanel;
import app.status.StatusPanel;
import app.ui.buttons.DiscordButton;
import app.ui.buttons.MinimizeButton;
import app.ui.buttons.StoreButton;
import app.ui.buttons.VoteButton;
import app.ui.buttons.WebsiteButton;

class LauncherTest {
	@TempDir
	static Path home;

	@BeforeAll
	static void openWindow() throws Exception {
		// Set before the window is built, so the home folder points at the JUnit temporary
		// directory from the start.
		System.setProperty("arcus.home", home.toString());
		SwingUtilities.invokeAndWait(LauncherFrame::new);
	}

	private static void flush() throws Exception {
		// An empty task that returns only after every task queued before it on the Swing thread
		// has run, so pending label and bar updates are visible.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void stateMessageProgressAndErrorShowInTheWindow() throws Exception {
		StatusPanel status = MainPanel.statusPanel;
		Launcher.setState(LauncherState.READY_TO_PLAY);
		Launcher.setStatus("Cache: 1.0 MB");
		Launcher.setProgress(50);
		flush();
		assertEquals("Ready to play!", status.statusLabel.getText());
		assertEquals("Cache: 1.0 MB", status.downloadLabel.getText());
		// At 50 % the bar is 270 pixels, half of the 541-pixel full width rounded down.
		assertEquals(270, status.progressPanel.progressBar.getWidth());

		Launcher.setProgress(-1);
		flush();
		// Progress -1 fills the whole 541-pixel width.
		assertEquals(541, status.progressPanel.progressBar.getWidth());

		Launcher.showError("Update failed", new IOException("Server unreachable"));
		// showError opens a dialog, which has to be disposed before the status is read.
		Fixtures.closeDialog();
		flush();
		assertEquals("Unable to continue - click Retry", status.statusLabel.getText());
		assertEquals("Server unreachable", status.downloadLabel.getText());
		assertTrue(MainPanel.launchButton.isEnabled());
		assertEquals("Retry update", MainPanel.launchButton.getToolTipText());
	}

	@Test
	void linkButtonsOpenTheirPagesMinimizeIconifiesAndDragMoves() throws Exception {
		LauncherFrame window = Launcher.window;
		Map<Class<?>, String> pages = new LinkedHashMap<>();
		pages.put(WebsiteButton.class, "https://game.example/");
		pages.put(VoteButton.class, "https://game.example/vote/");
		pages.put(StoreButton.class, "https://game.example/store/");
		pages.put(DiscordButton.class, "https://discord.gg/example");
		// The static mock applies only to the thread that opened it. The clicks are therefore
		// dispatched straight from this thread and not through invokeAndWait, so the buttons'
		// calls reach the mock.
		try (MockedStatic<Browser> browser = mockStatic(Browser.class)) {
			for (Map.Entry<Class<?>, String> page : pages.entrySet()) {
				click(find(window, page.getKey()));
				browser.verify(() -> Browser.openUrl(page.getValue()));
			}
			// Each button opens exactly its own page, and nothing else calls Browser.
			browser.verifyNoMoreInteractions();
		}

		SwingUtilities.invokeAndWait(() -> {
			// A press at (10, 5) inside the window and a drag to screen point (300, 200) should
			// move the window to (300 - 10, 200 - 5) = (290, 195).
			window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
					10, 5, window.getX() + 10, window.getY() + 5, 1, false, MouseEvent.BUTTON1));
			window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK,
					60, 55, 300, 200, 0, false, MouseEvent.NOBUTTON));
		});
		assertEquals(new Point(290, 195), window.getLocation());

		// The iconified state is applied on the Swing thread, so flush runs before it is read.
		SwingUtilities.invokeAndWait(() -> click(find(window, MinimizeButton.class)));
		flush();
		assertEquals(Frame.ICONIFIED, window.getState());
	}

	private static void click(Component component) {
		// A single BUTTON1 click at (2, 2) with no modifier keys.
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0L, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Depth-first search; the first component of the type is returned, or null if there is none.
	 */
	private static Component find(Container parent, Class<?> type) {
		for (Component child : parent.getComponents()) {
			Component found = type.isInstance(child) ? child
					: child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
