package com.rennevik.videos;

/**
 * View ids for findViewById. Every value here is distinct, so no two views share an id. A name
 * resolved by string through ResourceFinder.getIdId returns 0 once renamed, and the failure
 * surfaces only at runtime.
 */
public final class R$id {
    public static final int BVideoView = 2131230722;
    public static final int ad_image = 2131230723;
    public static final int kavaWebView1 = 2131230745;
    public static final int loading = 2131230727;
    public static final int progress_frame = 2131230725;
    public static final int promoter_frame = 2131230724;
    public static final int status_msg = 2131230726;
    public static final int surfaceView1 = 2131230721;
    public static final int textView1 = 2131230720;
    public static final int tipText = 2131230728;
    public static final int umeng_common_icon_view = 2131230729;
    public static final int umeng_common_notification = 2131230733;
    public static final int umeng_common_notification_controller = 2131230730;
    public static final int umeng_common_progress_bar = 2131230736;
    public static final int umeng_common_progress_text = 2131230735;
    public static final int umeng_common_rich_notification_cancel = 2131230732;
    public static final int umeng_common_rich_notification_continue = 2131230731;
    public static final int umeng_common_title = 2131230734;
    public static final int umeng_update_content = 2131230740;
    public static final int umeng_update_frame = 2131230737;
    public static final int umeng_update_id_cancel = 2131230743;
    public static final int umeng_update_id_check = 2131230741;
    public static final int umeng_update_id_close = 2131230739;
    public static final int umeng_update_id_ignore = 2131230744;
    public static final int umeng_update_id_ok = 2131230742;
    public static final int umeng_update_wifi_indicator = 2131230738;
}
