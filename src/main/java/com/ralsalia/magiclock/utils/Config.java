package com.ralsalia.magiclock.utils;

/**
 * State handed from one screen to the next.
 */
public class Config {
    /**
     * The page a pager screen opens on: set by the banner and the grids, kept up to date by the
     * pagers.
     */
    public static int splitScreenPosition = 0;
}
