/*
 * Holds fixed integer resource identifiers in three nested groups, for views, layouts and strings.
 * FingerprintAuthenticator passes five of the StringRes values to Context.getString to build its
 * state and failure messages, so each value must equal the identifier the build assigned to the
 * named resource. If resources are rebuilt and identifiers shift, getString returns a different
 * string or throws Resources.NotFoundException.
 */
package com.garteno.digital_authentication;

/**
 * Within this package the simple name Resources means this class, not
 * android.content.res.Resources, so a file here that needs both must fully qualify the platform
 * one. Every field is a static final int compile-time constant, which Java inlines into each class
 * that reads it, so a changed value takes effect only after those classes are recompiled.
 */
public final class Resources {
    /**
     * View identifiers: a value finds a view only if it equals the id of a view in the inflated
     * layout, and otherwise findViewById returns null.
     */
    public static final class IdRes {
        /**
         * These plain integers have no build-time link to the layout files, so nothing checks that
         * a value still names the same view after resources change.
         */
        public static final int bt_ok = 2131296298;
        public static final int ed_password = 2131296360;
        public static final int imv_finger = 2131296410;
        public static final int bt_use = 2131296299;
        public static final int imv_finger_swipe = 2131296411;
        public static final int vg_container = 2131296661;
        public static final int vg_pass_code = 2131296663;
        public static final int action_bar = 2131296265;
        public static final int action_bar_activity_content = 2131296266;
        public static final int action_bar_container = 2131296267;
        public static final int action_bar_root = 2131296268;
        public static final int action_bar_spinner = 2131296269;
        public static final int action_bar_subtitle = 2131296270;
        public static final int action_bar_title = 2131296271;
        public static final int action_container = 2131296272;
        public static final int action_context_bar = 2131296273;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296275;
        public static final int action_menu_divider = 2131296276;
        public static final int action_menu_presenter = 2131296277;
        public static final int action_mode_bar = 2131296278;
        public static final int action_mode_bar_stub = 2131296279;
        public static final int action_mode_close_button = 2131296280;
        public static final int action_text = 2131296282;
        public static final int actions = 2131296283;
        public static final int activity_chooser_view_content = 2131296284;
        public static final int add = 2131296285;
        public static final int alertTitle = 2131296288;
        public static final int async = 2131296292;
        public static final int blocking = 2131296296;
        public static final int bottom = 2131296297;
        public static final int buttonPanel = 2131296328;
        public static final int checkbox = 2131296336;
        public static final int chronometer = 2131296337;
        public static final int contentPanel = 2131296343;
        public static final int custom = 2131296345;
        public static final int customPanel = 2131296346;
        public static final int decor_content_parent = 2131296350;
        public static final int default_activity_button = 2131296351;
        public static final int edit_query = 2131296363;
        public static final int end = 2131296369;
        public static final int expand_activities_button = 2131296376;
        public static final int expanded_menu = 2131296377;
        public static final int forever = 2131296382;
        public static final int home = 2131296395;
        public static final int icon = 2131296398;
        public static final int icon_group = 2131296399;
        public static final int image = 2131296403;
        public static final int info = 2131296412;
        public static final int italic = 2131296417;
        public static final int left = 2131296442;
        public static final int line1 = 2131296444;
        public static final int line3 = 2131296445;
        public static final int listMode = 2131296446;
        public static final int list_item = 2131296447;
        public static final int message = 2131296503;
        public static final int multiply = 2131296506;
        public static final int none = 2131296510;
        public static final int normal = 2131296511;
        public static final int notification_background = 2131296512;
        public static final int notification_main_column = 2131296513;
        public static final int notification_main_column_container = 2131296514;
        public static final int parentPanel = 2131296518;
        public static final int progress_circular = 2131296523;
        public static final int progress_horizontal = 2131296524;
        public static final int radio = 2131296525;
        public static final int right = 2131296535;
        public static final int right_icon = 2131296536;
        public static final int right_side = 2131296537;
        public static final int screen = 2131296544;
        public static final int scrollIndicatorDown = 2131296546;
        public static final int scrollIndicatorUp = 2131296547;
        public static final int scrollView = 2131296548;
        public static final int search_badge = 2131296551;
        public static final int search_bar = 2131296552;
        public static final int search_button = 2131296553;
        public static final int search_close_btn = 2131296554;
        public static final int search_edit_frame = 2131296555;
        public static final int search_go_btn = 2131296556;
        public static final int search_mag_icon = 2131296557;
        public static final int search_plate = 2131296558;
        public static final int search_src_text = 2131296559;
        public static final int search_voice_btn = 2131296560;
        public static final int select_dialog_listview = 2131296561;
        public static final int shortcut = 2131296562;
        public static final int spacer = 2131296577;
        public static final int split_action_bar = 2131296578;
        public static final int src_atop = 2131296581;
        public static final int src_in = 2131296582;
        public static final int src_over = 2131296583;
        public static final int start = 2131296585;
        public static final int submenuarrow = 2131296587;
        public static final int submit_area = 2131296588;
        public static final int tabMode = 2131296595;
        public static final int tag_transition_group = 2131296597;
        public static final int text = 2131296599;
        public static final int text2 = 2131296601;
        public static final int textSpacerNoButtons = 2131296602;
        public static final int textSpacerNoTitle = 2131296603;
        public static final int time = 2131296610;
        public static final int title = 2131296611;
        public static final int titleDividerNoCustom = 2131296612;
        public static final int title_template = 2131296613;
        public static final int top = 2131296618;
        public static final int topPanel = 2131296619;
        public static final int uniform = 2131296656;
        public static final int up = 2131296657;
        public static final int wrap_content = 2131296679;

        /**
         * Two more view identifiers under the same rule: a lookup succeeds only while the value
         * matches the built layout.
         */
        public static final int tv_title_finger = 2131296653;
        public static final int tv_desc_finger = 2131296640;
    }

    /**
     * Layout identifiers for use with LayoutInflater.inflate or setContentView; a value that names
     * no layout makes inflation throw Resources.NotFoundException.
     */
    public static final class LayoutRes {
        public static final int finger_dialog = 2131427398;
        public static final int finger_dialog_simple = 2131427399;
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_button_bar_material = 2131427336;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        public static final int abc_tooltip = 2131427354;
        public static final int notification_action = 2131427438;
        public static final int notification_action_tombstone = 2131427439;
        public static final int notification_template_custom_big = 2131427446;
        public static final int notification_template_icon_group = 2131427447;
        public static final int notification_template_part_chronometer = 2131427451;
        public static final int notification_template_part_time = 2131427452;
        public static final int select_dialog_item_material = 2131427464;
        public static final int select_dialog_multichoice_material = 2131427465;
        public static final int select_dialog_singlechoice_material = 2131427466;
        public static final int support_simple_spinner_dropdown_item = 2131427467;
    }

    /**
     * String identifiers resolved with Context.getString; the text follows the device locale when
     * the resource has translations, which is how the authenticator's messages come out localized.
     */
    public static final class StringRes {
        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_up_description = 2131689473;
        public static final int abc_action_menu_overflow_description = 2131689474;
        public static final int abc_action_mode_done = 2131689475;
        public static final int abc_activity_chooser_view_see_all = 2131689476;
        public static final int abc_activitychooserview_choose_application = 2131689477;
        public static final int abc_capital_off = 2131689478;
        public static final int abc_capital_on = 2131689479;
        public static final int abc_font_family_body_1_material = 2131689480;
        public static final int abc_font_family_body_2_material = 2131689481;
        public static final int abc_font_family_button_material = 2131689482;
        public static final int abc_font_family_caption_material = 2131689483;
        public static final int abc_font_family_display_1_material = 2131689484;
        public static final int abc_font_family_display_2_material = 2131689485;
        public static final int abc_font_family_display_3_material = 2131689486;
        public static final int abc_font_family_display_4_material = 2131689487;
        public static final int abc_font_family_headline_material = 2131689488;
        public static final int abc_font_family_menu_material = 2131689489;
        public static final int abc_font_family_subhead_material = 2131689490;
        public static final int abc_font_family_title_material = 2131689491;
        public static final int abc_search_hint = 2131689492;
        public static final int abc_searchview_description_clear = 2131689493;
        public static final int abc_searchview_description_query = 2131689494;
        public static final int abc_searchview_description_search = 2131689495;
        public static final int abc_searchview_description_submit = 2131689496;
        public static final int abc_searchview_description_voice = 2131689497;
        public static final int abc_shareactionprovider_share_with = 2131689498;
        public static final int abc_shareactionprovider_share_with_application = 2131689499;
        public static final int abc_toolbar_collapse_description = 2131689500;
        public static final int search_menu_title = 2131689743;
        public static final int status_bar_notification_info_overflow = 2131689748;

        public static final int fingermodule_unlock_finger = 2131689609;

        public static final int fingermodule_authenticate_cancel = 2131689599;

        public static final int fingermodule_use_fingerprint = 2131689610;
        public static final int fingermodule_use_passcode = 2131689611;
        public static final int fingermodule_dialog_finger_title = 2131689602;
        public static final int fingermodule_dialog_passcode_title = 2131689604;
        public static final int fingermodule_dialog_finger_message = 2131689601;
        public static final int fingermodule_dialog_passcode_message = 2131689603;
        /**
         * The message for code 999 in both reportState and authenticate, and also for any key
         * store failure in runAuthentication.
         */
        public static final int fingermodule_finger_not_support = 2131689606;
        /**
         * The message for code 1001, when no fingerprint is enrolled.
         */
        public static final int fingermodule_finger_register_required = 2131689608;
        /**
         * The message for code 1000, when USE_FINGERPRINT is not granted.
         */
        public static final int fingermodule_finger_permission_required = 2131689607;
        /**
         * The message for code 1002, when there is no secure lock screen.
         */
        public static final int fingermodule_finger_lock_screen_required = 2131689605;
        /**
         * The message for code 100, a finger that did not match; it is sent with each failed
         * attempt while the scan keeps listening.
         */
        public static final int fingermodule_authenticate_failed = 2131689600;

        public static final int fingermodule_use_screen_lock_type = 2131689612;


    }
}
