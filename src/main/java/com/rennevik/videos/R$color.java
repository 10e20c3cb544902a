package com.rennevik.videos;

/**
 * Color resource ids; values must match the packaged resource table.
 */
public final class R$color {
    public static final int black = 2131034114;
    public static final int red = 2131034113;
    public static final int tb_munion_item_force = 2131034116;
    public static final int transparent = 2131034115;
    public static final int white = 2131034112;
}
