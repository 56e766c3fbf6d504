/*
 * Appearance settings: theme, density, and whether the sidebar is expanded.
 */
package cn.norlator.core.appearance;

public record AppearancePreferences(ThemeMode themeMode, DensityMode densityMode, boolean sidebarExpanded) {}
