package com.obvavia.longrange.forms;

/**
 * Package-private int constants for image scaling, from no scaling to aspect-preserving fill.
 */
class ImageAutoScalingMode {
    public static final int NOSCALING = 0;
    public static final int SCALE_TO_FILL = 1;
    public static final int SCALE_MAINTAINASPECT_FIT = 2;
    public static final int SCALE_MAINTAINASPECT_FILL = 3;
}
