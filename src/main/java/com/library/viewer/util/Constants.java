package com.library.viewer.util;

public class Constants {

    /**
     * Margin loaded ahead around the visible area, in dp
     */
    public static final int PRELOAD_OFFSET = 20;

    /**
     * Width and height of a rendered part, in pixels
     */
    public static final int PART_SIZE = 256;

    /**
     * Most parts loaded in one pass
     */
    public static final int CACHE_SIZE = 120;
}
