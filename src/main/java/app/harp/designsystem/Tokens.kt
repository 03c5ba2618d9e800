/*
 * Holds the app's design values as constants in nested singleton objects: a module-internal
 * primitive palette and numeric scales, then public semantic layers built on them. Each
 * SemanticColor bundles a light and a dark packed ARGB Int with an Android color resource id and
 * that resource's name. Each TypeStyle pairs a size with a numeric weight and two font-family
 * flags. Most per-screen geometry objects hold Float literals, and a few alias Space or Radius
 * entries by reference. Nothing changes at runtime and no call order matters; each Kotlin object
 * initializes itself on first access.
 */
package app.harp.designsystem

import androidx.annotation.ColorRes

/**
 * Single source of truth for every design value in the app.
 */
object Tokens {

    // ── Primitive palette ─────────────────────────────────────────────────────
    object Primitive {
        /**
         * Packed ARGB Ints with alpha in the top byte. Literals like 0xFFFFFFFF exceed
         * Int.MAX_VALUE, so Kotlin types them as Long. toInt() keeps the low 32 bits, which gives
         * a negative Int with the same bit pattern that Android color APIs take. Being internal,
         * these are reachable only inside this module; other modules go through Tokens.Color.
         */
        object Color {
            // Gray ramp. gray0 is pure white, gray1000 is near-black.
            internal val white = 0xFFFFFFFF.toInt()
            internal val black = 0xFF000000.toInt()
            /**
             * Same bits as white, so the two are interchangeable by value. textInverse and
             * controlProminentForeground pick gray0, while bgPrimary and tileFill pick white.
             */
            internal val gray0 = 0xFFFFFFFF.toInt()
            internal val gray25 = 0xFFF9F9F9.toInt()
            internal val gray50 = 0xFFF4F4F4.toInt()
            internal val gray75 = 0xFFF0F0F0.toInt()
            internal val gray100 = 0xFFECECEC.toInt()
            internal val gray150 = 0xFFE5E5E5.toInt()
            internal val gray200 = 0xFFDCDCDC.toInt()
            /**
             * The ramp has no 300 step; gray400 follows gray200.
             */
            internal val gray400 = 0xFFB4B4B4.toInt()
            internal val gray500 = 0xFF8F8F8F.toInt()
            internal val gray600 = 0xFF5D5D5D.toInt()
            internal val gray700 = 0xFF424242.toInt()
            internal val gray750 = 0xFF3A3A3A.toInt()
            internal val gray800 = 0xFF303030.toInt()
            internal val gray850 = 0xFF2F2F2F.toInt()
            internal val gray875 = 0xFF2A2A2A.toInt()
            internal val gray900 = 0xFF212121.toInt()
            internal val gray950 = 0xFF171717.toInt()
            internal val gray1000 = 0xFF0D0D0D.toInt()

            // Blue ramp.
            internal val blue100 = 0xFFDCEBFF.toInt()
            internal val blue200 = 0xFFC9D9FB.toInt()
            internal val blue250 = 0xFF82AAFF.toInt()
            internal val blue300 = 0xFF7AB7FF.toInt()
            internal val blue600 = 0xFF0A66D8.toInt()
            internal val blue700 = 0xFF1F5FBF.toInt()
            internal val blue800 = 0xFF2A4A75.toInt()
            internal val blue900 = 0xFF1E3A5F.toInt()
            internal val blue950 = 0xFF1A2434.toInt()

            internal val amber100 = 0xFFFFF4E0.toInt()
            internal val amber200 = 0xFFF5B97A.toInt()
            internal val amber300 = 0xFFF0B45A.toInt()
            internal val amber600 = 0xFFA14B00.toInt()
            internal val amber700 = 0xFF9A5B00.toInt()
            internal val amber900 = 0xFF3D2E14.toInt()

            // Semantic status ramps.
            internal val green200 = 0xFFA5D6A7.toInt()
            internal val green500 = 0xFF30A46C.toInt()
            internal val green700 = 0xFF0B7A3B.toInt()

            /**
             * Declared after red500. statusDanger uses red500 in light mode and red400 in dark,
             * while talkOverlayCancel keeps red500 in both.
             */
            internal val red500 = 0xFFE5484D.toInt()
            internal val red400 = 0xFFFF6369.toInt()

            // Brand ramps.
            internal val slate800 = 0xFF2D313A.toInt()
            /**
             * Kept with the brand colors rather than the blue ramp above; bubbleUser uses it in
             * light mode.
             */
            internal val blue50 = 0xFFEDF2FE.toInt()
            internal val peach50 = 0xFFFFE7D6.toInt()
            internal val peach900 = 0xFF33261D.toInt()

            // Markdown code highlighting ramp.
            internal val purple600 = 0xFF8A2BB9.toInt()
            internal val purple200 = 0xFFC792EA.toInt()

            /**
             * Written without toInt() because its top byte is below 0x80, so the literal already
             * fits in a signed Int. Its top byte is not FF, so unlike every other entry here it is
             * translucent black. Tokens.Color.scrim uses it for both themes.
             */
            internal val scrim = 0x4D000000
        }

        /**
         * Index-named steps: _0 through _9 hold 0, 2, 4, 8, 12, 16, 20, 24, 32 and 40. The
         * underscore is needed because an identifier can't start with a digit. Tokens.Space
         * repeats several of these values as separate literals instead of referencing them, so
         * editing one scale leaves the other as it was. The "Space4"-style notes in Message name
         * these indices.
         */
        object Space {
            const val _0 = 0f
            const val _1 = 2f
            const val _2 = 4f
            const val _3 = 8f
            const val _4 = 12f
            const val _5 = 16f
            const val _6 = 20f
            const val _7 = 24f
            const val _8 = 32f
            const val _9 = 40f
        }

        /**
         * Names don't sort by value: ml is 16, between m (15) and l (17), and is declared after l.
         * Choose sizes by number when editing. Font.disclaimer uses the literal 11f rather than
         * xxs.
         */
        object FontSize {
            const val xxs = 11f
            const val xs = 12f
            const val s = 13f
            const val sm = 14f
            const val m = 15f
            const val l = 17f
            const val ml = 16f
            const val xl = 19f
            const val xxl = 22f
            const val xxxl = 28f
            const val brand = 48f
        }

        /**
         * The same six values as Tokens.Radius, declared again as literals rather than referenced.
         */
        object Radius {
            const val s = 6f
            const val m = 10f
            const val l = 14f
            const val xl = 20f
            const val xxl = 26f
            const val full = 999f
        }

        /**
         * Millisecond Ints. Tokens.Duration re-exports these by reference, so a change here moves
         * both.
         */
        object Duration {
            const val fast = 150
            const val normal = 250
            const val slow = 350
        }
    }

    // ── Semantic colors ───────────────────────────────────────────────────────
    // Every semantic color is a light/dark pair resolved through the theme at
    // runtime.
    data class SemanticColor(
        val light: Int,
        val dark: Int,
        @ColorRes val res: Int,
        val resName: String,
    )

    /**
     * Entries are val, not const, because const allows only primitives and String. Each entry
     * names its resource twice, once as an R.color id and once as a string literal, and the two
     * are typed separately. Renaming a resource therefore means updating both.
     */
    object Color {
        // Surfaces
        val bgPrimary = SemanticColor(Primitive.Color.white, Primitive.Color.gray900, R.color.bg_primary, "bg_primary")
        val bgSecondary = SemanticColor(Primitive.Color.gray25, Primitive.Color.gray950, R.color.bg_secondary, "bg_secondary")
        val bgElevated = SemanticColor(Primitive.Color.white, Primitive.Color.gray850, R.color.bg_elevated, "bg_elevated")
        val bgSubtle = SemanticColor(Primitive.Color.gray50, Primitive.Color.gray800, R.color.bg_subtle, "bg_subtle")
        val bgMuted = SemanticColor(Primitive.Color.gray75, Primitive.Color.gray750, R.color.bg_muted, "bg_muted")

        // Code block surfaces.
        val bgCode = SemanticColor(Primitive.Color.gray50, Primitive.Color.gray950, R.color.bg_code, "bg_code")
        val bgCodeHeader = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray875, R.color.bg_code_header, "bg_code_header")

        // Text
        val textPrimary = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray100, R.color.text_primary, "text_primary")
        val textSecondary = SemanticColor(Primitive.Color.gray600, Primitive.Color.gray400, R.color.text_secondary, "text_secondary")
        /**
         * gray500 in both themes, so the light/dark split has no visible effect. statusSuccess,
         * brandTile, brandMark, iconMuted and the lightbox entries are likewise fixed.
         */
        val textTertiary = SemanticColor(Primitive.Color.gray500, Primitive.Color.gray500, R.color.text_tertiary, "text_tertiary")
        /**
         * Mirrors textPrimary's pair with gray0 in light and gray1000 in dark.
         * controlProminentForeground and textOnSend use the same pair.
         */
        val textInverse = SemanticColor(Primitive.Color.gray0, Primitive.Color.gray1000, R.color.text_inverse, "text_inverse")
        val textLink = SemanticColor(Primitive.Color.blue600, Primitive.Color.blue300, R.color.text_link, "text_link")

        // Borders
        val borderDefault = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray750, R.color.border_default, "border_default")
        val borderSubtle = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray750, R.color.border_subtle, "border_subtle")

        // Accent / fill
        val fillAccent = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray100, R.color.fill_accent, "fill_accent")
        val fillAccentDisabled = SemanticColor(Primitive.Color.gray200, Primitive.Color.gray700, R.color.fill_accent_disabled, "fill_accent_disabled")
        val fillSelected = SemanticColor(Primitive.Color.blue100, Primitive.Color.blue900, R.color.fill_selected, "fill_selected")
        /**
         * The same blue600/blue300 pair as textLink, fillSend and talkOverlaySendInk.
         */
        val textSelected = SemanticColor(Primitive.Color.blue600, Primitive.Color.blue300, R.color.text_selected, "text_selected")

        // Status
        val statusDanger = SemanticColor(Primitive.Color.red500, Primitive.Color.red400, R.color.status_danger, "status_danger")
        val statusSuccess = SemanticColor(Primitive.Color.green500, Primitive.Color.green500, R.color.status_success, "status_success")

        // "What's new" accents — a blue/peach gradient.
        val whatsNewGlowStart = SemanticColor(Primitive.Color.blue100, Primitive.Color.blue950, R.color.whats_new_glow_start, "whats_new_glow_start")
        val whatsNewGlowEnd = SemanticColor(Primitive.Color.peach50, Primitive.Color.peach900, R.color.whats_new_glow_end, "whats_new_glow_end")

        // Notice and imported-badge colors.
        val fillNotice = SemanticColor(Primitive.Color.blue600, Primitive.Color.blue700, R.color.fill_notice, "fill_notice")
        val textOnNotice = SemanticColor(Primitive.Color.white, Primitive.Color.white, R.color.text_on_notice, "text_on_notice")
        val badgeImportedBg = SemanticColor(Primitive.Color.amber100, Primitive.Color.amber900, R.color.badge_imported_bg, "badge_imported_bg")
        val badgeImportedText = SemanticColor(Primitive.Color.amber700, Primitive.Color.amber300, R.color.badge_imported_text, "badge_imported_text")

        // Control fallback and prominent control colors.
        val controlFallbackFill = SemanticColor(Primitive.Color.white, Primitive.Color.gray850, R.color.control_fallback_fill, "control_fallback_fill")
        val controlFallbackBorder = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray750, R.color.control_fallback_border, "control_fallback_border")
        val controlForeground = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray100, R.color.control_foreground, "control_foreground")
        val controlProminentFill = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray100, R.color.control_prominent_fill, "control_prominent_fill")
        val controlProminentForeground = SemanticColor(Primitive.Color.gray0, Primitive.Color.gray1000, R.color.control_prominent_foreground, "control_prominent_foreground")

        // Tint
        val tint = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray100, R.color.tint, "tint")
        /**
         * The brand tile and mark ignore the theme: each uses one primitive for both modes.
         */
        val brandTile = SemanticColor(Primitive.Color.gray1000, Primitive.Color.gray1000, R.color.brand_tile, "brand_tile")
        val brandMark = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray100, R.color.brand_mark, "brand_mark")

        // Spec-named surfaces
        val bubbleUser = SemanticColor(Primitive.Color.blue50, Primitive.Color.slate800, R.color.bubble_user, "bubble_user")
        val messageActionIcon = SemanticColor(Primitive.Color.gray500, Primitive.Color.gray400, R.color.message_action_icon, "message_action_icon")
        val separatorHairline = SemanticColor(Primitive.Color.gray200, Primitive.Color.gray700, R.color.separator_hairline, "separator_hairline")

        // Grouped-surface aliases.
        val bgGrouped = SemanticColor(Primitive.Color.gray50, Primitive.Color.gray1000, R.color.bg_grouped, "bg_grouped")
        val bgGroupedCard = SemanticColor(Primitive.Color.white, Primitive.Color.gray875, R.color.bg_grouped_card, "bg_grouped_card")
        val separatorList = SemanticColor(Primitive.Color.gray100, Primitive.Color.gray750, R.color.separator_list, "separator_list")

        // Supporting chrome/utility roles.
        val iconChevron = SemanticColor(Primitive.Color.gray400, Primitive.Color.gray600, R.color.icon_chevron, "icon_chevron")
        /**
         * All four lightbox colors are fixed across themes.
         */
        val lightboxBackdrop = SemanticColor(Primitive.Color.black, Primitive.Color.black, R.color.lightbox_backdrop, "lightbox_backdrop")
        val lightboxCounterBg = SemanticColor(Primitive.Color.gray900, Primitive.Color.gray900, R.color.lightbox_counter_bg, "lightbox_counter_bg")
        val lightboxCounterText = SemanticColor(Primitive.Color.gray0, Primitive.Color.gray0, R.color.lightbox_counter_text, "lightbox_counter_text")
        val selectionRing = SemanticColor(Primitive.Color.gray200, Primitive.Color.gray600, R.color.selection_ring, "selection_ring")
        val chipBorderSelected = SemanticColor(Primitive.Color.blue200, Primitive.Color.blue800, R.color.chip_border_selected, "chip_border_selected")

        // Actions panel
        val iconMuted = SemanticColor(Primitive.Color.gray500, Primitive.Color.gray500, R.color.icon_muted, "icon_muted")

        // Effort slider — knob and dots.
        val effortKnob = SemanticColor(Primitive.Color.white, Primitive.Color.white, R.color.effort_knob, "effort_knob")
        val effortDot = SemanticColor(Primitive.Color.gray400, Primitive.Color.gray600, R.color.effort_dot, "effort_dot")
        val scrim = SemanticColor(Primitive.Color.scrim, Primitive.Color.scrim, R.color.scrim, "scrim")

        // Talk overlay (voice dictation).
        val talkOverlay = SemanticColor(Primitive.Color.blue100, Primitive.Color.blue900, R.color.talk_overlay, "talk_overlay")
        val talkOverlayGlow = SemanticColor(Primitive.Color.blue200, Primitive.Color.blue800, R.color.talk_overlay_glow, "talk_overlay_glow")
        val talkOverlaySendInk = SemanticColor(Primitive.Color.blue600, Primitive.Color.blue300, R.color.talk_overlay_send_ink, "talk_overlay_send_ink")
        /**
         * Keeps red500 in dark mode too, unlike statusDanger, which switches to red400.
         */
        val talkOverlayCancel = SemanticColor(Primitive.Color.red500, Primitive.Color.red500, R.color.talk_overlay_cancel, "talk_overlay_cancel")
        val talkOverlayInk = SemanticColor(Primitive.Color.gray0, Primitive.Color.gray0, R.color.talk_overlay_ink, "talk_overlay_ink")

        // Attach panel tiles
        val tileFill = SemanticColor(Primitive.Color.white, Primitive.Color.gray850, R.color.tile_fill, "tile_fill")
        val textDisclaimer = SemanticColor(Primitive.Color.gray400, Primitive.Color.gray600, R.color.text_disclaimer, "text_disclaimer")

        // Send / stop button.
        val fillSend = SemanticColor(Primitive.Color.blue600, Primitive.Color.blue300, R.color.fill_send, "fill_send")
        val textOnSend = SemanticColor(Primitive.Color.gray0, Primitive.Color.gray1000, R.color.text_on_send, "text_on_send")

        // Markdown code / syntax highlighting
        val markdownSyntaxComment = SemanticColor(Primitive.Color.gray500, Primitive.Color.gray500, R.color.markdown_syntax_comment, "markdown_syntax_comment")
        /**
         * Syntax colors pair a high ramp index in light mode with a low one in dark:
         * green700/green200, amber600/amber200, purple600/purple200 and blue700/blue250. Comments
         * stay gray500 in both themes.
         */
        val markdownSyntaxString = SemanticColor(Primitive.Color.green700, Primitive.Color.green200, R.color.markdown_syntax_string, "markdown_syntax_string")
        val markdownSyntaxNumber = SemanticColor(Primitive.Color.amber600, Primitive.Color.amber200, R.color.markdown_syntax_number, "markdown_syntax_number")
        val markdownSyntaxKeyword = SemanticColor(Primitive.Color.purple600, Primitive.Color.purple200, R.color.markdown_syntax_keyword, "markdown_syntax_keyword")
        val markdownSyntaxType = SemanticColor(Primitive.Color.blue700, Primitive.Color.blue250, R.color.markdown_syntax_type, "markdown_syntax_type")
    }

    // ── Spacing scale ──────────────────────────────────────────────────────────
    object Space {
        /**
         * A subset of Primitive.Space: 2, 4, 8, 12, 16, 24, 32, skipping 0, 20 and 40. Inside
         * Tokens, an unqualified Space resolves to this object, not Primitive.Space. That is why
         * WhatsNew, Toast, Lightbox, HistoryDeck and ChatList get these values.
         */
        const val xxs = 2f
        const val xs = 4f
        const val s = 8f
        const val m = 12f
        const val l = 16f
        const val xl = 24f
        const val xxl = 32f
    }

    // ── Corner radii ───────────────────────────────────────────────────────────
    object Radius {
        const val s = 6f
        const val m = 10f
        const val l = 14f
        const val xl = 20f
        const val xxl = 26f
        const val full = 999f
        /**
         * The role aliases resolve at compile time: control 10, card 14, bubble 20, pill 999. A
         * 32-high Chip needs only a radius of 16 for fully round ends, so 999 covers any height
         * here.
         */
        const val control = m
        const val card = l
        const val bubble = xl
        const val pill = full
    }

    // ── Durations (ms) ────────────────────────────────────────────────────────
    object Duration {
        const val fast = Primitive.Duration.fast
        const val normal = Primitive.Duration.normal
        const val slow = Primitive.Duration.slow
    }

    // ── Typography ──────────────────────────────────────────────────────────────
    // Typed weight/size scales for imperative style construction.
    data class TypeStyle(
        val sizeSp: Float,
        val weight: Int,
        val monospaced: Boolean,
        val serif: Boolean,
    )

    /**
     * Each style takes its size from Primitive.FontSize, except disclaimer, and its weight from
     * the 100–900 numeric scale, where 400 is regular and 600 semibold. Because TypeStyle is a
     * data class, equal fields compare equal. bodyBold and headline are both 17/600 sans, listRow
     * and composerInput are both 16/400, and chip equals listSectionHeader.
     */
    object Font {
        val body = TypeStyle(Primitive.FontSize.l, 400, monospaced = false, serif = false) // 17/400
        val bodyBold = TypeStyle(Primitive.FontSize.l, 600, monospaced = false, serif = false)
        val callout = TypeStyle(Primitive.FontSize.m, 400, monospaced = false, serif = false)
        val calloutBold = TypeStyle(Primitive.FontSize.m, 600, monospaced = false, serif = false)
        val footnote = TypeStyle(Primitive.FontSize.s, 400, monospaced = false, serif = false)
        val caption = TypeStyle(Primitive.FontSize.xs, 500, monospaced = false, serif = false) // 12/500
        val headline = TypeStyle(Primitive.FontSize.l, 600, monospaced = false, serif = false)
        val title = TypeStyle(Primitive.FontSize.xxl, 600, monospaced = false, serif = false) // 22/600
        val editorialHeadline = TypeStyle(Primitive.FontSize.xxxl, 600, monospaced = false, serif = true) // 28/600 serif
        val eyebrow = TypeStyle(Primitive.FontSize.xs, 600, monospaced = false, serif = false)
        /**
         * The same 28/600 as editorialHeadline, but without serif.
         */
        val display = TypeStyle(Primitive.FontSize.xxxl, 600, monospaced = false, serif = false)
        val code = TypeStyle(Primitive.FontSize.s, 400, monospaced = true, serif = false) // 13 mono
        val wordmark = TypeStyle(Primitive.FontSize.brand, 400, monospaced = false, serif = true) // 48/400 serif
        val tagline = TypeStyle(Primitive.FontSize.l, 400, monospaced = false, serif = true) // 17/400 serif

        // Component typographies.
        val listRow = TypeStyle(Primitive.FontSize.ml, 400, monospaced = false, serif = false) // 16/400
        val listSectionHeader = TypeStyle(Primitive.FontSize.sm, 400, monospaced = false, serif = false)
        val chip = TypeStyle(Primitive.FontSize.sm, 400, monospaced = false, serif = false)
        val composerInput = TypeStyle(Primitive.FontSize.ml, 400, monospaced = false, serif = false)
        val holdToTalk = TypeStyle(Primitive.FontSize.ml, 600, monospaced = false, serif = false)
        /**
         * The same value as Primitive.FontSize.xxs, written as a literal, so editing xxs does not
         * move it.
         */
        val disclaimer = TypeStyle(11f, 400, monospaced = false, serif = false)

        /**
         * 19/600 from xl, which sits between headline (17) and title (22).
         */
        val markdownHeading2 = TypeStyle(Primitive.FontSize.xl, 600, monospaced = false, serif = false)
    }

    // ── Specs ────────────────────────────────────────────────────────────
    /** Account screen geometry. */
    object Account {
        const val captchaHeight = 240f
    }

    /** Brand mark and tile geometry. */
    object Brand {
        const val heroImageRatio = 0.62f
        const val heroMarkSize = 96f
        const val markSize = 44f
        const val tileRadius = 18f
        const val tileSize = 80f
    }

    object Message {
        // User bubble: max 76% of the cell's available width.
        const val userBubbleRadius = 22f
        const val userBubbleTailRadius = 5f
        /**
         * Worked example: with 400 of available width, the bubble is capped at 400 × 0.76 = 304.
         * If the 16 horizontal padding on each side sits inside that cap, 272 remains for text.
         */
        const val userBubbleMaxWidthRatio = 0.76f
        const val userBubblePaddingH = 16f
        const val userBubblePaddingV = 13f
        const val horizontalInset = 24f
        const val userCellTop = 12f          // Space4
        const val userCellBottom = 16f       // Space5
        const val assistantCellTop = 16f     // Space5
        const val assistantCellBottom = 8f   // Space3
        const val actionRowTopGap = 4f       // gap above the action row
        const val verticalGap = 24f          // Space7
        /** Spacing between action buttons. */
        const val actionSpacing = 6f
        const val actionButtonSize = 44f     // 44-pt touch target
        const val actionIconSize = 13f
        /** Step between the streaming reply dots. */
        const val dotStepMs = 400
        /** Attachment image grid tile size. */
        const val imageGridTileSize = 92f
        const val imageGridSpacing = 6f
        const val imageRadius = 16f
        const val imageBorderWidth = 0.5f
        /** Single-image size caps. */
        const val imageSingleMaxWidth = 220f
        const val imageSingleMaxHeight = 260f
        const val imageSingleMinSide = 72f
        // Banner on the user bubble.
        const val bannerBottom = 8f
        const val bannerTop = 12f
        const val bannerLineGap = 12f
        // Shimmer indicator.
        const val shimmerMinOpacity = 0.35f
        /**
         * An 800 ms shimmer period, exactly two dotStepMs steps. Opacity is meant to dip no lower
         * than shimmerMinOpacity, 0.35.
         */
        const val shimmerDurationMs = 800
        // Attachment chip on a sent user message.
        const val attachmentChipMaxWidth = 240f
        /**
         * Multiplies a font size to get a line height: at 17 it gives 17 × 1.53 = 26.01.
         */
        const val userLineHeightRatio = 1.53f
        /** Trailing inset of the user bubble within the cell. */
        const val userBubbleTrailingInset = 20f
    }

    object Composer {
        /**
         * The radius 26 is exactly half of minHeight 52, so a bar at minimum height has fully
         * rounded ends.
         */
        const val radius = 26f
        const val minHeight = 52f
        /**
         * A line count stored as a Float like its neighbours, so integer line APIs need toInt().
         */
        const val maxLines = 8f
        const val padding = 8f
        /**
         * 34 plus 8 of padding on each side is 50, just under minHeight 52.
         */
        const val buttonSize = 34f
    }

    object Button {
        const val height = 36f
        const val paddingH = 12f
        const val iconSize = 40f
        const val iconPointSize = 16f
        const val cardIconPointSize = 15f
        /**
         * Scales a glyph size to its box: iconPointSize 16 × 1.5 = 24 and cardIconPointSize 15 ×
         * 1.5 = 22.5.
         */
        const val symbolBoxScale = 1.5f

        /**
         * The same 0.35 as ChatList.disabledOpacity. ComposerBar uses 0.4 and ImportPage 0.5.
         */
        const val disabledOpacity = 0.35f
        const val fallbackBorderWidth = 0.5f
        const val fallbackShadowOpacity = 0.06f
        const val fallbackShadowBlur = 6f
        const val fallbackShadowOffsetY = 2f
    }

    /** Bottom sheet geometry. */
    object Sheet {
        /** Default parent scrim while a sheet is up. */
        const val scrimOpacity = 0.3f
        /** Dim over the card. */
        const val dimOpacity = 0.25f
        /**
         * Each ratio is a fraction between 0 and 1. Against an 800 height, full is 736, half 440,
         * medium 400 and minimum 480. minimumHeightRatio is larger than halfHeightRatio and
         * mediumHeightRatio, so the names don't order the values.
         */
        const val fullHeightRatio = 0.92f
        const val halfHeightRatio = 0.55f
        const val mediumHeightRatio = 0.5f
        const val minimumHeightRatio = 0.6f
        /**
         * The dismiss threshold (0.75) lies above the snap threshold (0.5).
         */
        const val dismissThresholdRatio = 0.75f
        const val snapThresholdRatio = 0.5f
    }

    /** Markdown geometry. */
    object Markdown {
        /**
         * With 17-size text, inline code comes out at 17 × 0.9 = 15.3.
         */
        const val inlineCodeScale = 0.9f
        /**
         * At 17, the line height is 17 × 1.65 = 28.05, taller than the user bubble's 1.53 ratio
         * gives.
         */
        const val lineHeightRatio = 1.65f
        const val citationBaselineShift = 2f
        const val paragraphSpacing = 20f   // paragraph margins
        const val listItemSpacing = 8f
        const val blockSpacing = 16f
        const val quoteIndent = 15f
        const val quoteBarWidth = 3f
        const val listIndent = 22f
        /** Nested-list indent per depth level. */
        const val listNestIndent = 20f
        /** 1px rule height. */
        const val ruleHeightPx = 1f
    }

    /** Math block geometry. */
    object MathBlock {
        const val displayExtra = 2f
        const val horizontalInset = 4f
        const val minHeight = 24f
    }

    object CodeBlock {
        /**
         * The same 14 as Radius.l, written as a literal.
         */
        const val radius = 14f
        const val headerHeight = 34f
        const val padding = 12f
        const val copyIconPointSize = 12f
    }

    /** Mermaid diagram geometry and timing. */
    object Mermaid {
        /**
         * initialHeight 180 lies between minContentHeight 20 and maxHeight 800. settleMs is an Int
         * millisecond delay.
         */
        const val initialHeight = 180f
        const val maxHeight = 800f
        const val minContentHeight = 20f
        const val settleMs = 400
    }

    object WhatsNew {
        /**
         * Through Tokens.Space and Radius, these resolve to pagePadding 24, heroPadding 16,
         * mockPadding 12, mockRadius 14, sectionGap 32 and rowGap 16.
         */
        const val pagePadding = Space.xl
        const val heroRadius = 24f
        const val heroPadding = Space.l
        const val markSize = 20f              // brand mark
        const val mockIconSize = 16f
        const val mockIconBox = 28f
        const val mockComposerHeight = 36f
        const val mockPadding = Space.m
        const val mockRadius = Radius.l       // mock messages
        const val sectionGap = Space.xxl
        const val rowGap = Space.l
        const val buttonHeight = 50f
    }

    /** Update dialog geometry. */
    object UpdateDialog {
        const val heroHeight = 160f
        /**
         * Radius.l resolves to 14.
         */
        const val heroRadius = Radius.l
        const val notesMaxHeightRatio = 0.6f   // fraction of screen height
    }

    /** Onboarding page geometry. */
    object Onboarding {
        const val buttonHeight = 50f
        const val featureIconSize = 36f
        const val fieldBorderWidth = 1f
        const val fieldHeight = 52f
    }

    /** Provider page geometry. */
    object ProviderPage {
        const val fieldHeight = 50f
        const val cardMinHeight = 128f
        const val listMaxHeightRatio = 0.62f
    }

    /** Import page geometry. */
    object ImportPage {
        /** Paste-field height. */
        const val fieldHeight = 50f
        const val buttonHeight = 50f
        const val archiveIconSize = 13f
        const val pasteIconSize = 18f
        const val disabledAlpha = 0.5f
    }

    /** Import guide geometry. */
    object ImportGuide {
        const val badgePaddingH = 8f
        const val badgePaddingV = 2f
        const val mockPadding = 12f
        const val mockRadius = 14f
        const val mockRowHeight = 40f
        /**
         * The mock toggle is 34 wide and 20 high.
         */
        const val mockToggleHeight = 20f
        const val mockToggleWidth = 34f
        const val sectionGap = 32f
        const val stepGap = 24f
        const val stepNumberSize = 22f
    }

    /** Project page geometry. */
    object ProjectPage {
        const val buttonHeight = 50f
        const val instructionsHeight = 160f
    }

    /** Attach-menu panel geometry. */
    object AttachPanel {
        const val sectionGap = 24f         // Space7
        const val thumbSize = 80f
        const val thumbRadius = 20f
        const val selectionSize = 22f
        const val selectionBorder = 1.5f
        const val selectionIconInset = 5f
        const val tileHeight = 76f
        const val tileRadius = 20f
        const val tileIconSize = 12f
        /**
         * An item count stored as a Float; convert it with toInt() before using it as a count.
         */
        const val recentLimit = 30f
    }

    // ── Composer-bar spec constants ──────────────────────────────────────
    object ComposerBar {
        const val chipIconSize = 12f       // attachment chip icon box
        /**
         * The same 240 as Message.attachmentChipMaxWidth, declared separately.
         */
        const val attachmentChipMaxWidth = 240f
        const val attachmentThumbnailSize = 80f
        const val removeBadgeSize = 22f
        const val removeGlyph = 10f

        const val safeAreaOverlap = 6f
        const val keyboardGlyph = 10f
        const val sendGlyph = 13f
        const val stopGlyph = 10f
        const val spinnerSize = 20f
        /**
         * Millisecond delays; the hold delay of 100 is a third of the text delay of 300.
         */
        const val textPressDelayMs = 300
        const val holdPressDelayMs = 100
        const val actionSpacing = 10f
        const val actionGlyph = 24f
        const val actionIcon = 14f
        const val actionRing = 32f
        const val actionStroke = 2f
        const val disabledOpacity = 0.4f
        const val disclaimerBottom = 4f
        const val disclaimerGap = 8f
        const val flashOpacity = 0.3f
        const val hairline = 0.5f
        const val scrimAlpha = 0.85f
    }

    /** Effort slider geometry. */
    object EffortSlider {
        const val bottomGap = 8f
        const val dotOnFillAlpha = 0.35f
        const val dotSize = 12f
        const val height = 72f
        /**
         * The same 1600 ms as TalkOverlay.breathDurationMs, as a separate literal.
         */
        const val idleDelayMs = 1600
        const val inset = 12f
        /**
         * A 40 knob centred in the 48 track leaves 4 above and below.
         */
        const val knobSize = 40f
        const val labelGap = 16f
        const val maxWidth = 340f
        const val ringWidth = 3f
        /**
         * A damping ratio below 1 gives a spring that overshoots slightly before settling; at 1 it
         * would settle without overshoot.
         */
        const val springDampingRatio = 0.82f
        const val trackHeight = 48f
    }

    /** Hold-to-talk overlay geometry. */
    object TalkOverlay {
        const val minBarHeight = 3f
        const val levelFloorDb = -50f      // dB floor for the level remap
        const val levelLiftRatio = 0.18f
        /** Breath cycle duration, in ms. */
        const val breathDurationMs = 1600
        /**
         * Gradient stop positions must rise and stay within 0 to 1: glowMinStop 0.18, glowMaxStop
         * 0.42, solidStop 0.62.
         */
        const val glowMinStop = 0.18f
        const val glowMaxStop = 0.42f
        const val edgeOpacity = 0.25f
        const val peakOpacity = 0.94f
        const val solidStop = 0.62f
        const val hintGap = 32f
    }

    /** Hold-to-talk recording button geometry. */
    object Talk {
        const val holdHeight = 44f
        const val cancelDistance = 80f
        /**
         * A count stored as a Float. With barWidth 3 and barGap 4, 41 bars span 41 × 3 + 40 × 4 =
         * 283.
         */
        const val barCount = 41f
        const val barWidth = 3f
        const val barGap = 4f            // step = width + gap = 7
        /**
         * Equal to holdHeight, so a full bar spans the hold button's height.
         */
        const val barMaxHeight = 44f
        const val overlayHeightRatio = 0.42f
    }

    /** Edge-blur geometry. */
    object EdgeBlur {
        const val blurRadius = 20f
    }

    // ── Specs ───────────────────────────────────────────────────────
    /** Thinking indicator geometry. */
    object Thinking {
        const val barWidth = 2f
    }

    object Chip {
        const val height = 32f
        const val paddingH = 12f
        /**
         * The same 999 as Radius.full, as a separate literal. Against height 32, any radius of 16
         * or more rounds the ends fully.
         */
        const val radius = 999f
    }

    /** Floating top toasts. */
    object Toast {
        const val topGap = 16f
        /**
         * Space.l and Space.s resolve to 16 and 8.
         */
        const val paddingH = Space.l
        const val paddingV = 12f
        const val iconGap = Space.s
        const val iconSize = 20f
    }

    /** Suggestion card geometry. */
    object SuggestionCard {
        const val width = 208f
        const val padding = 12f
        const val radius = 14f
    }

    /** History-card deck geometry. */
    object HistoryDeck {
        /**
         * At a width of 400, the card is 400 × 0.86 = 344, leaving 28 on each side when centred.
         */
        const val cardWidthRatio = 0.86f
        const val cardSpacing = 14f
        const val cardRadius = 18f
        const val cardPadding = 16f
        /**
         * A swipe can be judged by distance (72) or by speed (680). Both are plain Floats whose
         * units are set by the caller.
         */
        const val gestureThreshold = 72f
        const val gestureVelocity = 680f
        /**
         * Unlike the Int millisecond constants elsewhere, transitionDuration is a Float with no Ms
         * suffix. The damping of 0.86 is below 1.
         */
        const val transitionDuration = 0.36f
        const val transitionDamping = 0.86f
        const val minScale = 0.92f
        const val minAlpha = 0.8f
        const val shadowOpacity = 0.14f
        const val shadowRadius = 22f
        const val shadowOffsetY = 10f
        const val backdropScrimAlpha = 0.08f
        // Header.
        const val headerRadius = 16f
        const val controlSize = 40f
        const val headerGap = 6f
        const val listItemSpacing = 10f
        const val listSideInset = Space.l
        const val scrubberHeight = 44f
        const val scrubberPaddingH = 6f
        const val scrubberItemSize = 32f
        const val scrubberItemSpacing = 4f
        const val scrubberDotSize = 4f
        /**
         * The active scrubber item grows from 32 to 32 × 1.06 = 33.92.
         */
        const val scrubberActiveScale = 1.06f
        const val actionBarHeight = 40f
        const val gestureHintHeight = 30f
    }

    /** Code copy button feedback. */
    object CodeCopy {
        /**
         * 1_500 uses Kotlin's digit separator and equals 1500 ms.
         */
        const val revertDelayMs = 1_500
    }

    /** Table geometry. */
    object Table {
        /**
         * A width clamped with coerceIn(minColumn, maxColumn) stays within 80..240, so 50 becomes
         * 80 and 300 becomes 240.
         */
        const val minColumn = 80f
        const val maxColumn = 240f
        const val borderWidthPx = 1f
    }

    /** Lightbox geometry and gesture constants. */
    object Lightbox {
        const val controlSize = 40f
        const val controlInset = Space.l
        /**
         * Radius.full resolves to 999.
         */
        const val counterRadius = Radius.full
        const val counterPaddingV = 4f
        const val counterPaddingH = 12f
        /**
         * doubleTapZoom 2.5 stays under maxZoom 4. Dismissal offers a distance (120) and a
         * velocity (900) alternative, with dismissDuration a Float like HistoryDeck's.
         */
        const val doubleTapZoom = 2.5f
        const val maxZoom = 4f
        const val dismissDistance = 120f
        const val dismissVelocity = 900f
        const val dismissDuration = 0.22f
        /** Gap between pages. */
        const val pageSpacing = 16f
    }

    /** Settings list geometry. */
    object SettingsList {
        const val authorAvatar = 56f
        const val bottomPadding = 80f
        const val cardBorder = 0.5f
        const val cardInset = 16f
        const val cardRadius = 24f
        const val chevronSize = 13f
        const val closeButtonSize = 44f
        const val closeIconSize = 17f
        const val closeTrailing = 20f
        const val iconSize = 15f
        const val iconSlotWidth = 20f
        const val pressedAlpha = 0.5f
        const val profileLinkSize = 32f
        const val profileLinkSpacing = 16f
        const val rowHeight = 52f
        const val rowPadding = 16f
        const val sectionHeaderBottom = 8f
        const val sectionHeaderInset = 32f
        const val sectionSpacing = 32f
        const val textLeading = 50f
        const val titleBarHeight = 44f
        const val titleBarTop = 20f
    }

    /** Sidebar geometry. */
    object Sidebar {
        const val maxWidth = 340f
        const val rowHeight = 44f
        /**
         * With widthRatio 0.82, a width of 400 gives 328, under maxWidth 340. From about 415
         * upward (340 / 0.82 ≈ 414.6) the ratio alone would exceed 340, so taking the smaller of
         * the two holds it at 340.
         */
        const val widthRatio = 0.82f
    }

    /** Sidebar list geometry. */
    object SidebarList {
        const val bottomBarHeight = 52f
        const val closeButtonSize = 44f
        const val headerHeight = 44f
        const val horizontalInset = 22f
        const val iconSize = 17f
        const val pinIconSize = 11f
        const val rowHeight = 46f
        const val searchHeight = 38f
        const val sectionHeaderBottom = 6f
        const val sectionHeaderTop = 22f
        const val selectionCircleSize = 20f
        const val selectionGap = 11f
        const val settingsButtonSize = 36f
        const val topButtonIcon = 15f
        const val topButtonSize = 34f
    }

    /** Chat list geometry and timing. */
    object ChatList {
        /**
         * 33 ms per frame is about 30 frames per second (1000 / 33 ≈ 30.3).
         */
        const val frameIntervalMs = 33

        const val emptyGreetingLineHeightRatio = 1.2f
        const val assistantLineHeightRatio = 1.35f
        const val toolIconPointSize = 12f
        const val closeIconPointSize = 16f
        const val disabledOpacity = 0.35f

        // Jump-to-live pill.
        const val reachedBottomDistance = 24f
        const val jumpIconPointSize = 14f

        // Edit sheet.
        const val sheetHeightRatio = 0.78f
        const val sheetDimOpacity = 0.35f
        const val grabberWidth = 36f
        const val editMinLines = 6f
        const val editPaddingH = 10f
        /**
         * Space.m resolves to 12.
         */
        const val editPaddingV = Space.m
        const val editDimOpacity = 0.3f

        // Top chrome.
        const val topBarHeight = 44f
        /**
         * The title bar is 4 taller than topBarHeight (48 versus 44).
         */
        const val titleBarHeight = 48f
        const val modelPillMinWidth = 80f
        const val menuWidth = 300f
        const val menuMinHeight = 120f

        /** How long the v4 warning stays visible. */
        const val v4WarningDurationMs = 3200

        /** Grace period after the app goes to the background. */
        const val backgroundGraceMs = 30_000
    }
}
