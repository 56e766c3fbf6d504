package cn.norlator.core.provider;

/** EXECUTED means a provider ran; the others mean the caller must fall back to local output. */
public enum ProviderRouteStatus { EXECUTED, NOT_APPROVED, UNAVAILABLE }
