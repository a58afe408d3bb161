package com.obvavia.drawing;

/**
 * Indicates the usage for a drawable resource in OBVAVIA.
 */
public enum ImageResourceUsage {
    /**
     * Usage is not specified.
     */
    UNSPECIFIED,

    /**
     * The resource is to be used for an icon.
     */
    ICON,
}
