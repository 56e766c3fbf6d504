package cn.norlator.core.appearance;

/** Each mode maps to the root style class "density-" + its lower-case name. */
public enum DensityMode { COMPACT, STANDARD, FOCUS }
