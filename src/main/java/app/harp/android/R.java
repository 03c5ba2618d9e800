package app.harp.android;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int settings_chinese_socials = 2131034114;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099745;
  }

  public static final class drawable {
    private drawable() {}

    public static int chat_cells_ic_doc = 2131230807;
    public static int composer_ic_doc = 2131230827;
    public static int grouped_row_background = 2131230832;
    public static int ic_grouped_checkmark = 2131230874;
    public static int ic_grouped_chevron_right = 2131230875;
    public static int ic_grouped_chevron_up_down = 2131230876;
    public static int ic_telegram = 2131230910;
    public static int ic_wechat = 2131230919;
    public static int onboarding_arrow_up_right = 2131230933;
    public static int onboarding_hero = 2131230934;
    public static int root_sheet_background = 2131230935;
    public static int root_sheet_grabber = 2131230936;
    public static int settings_import_author_photo = 2131230937;
    public static int settings_import_douyin = 2131230938;
    public static int settings_import_x = 2131230939;
    public static int settings_import_xiaohongshu = 2131230940;
    public static int settings_telegram_qr = 2131230941;
    public static int settings_wechat_qr = 2131230942;
    public static int whats_new_hero = 2131230946;
  }

  public static final class id {
    private id() {}

    public static int attach_talk_panel = 2131296337;
    public static int attach_talk_recent_strip = 2131296338;
    public static int attach_talk_selection_mark = 2131296339;
    public static int attach_talk_talk_hint = 2131296340;
    public static int attach_talk_talk_overlay = 2131296341;
    public static int attach_talk_tile_camera = 2131296342;
    public static int attach_talk_tile_files = 2131296343;
    public static int attach_talk_tile_photos = 2131296344;
    public static int chat_cells_action_copy = 2131296371;
    public static int chat_cells_action_edit = 2131296372;
    public static int chat_cells_action_history = 2131296373;
    public static int chat_cells_action_read = 2131296374;
    public static int chat_cells_action_regenerate = 2131296375;
    public static int chat_cells_action_share = 2131296376;
    public static int chat_cells_actions = 2131296377;
    public static int chat_cells_branch_label = 2131296378;
    public static int chat_cells_branch_next = 2131296379;
    public static int chat_cells_branch_previous = 2131296380;
    public static int chat_cells_continue = 2131296381;
    public static int chat_cells_empty = 2131296382;
    public static int chat_cells_history_close = 2131296383;
    public static int chat_cells_history_current = 2131296384;
    public static int chat_cells_history_deck = 2131296385;
    public static int chat_cells_history_delete_selected = 2131296386;
    public static int chat_cells_history_done_edit = 2131296387;
    public static int chat_cells_history_edit = 2131296388;
    public static int chat_cells_history_gesture_hint = 2131296389;
    public static int chat_cells_history_list = 2131296390;
    public static int chat_cells_history_mode_toggle = 2131296391;
    public static int chat_cells_history_scrubber = 2131296392;
    public static int chat_cells_history_select_all = 2131296393;
    public static int chat_cells_history_use = 2131296394;
    public static int chat_cells_import_banner = 2131296395;
    public static int chat_cells_markdown = 2131296396;
    public static int chat_cells_menu_copy = 2131296397;
    public static int chat_cells_menu_edit = 2131296398;
    public static int chat_cells_menu_select = 2131296399;
    public static int chat_cells_menu_share = 2131296400;
    public static int chat_cells_notice = 2131296401;
    public static int chat_cells_retry = 2131296402;
    public static int chat_cells_select_text_body = 2131296403;
    public static int chat_cells_select_text_close = 2131296404;
    public static int chat_cells_select_text_title = 2131296405;
    public static int chat_cells_sheet_root = 2131296406;
    public static int chat_cells_sources_done = 2131296407;
    public static int chat_cells_sources_list = 2131296408;
    public static int chat_cells_sources_title = 2131296409;
    public static int chat_cells_status = 2131296410;
    public static int chat_cells_test_recycler = 2131296411;
    public static int chat_cells_thinking_container = 2131296412;
    public static int chat_cells_thinking_text = 2131296413;
    public static int chat_cells_thinking_toggle = 2131296414;
    public static int chat_cells_tools = 2131296415;
    public static int chat_cells_user_attachments = 2131296416;
    public static int chat_cells_user_bubble = 2131296417;
    public static int chat_cells_user_text = 2131296418;
    public static int chat_host = 2131296419;
    public static int chat_list_composer = 2131296420;
    public static int chat_list_edit_cancel = 2131296421;
    public static int chat_list_edit_send = 2131296422;
    public static int chat_list_edit_text = 2131296423;
    public static int chat_list_effort_catcher = 2131296424;
    public static int chat_list_effort_label = 2131296425;
    public static int chat_list_effort_slider = 2131296426;
    public static int chat_list_effort_track = 2131296427;
    public static int chat_list_empty = 2131296428;
    public static int chat_list_empty_greeting = 2131296429;
    public static int chat_list_jump = 2131296430;
    public static int chat_list_list = 2131296431;
    public static int chat_list_model = 2131296432;
    public static int chat_list_new_chat = 2131296433;
    public static int chat_list_sidebar = 2131296434;
    public static int chat_list_temporary_title = 2131296435;
    public static int composer_attachments = 2131296443;
    public static int composer_attachments_row = 2131296444;
    public static int composer_chip_search = 2131296445;
    public static int composer_chip_thinking = 2131296446;
    public static int composer_content = 2131296447;
    public static int composer_disclaimer = 2131296448;
    public static int composer_hairline = 2131296449;
    public static int composer_hold = 2131296450;
    public static int composer_hold_label = 2131296451;
    public static int composer_hold_row = 2131296452;
    public static int composer_input = 2131296453;
    public static int composer_plus = 2131296454;
    public static int composer_scrim = 2131296455;
    public static int composer_spinner = 2131296456;
    public static int composer_text_row = 2131296457;
    public static int composer_trailing = 2131296458;
    public static int onboarding_change_email = 2131296562;
    public static int onboarding_code_back = 2131296563;
    public static int onboarding_code_error = 2131296564;
    public static int onboarding_code_field = 2131296565;
    public static int onboarding_code_page = 2131296566;
    public static int onboarding_email = 2131296567;
    public static int onboarding_email_back = 2131296568;
    public static int onboarding_email_error = 2131296569;
    public static int onboarding_email_field = 2131296570;
    public static int onboarding_email_page = 2131296571;
    public static int onboarding_error = 2131296572;
    public static int onboarding_footnote = 2131296573;
    public static int onboarding_google = 2131296574;
    public static int onboarding_hero = 2131296575;
    public static int onboarding_keys_add_field = 2131296576;
    public static int onboarding_keys_close = 2131296577;
    public static int onboarding_keys_content = 2131296578;
    public static int onboarding_keys_root = 2131296579;
    public static int onboarding_keys_scroll = 2131296580;
    public static int onboarding_keys_title = 2131296581;
    public static int onboarding_resend = 2131296582;
    public static int onboarding_root = 2131296583;
    public static int onboarding_send_code = 2131296584;
    public static int onboarding_verify = 2131296585;
    public static int onboarding_welcome = 2131296586;
    public static int project_actions = 2131296600;
    public static int project_conversation_row = 2131296601;
    public static int project_conversations = 2131296602;
    public static int project_conversations_count = 2131296603;
    public static int project_detail = 2131296604;
    public static int project_editor = 2131296605;
    public static int project_error = 2131296606;
    public static int project_instructions = 2131296607;
    public static int project_instructions_card = 2131296608;
    public static int project_instructions_preview = 2131296609;
    public static int project_name = 2131296610;
    public static int project_new_chat = 2131296611;
    public static int project_picker = 2131296612;
    public static int project_save = 2131296613;
    public static int root_container = 2131296622;
    public static int root_drawer_dim = 2131296623;
    public static int root_onboarding_host = 2131296624;
    public static int settings_import_import_archive = 2131296641;
    public static int settings_import_import_archive_card = 2131296642;
    public static int settings_import_import_archive_status = 2131296643;
    public static int settings_import_import_clear = 2131296644;
    public static int settings_import_import_confirm = 2131296645;
    public static int settings_import_import_fetch = 2131296646;
    public static int settings_import_import_guide = 2131296647;
    public static int settings_import_import_hint = 2131296648;
    public static int settings_import_import_paste = 2131296649;
    public static int settings_import_import_preview_body = 2131296650;
    public static int settings_import_import_preview_card = 2131296651;
    public static int settings_import_import_preview_title = 2131296652;
    public static int settings_import_import_root = 2131296653;
    public static int settings_import_import_spinner = 2131296654;
    public static int settings_import_import_status = 2131296655;
    public static int settings_import_import_title = 2131296656;
    public static int settings_import_import_url = 2131296657;
    public static int settings_import_import_web = 2131296658;
    public static int settings_import_key_content = 2131296659;
    public static int settings_import_key_root = 2131296660;
    public static int settings_import_key_title = 2131296661;
    public static int settings_import_settings_content = 2131296662;
    public static int settings_import_settings_root = 2131296663;
    public static int settings_import_settings_title = 2131296664;
    public static int sidebar_action_bar = 2131296671;
    public static int sidebar_bottom_blur = 2131296672;
    public static int sidebar_bottom_divider = 2131296673;
    public static int sidebar_browse_bottom = 2131296674;
    public static int sidebar_browse_top = 2131296675;
    public static int sidebar_delete_action = 2131296676;
    public static int sidebar_host = 2131296677;
    public static int sidebar_import = 2131296678;
    public static int sidebar_list = 2131296679;
    public static int sidebar_move_action = 2131296680;
    public static int sidebar_pin_action = 2131296681;
    public static int sidebar_root = 2131296682;
    public static int sidebar_row = 2131296683;
    public static int sidebar_search = 2131296684;
    public static int sidebar_search_clear = 2131296685;
    public static int sidebar_search_field = 2131296686;
    public static int sidebar_select = 2131296687;
    public static int sidebar_select_header = 2131296688;
    public static int sidebar_selection_close = 2131296689;
    public static int sidebar_selection_title = 2131296690;
    public static int sidebar_settings = 2131296691;
    public static int sidebar_top_blur = 2131296692;
    public static int update_dialog_hero = 2131296750;
    public static int update_dialog_notes = 2131296751;
    public static int update_dialog_notes_scroll = 2131296752;
    public static int update_dialog_progress = 2131296753;
    public static int update_dialog_scroll = 2131296754;
    public static int update_dialog_title = 2131296755;
    public static int update_dialog_version = 2131296756;
    public static int whats_new_continue = 2131296770;
    public static int whats_new_hero = 2131296771;
    public static int whats_new_title = 2131296772;
  }

  public static final class layout {
    private layout() {}

    public static int activity_root = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int account_balance = 2131623963;
    public static int account_cancel = 2131623964;
    public static int account_change_email = 2131623965;
    public static int account_check_spam = 2131623966;
    public static int account_close = 2131623967;
    public static int account_code = 2131623968;
    public static int account_code_sent = 2131623969;
    public static int account_continue = 2131623970;
    public static int account_current_device = 2131623971;
    public static int account_delete = 2131623972;
    public static int account_delete_confirm = 2131623973;
    public static int account_deleting = 2131623974;
    public static int account_devices = 2131623975;
    public static int account_email = 2131623976;
    public static int account_email_instructions = 2131623977;
    public static int account_enter_code = 2131623978;
    public static int account_error_balance = 2131623979;
    public static int account_error_captcha = 2131623980;
    public static int account_error_code = 2131623981;
    public static int account_error_email = 2131623982;
    public static int account_error_expired = 2131623983;
    public static int account_error_google = 2131623984;
    public static int account_error_server = 2131623985;
    public static int account_error_session = 2131623986;
    public static int account_error_storage = 2131623987;
    public static int account_error_sync = 2131623988;
    public static int account_google = 2131623989;
    public static int account_ledger = 2131623990;
    public static int account_ledger_adjustment = 2131623991;
    public static int account_ledger_empty = 2131623992;
    public static int account_ledger_refund = 2131623993;
    public static int account_ledger_row = 2131623994;
    public static int account_ledger_topup = 2131623995;
    public static int account_ledger_usage = 2131623996;
    public static int account_loading = 2131623997;
    public static int account_local_data_note = 2131623998;
    public static int account_manage = 2131623999;
    public static int account_product = 2131624000;
    public static int account_products = 2131624001;
    public static int account_products_empty = 2131624002;
    public static int account_resend = 2131624003;
    public static int account_resend_in = 2131624004;
    public static int account_retry = 2131624005;
    public static int account_revoke = 2131624006;
    public static int account_revoking = 2131624007;
    public static int account_send_code = 2131624008;
    public static int account_sending_code = 2131624009;
    public static int account_sign_in = 2131624010;
    public static int account_sign_out = 2131624011;
    public static int account_signing_in = 2131624012;
    public static int account_signing_out = 2131624013;
    public static int account_sync = 2131624014;
    public static int account_syncing = 2131624015;
    public static int account_title = 2131624016;
    public static int account_verify = 2131624017;
    public static int account_welcome_subtitle = 2131624018;
    public static int app_name = 2131624022;
    public static int chat_cells_branch_next = 2131624041;
    public static int chat_cells_branch_position = 2131624042;
    public static int chat_cells_branch_previous = 2131624043;
    public static int chat_cells_notice_error = 2131624044;
    public static int chat_cells_select_all = 2131624045;
    public static int chat_generating_background = 2131624081;
    public static int chat_list_attachment_failed = 2131624082;
    public static int chat_list_attachment_too_large = 2131624083;
    public static int chat_list_audio_busy = 2131624084;
    public static int chat_list_document_unreadable = 2131624085;
    public static int chat_list_keynote_unreadable = 2131624086;
    public static int chat_list_menu_row_description = 2131624087;
    public static int chat_list_model_menu_description = 2131624088;
    public static int chat_list_model_unavailable = 2131624089;
    public static int chat_list_pages_unreadable = 2131624090;
    public static int chat_list_recording_busy = 2131624091;
    public static int composer_remove_attachment = 2131624147;
    public static int error_audio_too_large = 2131624175;
    public static int error_balance = 2131624177;
    public static int error_empty_response = 2131624178;
    public static int error_interrupted = 2131624183;
    public static int error_network = 2131624186;
    public static int error_rate_limited = 2131624188;
    public static int error_unauthorized = 2131624191;
    public static int onboarding_feature_row_accessibility = 2131624310;
    public static int onboarding_wordmark = 2131624324;
    public static int root_database_error = 2131624485;
    public static int settings_import_balance_failed = 2131624517;
    public static int settings_import_balance_placeholder = 2131624518;
    public static int settings_import_clear = 2131624519;
    public static int settings_import_file_read_error = 2131624520;
    public static int settings_import_language_chinese = 2131624521;
    public static int settings_import_language_english = 2131624522;
    public static int settings_import_language_system = 2131624523;
    public static int settings_import_preview_body = 2131624524;
    public static int sidebar_clear_search = 2131624544;
    public static int sidebar_search_failed = 2131624559;
    public static int speech_error_audio_focus_denied = 2131624568;
    public static int speech_error_audio_service_unavailable = 2131624569;
    public static int speech_error_capture_init_failed = 2131624570;
    public static int speech_error_capture_read_failed = 2131624571;
    public static int speech_error_capture_start_failed = 2131624572;
    public static int speech_error_capture_unsupported_config = 2131624573;
    public static int speech_error_playback_init_failed = 2131624574;
    public static int speech_error_playback_output_failed = 2131624575;
    public static int speech_error_playback_start_failed = 2131624576;
    public static int speech_error_playback_unsupported_config = 2131624577;
    public static int speech_error_recording_too_long = 2131624578;
    public static int update_announcement_got_it = 2131624589;
    public static int update_busy = 2131624590;
    public static int update_cancel_download = 2131624591;
    public static int update_check_title = 2131624592;
    public static int update_checking = 2131624593;
    public static int update_downloading = 2131624594;
    public static int update_error_disk = 2131624595;
    public static int update_error_hash = 2131624596;
    public static int update_error_incompatible = 2131624597;
    public static int update_error_install = 2131624598;
    public static int update_error_invalid_manifest = 2131624599;
    public static int update_error_network = 2131624600;
    public static int update_error_not_installed = 2131624601;
    public static int update_error_server = 2131624602;
    public static int update_failed_title = 2131624603;
    public static int update_install = 2131624604;
    public static int update_installing = 2131624605;
    public static int update_later = 2131624606;
    public static int update_now = 2131624607;
    public static int update_open_settings = 2131624608;
    public static int update_open_website = 2131624609;
    public static int update_permission_body = 2131624610;
    public static int update_permission_title = 2131624611;
    public static int update_ready = 2131624612;
    public static int update_required = 2131624613;
    public static int update_retry = 2131624614;
    public static int update_skip_version = 2131624615;
    public static int update_title = 2131624616;
    public static int update_title_version = 2131624617;
    public static int update_up_to_date = 2131624618;
    public static int update_verifying = 2131624619;
    public static int update_version = 2131624620;
    public static int update_version_date = 2131624621;
    public static int update_website_url = 2131624622;
  }

  public static final class style {
    private style() {}

    public static int Theme_Harp = 2131689759;
  }

  public static final class xml {
    private xml() {}

    public static int _generated_res_locale_config = 2131820544;
    public static int data_extraction_rules = 2131820545;
    public static int file_paths = 2131820546;
    public static int network_security_config = 2131820547;
  }
}
