package cn.norlator.student;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javax.swing.AbstractButton;

/**
 * Runs StudentLauncher as the program's own process would, and lets StudentLauncherTest in another
 * JVM see and drive its window: each change of window state is printed as a STATE line, and each
 * line read from standard input is done as a user would do it. Its threads are daemons, so the
 * process ends exactly when the program lets it.
 */
public final class LauncherProbe {
    public static void main(String[] args) throws Exception {
        // Both threads start before main, which may not return until the program ends.
        Thread.ofPlatform().daemon().start(LauncherProbe::report);
        Thread.ofPlatform().daemon().start(LauncherProbe::act);
        StudentLauncher.main(args);
    }

    /** Prints "STATE window=PAGE|hidden tray=ICONS exit=BOOL" whenever it changes. */
    private static void report() {
        String last = "";
        while (true) {
            try {
                Thread.sleep(100);
                CompletableFuture<String> state = new CompletableFuture<>();
                // The scene graph is read on the JavaFX thread. The 10 s limit keeps a stalled
                // toolkit from blocking the loop forever.
                Platform.runLater(() -> state.complete(state()));
                String now = state.get(10, TimeUnit.SECONDS);
                // Only changes are printed, so the test sees one line per transition. Because last
                // starts empty, the first state is always printed.
                if (!now.equals(last)) System.out.println("STATE " + (last = now));
            } catch (Exception toolkitNotRunning) {
                // Before the program starts JavaFX and after it stops there is nothing to report.
            }
        }
    }

    private static String state() {
        // Window.getWindows() holds only showing windows; the page is the active navigation
        // button, or the root's id while the loading or failure screen shows.
        String window = stage().map(stage -> {
            var root = stage.getScene().getRoot();
            return root.lookupAll(".nav-button").stream().filter(node -> node.getStyleClass().contains("active"))
                    .map(Node::getId).findFirst().orElse(root.getId());
        }).findFirst().orElse("hidden");
        // With no system tray, the count is reported as 0 instead of failing.
        int tray = SystemTray.isSupported() ? SystemTray.getSystemTray().getTrayIcons().length : 0;
        return "window=" + window + " tray=" + tray + " exit=" + exitButton().findFirst().isPresent();
    }

    /** The main window; dialogs have other titles. */
    private static Stream<Stage> stage() {
        // The title can be unset, so it is checked for null before the prefix match.
        return Window.getWindows().stream().filter(window -> window instanceof Stage stage
                && stage.getTitle() != null && stage.getTitle().startsWith("学业助手 · ")).map(Stage.class::cast);
    }

    private static Stream<Button> exitButton() {
        return stage().flatMap(stage -> stage.getScene().getRoot().lookupAll(".button").stream())
                .filter(node -> node instanceof Button button && "退出".equals(button.getText())).map(Button.class::cast);
    }

    /** close: close the window; click: click the tray icon; 退出: the failure screen's button; else a tray menu item. */
    private static void act() {
        try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String command; (command = in.readLine()) != null; ) {
                // A copy is kept because command changes on every loop, and the lambdas need a
                // fixed value.
                String item = command;
                switch (item) {
                    // Collected first, since closing can hide the window and change the window
                    // list while it is being walked.
                    case "close" -> Platform.runLater(() -> stage().toList()
                            .forEach(stage -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST))));
                    case "退出" -> Platform.runLater(() -> exitButton().forEach(Button::fire));
                    // The icon's action listeners are called directly on the AWT thread, as a
                    // click on the icon would call them.
                    case "click" -> EventQueue.invokeLater(() -> {
                        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
                            for (var listener : icon.getActionListeners())
                                listener.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
                    });
                    default -> EventQueue.invokeLater(() -> {
                        // A right button release opens the menu (queued on this thread); the item
                        // is clicked after that.
                        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
                            for (var listener : icon.getMouseListeners())
                                listener.mouseReleased(new MouseEvent(new java.awt.Canvas(), MouseEvent.MOUSE_RELEASED,
                                        System.currentTimeMillis(), 0, 0, 0, 1, true, MouseEvent.BUTTON3));
                        // Queued behind the events that open the menu, so the menu's window is
                        // visible by the time this runs.
                        EventQueue.invokeLater(() -> {
                            for (java.awt.Window window : java.awt.Window.getWindows())
                                if (window.isVisible()) click(window, item);
                        });
                    });
                }
            }
        } catch (Exception ignored) {
            // The test closed the pipe.
        }
    }

    private static void click(Component component, String label) {
        // The whole component tree is searched, and every button with the label is clicked, not
        // only the first.
        if (component instanceof AbstractButton button && label.equals(button.getText())) button.doClick();
        if (component instanceof Container container)
            for (Component child : container.getComponents()) click(child, label);
    }
}
