package cn.norlator.core;

/** A main workspace page: id is the page key, label its Chinese name. */
public record NavigationItem(String id, String label) {}
