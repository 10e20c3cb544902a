package com.rennevik.videos;

/**
 * Layout ids for inflation or setContentView; values must match the packaged resource table.
 */
public final class R$layout {
    public static final int splashscreen = 2130903040;
    public static final int surfaceviewlayout = 2130903041;
    public static final int tb_munion_aditem = 2130903042;
    public static final int tb_munion_adview = 2130903043;
    public static final int tipviewlayout = 2130903044;
    public static final int umeng_common_download_notification = 2130903045;
    public static final int umeng_update_dialog = 2130903046;
    public static final int webviewlayout = 2130903047;
}
