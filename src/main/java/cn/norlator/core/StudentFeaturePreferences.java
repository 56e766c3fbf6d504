package cn.norlator.core;

/** Switches for the two features that send data off the machine: translation and mail. */
public record StudentFeaturePreferences(boolean translationEnabled, boolean mailEnabled) {}
