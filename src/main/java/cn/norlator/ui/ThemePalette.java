/*
 * Two fixed theme palettes mapping the same twelve role names to hex colours. Their "page" values
 * match the scene fills set by ThemeController. Map.ofEntries builds unmodifiable maps and rejects
 * null or duplicate keys at class initialization.
 */
package cn.norlator.ui;

import java.util.Map;

public final class ThemePalette {
    public static final Map<String, String> DARK = Map.ofEntries(
            Map.entry("page", "#080D17"), Map.entry("sidebar", "#050914"),
            Map.entry("card", "#111B2A"), Map.entry("inset", "#0D1522"),
            Map.entry("border", "#27364B"), Map.entry("primary", "#C8CFD9"),
            Map.entry("secondary", "#8D9CAF"), Map.entry("accent", "#3D73B8"),
            Map.entry("focus", "#5F99D6"), Map.entry("danger", "#E58A8A"),
            Map.entry("warning", "#D2A45D"), Map.entry("success", "#78C99A"));
    /**
     * A lookup of a role not listed here returns null.
     */
    public static final Map<String, String> LIGHT = Map.ofEntries(
            Map.entry("page", "#F4F7FB"), Map.entry("sidebar", "#E8EEF8"),
            Map.entry("card", "#FFFFFF"), Map.entry("inset", "#EDF2F8"),
            Map.entry("border", "#C5D0DF"), Map.entry("primary", "#17233F"),
            Map.entry("secondary", "#4D5D75"), Map.entry("accent", "#245EAE"),
            Map.entry("focus", "#0B57A4"), Map.entry("danger", "#B42318"),
            Map.entry("warning", "#7A4C00"), Map.entry("success", "#157347"));
    private ThemePalette() {}
}
