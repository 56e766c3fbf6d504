/*
 * The three theme values AppearancePreferences carries as its themeMode.
 */
package cn.norlator.core.appearance;

public enum ThemeMode { SYSTEM, DARK, LIGHT }
