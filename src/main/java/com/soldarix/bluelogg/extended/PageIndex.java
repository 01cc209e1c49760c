package com.soldarix.bluelogg.extended;

/**
 * The page a screen's pager shows.
 */
public class PageIndex {
    /**
     * Static, so every screen shares this one value; it starts at 0.
     */
    public static int current;
}
