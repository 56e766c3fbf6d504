/*
 * The kinds of work a provider route can be asked for.
 */
package cn.norlator.core.provider;

public enum ProviderCapability { TRANSLATION, TEXT_TUTOR }
