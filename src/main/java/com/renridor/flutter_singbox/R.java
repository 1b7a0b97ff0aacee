package com.renridor.flutter_singbox;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int fragment_fast_out_extra_slow_in = 2130771992;

        private anim() {}
    }

    public static final class animator {
        public static final int fragment_close_enter = 2130837504;
        public static final int fragment_close_exit = 2130837505;
        public static final int fragment_fade_enter = 2130837506;
        public static final int fragment_fade_exit = 2130837507;
        public static final int fragment_open_enter = 2130837508;
        public static final int fragment_open_exit = 2130837509;

        private animator() {}
    }

    public static final class attr {
        public static final int activityAction = 2130903075;
        public static final int activityName = 2130903077;
        public static final int alpha = 2130903087;
        public static final int alwaysExpand = 2130903089;
        public static final int animationBackgroundColor = 2130903090;
        public static final int clearTop = 2130903127;
        public static final int finishPrimaryWithPlaceholder = 2130903201;
        public static final int finishPrimaryWithSecondary = 2130903202;
        public static final int finishSecondaryWithPrimary = 2130903203;
        public static final int font = 2130903205;
        public static final int fontProviderAuthority = 2130903207;
        public static final int fontProviderCerts = 2130903208;
        public static final int fontProviderFetchStrategy = 2130903210;
        public static final int fontProviderFetchTimeout = 2130903211;
        public static final int fontProviderPackage = 2130903212;
        public static final int fontProviderQuery = 2130903213;
        public static final int fontProviderSystemFontFamily = 2130903214;
        public static final int fontStyle = 2130903215;
        public static final int fontVariationSettings = 2130903216;
        public static final int fontWeight = 2130903217;
        public static final int lStar = 2130903241;
        public static final int nestedScrollViewStyle = 2130903280;
        public static final int placeholderActivityName = 2130903293;
        public static final int primaryActivityName = 2130903309;
        public static final int queryPatterns = 2130903314;
        public static final int secondaryActivityAction = 2130903324;
        public static final int secondaryActivityName = 2130903325;
        public static final int shortcutMatchRequired = 2130903332;
        public static final int splitLayoutDirection = 2130903345;
        public static final int splitMaxAspectRatioInLandscape = 2130903346;
        public static final int splitMaxAspectRatioInPortrait = 2130903347;
        public static final int splitMinHeightDp = 2130903348;
        public static final int splitMinSmallestWidthDp = 2130903349;
        public static final int splitMinWidthDp = 2130903350;
        public static final int splitRatio = 2130903351;
        public static final int stickyPlaceholder = 2130903357;
        public static final int tag = 2130903376;
        public static final int ttcIndex = 2130903417;

        private attr() {}
    }

    public static final class color {
        public static final int androidx_core_ripple_material_light = 2131034139;
        public static final int androidx_core_secondary_text_default_material_light = 2131034140;
        public static final int call_notification_answer_color = 2131034157;
        public static final int call_notification_decline_color = 2131034158;
        public static final int notification_action_color_filter = 2131034192;
        public static final int notification_icon_bg_color = 2131034193;
        public static final int ripple_material_light = 2131034204;
        public static final int secondary_text_default_material_light = 2131034206;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099731;
        public static final int compat_button_inset_vertical_material = 2131099732;
        public static final int compat_button_padding_horizontal_material = 2131099733;
        public static final int compat_button_padding_vertical_material = 2131099734;
        public static final int compat_control_corner_material = 2131099735;
        public static final int compat_notification_large_icon_max_height = 2131099736;
        public static final int compat_notification_large_icon_max_width = 2131099737;
        public static final int notification_action_icon_size = 2131099753;
        public static final int notification_action_text_size = 2131099754;
        public static final int notification_big_circle_margin = 2131099755;
        public static final int notification_content_margin_start = 2131099756;
        public static final int notification_large_icon_height = 2131099757;
        public static final int notification_large_icon_width = 2131099758;
        public static final int notification_main_column_padding_top = 2131099759;
        public static final int notification_media_narrow_margin = 2131099760;
        public static final int notification_right_icon_size = 2131099761;
        public static final int notification_right_side_padding_top = 2131099762;
        public static final int notification_small_icon_background_padding = 2131099763;
        public static final int notification_small_icon_size_as_large = 2131099764;
        public static final int notification_subtext_size = 2131099765;
        public static final int notification_top_pad = 2131099766;
        public static final int notification_top_pad_large_text = 2131099767;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_call_answer = 2131165296;
        public static final int ic_call_answer_low = 2131165297;
        public static final int ic_call_answer_video = 2131165298;
        public static final int ic_call_answer_video_low = 2131165299;
        public static final int ic_call_decline = 2131165300;
        public static final int ic_call_decline_low = 2131165301;
        public static final int notification_action_background = 2131165303;
        public static final int notification_bg = 2131165304;
        public static final int notification_bg_low = 2131165305;
        public static final int notification_bg_low_normal = 2131165306;
        public static final int notification_bg_low_pressed = 2131165307;
        public static final int notification_bg_normal = 2131165308;
        public static final int notification_bg_normal_pressed = 2131165309;
        public static final int notification_icon_background = 2131165310;
        public static final int notification_oversize_large_icon_bg = 2131165311;
        public static final int notification_template_icon_bg = 2131165312;
        public static final int notification_template_icon_low_bg = 2131165313;
        public static final int notification_tile_bg = 2131165314;
        public static final int notify_panel_notification_icon_bg = 2131165315;

        private drawable() {}
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 2131230726;
        public static final int accessibility_custom_action_0 = 2131230727;
        public static final int accessibility_custom_action_1 = 2131230728;
        public static final int accessibility_custom_action_10 = 2131230729;
        public static final int accessibility_custom_action_11 = 2131230730;
        public static final int accessibility_custom_action_12 = 2131230731;
        public static final int accessibility_custom_action_13 = 2131230732;
        public static final int accessibility_custom_action_14 = 2131230733;
        public static final int accessibility_custom_action_15 = 2131230734;
        public static final int accessibility_custom_action_16 = 2131230735;
        public static final int accessibility_custom_action_17 = 2131230736;
        public static final int accessibility_custom_action_18 = 2131230737;
        public static final int accessibility_custom_action_19 = 2131230738;
        public static final int accessibility_custom_action_2 = 2131230739;
        public static final int accessibility_custom_action_20 = 2131230740;
        public static final int accessibility_custom_action_21 = 2131230741;
        public static final int accessibility_custom_action_22 = 2131230742;
        public static final int accessibility_custom_action_23 = 2131230743;
        public static final int accessibility_custom_action_24 = 2131230744;
        public static final int accessibility_custom_action_25 = 2131230745;
        public static final int accessibility_custom_action_26 = 2131230746;
        public static final int accessibility_custom_action_27 = 2131230747;
        public static final int accessibility_custom_action_28 = 2131230748;
        public static final int accessibility_custom_action_29 = 2131230749;
        public static final int accessibility_custom_action_3 = 2131230750;
        public static final int accessibility_custom_action_30 = 2131230751;
        public static final int accessibility_custom_action_31 = 2131230752;
        public static final int accessibility_custom_action_4 = 2131230753;
        public static final int accessibility_custom_action_5 = 2131230754;
        public static final int accessibility_custom_action_6 = 2131230755;
        public static final int accessibility_custom_action_7 = 2131230756;
        public static final int accessibility_custom_action_8 = 2131230757;
        public static final int accessibility_custom_action_9 = 2131230758;
        public static final int action_container = 2131230766;
        public static final int action_divider = 2131230768;
        public static final int action_image = 2131230769;
        public static final int action_text = 2131230775;
        public static final int actions = 2131230776;
        public static final int adjacent = 2131230779;
        public static final int always = 2131230784;
        public static final int alwaysAllow = 2131230785;
        public static final int alwaysDisallow = 2131230786;
        public static final int androidx_window_activity_scope = 2131230787;
        public static final int async = 2131230788;
        public static final int blocking = 2131230791;
        public static final int bottomToTop = 2131230793;
        public static final int chronometer = 2131230805;
        public static final int dialog_button = 2131230816;
        public static final int edit_text_id = 2131230819;
        public static final int forever = 2131230826;
        public static final int fragment_container_view_tag = 2131230827;
        public static final int hide_ime_id = 2131230831;
        public static final int icon = 2131230834;
        public static final int icon_group = 2131230836;
        public static final int info = 2131230840;
        public static final int italic = 2131230841;
        public static final int line1 = 2131230845;
        public static final int line3 = 2131230846;
        public static final int locale = 2131230849;
        public static final int ltr = 2131230850;
        public static final int never = 2131230854;
        public static final int normal = 2131230856;
        public static final int notification_background = 2131230857;
        public static final int notification_main_column = 2131230858;
        public static final int notification_main_column_container = 2131230859;
        public static final int report_drawn = 2131230871;
        public static final int right_icon = 2131230873;
        public static final int right_side = 2131230874;
        public static final int rtl = 2131230875;
        public static final int special_effects_controller_view_tag = 2131230900;
        public static final int tag_accessibility_actions = 2131230912;
        public static final int tag_accessibility_clickable_spans = 2131230913;
        public static final int tag_accessibility_heading = 2131230914;
        public static final int tag_accessibility_pane_title = 2131230915;
        public static final int tag_on_apply_window_listener = 2131230917;
        public static final int tag_on_receive_content_listener = 2131230918;
        public static final int tag_on_receive_content_mime_types = 2131230919;
        public static final int tag_screen_reader_focusable = 2131230920;
        public static final int tag_state_description = 2131230921;
        public static final int tag_transition_group = 2131230923;
        public static final int tag_unhandled_key_event_manager = 2131230924;
        public static final int tag_unhandled_key_listeners = 2131230925;
        public static final int tag_window_insets_animation_callback = 2131230926;
        public static final int text = 2131230927;
        public static final int text2 = 2131230928;
        public static final int time = 2131230931;
        public static final int title = 2131230932;
        public static final int topToBottom = 2131230937;
        public static final int view_tree_lifecycle_owner = 2131230948;
        public static final int view_tree_on_back_pressed_dispatcher_owner = 2131230950;
        public static final int view_tree_saved_state_registry_owner = 2131230951;
        public static final int view_tree_view_model_store_owner = 2131230952;
        public static final int visible_removing_fragment_view_tag = 2131230953;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296263;

        private integer() {}
    }

    public static final class layout {
        public static final int custom_dialog = 2131427358;
        public static final int ime_base_split_test_activity = 2131427361;
        public static final int ime_secondary_split_test_activity = 2131427362;
        public static final int notification_action = 2131427363;
        public static final int notification_action_tombstone = 2131427364;
        public static final int notification_template_custom_big = 2131427365;
        public static final int notification_template_icon_group = 2131427366;
        public static final int notification_template_part_chronometer = 2131427367;
        public static final int notification_template_part_time = 2131427368;

        private layout() {}
    }

    public static final class string {
        public static final int androidx_startup = 2131623963;
        public static final int call_notification_answer_action = 2131623964;
        public static final int call_notification_answer_video_action = 2131623965;
        public static final int call_notification_decline_action = 2131623966;
        public static final int call_notification_hang_up_action = 2131623967;
        public static final int call_notification_incoming_text = 2131623968;
        public static final int call_notification_ongoing_text = 2131623969;
        public static final int call_notification_screening_text = 2131623970;
        public static final int status_bar_notification_info_overflow = 2131624006;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689742;
        public static final int TextAppearance_Compat_Notification_Info = 2131689743;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689744;
        public static final int TextAppearance_Compat_Notification_Time = 2131689745;
        public static final int TextAppearance_Compat_Notification_Title = 2131689746;
        public static final int Widget_Compat_NotificationActionContainer = 2131689854;
        public static final int Widget_Compat_NotificationActionText = 2131689855;

        private style() {}
    }

    public static final class styleable {
        public static final int ActivityFilter_activityAction = 0;
        public static final int ActivityFilter_activityName = 1;
        public static final int ActivityRule_alwaysExpand = 0;
        public static final int ActivityRule_tag = 1;
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int FragmentContainerView_android_name = 0;
        public static final int FragmentContainerView_android_tag = 1;
        public static final int Fragment_android_id = 1;
        public static final int Fragment_android_name = 0;
        public static final int Fragment_android_tag = 2;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int SplitPairFilter_primaryActivityName = 0;
        public static final int SplitPairFilter_secondaryActivityAction = 1;
        public static final int SplitPairFilter_secondaryActivityName = 2;
        public static final int SplitPairRule_animationBackgroundColor = 0;
        public static final int SplitPairRule_clearTop = 1;
        public static final int SplitPairRule_finishPrimaryWithSecondary = 2;
        public static final int SplitPairRule_finishSecondaryWithPrimary = 3;
        public static final int SplitPairRule_splitLayoutDirection = 4;
        public static final int SplitPairRule_splitMaxAspectRatioInLandscape = 5;
        public static final int SplitPairRule_splitMaxAspectRatioInPortrait = 6;
        public static final int SplitPairRule_splitMinHeightDp = 7;
        public static final int SplitPairRule_splitMinSmallestWidthDp = 8;
        public static final int SplitPairRule_splitMinWidthDp = 9;
        public static final int SplitPairRule_splitRatio = 10;
        public static final int SplitPairRule_tag = 11;
        public static final int SplitPlaceholderRule_animationBackgroundColor = 0;
        public static final int SplitPlaceholderRule_finishPrimaryWithPlaceholder = 1;
        public static final int SplitPlaceholderRule_placeholderActivityName = 2;
        public static final int SplitPlaceholderRule_splitLayoutDirection = 3;
        public static final int SplitPlaceholderRule_splitMaxAspectRatioInLandscape = 4;
        public static final int SplitPlaceholderRule_splitMaxAspectRatioInPortrait = 5;
        public static final int SplitPlaceholderRule_splitMinHeightDp = 6;
        public static final int SplitPlaceholderRule_splitMinSmallestWidthDp = 7;
        public static final int SplitPlaceholderRule_splitMinWidthDp = 8;
        public static final int SplitPlaceholderRule_splitRatio = 9;
        public static final int SplitPlaceholderRule_stickyPlaceholder = 10;
        public static final int SplitPlaceholderRule_tag = 11;
        public static final int[] ActivityFilter = { 2130903075, 2130903077 };
        public static final int[] ActivityRule = { 2130903089, 2130903376 };
        public static final int[] Capability = { 2130903314, 2130903332 };
        public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903087, 2130903241 };
        public static final int[] FontFamily = { 2130903207, 2130903208, 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903205, 2130903215, 2130903216, 2130903217, 2130903417 };
        public static final int[] Fragment = { 16842755, 16842960, 16842961 };
        public static final int[] FragmentContainerView = { 16842755, 16842961 };
        public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static final int[] GradientColorItem = { 16843173, 16844052 };
        public static final int[] SplitPairFilter = { 2130903309, 2130903324, 2130903325 };
        public static final int[] SplitPairRule = { 2130903090, 2130903127, 2130903202, 2130903203, 2130903345, 2130903346, 2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903376 };
        public static final int[] SplitPlaceholderRule = { 2130903090, 2130903201, 2130903293, 2130903345, 2130903346, 2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903357, 2130903376 };

        private styleable() {}
    }

}
