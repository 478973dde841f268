/*
 * Starts the launcher UI and coordinates updates. main builds the frame on the event thread and
 * starts an update check, which runs ClientUpdater.tryUpdate on a background thread and marks the
 * launch button ready when it succeeds. Static helpers let background code change the state,
 * progress, status text and buttons. Each helper routes its UI work through runOnEventThread,
 * which runs it directly on the event thread, queues it from any other thread, and drops it when
 * headless. showError sets ERROR, appends to logs/launcher.log and shows a dialog that points to
 * Retry.
 */
package app.core;

import app.frame.LauncherFrame;
import app.launcher.ClientUpdater;
import app.panel.MainPanel;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Launcher {
    public static volatile LauncherFrame window;
    public static final String userHome = System.getProperty("user.home") + "/.Arcus/";
    /**
     * This field is written from the updater thread (through showError) as well as others, and
     * volatile makes each new value visible to the event thread.
     */
    public static volatile LauncherState state = LauncherState.LOADING;
    public static final ClientUpdater updater = new ClientUpdater();

    /**
     * With a single thread, update attempts run one at a time in submission order.
     */
    private static final ExecutorService updateExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Arcus updater"));
    /**
     * Set when a check is accepted and cleared in the task's finally block, so a check requested
     * while one is running is ignored.
     */
    private static final AtomicBoolean updating = new AtomicBoolean();

    private Launcher() {
    }

    public static void main(String[] args) {
        System.setProperty("sun.awt.noerasebackground", "true");
        EventQueue.invokeLater(() -> {
            new LauncherFrame();

            checkForUpdates();
        });
    }

    public static void runOnEventThread(Runnable runnable) {
        // In a headless run, UI updates are skipped entirely rather than queued.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void checkForUpdates() {
        if (!updating.compareAndSet(false, true)) {
            return;
        }

        runOnEventThread(() -> {
            MainPanel.launchButton.setRetryMode(false);
            MainPanel.launchButton.setEnabled(false);
        });

        // updating is cleared before the ready check, so a new check may begin while markReady is
        // still queued.
        updateExecutor.submit(() -> {
            boolean ready = false;

            try {
                // An error goes to showError, which re-enables the button in retry mode. A false
                // result without an error leaves the button disabled.
                ready = updater.tryUpdate();
            } catch (Throwable error) {
                showError("Update failed", error);
            } finally {
                updating.set(false);
            }

            if (ready) {
                runOnEventThread(() -> MainPanel.launchButton.markReady());
            }
        });
    }

    public static void setState(LauncherState newState) {
        state = newState;
        runOnEventThread(() -> MainPanel.statusPanel.statusLabel.refreshText());
    }

    public static void setProgress(int progress) {
        runOnEventThread(() -> {
            // A negative value switches the bar to indeterminate, and any other value is passed on
            // to setProgress.
            if (progress < 0) MainPanel.statusPanel.progressPanel.progressBar.setIndeterminate(true);
            else MainPanel.statusPanel.progressPanel.progressBar.setProgress(progress);
        });
    }

    public static void setStatus(String text) {
        runOnEventThread(() -> MainPanel.statusPanel.downloadLabel.setDownloadText(text));
    }

    public static void setButtonsEnabled(boolean enabled) {
        runOnEventThread(() -> {
            MainPanel.launchButton.setRetryMode(false);
            MainPanel.launchButton.setEnabled(enabled);
        });
    }

    public static void showError(String title, Throwable error) {
        state = LauncherState.ERROR;
        // When there is no message, the exception's simple class name is shown instead, e.g.
        // NullPointerException.
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        // The error is logged before any UI work is queued, so the log entry is written even when
        // headless.
        writeLog(title, error);
        runOnEventThread(() -> {
            MainPanel.statusPanel.statusLabel.refreshText();
            MainPanel.statusPanel.downloadLabel.setDownloadText(message);
            MainPanel.launchButton.setRetryMode(true);
            MainPanel.launchButton.setEnabled(true);
            JOptionPane.showMessageDialog(window, message
                    + "\n\nClick Retry to try again.\nLogs: " + ClientUpdater.getHomeDirectory().resolve("logs"),
                    "Arcus - " + title, JOptionPane.ERROR_MESSAGE);
        });
    }

    public static void writeLog(String message, Throwable error) {
        // Logging failures are swallowed so that reporting one error does not throw another.
        try {
            Path log = ClientUpdater.getHomeDirectory().resolve("logs");
            Files.createDirectories(log);

            // Opened with CREATE and APPEND, so entries accumulate across runs. Each entry starts
            // with an ISO-8601 timestamp followed by the stack trace, if any.
            try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(log.resolve("launcher.log"),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
                writer.println(Instant.now() + " " + message);
                if (error != null) {
                    error.printStackTrace(writer);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
