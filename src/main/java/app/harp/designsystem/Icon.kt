/*
 * Maps each interface icon to the glyph name every platform resolves: an SF Symbol name, a
 * Material Symbols name, and the Android drawable, given both as a resource-name string and as its
 * compiled resource id. The enum holds no logic or state; a renderer picks a case and reads the
 * one field it understands. Several cases carry exactly the same four values as another case, so
 * going from a name back to a case is not unique. Two cases can also match on one platform yet
 * differ on another.
 */
package app.harp.designsystem

/**
 * The shared icon contract. Each case carries the name each platform resolves
 * against:
 *   - [sfSymbol]        SF Symbol name.
 *   - [materialSymbol]  Material Symbols name.
 *   - [drawableName]    Android `R.drawable.*` name.
 *   - [drawable]        The matching drawable resource id.
 */
enum class Icon(
    val sfSymbol: String,
    val materialSymbol: String,
    val drawableName: String,
    val drawable: Int,
) {
    // Global chrome
    Sidebar("line.3.horizontal", "menu", "ic_menu", R.drawable.ic_menu),
    /**
     * In every case drawableName is the literal resource name of drawable, so a new case needs
     * both kept in step. The R reference will not compile until the drawable resource exists.
     */
    NewChat("square.and.pencil", "edit_square", "ic_edit_square", R.drawable.ic_edit_square),
    Paste("doc.on.clipboard", "content_paste", "ic_content_paste", R.drawable.ic_content_paste),
    WhatsNew("sparkles", "auto_awesome", "ic_auto_awesome", R.drawable.ic_auto_awesome),

    // Composer
    TemporaryChat("bubble", "chat_bubble", "ic_chat_bubble", R.drawable.ic_chat_bubble),
    /**
     * TemporaryChatOn differs from TemporaryChat in all four fields rather than only in fill.
     */
    TemporaryChatOn("checkmark.bubble", "mark_chat_read", "ic_mark_chat_read", R.drawable.ic_mark_chat_read),
    Send("arrow.up", "arrow_upward", "ic_arrow_upward", R.drawable.ic_arrow_upward),
    /**
     * Android names do not always follow the Material name: here materialSymbol is stop but the
     * drawable is ic_stop_fill, so drawableName must be read from its own field rather than built
     * from materialSymbol.
     */
    Stop("stop.fill", "stop", "ic_stop_fill", R.drawable.ic_stop_fill),
    Mic("mic", "mic", "ic_mic", R.drawable.ic_mic),
    Plus("plus", "add", "ic_add", R.drawable.ic_add),

    // Message hover actions
    Copy("doc.on.doc", "file_copy", "ic_file_copy", R.drawable.ic_file_copy),
    Speaker("speaker.wave.2", "volume_up", "ic_volume_up", R.drawable.ic_volume_up),
    SpeakerOff("speaker.slash", "volume_off", "ic_volume_off", R.drawable.ic_volume_off),
    SpeakerStop("stop.circle", "stop_circle", "ic_stop_circle", R.drawable.ic_stop_circle),
    Regenerate("arrow.clockwise", "refresh", "ic_refresh", R.drawable.ic_refresh),
    Undo("arrow.uturn.backward", "undo", "ic_undo", R.drawable.ic_undo),
    More("ellipsis", "more_horiz", "ic_more_horiz", R.drawable.ic_more_horiz),

    // Navigation
    ChevronDown("chevron.down", "expand_more", "ic_expand_more", R.drawable.ic_expand_more),
    ChevronLeft("chevron.left", "chevron_left", "ic_chevron_left", R.drawable.ic_chevron_left),
    ChevronRight("chevron.right", "chevron_right", "ic_chevron_right", R.drawable.ic_chevron_right),

    // Composer affordances
    Globe("globe", "public", "ic_public", R.drawable.ic_public),
    Brain("brain", "neurology", "ic_neurology", R.drawable.ic_neurology),
    Camera("camera", "photo_camera", "ic_photo_camera", R.drawable.ic_photo_camera),
    Photo("photo", "image", "ic_image", R.drawable.ic_image),
    File("paperclip", "attach_file", "ic_attach_file", R.drawable.ic_attach_file),
    Zipper("doc.zipper", "folder_zip", "ic_folder_zip", R.drawable.ic_folder_zip),

    // Sidebar / lists
    Search("magnifyingglass", "search", "ic_search", R.drawable.ic_search),
    Settings("gearshape", "settings", "ic_settings", R.drawable.ic_settings),
    /**
     * ImportIcon and ExportIcon are value-for-value duplicates of SettingsImport and
     * SettingsExport.
     */
    ImportIcon("square.and.arrow.down", "download", "ic_download", R.drawable.ic_download),
    ExportIcon("square.and.arrow.up", "ios_share", "ic_ios_share", R.drawable.ic_ios_share),
    Pin("pin", "push_pin", "ic_push_pin", R.drawable.ic_push_pin),
    Folder("folder", "folder", "ic_folder", R.drawable.ic_folder),
    FolderPlus("folder.badge.plus", "create_new_folder", "ic_create_new_folder", R.drawable.ic_create_new_folder),
    /**
     * FolderMove shares the SF Symbol folder with Folder, so the two look identical where sfSymbol
     * is used but differ in Material and on Android.
     */
    FolderMove("folder", "drive_file_move", "ic_drive_file_move", R.drawable.ic_drive_file_move),
    /**
     * Same values as SettingsDeleteAll.
     */
    Trash("trash", "delete", "ic_delete", R.drawable.ic_delete),
    Pencil("pencil", "edit", "ic_edit", R.drawable.ic_edit),

    // Generic action vocabulary
    ArrowDown("arrow.down", "arrow_downward", "ic_arrow_downward", R.drawable.ic_arrow_downward),
    Link("link", "link", "ic_link", R.drawable.ic_link),
    ContinueIcon("forward", "arrow_forward", "ic_arrow_forward", R.drawable.ic_arrow_forward),
    Close("xmark", "close", "ic_close", R.drawable.ic_close),

    // History switcher (view mode)
    HistoryList("list.bullet", "format_list_bulleted", "ic_format_list_bulleted", R.drawable.ic_format_list_bulleted),
    HistoryDeck("rectangle.stack", "view_carousel", "ic_view_carousel", R.drawable.ic_view_carousel),

    // Status
    Warning("exclamationmark.triangle", "warning", "ic_warning", R.drawable.ic_warning),

    // Generic utility vocabulary
    Keyboard("keyboard", "keyboard", "ic_keyboard", R.drawable.ic_keyboard),
    Key("key.horizontal", "key", "ic_key", R.drawable.ic_key),
    Lock("lock", "lock", "ic_lock", R.drawable.ic_lock),
    VoiceWave("waveform", "graphic_eq", "ic_graphic_eq", R.drawable.ic_graphic_eq),

    // Message actions
    MessageCopy("square.on.square", "content_copy", "ic_content_copy", R.drawable.ic_content_copy),
    MessageShare("arrowshape.turn.up.right", "share", "ic_share", R.drawable.ic_share),
    MessageHistory("clock.arrow.circlepath", "history", "ic_history", R.drawable.ic_history),

    // Message selection mode
    SelectText("text.cursor", "text_select_start", "ic_text_select_start", R.drawable.ic_text_select_start),
    SelectMode("checkmark.circle", "check_circle", "ic_check_circle", R.drawable.ic_check_circle),
    /**
     * SelectionOn shares materialSymbol check_circle with SelectMode, and only sfSymbol and the
     * drawable carry the filled look. A renderer that resolves by Material name therefore shows
     * both states alike.
     */
    SelectionOn("checkmark.circle.fill", "check_circle", "ic_check_circle_fill", R.drawable.ic_check_circle_fill),
    SelectionOff("circle", "circle", "ic_circle", R.drawable.ic_circle),
    /**
     * PinFill likewise shares push_pin with Pin and differs only in the SF Symbol and the
     * drawable.
     */
    PinFill("pin.fill", "push_pin", "ic_push_pin_fill", R.drawable.ic_push_pin_fill),
    ChevronUpDown("chevron.up.chevron.down", "unfold_more", "ic_unfold_more", R.drawable.ic_unfold_more),

    // Settings rows
    SettingsApiKey("key.horizontal", "key", "ic_key", R.drawable.ic_key),
    SettingsChangeKey("arrow.triangle.2.circlepath", "sync", "ic_sync", R.drawable.ic_sync),
    SettingsRemoveKey("minus.circle", "do_not_disturb_on", "ic_do_not_disturb_on", R.drawable.ic_do_not_disturb_on),
    SettingsBalance("creditcard", "credit_card", "ic_credit_card", R.drawable.ic_credit_card),
    SettingsModel("cpu", "memory", "ic_memory", R.drawable.ic_memory),
    SettingsThinking("brain", "neurology", "ic_neurology", R.drawable.ic_neurology),
    SettingsSearch("network", "hub", "ic_hub", R.drawable.ic_hub),
    SettingsVoice("speaker.wave.2", "volume_up", "ic_volume_up", R.drawable.ic_volume_up),
    SettingsAppearance("sun.max", "light_mode", "ic_light_mode", R.drawable.ic_light_mode),
    SettingsLanguage("globe", "public", "ic_public", R.drawable.ic_public),
    SettingsHaptics("iphone.radiowaves.left.and.right", "vibration", "ic_vibration", R.drawable.ic_vibration),
    SettingsImport("square.and.arrow.down", "download", "ic_download", R.drawable.ic_download),
    SettingsExport("square.and.arrow.up", "ios_share", "ic_ios_share", R.drawable.ic_ios_share),
    SettingsDeleteAll("trash", "delete", "ic_delete", R.drawable.ic_delete),
    SettingsVersion("info.circle", "info", "ic_info", R.drawable.ic_info),
    SettingsPrivacy("hand.raised", "front_hand", "ic_front_hand", R.drawable.ic_front_hand),
    VoiceMode("dot.radiowaves.right", "sensors", "ic_sensors", R.drawable.ic_sensors),
    ThinkingAtom("atom", "atom", "ic_atom", R.drawable.ic_atom),
    Checkmark("checkmark", "check", "ic_check", R.drawable.ic_check),

    // QR code + chat statistics
    QrCode("qrcode", "qr_code", "ic_qr_code", R.drawable.ic_qr_code),
    ContextLength("rectangle.compress.vertical", "compress", "ic_compress", R.drawable.ic_compress),

    // Notice banner glyphs (filled)
    NoticeInfo("info.circle.fill", "info", "ic_info_fill", R.drawable.ic_info_fill),
    NoticeError("exclamationmark.circle.fill", "error", "ic_error_fill", R.drawable.ic_error_fill),
}
