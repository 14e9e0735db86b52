package edu.belsavel.ocm;

/**
 * How far an instrument option is supported, from least to most restricted.
 */
public enum Availability {
    SUPPORTED, AVAILABLE, RESTRICTED;

    /** True when a proposal of this availability may use options of the given availability. */
    public boolean isAllowedToUse(Availability option) {
        // This compares declaration order. RESTRICTED may use all three levels, while SUPPORTED
        // may use only SUPPORTED.
        return compareTo(option) >= 0;
    }
}
