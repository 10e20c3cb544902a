package com.rennevik.videos;

/**
 * Ids for files stored as-is under res/raw; must match the resource table.
 */
public final class R$raw {
    public static final int libapp = 2130968576;
    public static final int libdef = 2130968577;
}
