package app.harp.designsystem;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int badge_imported_bg = 2131099681;

    public static int badge_imported_text = 2131099682;

    public static int bg_code = 2131099683;

    public static int bg_code_header = 2131099684;

    public static int bg_elevated = 2131099685;

    public static int bg_grouped = 2131099686;

    public static int bg_grouped_card = 2131099687;

    public static int bg_muted = 2131099688;

    public static int bg_primary = 2131099689;

    public static int bg_secondary = 2131099690;

    public static int bg_subtle = 2131099691;

    public static int border_default = 2131099693;

    public static int border_subtle = 2131099694;

    public static int brand_mark = 2131099695;

    public static int brand_tile = 2131099696;

    public static int bubble_user = 2131099703;

    public static int chip_border_selected = 2131099708;

    public static int control_fallback_border = 2131099720;

    public static int control_fallback_fill = 2131099721;

    public static int control_foreground = 2131099722;

    public static int control_prominent_fill = 2131099723;

    public static int control_prominent_foreground = 2131099724;

    public static int effort_dot = 2131099729;

    public static int effort_knob = 2131099730;

    public static int fill_accent = 2131099733;

    public static int fill_accent_disabled = 2131099734;

    public static int fill_notice = 2131099735;

    public static int fill_selected = 2131099736;

    public static int fill_send = 2131099737;

    public static int harp_color_bg_primary = 2131099740;

    public static int harp_color_text_primary = 2131099741;

    public static int harp_color_tint = 2131099742;

    public static int icon_chevron = 2131099746;

    public static int icon_muted = 2131099747;

    public static int lightbox_backdrop = 2131099748;

    public static int lightbox_counter_bg = 2131099749;

    public static int lightbox_counter_text = 2131099750;

    public static int markdown_syntax_comment = 2131099751;

    public static int markdown_syntax_keyword = 2131099752;

    public static int markdown_syntax_number = 2131099753;

    public static int markdown_syntax_string = 2131099754;

    public static int markdown_syntax_type = 2131099755;

    public static int message_action_icon = 2131099768;

    public static int scrim = 2131099781;

    public static int selection_ring = 2131099786;

    public static int separator_hairline = 2131099787;

    public static int separator_list = 2131099788;

    public static int status_danger = 2131099789;

    public static int status_success = 2131099790;

    public static int talk_overlay = 2131099797;

    public static int talk_overlay_cancel = 2131099798;

    public static int talk_overlay_glow = 2131099799;

    public static int talk_overlay_ink = 2131099800;

    public static int talk_overlay_send_ink = 2131099801;

    public static int text_disclaimer = 2131099802;

    public static int text_inverse = 2131099803;

    public static int text_link = 2131099804;

    public static int text_on_notice = 2131099805;

    public static int text_on_send = 2131099806;

    public static int text_primary = 2131099807;

    public static int text_secondary = 2131099808;

    public static int text_selected = 2131099809;

    public static int text_tertiary = 2131099810;

    public static int tile_fill = 2131099811;

    public static int tint = 2131099812;

    public static int whats_new_glow_end = 2131099815;

    public static int whats_new_glow_start = 2131099816;
  }

  public static final class dimen {
    private dimen() {}

    public static int account_captcha_height = 2131165265;

    public static int attach_panel_section_gap = 2131165266;

    public static int attach_panel_selection_border = 2131165267;

    public static int attach_panel_selection_icon_inset = 2131165268;

    public static int attach_panel_selection_size = 2131165269;

    public static int attach_panel_thumb_radius = 2131165270;

    public static int attach_panel_thumb_size = 2131165271;

    public static int attach_panel_tile_height = 2131165272;

    public static int attach_panel_tile_icon_size = 2131165273;

    public static int attach_panel_tile_radius = 2131165274;

    public static int brand_hero_mark_size = 2131165275;

    public static int brand_mark_size = 2131165276;

    public static int brand_tile_radius = 2131165277;

    public static int brand_tile_size = 2131165278;

    public static int button_card_icon_point_size = 2131165279;

    public static int button_fallback_border_width = 2131165280;

    public static int button_fallback_shadow_blur = 2131165281;

    public static int button_fallback_shadow_offset_y = 2131165282;

    public static int button_height = 2131165283;

    public static int button_icon_point_size = 2131165284;

    public static int button_icon_size = 2131165285;

    public static int button_padding_h = 2131165286;

    public static int chat_list_close_icon_point_size = 2131165287;

    public static int chat_list_edit_padding_h = 2131165288;

    public static int chat_list_edit_padding_v = 2131165289;

    public static int chat_list_grabber_width = 2131165290;

    public static int chat_list_jump_icon_point_size = 2131165291;

    public static int chat_list_menu_min_height = 2131165292;

    public static int chat_list_menu_width = 2131165293;

    public static int chat_list_model_pill_min_width = 2131165294;

    public static int chat_list_reached_bottom_distance = 2131165295;

    public static int chat_list_title_bar_height = 2131165296;

    public static int chat_list_tool_icon_point_size = 2131165297;

    public static int chat_list_top_bar_height = 2131165298;

    public static int chip_height = 2131165299;

    public static int chip_padding_h = 2131165300;

    public static int chip_radius = 2131165301;

    public static int code_block_copy_icon_point_size = 2131165302;

    public static int code_block_header_height = 2131165303;

    public static int code_block_padding = 2131165304;

    public static int code_block_radius = 2131165305;

    public static int composer_bar_action_glyph = 2131165313;

    public static int composer_bar_action_icon = 2131165314;

    public static int composer_bar_action_ring = 2131165315;

    public static int composer_bar_action_spacing = 2131165316;

    public static int composer_bar_action_stroke = 2131165317;

    public static int composer_bar_attachment_chip_max_width = 2131165318;

    public static int composer_bar_attachment_thumbnail_size = 2131165319;

    public static int composer_bar_chip_icon_size = 2131165320;

    public static int composer_bar_disclaimer_bottom = 2131165321;

    public static int composer_bar_disclaimer_gap = 2131165322;

    public static int composer_bar_hairline = 2131165323;

    public static int composer_bar_keyboard_glyph = 2131165324;

    public static int composer_bar_remove_badge_size = 2131165325;

    public static int composer_bar_remove_glyph = 2131165326;

    public static int composer_bar_safe_area_overlap = 2131165327;

    public static int composer_bar_send_glyph = 2131165328;

    public static int composer_bar_spinner_size = 2131165329;

    public static int composer_bar_stop_glyph = 2131165330;

    public static int composer_button_size = 2131165331;

    public static int composer_min_height = 2131165332;

    public static int composer_padding = 2131165333;

    public static int composer_radius = 2131165334;

    public static int edge_blur_blur_radius = 2131165337;

    public static int effort_slider_bottom_gap = 2131165338;

    public static int effort_slider_dot_size = 2131165339;

    public static int effort_slider_height = 2131165340;

    public static int effort_slider_inset = 2131165341;

    public static int effort_slider_knob_size = 2131165342;

    public static int effort_slider_label_gap = 2131165343;

    public static int effort_slider_max_width = 2131165344;

    public static int effort_slider_ring_width = 2131165345;

    public static int effort_slider_track_height = 2131165346;

    public static int font_body = 2131165351;

    public static int font_body_bold = 2131165352;

    public static int font_callout = 2131165353;

    public static int font_callout_bold = 2131165354;

    public static int font_caption = 2131165355;

    public static int font_chip = 2131165356;

    public static int font_code = 2131165357;

    public static int font_composer_input = 2131165358;

    public static int font_disclaimer = 2131165359;

    public static int font_display = 2131165360;

    public static int font_editorial_headline = 2131165361;

    public static int font_eyebrow = 2131165362;

    public static int font_footnote = 2131165363;

    public static int font_headline = 2131165364;

    public static int font_hold_to_talk = 2131165365;

    public static int font_list_row = 2131165366;

    public static int font_list_section_header = 2131165367;

    public static int font_markdown_heading2 = 2131165368;

    public static int font_tagline = 2131165369;

    public static int font_title = 2131165370;

    public static int font_wordmark = 2131165371;

    public static int history_deck_action_bar_height = 2131165379;

    public static int history_deck_card_padding = 2131165380;

    public static int history_deck_card_radius = 2131165381;

    public static int history_deck_card_spacing = 2131165382;

    public static int history_deck_control_size = 2131165383;

    public static int history_deck_gesture_hint_height = 2131165384;

    public static int history_deck_gesture_threshold = 2131165385;

    public static int history_deck_gesture_velocity = 2131165386;

    public static int history_deck_header_gap = 2131165387;

    public static int history_deck_header_radius = 2131165388;

    public static int history_deck_list_item_spacing = 2131165389;

    public static int history_deck_list_side_inset = 2131165390;

    public static int history_deck_scrubber_dot_size = 2131165391;

    public static int history_deck_scrubber_height = 2131165392;

    public static int history_deck_scrubber_item_size = 2131165393;

    public static int history_deck_scrubber_item_spacing = 2131165394;

    public static int history_deck_scrubber_padding_h = 2131165395;

    public static int history_deck_shadow_offset_y = 2131165396;

    public static int history_deck_shadow_radius = 2131165397;

    public static int history_deck_transition_damping = 2131165398;

    public static int history_deck_transition_duration = 2131165399;

    public static int import_guide_badge_padding_h = 2131165400;

    public static int import_guide_badge_padding_v = 2131165401;

    public static int import_guide_mock_padding = 2131165402;

    public static int import_guide_mock_radius = 2131165403;

    public static int import_guide_mock_row_height = 2131165404;

    public static int import_guide_mock_toggle_height = 2131165405;

    public static int import_guide_mock_toggle_width = 2131165406;

    public static int import_guide_section_gap = 2131165407;

    public static int import_guide_step_gap = 2131165408;

    public static int import_guide_step_number_size = 2131165409;

    public static int import_page_archive_icon_size = 2131165410;

    public static int import_page_button_height = 2131165411;

    public static int import_page_field_height = 2131165412;

    public static int import_page_paste_icon_size = 2131165413;

    public static int lightbox_control_inset = 2131165417;

    public static int lightbox_control_size = 2131165418;

    public static int lightbox_counter_padding_h = 2131165419;

    public static int lightbox_counter_padding_v = 2131165420;

    public static int lightbox_counter_radius = 2131165421;

    public static int lightbox_dismiss_distance = 2131165422;

    public static int lightbox_dismiss_duration = 2131165423;

    public static int lightbox_dismiss_velocity = 2131165424;

    public static int lightbox_double_tap_zoom = 2131165425;

    public static int lightbox_max_zoom = 2131165426;

    public static int lightbox_page_spacing = 2131165427;

    public static int markdown_block_spacing = 2131165428;

    public static int markdown_citation_baseline_shift = 2131165429;

    public static int markdown_list_indent = 2131165430;

    public static int markdown_list_item_spacing = 2131165431;

    public static int markdown_list_nest_indent = 2131165432;

    public static int markdown_paragraph_spacing = 2131165433;

    public static int markdown_quote_bar_width = 2131165434;

    public static int markdown_quote_indent = 2131165435;

    public static int math_block_display_extra = 2131165436;

    public static int math_block_horizontal_inset = 2131165437;

    public static int math_block_min_height = 2131165438;

    public static int mermaid_initial_height = 2131165439;

    public static int mermaid_max_height = 2131165440;

    public static int mermaid_min_content_height = 2131165441;

    public static int message_action_button_size = 2131165442;

    public static int message_action_icon_size = 2131165443;

    public static int message_action_row_top_gap = 2131165444;

    public static int message_action_spacing = 2131165445;

    public static int message_assistant_cell_bottom = 2131165446;

    public static int message_assistant_cell_top = 2131165447;

    public static int message_attachment_chip_max_width = 2131165448;

    public static int message_banner_bottom = 2131165449;

    public static int message_banner_line_gap = 2131165450;

    public static int message_banner_top = 2131165451;

    public static int message_horizontal_inset = 2131165452;

    public static int message_image_border_width = 2131165453;

    public static int message_image_grid_spacing = 2131165454;

    public static int message_image_grid_tile_size = 2131165455;

    public static int message_image_radius = 2131165456;

    public static int message_image_single_max_height = 2131165457;

    public static int message_image_single_max_width = 2131165458;

    public static int message_image_single_min_side = 2131165459;

    public static int message_user_bubble_padding_h = 2131165460;

    public static int message_user_bubble_padding_v = 2131165461;

    public static int message_user_bubble_radius = 2131165462;

    public static int message_user_bubble_tail_radius = 2131165463;

    public static int message_user_bubble_trailing_inset = 2131165464;

    public static int message_user_cell_bottom = 2131165465;

    public static int message_user_cell_top = 2131165466;

    public static int message_vertical_gap = 2131165467;

    public static int onboarding_button_height = 2131165483;

    public static int onboarding_feature_icon_size = 2131165484;

    public static int onboarding_field_border_width = 2131165485;

    public static int onboarding_field_height = 2131165486;

    public static int project_page_button_height = 2131165487;

    public static int project_page_instructions_height = 2131165488;

    public static int provider_page_card_min_height = 2131165489;

    public static int provider_page_field_height = 2131165490;

    public static int radius_bubble = 2131165491;

    public static int radius_card = 2131165492;

    public static int radius_control = 2131165493;

    public static int radius_full = 2131165494;

    public static int radius_l = 2131165495;

    public static int radius_m = 2131165496;

    public static int radius_pill = 2131165497;

    public static int radius_s = 2131165498;

    public static int radius_xl = 2131165499;

    public static int radius_xxl = 2131165500;

    public static int settings_list_author_avatar = 2131165501;

    public static int settings_list_bottom_padding = 2131165502;

    public static int settings_list_card_border = 2131165503;

    public static int settings_list_card_inset = 2131165504;

    public static int settings_list_card_radius = 2131165505;

    public static int settings_list_chevron_size = 2131165506;

    public static int settings_list_close_button_size = 2131165507;

    public static int settings_list_close_icon_size = 2131165508;

    public static int settings_list_close_trailing = 2131165509;

    public static int settings_list_icon_size = 2131165510;

    public static int settings_list_icon_slot_width = 2131165511;

    public static int settings_list_profile_link_size = 2131165512;

    public static int settings_list_profile_link_spacing = 2131165513;

    public static int settings_list_row_height = 2131165514;

    public static int settings_list_row_padding = 2131165515;

    public static int settings_list_section_header_bottom = 2131165516;

    public static int settings_list_section_header_inset = 2131165517;

    public static int settings_list_section_spacing = 2131165518;

    public static int settings_list_text_leading = 2131165519;

    public static int settings_list_title_bar_height = 2131165520;

    public static int settings_list_title_bar_top = 2131165521;

    public static int sidebar_list_bottom_bar_height = 2131165522;

    public static int sidebar_list_close_button_size = 2131165523;

    public static int sidebar_list_header_height = 2131165524;

    public static int sidebar_list_horizontal_inset = 2131165525;

    public static int sidebar_list_icon_size = 2131165526;

    public static int sidebar_list_pin_icon_size = 2131165527;

    public static int sidebar_list_row_height = 2131165528;

    public static int sidebar_list_search_height = 2131165529;

    public static int sidebar_list_section_header_bottom = 2131165530;

    public static int sidebar_list_section_header_top = 2131165531;

    public static int sidebar_list_selection_circle_size = 2131165532;

    public static int sidebar_list_selection_gap = 2131165533;

    public static int sidebar_list_settings_button_size = 2131165534;

    public static int sidebar_list_top_button_icon = 2131165535;

    public static int sidebar_list_top_button_size = 2131165536;

    public static int sidebar_max_width = 2131165537;

    public static int sidebar_row_height = 2131165538;

    public static int space_l = 2131165539;

    public static int space_m = 2131165540;

    public static int space_s = 2131165541;

    public static int space_xl = 2131165542;

    public static int space_xs = 2131165543;

    public static int space_xxl = 2131165544;

    public static int space_xxs = 2131165545;

    public static int suggestion_card_padding = 2131165546;

    public static int suggestion_card_radius = 2131165547;

    public static int suggestion_card_width = 2131165548;

    public static int table_max_column = 2131165549;

    public static int table_min_column = 2131165550;

    public static int talk_bar_gap = 2131165551;

    public static int talk_bar_max_height = 2131165552;

    public static int talk_bar_width = 2131165553;

    public static int talk_cancel_distance = 2131165554;

    public static int talk_hold_height = 2131165555;

    public static int talk_overlay_hint_gap = 2131165556;

    public static int talk_overlay_min_bar_height = 2131165557;

    public static int thinking_bar_width = 2131165558;

    public static int toast_icon_gap = 2131165559;

    public static int toast_icon_size = 2131165560;

    public static int toast_padding_h = 2131165561;

    public static int toast_padding_v = 2131165562;

    public static int toast_top_gap = 2131165563;

    public static int update_dialog_hero_height = 2131165572;

    public static int update_dialog_hero_radius = 2131165573;

    public static int whats_new_button_height = 2131165574;

    public static int whats_new_hero_padding = 2131165575;

    public static int whats_new_hero_radius = 2131165576;

    public static int whats_new_mark_size = 2131165577;

    public static int whats_new_mock_composer_height = 2131165578;

    public static int whats_new_mock_icon_box = 2131165579;

    public static int whats_new_mock_icon_size = 2131165580;

    public static int whats_new_mock_padding = 2131165581;

    public static int whats_new_mock_radius = 2131165582;

    public static int whats_new_page_padding = 2131165583;

    public static int whats_new_row_gap = 2131165584;

    public static int whats_new_section_gap = 2131165585;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add = 2131230833;

    public static int ic_arrow_downward = 2131230834;

    public static int ic_arrow_forward = 2131230835;

    public static int ic_arrow_upward = 2131230836;

    public static int ic_atom = 2131230837;

    public static int ic_attach_file = 2131230838;

    public static int ic_auto_awesome = 2131230839;

    public static int ic_chat_bubble = 2131230846;

    public static int ic_check = 2131230847;

    public static int ic_check_circle = 2131230848;

    public static int ic_check_circle_fill = 2131230849;

    public static int ic_chevron_left = 2131230850;

    public static int ic_chevron_right = 2131230851;

    public static int ic_circle = 2131230852;

    public static int ic_close = 2131230853;

    public static int ic_compress = 2131230854;

    public static int ic_content_copy = 2131230855;

    public static int ic_content_paste = 2131230856;

    public static int ic_create_new_folder = 2131230858;

    public static int ic_credit_card = 2131230859;

    public static int ic_delete = 2131230860;

    public static int ic_do_not_disturb_on = 2131230861;

    public static int ic_download = 2131230862;

    public static int ic_drive_file_move = 2131230863;

    public static int ic_edit = 2131230864;

    public static int ic_edit_square = 2131230865;

    public static int ic_error_fill = 2131230866;

    public static int ic_expand_more = 2131230867;

    public static int ic_file_copy = 2131230868;

    public static int ic_folder = 2131230869;

    public static int ic_folder_zip = 2131230870;

    public static int ic_format_list_bulleted = 2131230871;

    public static int ic_front_hand = 2131230872;

    public static int ic_graphic_eq = 2131230873;

    public static int ic_history = 2131230877;

    public static int ic_hub = 2131230878;

    public static int ic_image = 2131230879;

    public static int ic_info = 2131230880;

    public static int ic_info_fill = 2131230881;

    public static int ic_ios_share = 2131230882;

    public static int ic_key = 2131230883;

    public static int ic_keyboard = 2131230884;

    public static int ic_light_mode = 2131230885;

    public static int ic_link = 2131230886;

    public static int ic_lock = 2131230887;

    public static int ic_mark_chat_read = 2131230888;

    public static int ic_memory = 2131230889;

    public static int ic_menu = 2131230890;

    public static int ic_mic = 2131230891;

    public static int ic_more_horiz = 2131230892;

    public static int ic_neurology = 2131230893;

    public static int ic_photo_camera = 2131230897;

    public static int ic_public = 2131230898;

    public static int ic_push_pin = 2131230899;

    public static int ic_push_pin_fill = 2131230900;

    public static int ic_qr_code = 2131230901;

    public static int ic_refresh = 2131230902;

    public static int ic_search = 2131230903;

    public static int ic_sensors = 2131230904;

    public static int ic_settings = 2131230905;

    public static int ic_share = 2131230906;

    public static int ic_stop_circle = 2131230907;

    public static int ic_stop_fill = 2131230908;

    public static int ic_sync = 2131230909;

    public static int ic_text_select_start = 2131230911;

    public static int ic_undo = 2131230912;

    public static int ic_unfold_more = 2131230913;

    public static int ic_vibration = 2131230914;

    public static int ic_view_carousel = 2131230915;

    public static int ic_volume_off = 2131230916;

    public static int ic_volume_up = 2131230917;

    public static int ic_warning = 2131230918;
  }

  public static final class integer {
    private integer() {}

    public static int font_weight_body = 2131361796;

    public static int font_weight_body_bold = 2131361797;

    public static int font_weight_callout = 2131361798;

    public static int font_weight_callout_bold = 2131361799;

    public static int font_weight_caption = 2131361800;

    public static int font_weight_chip = 2131361801;

    public static int font_weight_code = 2131361802;

    public static int font_weight_composer_input = 2131361803;

    public static int font_weight_disclaimer = 2131361804;

    public static int font_weight_display = 2131361805;

    public static int font_weight_editorial_headline = 2131361806;

    public static int font_weight_eyebrow = 2131361807;

    public static int font_weight_footnote = 2131361808;

    public static int font_weight_headline = 2131361809;

    public static int font_weight_hold_to_talk = 2131361810;

    public static int font_weight_list_row = 2131361811;

    public static int font_weight_list_section_header = 2131361812;

    public static int font_weight_markdown_heading2 = 2131361813;

    public static int font_weight_tagline = 2131361814;

    public static int font_weight_title = 2131361815;

    public static int font_weight_wordmark = 2131361816;
  }

  public static final class string {
    private string() {}

    public static int attach_images_unsupported = 2131624023;

    public static int attach_no_handler = 2131624024;

    public static int attach_open = 2131624025;

    public static int attach_preview_failed = 2131624026;

    public static int attach_unavailable = 2131624027;

    public static int camera_usage_description = 2131624035;

    public static int chat_auto_read_aloud = 2131624036;

    public static int chat_auto_read_aloud_off = 2131624037;

    public static int chat_auto_read_aloud_on = 2131624038;

    public static int chat_auto_read_aloud_turn_off = 2131624039;

    public static int chat_auto_read_aloud_turn_on = 2131624040;

    public static int chat_empty_greeting = 2131624046;

    public static int chat_empty_greeting_afternoon_pace = 2131624047;

    public static int chat_empty_greeting_afternoon_pick_up = 2131624048;

    public static int chat_empty_greeting_afternoon_spark = 2131624049;

    public static int chat_empty_greeting_afternoon_working_on = 2131624050;

    public static int chat_empty_greeting_evening_curious = 2131624051;

    public static int chat_empty_greeting_evening_next = 2131624052;

    public static int chat_empty_greeting_evening_unwind = 2131624053;

    public static int chat_empty_greeting_evening_wrap_up = 2131624054;

    public static int chat_empty_greeting_morning_brew_and_think = 2131624055;

    public static int chat_empty_greeting_morning_first_thought = 2131624056;

    public static int chat_empty_greeting_morning_fresh_start = 2131624057;

    public static int chat_empty_greeting_morning_friday_1 = 2131624058;

    public static int chat_empty_greeting_morning_friday_2 = 2131624059;

    public static int chat_empty_greeting_morning_monday = 2131624060;

    public static int chat_empty_greeting_morning_ready = 2131624061;

    public static int chat_empty_greeting_morning_saturday = 2131624062;

    public static int chat_empty_greeting_morning_sunday_1 = 2131624063;

    public static int chat_empty_greeting_morning_sunday_2 = 2131624064;

    public static int chat_empty_greeting_morning_thursday = 2131624065;

    public static int chat_empty_greeting_morning_tuesday = 2131624066;

    public static int chat_empty_greeting_morning_wednesday = 2131624067;

    public static int chat_empty_greeting_morning_weekend_1 = 2131624068;

    public static int chat_empty_greeting_morning_weekend_2 = 2131624069;

    public static int chat_empty_greeting_night_company = 2131624070;

    public static int chat_empty_greeting_night_late_spark = 2131624071;

    public static int chat_empty_greeting_night_quiet = 2131624072;

    public static int chat_font_follow_system = 2131624073;

    public static int chat_font_preview_first = 2131624074;

    public static int chat_font_preview_second = 2131624075;

    public static int chat_font_preview_user = 2131624076;

    public static int chat_font_sample_letter = 2131624077;

    public static int chat_font_standard = 2131624078;

    public static int chat_font_step = 2131624079;

    public static int chat_font_title = 2131624080;

    public static int chat_load_failed = 2131624092;

    public static int chat_loading = 2131624093;

    public static int chat_new_chat = 2131624094;

    public static int chat_open_sidebar = 2131624095;

    public static int chat_suggestion_1 = 2131624096;

    public static int chat_suggestion_1_detail = 2131624097;

    public static int chat_suggestion_2 = 2131624098;

    public static int chat_suggestion_2_detail = 2131624099;

    public static int chat_suggestion_3 = 2131624100;

    public static int chat_suggestion_3_detail = 2131624101;

    public static int chat_suggestion_4 = 2131624102;

    public static int chat_suggestion_4_detail = 2131624103;

    public static int chat_temporary_subtitle = 2131624104;

    public static int chat_temporary_title = 2131624105;

    public static int chat_temporary_turn_off = 2131624106;

    public static int chat_temporary_turn_on = 2131624107;

    public static int code_block_language_fallback = 2131624108;

    public static int common_back = 2131624109;

    public static int common_cancel = 2131624110;

    public static int common_close = 2131624111;

    public static int common_delete = 2131624112;

    public static int common_done = 2131624113;

    public static int common_error = 2131624114;

    public static int common_ok = 2131624130;

    public static int composer_attach = 2131624134;

    public static int composer_attach_close = 2131624135;

    public static int composer_camera = 2131624136;

    public static int composer_disclaimer = 2131624137;

    public static int composer_files = 2131624138;

    public static int composer_hold_to_talk = 2131624139;

    public static int composer_keyboard_mode = 2131624140;

    public static int composer_photos = 2131624141;

    public static int composer_placeholder = 2131624142;

    public static int composer_placeholder_talk = 2131624143;

    public static int composer_placeholder_temporary = 2131624144;

    public static int composer_recent_photo = 2131624145;

    public static int composer_recording = 2131624146;

    public static int composer_search = 2131624148;

    public static int composer_send = 2131624149;

    public static int composer_stop = 2131624150;

    public static int composer_thinking = 2131624151;

    public static int composer_thinking_high = 2131624152;

    public static int composer_thinking_low = 2131624153;

    public static int composer_thinking_max = 2131624154;

    public static int composer_transcribing = 2131624155;

    public static int composer_voice_mode = 2131624156;

    public static int context_length_compact = 2131624158;

    public static int context_length_compact_detail = 2131624159;

    public static int context_length_full = 2131624160;

    public static int context_length_full_detail = 2131624161;

    public static int context_length_menu = 2131624162;

    public static int context_length_standard = 2131624163;

    public static int context_length_standard_detail = 2131624164;

    public static int custom_api_key = 2131624165;

    public static int custom_base_url = 2131624166;

    public static int custom_connect = 2131624167;

    public static int custom_model_optional = 2131624168;

    public static int custom_protocol = 2131624169;

    public static int custom_title = 2131624170;

    public static int deepseek_key_required = 2131624171;

    public static int display_name = 2131624173;

    public static int error_attachment_missing = 2131624174;

    public static int error_bad_request = 2131624176;

    public static int error_balance = 2131624177;

    public static int error_empty_response = 2131624178;

    public static int error_file_unavailable = 2131624179;

    public static int error_file_unsupported = 2131624180;

    public static int error_gateway_timeout = 2131624181;

    public static int error_input_too_long = 2131624182;

    public static int error_interrupted = 2131624183;

    public static int error_invalid_params = 2131624184;

    public static int error_mic_denied = 2131624185;

    public static int error_network = 2131624186;

    public static int error_overloaded = 2131624187;

    public static int error_rate_limited = 2131624188;

    public static int error_server = 2131624189;

    public static int error_too_large = 2131624190;

    public static int error_unauthorized = 2131624191;

    public static int error_upload_timeout = 2131624192;

    public static int import_archive = 2131624203;

    public static int import_archive_badge = 2131624204;

    public static int import_archive_choose = 2131624205;

    public static int import_archive_done = 2131624206;

    public static int import_archive_hint = 2131624207;

    public static int import_archive_importing = 2131624208;

    public static int import_archive_progress = 2131624209;

    public static int import_archive_subtitle = 2131624210;

    public static int import_archive_title = 2131624211;

    public static int import_confirm = 2131624212;

    public static int import_error_generic = 2131624213;

    public static int import_error_invalid_link = 2131624214;

    public static int import_error_not_found = 2131624215;

    public static int import_fetch = 2131624216;

    public static int import_fetching = 2131624217;

    public static int import_guide_mock_account = 2131624218;

    public static int import_guide_mock_copy_link = 2131624219;

    public static int import_guide_mock_data = 2131624220;

    public static int import_guide_mock_export = 2131624221;

    public static int import_guide_mock_file = 2131624222;

    public static int import_guide_mock_improve = 2131624223;

    public static int import_guide_mock_reexport = 2131624224;

    public static int import_guide_mock_settings = 2131624225;

    public static int import_guide_mock_shared = 2131624226;

    public static int import_guide_step1 = 2131624227;

    public static int import_guide_step2 = 2131624228;

    public static int import_guide_step3 = 2131624229;

    public static int import_guide_step4 = 2131624230;

    public static int import_guide_title = 2131624231;

    public static int import_hint = 2131624232;

    public static int import_link_placeholder = 2131624233;

    public static int import_link_subtitle = 2131624234;

    public static int import_link_title = 2131624235;

    public static int import_paste = 2131624236;

    public static int import_preview = 2131624237;

    public static int import_title = 2131624238;

    public static int import_try_web = 2131624239;

    public static int import_web_loading = 2131624240;

    public static int keys_add = 2131624241;

    public static int keys_count = 2131624242;

    public static int keys_delete = 2131624243;

    public static int keys_delete_confirm = 2131624244;

    public static int keys_footer = 2131624245;

    public static int keys_saved = 2131624246;

    public static int keys_title = 2131624247;

    public static int keys_use = 2131624248;

    public static int message_ai_generated = 2131624249;

    public static int message_compacting_context = 2131624250;

    public static int message_continue = 2131624251;

    public static int message_copied = 2131624252;

    public static int message_copy = 2131624253;

    public static int message_edit = 2131624254;

    public static int message_edit_title = 2131624255;

    public static int message_failed = 2131624256;

    public static int message_history = 2131624257;

    public static int message_history_already_current = 2131624258;

    public static int message_history_card_view = 2131624259;

    public static int message_history_current = 2131624260;

    public static int message_history_current_version = 2131624261;

    public static int message_history_delete_many_confirm = 2131624262;

    public static int message_history_delete_one = 2131624263;

    public static int message_history_delete_one_confirm = 2131624264;

    public static int message_history_delete_selected = 2131624265;

    public static int message_history_deselect_all = 2131624266;

    public static int message_history_list_view = 2131624267;

    public static int message_history_no_text = 2131624268;

    public static int message_history_original = 2131624269;

    public static int message_history_original_short = 2131624270;

    public static int message_history_pull_to_use = 2131624271;

    public static int message_history_release_to_use = 2131624272;

    public static int message_history_scrubber = 2131624273;

    public static int message_history_select_all = 2131624274;

    public static int message_history_use = 2131624275;

    public static int message_history_use_version = 2131624276;

    public static int message_history_version = 2131624277;

    public static int message_imported = 2131624278;

    public static int message_imported_archive = 2131624279;

    public static int message_imported_banner = 2131624280;

    public static int message_modify = 2131624281;

    public static int message_read_aloud = 2131624282;

    public static int message_read_link = 2131624283;

    public static int message_reading_link = 2131624284;

    public static int message_refused = 2131624285;

    public static int message_regenerate = 2131624286;

    public static int message_retry = 2131624287;

    public static int message_save = 2131624288;

    public static int message_searched = 2131624289;

    public static int message_searching = 2131624290;

    public static int message_select = 2131624291;

    public static int message_select_text_title = 2131624292;

    public static int message_share = 2131624293;

    public static int message_sources = 2131624294;

    public static int message_stop_reading = 2131624295;

    public static int message_stopped = 2131624296;

    public static int message_thinking = 2131624297;

    public static int message_thought = 2131624298;

    public static int message_thought_no_time = 2131624299;

    public static int microphone_usage_description = 2131624300;

    public static int model_menu_title = 2131624301;

    public static int model_subtitle_flash = 2131624302;

    public static int model_subtitle_v4_pro = 2131624303;

    public static int onboarding_continue = 2131624304;

    public static int onboarding_error_empty = 2131624305;

    public static int onboarding_error_network = 2131624306;

    public static int onboarding_error_rejected = 2131624307;

    public static int onboarding_feature_import_detail = 2131624308;

    public static int onboarding_feature_import_title = 2131624309;

    public static int onboarding_feature_search_detail = 2131624311;

    public static int onboarding_feature_search_title = 2131624312;

    public static int onboarding_feature_thinking_detail = 2131624313;

    public static int onboarding_feature_thinking_title = 2131624314;

    public static int onboarding_footnote = 2131624315;

    public static int onboarding_get_key = 2131624316;

    public static int onboarding_get_started = 2131624317;

    public static int onboarding_key_placeholder = 2131624318;

    public static int onboarding_key_title = 2131624319;

    public static int onboarding_subtitle = 2131624320;

    public static int onboarding_tagline = 2131624321;

    public static int onboarding_title = 2131624322;

    public static int onboarding_validating = 2131624323;

    public static int photo_library_usage_description = 2131624325;

    public static int project_actions = 2131624326;

    public static int project_choose = 2131624327;

    public static int project_conversation_count = 2131624328;

    public static int project_conversations = 2131624329;

    public static int project_delete = 2131624330;

    public static int project_delete_confirm = 2131624331;

    public static int project_delete_keeps_chats = 2131624332;

    public static int project_edit = 2131624333;

    public static int project_empty_body = 2131624334;

    public static int project_empty_title = 2131624335;

    public static int project_instructions = 2131624336;

    public static int project_instructions_hint = 2131624337;

    public static int project_instructions_optional = 2131624338;

    public static int project_instructions_placeholder = 2131624339;

    public static int project_main_list = 2131624340;

    public static int project_move = 2131624341;

    public static int project_move_to = 2131624342;

    public static int project_name = 2131624343;

    public static int project_name_placeholder = 2131624344;

    public static int project_name_required = 2131624345;

    public static int project_new = 2131624346;

    public static int project_new_chat = 2131624347;

    public static int project_new_menu = 2131624348;

    public static int project_remove_conversation = 2131624349;

    public static int project_save = 2131624350;

    public static int project_save_failed = 2131624351;

    public static int project_saving = 2131624352;

    public static int project_section = 2131624353;

    public static int provider_add = 2131624354;

    public static int provider_add_footer = 2131624355;

    public static int provider_add_model = 2131624356;

    public static int provider_advanced = 2131624357;

    public static int provider_auth = 2131624358;

    public static int provider_auth_api_key = 2131624359;

    public static int provider_auth_auto = 2131624360;

    public static int provider_auth_auto_with_header = 2131624361;

    public static int provider_auth_bearer = 2131624362;

    public static int provider_auth_footer = 2131624363;

    public static int provider_auth_x_api_key = 2131624364;

    public static int provider_base_url_invalid = 2131624365;

    public static int provider_base_url_placeholder = 2131624366;

    public static int provider_choose_model = 2131624367;

    public static int provider_connection = 2131624368;

    public static int provider_custom_link = 2131624369;

    public static int provider_custom_name = 2131624370;

    public static int provider_custom_subtitle = 2131624371;

    public static int provider_deepseek_official = 2131624372;

    public static int provider_detail_title = 2131624373;

    public static int provider_enabled = 2131624374;

    public static int provider_error_auth_failed = 2131624375;

    public static int provider_error_no_api_key = 2131624376;

    public static int provider_error_no_base_url = 2131624377;

    public static int provider_error_no_models = 2131624378;

    public static int provider_error_request_failed = 2131624379;

    public static int provider_fetch_add_count = 2131624380;

    public static int provider_fetch_added = 2131624381;

    public static int provider_fetch_clear = 2131624382;

    public static int provider_fetch_disabled = 2131624383;

    public static int provider_fetch_empty = 2131624384;

    public static int provider_fetch_models = 2131624385;

    public static int provider_fetch_search = 2131624386;

    public static int provider_fetch_select_all = 2131624387;

    public static int provider_fetch_title = 2131624388;

    public static int provider_fetching = 2131624389;

    public static int provider_key_add = 2131624390;

    public static int provider_key_add_title = 2131624391;

    public static int provider_key_delete = 2131624392;

    public static int provider_key_delete_confirm = 2131624393;

    public static int provider_key_edit = 2131624394;

    public static int provider_key_edit_title = 2131624395;

    public static int provider_key_name = 2131624396;

    public static int provider_key_placeholder = 2131624397;

    public static int provider_key_save = 2131624398;

    public static int provider_key_single = 2131624399;

    public static int provider_key_test = 2131624400;

    public static int provider_key_test_auth_failed = 2131624401;

    public static int provider_key_test_auth_switched = 2131624402;

    public static int provider_key_test_http = 2131624403;

    public static int provider_key_test_network = 2131624404;

    public static int provider_key_test_not_found = 2131624405;

    public static int provider_key_test_ok = 2131624406;

    public static int provider_key_test_server_error = 2131624407;

    public static int provider_key_testing = 2131624408;

    public static int provider_key_unnamed = 2131624409;

    public static int provider_keys = 2131624410;

    public static int provider_model_add_title = 2131624411;

    public static int provider_model_allowed_efforts = 2131624412;

    public static int provider_model_capabilities = 2131624413;

    public static int provider_model_context_length = 2131624414;

    public static int provider_model_context_placeholder = 2131624415;

    public static int provider_model_count = 2131624416;

    public static int provider_model_default_effort = 2131624417;

    public static int provider_model_display_name = 2131624418;

    public static int provider_model_display_placeholder = 2131624419;

    public static int provider_model_edit_title = 2131624420;

    public static int provider_model_error_context = 2131624421;

    public static int provider_model_error_efforts = 2131624422;

    public static int provider_model_error_max_output = 2131624423;

    public static int provider_model_error_required = 2131624424;

    public static int provider_model_extra_body = 2131624425;

    public static int provider_model_extra_body_footer = 2131624426;

    public static int provider_model_extra_body_invalid = 2131624427;

    public static int provider_model_extra_body_placeholder = 2131624428;

    public static int provider_model_id = 2131624429;

    public static int provider_model_id_placeholder = 2131624430;

    public static int provider_model_image = 2131624431;

    public static int provider_model_limits = 2131624432;

    public static int provider_model_max_output_placeholder = 2131624433;

    public static int provider_model_max_output_tokens = 2131624434;

    public static int provider_model_reasoning = 2131624435;

    public static int provider_model_remove = 2131624436;

    public static int provider_model_remove_confirm = 2131624437;

    public static int provider_model_save = 2131624438;

    public static int provider_model_test_availability = 2131624439;

    public static int provider_model_unavailable = 2131624440;

    public static int provider_models = 2131624441;

    public static int provider_models_clear_selection = 2131624442;

    public static int provider_models_delete_one = 2131624443;

    public static int provider_models_delete_one_confirm = 2131624444;

    public static int provider_models_delete_selected = 2131624445;

    public static int provider_models_delete_selected_confirm = 2131624446;

    public static int provider_models_edit = 2131624447;

    public static int provider_models_empty = 2131624448;

    public static int provider_models_instructions = 2131624449;

    public static int provider_models_manage = 2131624450;

    public static int provider_models_saving = 2131624451;

    public static int provider_models_select_all = 2131624452;

    public static int provider_models_selected = 2131624453;

    public static int provider_models_selected_count = 2131624454;

    public static int provider_models_undo = 2131624455;

    public static int provider_models_undo_count = 2131624456;

    public static int provider_name = 2131624457;

    public static int provider_name_placeholder = 2131624458;

    public static int provider_preset_anthropic = 2131624459;

    public static int provider_preset_deepseek_compat = 2131624460;

    public static int provider_preset_google = 2131624461;

    public static int provider_preset_groq = 2131624462;

    public static int provider_preset_locked = 2131624463;

    public static int provider_preset_mistral = 2131624464;

    public static int provider_preset_moonshot_cn = 2131624465;

    public static int provider_preset_moonshot_global = 2131624466;

    public static int provider_preset_openai = 2131624467;

    public static int provider_preset_openrouter = 2131624468;

    public static int provider_preset_siliconflow = 2131624469;

    public static int provider_preset_together = 2131624470;

    public static int provider_preset_zhipuai = 2131624471;

    public static int provider_presets = 2131624472;

    public static int provider_protocol_anthropic_messages = 2131624473;

    public static int provider_protocol_openai_chat = 2131624474;

    public static int provider_protocol_openai_responses = 2131624475;

    public static int provider_remove = 2131624476;

    public static int provider_remove_confirm = 2131624477;

    public static int provider_status_failed = 2131624478;

    public static int provider_status_testing = 2131624479;

    public static int provider_status_untested = 2131624480;

    public static int provider_status_verified = 2131624481;

    public static int provider_storage_failed = 2131624482;

    public static int provider_unavailable = 2131624483;

    public static int provider_unset = 2131624484;

    public static int scroll_to_bottom = 2131624486;

    public static int settings_about = 2131624488;

    public static int settings_account = 2131624489;

    public static int settings_api_key = 2131624490;

    public static int settings_appearance = 2131624491;

    public static int settings_appearance_dark = 2131624492;

    public static int settings_appearance_light = 2131624493;

    public static int settings_appearance_system = 2131624494;

    public static int settings_balance = 2131624495;

    public static int settings_change_key = 2131624496;

    public static int settings_chat = 2131624497;

    public static int settings_close = 2131624498;

    public static int settings_data = 2131624499;

    public static int settings_delete_all = 2131624500;

    public static int settings_delete_all_confirm = 2131624501;

    public static int settings_disclaimer = 2131624502;

    public static int settings_export_all = 2131624503;

    public static int settings_follow_author = 2131624504;

    public static int settings_follow_author_douyin = 2131624505;

    public static int settings_follow_author_name = 2131624506;

    public static int settings_follow_author_role = 2131624507;

    public static int settings_follow_author_telegram = 2131624508;

    public static int settings_follow_author_telegram_qr = 2131624509;

    public static int settings_follow_author_wechat = 2131624510;

    public static int settings_follow_author_wechat_copied = 2131624511;

    public static int settings_follow_author_wechat_qr = 2131624512;

    public static int settings_follow_author_x = 2131624513;

    public static int settings_follow_author_xiaohongshu = 2131624514;

    public static int settings_haptics = 2131624515;

    public static int settings_import_archive = 2131624516;

    public static int settings_independent_send_button = 2131624525;

    public static int settings_language = 2131624526;

    public static int settings_language_hint = 2131624527;

    public static int settings_licenses = 2131624528;

    public static int settings_model = 2131624529;

    public static int settings_not_affiliated = 2131624530;

    public static int settings_providers = 2131624531;

    public static int settings_remove_key = 2131624532;

    public static int settings_remove_key_confirm = 2131624533;

    public static int settings_safety_check = 2131624534;

    public static int settings_safety_check_footer = 2131624535;

    public static int settings_safety_check_high = 2131624536;

    public static int settings_safety_check_low = 2131624537;

    public static int settings_search = 2131624538;

    public static int settings_thinking = 2131624539;

    public static int settings_title = 2131624540;

    public static int settings_version = 2131624541;

    public static int settings_voice = 2131624542;

    public static int settings_whats_new = 2131624543;

    public static int sidebar_delete = 2131624545;

    public static int sidebar_delete_confirm = 2131624546;

    public static int sidebar_delete_selected_confirm = 2131624547;

    public static int sidebar_exit_selection = 2131624548;

    public static int sidebar_export = 2131624549;

    public static int sidebar_import = 2131624550;

    public static int sidebar_load_failed = 2131624551;

    public static int sidebar_month = 2131624552;

    public static int sidebar_no_results = 2131624553;

    public static int sidebar_older = 2131624554;

    public static int sidebar_pin = 2131624555;

    public static int sidebar_pinned = 2131624556;

    public static int sidebar_rename = 2131624557;

    public static int sidebar_search = 2131624558;

    public static int sidebar_select = 2131624560;

    public static int sidebar_selected_count = 2131624561;

    public static int sidebar_settings = 2131624562;

    public static int sidebar_today = 2131624563;

    public static int sidebar_unpin = 2131624564;

    public static int sidebar_untitled = 2131624565;

    public static int sidebar_week = 2131624566;

    public static int sidebar_yesterday = 2131624567;

    public static int talk_hint = 2131624580;

    public static int talk_release_to_cancel = 2131624581;

    public static int talk_release_to_send = 2131624582;

    public static int talk_too_short = 2131624583;

    public static int thinking_level_high = 2131624584;

    public static int thinking_level_low = 2131624585;

    public static int thinking_level_max = 2131624586;

    public static int thinking_level_menu = 2131624587;

    public static int thinking_level_off = 2131624588;

    public static int warning_v4_non_thinking_search = 2131624623;

    public static int whats_new_account_polish_body = 2131624624;

    public static int whats_new_account_polish_title = 2131624625;

    public static int whats_new_account_sync_body = 2131624626;

    public static int whats_new_account_sync_title = 2131624627;

    public static int whats_new_account_upgrade_body = 2131624628;

    public static int whats_new_account_upgrade_title = 2131624629;

    public static int whats_new_artwork_disclosure = 2131624630;

    public static int whats_new_attachment_preview_body = 2131624631;

    public static int whats_new_attachment_preview_title = 2131624632;

    public static int whats_new_attachments_body = 2131624633;

    public static int whats_new_attachments_naming_body = 2131624634;

    public static int whats_new_attachments_naming_title = 2131624635;

    public static int whats_new_attachments_title = 2131624636;

    public static int whats_new_auto_read_body = 2131624637;

    public static int whats_new_auto_read_title = 2131624638;

    public static int whats_new_batch_compaction_body = 2131624639;

    public static int whats_new_batch_compaction_title = 2131624640;

    public static int whats_new_batch_move_body = 2131624641;

    public static int whats_new_batch_move_title = 2131624642;

    public static int whats_new_budget_weight_body = 2131624643;

    public static int whats_new_budget_weight_title = 2131624644;

    public static int whats_new_camera_body = 2131624645;

    public static int whats_new_camera_cancel_body = 2131624646;

    public static int whats_new_camera_cancel_title = 2131624647;

    public static int whats_new_camera_permission_body = 2131624648;

    public static int whats_new_camera_permission_title = 2131624649;

    public static int whats_new_camera_title = 2131624650;

    public static int whats_new_context_body = 2131624651;

    public static int whats_new_context_title = 2131624652;

    public static int whats_new_continue = 2131624653;

    public static int whats_new_enter_body = 2131624654;

    public static int whats_new_enter_title = 2131624655;

    public static int whats_new_eyebrow = 2131624656;

    public static int whats_new_fetch_keys_body = 2131624657;

    public static int whats_new_fetch_keys_title = 2131624658;

    public static int whats_new_files_body = 2131624659;

    public static int whats_new_files_title = 2131624660;

    public static int whats_new_font_size_body = 2131624661;

    public static int whats_new_font_size_title = 2131624662;

    public static int whats_new_greetings_body = 2131624663;

    public static int whats_new_greetings_title = 2131624664;

    public static int whats_new_headline = 2131624665;

    public static int whats_new_hero_body = 2131624666;

    public static int whats_new_hero_title = 2131624667;

    public static int whats_new_history_body = 2131624668;

    public static int whats_new_history_list_body = 2131624669;

    public static int whats_new_history_list_title = 2131624670;

    public static int whats_new_history_manage_body = 2131624671;

    public static int whats_new_history_manage_title = 2131624672;

    public static int whats_new_history_title = 2131624673;

    public static int whats_new_iwork_body = 2131624674;

    public static int whats_new_iwork_title = 2131624675;

    public static int whats_new_keep_alive_body = 2131624676;

    public static int whats_new_keep_alive_title = 2131624677;

    public static int whats_new_lead = 2131624678;

    public static int whats_new_limit_error_body = 2131624679;

    public static int whats_new_limit_error_title = 2131624680;

    public static int whats_new_long_history_body = 2131624681;

    public static int whats_new_long_history_title = 2131624682;

    public static int whats_new_math_body = 2131624683;

    public static int whats_new_math_title = 2131624684;

    public static int whats_new_model_bar_body = 2131624685;

    public static int whats_new_model_bar_title = 2131624686;

    public static int whats_new_models_body = 2131624687;

    public static int whats_new_models_title = 2131624688;

    public static int whats_new_more = 2131624689;

    public static int whats_new_polish_body = 2131624690;

    public static int whats_new_polish_title = 2131624691;

    public static int whats_new_position_body = 2131624692;

    public static int whats_new_position_title = 2131624693;

    public static int whats_new_projects_body = 2131624694;

    public static int whats_new_projects_title = 2131624695;

    public static int whats_new_providers_body = 2131624696;

    public static int whats_new_providers_title = 2131624697;

    public static int whats_new_reliability_body = 2131624698;

    public static int whats_new_reliability_title = 2131624699;

    public static int whats_new_thanks = 2131624700;

    public static int whats_new_v4_pro_body = 2131624701;

    public static int whats_new_v4_pro_title = 2131624702;

    public static int whats_new_waiting_draft_body = 2131624703;

    public static int whats_new_waiting_draft_title = 2131624704;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Harp_Body = 2131689713;

    public static int TextAppearance_Harp_BodyBold = 2131689714;

    public static int TextAppearance_Harp_Callout = 2131689715;

    public static int TextAppearance_Harp_CalloutBold = 2131689716;

    public static int TextAppearance_Harp_Caption = 2131689717;

    public static int TextAppearance_Harp_Chip = 2131689718;

    public static int TextAppearance_Harp_Code = 2131689719;

    public static int TextAppearance_Harp_ComposerInput = 2131689720;

    public static int TextAppearance_Harp_Disclaimer = 2131689721;

    public static int TextAppearance_Harp_Display = 2131689722;

    public static int TextAppearance_Harp_EditorialHeadline = 2131689723;

    public static int TextAppearance_Harp_Eyebrow = 2131689724;

    public static int TextAppearance_Harp_Footnote = 2131689725;

    public static int TextAppearance_Harp_Headline = 2131689726;

    public static int TextAppearance_Harp_HoldToTalk = 2131689727;

    public static int TextAppearance_Harp_ListRow = 2131689728;

    public static int TextAppearance_Harp_ListSectionHeader = 2131689729;

    public static int TextAppearance_Harp_MarkdownHeading2 = 2131689730;

    public static int TextAppearance_Harp_Tagline = 2131689731;

    public static int TextAppearance_Harp_Title = 2131689732;

    public static int TextAppearance_Harp_Wordmark = 2131689733;

    public static int ThemeOverlay_Harp_Toolbar = 2131689771;

    public static int Theme_Harp_Base = 2131689760;

    public static int Widget_Harp_Toolbar = 2131689847;
  }
}
