package com.rennevik.videos;

/**
 * The app's resource ids, a nested class for each resource type, as the resource compiler names them.
 */
public final class R {
    /**
     * Holds no entries: the app declares no custom attributes of its own.
     */
    public static final class attr {
    }

    /**
     * Color resource ids; values must match the packaged resource table.
     */
    public static final class color {
        public static final int black = 2131034114;
        public static final int red = 2131034113;
        public static final int tb_munion_item_force = 2131034116;
        public static final int transparent = 2131034115;
        public static final int white = 2131034112;
    }

    /**
     * Drawable resource ids. Each value must stay equal to what the resource compiler assigned. A
     * hand-edited number makes code load a different image or throw Resources.NotFoundException. Names
     * can also be resolved by string through ResourceFinder.getDrawableId. After a rename that lookup
     * returns 0 with no compile error.
     */
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int ic_livetv = 2130837505;
        public static final int ic_videos = 2130837506;
        public static final int tb_munion_icon = 2130837507;
        public static final int tb_munion_item_selector = 2130837508;
        public static final int tipbg = 2130837509;
        public static final int tipicon = 2130837510;
        public static final int umeng_common_gradient_green = 2130837511;
        public static final int umeng_common_gradient_orange = 2130837512;
        public static final int umeng_common_gradient_red = 2130837513;
        public static final int umeng_update_btn_check_off_focused_holo_light = 2130837514;
        public static final int umeng_update_btn_check_off_holo_light = 2130837515;
        public static final int umeng_update_btn_check_off_pressed_holo_light = 2130837516;
        public static final int umeng_update_btn_check_on_focused_holo_light = 2130837517;
        public static final int umeng_update_btn_check_on_holo_light = 2130837518;
        public static final int umeng_update_btn_check_on_pressed_holo_light = 2130837519;
        public static final int umeng_update_button_cancel_bg_focused = 2130837520;
        public static final int umeng_update_button_cancel_bg_normal = 2130837521;
        public static final int umeng_update_button_cancel_bg_selector = 2130837522;
        public static final int umeng_update_button_cancel_bg_tap = 2130837523;
        public static final int umeng_update_button_check_selector = 2130837524;
        public static final int umeng_update_button_close_bg_selector = 2130837525;
        public static final int umeng_update_button_ok_bg_focused = 2130837526;
        public static final int umeng_update_button_ok_bg_normal = 2130837527;
        public static final int umeng_update_button_ok_bg_selector = 2130837528;
        public static final int umeng_update_button_ok_bg_tap = 2130837529;
        public static final int umeng_update_close_bg_normal = 2130837530;
        public static final int umeng_update_close_bg_tap = 2130837531;
        public static final int umeng_update_dialog_bg = 2130837532;
        public static final int umeng_update_title_bg = 2130837533;
        public static final int umeng_update_wifi_disable = 2130837534;
    }

    /**
     * View ids for findViewById. Every value here is distinct, so no two views share an id. A name
     * resolved by string through ResourceFinder.getIdId returns 0 once renamed, and the failure
     * surfaces only at runtime.
     */
    public static final class id {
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

    /**
     * Layout ids for inflation or setContentView; values must match the packaged resource table.
     */
    public static final class layout {
        public static final int splashscreen = 2130903040;
        public static final int surfaceviewlayout = 2130903041;
        public static final int tb_munion_aditem = 2130903042;
        public static final int tb_munion_adview = 2130903043;
        public static final int tipviewlayout = 2130903044;
        public static final int umeng_common_download_notification = 2130903045;
        public static final int umeng_update_dialog = 2130903046;
        public static final int webviewlayout = 2130903047;
    }

    /**
     * Ids for files stored as-is under res/raw; must match the resource table.
     */
    public static final class raw {
        public static final int libapp = 2130968576;
        public static final int libdef = 2130968577;
    }

    /**
     * String resource ids. The text itself lives in the packaged resources and can vary by locale, so
     * resolve it through getString each time rather than caching one language. Entries are sorted by
     * name, not by value; the numbers follow the resource compiler's order. A name looked up through
     * ResourceFinder.getStringId yields 0 after a rename, logged only when DebugLog.enabled is true.
     */
    public static final class string {
        public static final int UMAppUpdate = 2131099683;
        public static final int UMBreak_Network = 2131099675;
        public static final int UMDialog_InstallAPK = 2131099687;
        public static final int UMGprsCondition = 2131099681;
        public static final int UMIgnore = 2131099685;
        public static final int UMNewVersion = 2131099677;
        public static final int UMNotNow = 2131099684;
        public static final int UMTargetSize = 2131099680;
        public static final int UMToast_IsUpdating = 2131099686;
        public static final int UMUpdateCheck = 2131099688;
        public static final int UMUpdateContent = 2131099678;
        public static final int UMUpdateNow = 2131099682;
        public static final int UMUpdateSize = 2131099679;
        public static final int UMUpdateTitle = 2131099676;
        public static final int alert = 2131099656;
        public static final int app_name_box = 2131099649;
        public static final int app_name_launcher = 2131099648;
        public static final int app_name_livetv = 2131099651;
        public static final int app_name_videos = 2131099652;
        public static final int app_name_yunoslauncher = 2131099650;
        public static final int cleantip = 2131099658;
        public static final int confirm = 2131099655;
        public static final int linkdown = 2131099653;
        public static final int linkup = 2131099654;
        public static final int starting = 2131099657;
        public static final int tb_munion_tip_download_prefix = 2131099659;
        public static final int umeng_common_action_cancel = 2131099664;
        public static final int umeng_common_action_continue = 2131099663;
        public static final int umeng_common_action_info_exist = 2131099660;
        public static final int umeng_common_action_pause = 2131099662;
        public static final int umeng_common_download_failed = 2131099670;
        public static final int umeng_common_download_finish = 2131099671;
        public static final int umeng_common_download_notification_prefix = 2131099665;
        public static final int umeng_common_icon = 2131099674;
        public static final int umeng_common_info_interrupt = 2131099661;
        public static final int umeng_common_network_break_alert = 2131099669;
        public static final int umeng_common_patch_finish = 2131099672;
        public static final int umeng_common_pause_notification_prefix = 2131099666;
        public static final int umeng_common_silent_download_finish = 2131099673;
        public static final int umeng_common_start_download_notification = 2131099667;
        public static final int umeng_common_start_patch_notification = 2131099668;
    }

    /**
     * Single style id; must match the packaged resource table.
     */
    public static final class style {
        public static final int ottstyle = 2131165184;
    }
}
