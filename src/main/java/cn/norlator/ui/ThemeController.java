/*
 * Applies appearance preferences to one scene and stage by picking base.css plus a dark or light
 * sheet, swapping a density style class on the root, setting the scene fill and, on Windows,
 * tinting the native title bar through JNA. The constructor applies once, then re-applies on each
 * focus gain while the theme is SYSTEM, so an OS theme change shows up when the window is focused
 * again. style() copies the scene's current sheets and density into a dialog, so it reflects
 * whatever apply last set.
 */
package cn.norlator.ui;

import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public final class ThemeController {
    /**
     * Stylesheet URLs are resolved once at class load from the cn/norlator/ui resource folder.
     */
    private static final String BASE = resource("base.css");
    private static final String DARK = resource("dark.css");
    private static final String LIGHT = resource("light.css");
    /**
     * Must contain every class densityClass can produce, so removeAll clears the old density
     * before the new one is added.
     */
    private static final List<String> DENSITIES = List.of("density-compact", "density-standard",
            "density-focus");
    private final Scene scene;
    private final Stage stage;
    private AppearancePreferences preferences;

    public ThemeController(Scene scene, Stage stage, AppearancePreferences preferences) {
        this.scene = scene;
        this.stage = stage;
        apply(preferences);
        // Reads the field, not the constructor argument, so later apply calls decide what gets
        // re-applied.
        stage.focusedProperty().addListener((ignored, old, focused) -> {
            if (focused && this.preferences.themeMode() == ThemeMode.SYSTEM) apply(this.preferences);
        });
    }

    public void apply(AppearancePreferences next) {
        preferences = next;
        boolean dark = next.themeMode() == ThemeMode.DARK
                || next.themeMode() == ThemeMode.SYSTEM && systemUsesDarkTheme();
        scene.getStylesheets().setAll(BASE, dark ? DARK : LIGHT);
        Parent root = scene.getRoot();
        root.getStyleClass().removeAll(DENSITIES);
        root.getStyleClass().add(densityClass(next.densityMode()));
        // Same colours as the "page" entries in ThemePalette.
        scene.setFill(Color.web(dark ? "#080D17" : "#F4F7FB"));
        // The title-bar update runs later on the FX thread and finds the native window by the
        // stage's title at that moment.
        Platform.runLater(() -> setWindowsTitleBarDark(stage.getTitle(), dark));
    }

    public void style(Dialog<?> dialog) {
        // Dialog panes do not share the scene's sheets, so they are copied, and the "root" class
        // lets root-scoped rules reach the pane.
        dialog.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        if (!dialog.getDialogPane().getStyleClass().contains("root"))
            dialog.getDialogPane().getStyleClass().add("root");
        dialog.getDialogPane().getStyleClass().removeAll(DENSITIES);
        dialog.getDialogPane().getStyleClass().add(densityClass(preferences.densityMode()));
    }

    public AppearancePreferences preferences() { return preferences; }

    public static boolean systemUsesDarkTheme() {
        // Reads the Windows app theme preference; non-Windows hosts and failed queries default to dark.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return true;
        try {
            Process process = new ProcessBuilder("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme").redirectErrorStream(true).start();
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8))) {
                // Joins all output lines with spaces so one case-insensitive, dot-all regex can
                // search it.
                String output = reader.lines().reduce("", (a, b) -> a + " " + b);
                // Only a value of 0x1 means light; a missing value or error text counts as dark.
                return !output.matches("(?is).*AppsUseLightTheme\\s+REG_DWORD\\s+0x1.*");
            }
        } catch (Exception ignored) {
            // Failure to start reg or to read its output also counts as dark.
            return true;
        }
    }

    private static String densityClass(DensityMode mode) {
        // Example: a mode named COMPACT gives "density-compact".
        return "density-" + mode.name().toLowerCase(Locale.ROOT);
    }

    private static String resource(String name) {
        return ThemeController.class.getResource("/cn/norlator/ui/" + name).toExternalForm();
    }

    private interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);
        int GetCurrentProcessId();
    }

    private interface User32 extends StdCallLibrary {
        User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.DEFAULT_OPTIONS);
        boolean EnumWindows(WindowCallback callback, Pointer data);
        int GetWindowThreadProcessId(Pointer hwnd, IntByReference pid);
        int GetWindowTextW(Pointer hwnd, char[] text, int max);
    }

    private interface WindowCallback extends Callback {
        boolean callback(Pointer hwnd, Pointer data);
    }

    private interface DwmApi extends StdCallLibrary {
        DwmApi INSTANCE = Native.load("dwmapi", DwmApi.class, W32APIOptions.DEFAULT_OPTIONS);
        int DwmSetWindowAttribute(Pointer hwnd, int attribute, IntByReference value, int size);
    }

    private static void setWindowsTitleBarDark(String title, boolean dark) {
        // Without a title there is nothing to match windows against.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") || title == null) return;
        try {
            int processId = Kernel32.INSTANCE.GetCurrentProcessId();
            // EnumWindows calls the callback for each top-level window; returning true continues
            // and false stops after the first match.
            User32.INSTANCE.EnumWindows((hwnd, ignored) -> {
                IntByReference pid = new IntByReference();
                User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
                if (pid.getValue() != processId) return true;
                // Native.toString stops at the first NUL; a title longer than the buffer is cut
                // off and so never equals the stage title.
                char[] text = new char[512];
                User32.INSTANCE.GetWindowTextW(hwnd, text, text.length);
                if (!title.equals(Native.toString(text))) return true;
                IntByReference value = new IntByReference(dark ? 1 : 0);
                // Sets the attribute to 1 for dark or 0 for light; 4 is the byte size of the int
                // value.
                DwmApi.INSTANCE.DwmSetWindowAttribute(hwnd, 20, value, 4);
                return false;
            }, null);
        } catch (Throwable ignored) {
            // Native titlebar tinting is cosmetic; failures are ignored.
        }
    }
}
