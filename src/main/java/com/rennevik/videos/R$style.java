package com.rennevik.videos;

/**
 * Single style id; must match the packaged resource table.
 */
public final class R$style {
    public static final int ottstyle = 2131165184;
}
