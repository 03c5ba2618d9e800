/*
 * Builds a full-screen, edge-to-edge sheet that lists the WhatsNew notes and reports dismissal
 * through onContinue. The constructor builds everything at once. A padded body holds an eyebrow,
 * headline, lead, artwork hero, the notes with rules between them, and a sign-off. That body sits
 * in a ScrollView, which shares a vertical sheet with a Continue button pinned below it. The
 * window is then sized to the full screen with transparent system bars, and the system-bar insets
 * become the sheet's padding. Both the button and a cancel, such as Back, call onContinue, while
 * taps outside do nothing.
 */
package app.harp.update

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.harp.android.R
import app.harp.designsystem.HarpButton
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpMarkView
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.designsystem.resolve

/**
 * Full-screen What's New sheet: editorial headline, artwork hero, notes divided by hairlines,
 * a sign-off, and one Continue button, built from token-bound design-system views.
 */
public class WhatsNewDialog(
    context: Context,
    onContinue: () -> Unit,
) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * Android only accepts window features before any content is added, so this must stay ahead of
     * setContentView below.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The 24dp side padding and 32dp top and bottom padding live here inside the scrolling
        // area. The sheet's own padding is left free for the insets.
        val body =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val pad = dp(24f)
                setPadding(pad, dp(32f), pad, dp(32f))

                addView(text(L10n.whatsNewEyebrow(context), Tokens.Font.eyebrow, Tokens.Color.textSecondary))
                addView(
                    text(L10n.whatsNewHeadline(context), Tokens.Font.editorialHeadline, Tokens.Color.textPrimary)
                        .apply { id = R.id.whats_new_title },
                    fullWidth(topDp = 8f),
                )
                addView(
                    text(L10n.whatsNewLead(context), Tokens.Font.body, Tokens.Color.textSecondary),
                    fullWidth(topDp = 12f),
                )
                addView(hero(), fullWidth(topDp = 32f))
                addView(text(L10n.whatsNewMore(context), Tokens.Font.eyebrow, Tokens.Color.textSecondary), fullWidth(topDp = 32f))

                // A 1px hairline goes only before notes after the first, so three notes get two
                // rules. The first note gets a 12dp top margin under the "more" label. Each later
                // note gets 16dp below its rule, which itself sits 16dp under the previous note.
                WhatsNew.notes.forEachIndexed { index, note ->
                    if (index > 0) {
                        val rule = View(context)
                        rule.setBackgroundColor(Tokens.Color.separatorHairline.resolve(context))
                        addView(rule, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { topMargin = dp(16f) })
                    }
                    addView(note(note), fullWidth(topDp = if (index == 0) 12f else 16f))
                }
                addView(signOff(), fullWidth(topDp = 32f))
            }
        val scroll =
            ScrollView(context).apply {
                // The ScrollView takes the remaining height and the button is added after it, so a
                // long body scrolls while Continue stays visible at the bottom.
                isVerticalScrollBarEnabled = false
                addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            }
        // The button is 50dp tall with 24dp side margins. Clicking it only calls onContinue; this
        // class does not dismiss the dialog on click.
        val button =
            HarpButton.make(context, L10n.whatsNewContinue(context), kind = HarpButtonKind.Prominent) { onContinue() }
                .apply { id = R.id.whats_new_continue }
        val sheet =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Tokens.Color.bgPrimary.resolve(context))
                // Content padding lives inside the ScrollView; this layout's own padding is owned by
                // the inset listener below, which overwrites it.
                addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(
                    button,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50f)).apply {
                        setMargins(dp(24f), dp(8f), dp(24f), dp(16f))
                    },
                )
                // The decor no longer fits system windows (see below), so without this padding the
                // scroll content and button would draw under the status and navigation bars. The
                // insets are returned as they are, not consumed.
                ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    insets
                }
            }
        setContentView(sheet, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Edge-to-edge: the window draws behind the status/nav bars (insets pad the content above).
        // System bar icons are inverted against the page background so they stay legible in both
        // light and dark mode.
        window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Tokens.Color.bgPrimary.resolve(context)))
            // On the framework, this flag is required for the window to paint its own bar
            // backgrounds, so the transparent colors set next take effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            w.statusBarColor = Color.TRANSPARENT
            @Suppress("DEPRECATION")
            w.navigationBarColor = Color.TRANSPARENT
            // setLayout runs after setContentView so the window fills the screen instead of
            // wrapping the sheet.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            WindowCompat.setDecorFitsSystemWindows(w, false)
            // The check masks uiMode down to its night bits. "Light" bar appearance means dark
            // icons, so the icons are dark when not in night mode and light when in it.
            val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            WindowCompat.getInsetsController(w, w.decorView).apply {
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
        // With outside taps ignored, the dialog can close only through the button or a cancel. The
        // cancel listener routes Back to the same onContinue callback, so every exit reports.
        setCanceledOnTouchOutside(false)
        setOnCancelListener { onContinue() }
    }

    /**
     * The hero is a 16dp-padded card with a top-left to bottom-right gradient and 24dp corners. It
     * stacks the artwork, its disclosure, a title and a body.
     */
    private fun hero(): View {
        val hero =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val pad = dp(16f)
                setPadding(pad, pad, pad, pad)
                background =
                    GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(Tokens.Color.whatsNewGlowStart.resolve(context), Tokens.Color.whatsNewGlowEnd.resolve(context)),
                    ).apply { cornerRadius = dp(24f).toFloat() }
            }
        hero.addView(heroArtwork(), fullWidth(topDp = 0f))
        hero.addView(text(L10n.whatsNewArtworkDisclosure(hero.context), Tokens.Font.disclaimer, Tokens.Color.textSecondary), fullWidth(topDp = 8f))
        hero.addView(text(L10n.whatsNewHeroTitle(hero.context), Tokens.Font.headline, Tokens.Color.textPrimary), fullWidth(topDp = 16f))
        hero.addView(text(L10n.whatsNewHeroBody(hero.context), Tokens.Font.callout, Tokens.Color.textSecondary), fullWidth(topDp = 2f))
        return hero
    }

    private fun heroArtwork(): ImageView =
        ImageView(context).apply {
            id = R.id.whats_new_hero
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Together with the full-width params, the image's height follows its aspect ratio, so
            // the card never leaves empty bands around the image.
            adjustViewBounds = true
            setImageResource(R.drawable.whats_new_hero)
            background =
                GradientDrawable().apply {
                    cornerRadius = dp(14f).toFloat()
                    setColor(Tokens.Color.brandTile.resolve(context))
                    // dp(0.5f) rounds to 0 on screens below density 1, for example 0.75 gives
                    // 0.875, which truncates to 0. The coerce keeps the stroke at least 1px.
                    setStroke(dp(0.5f).coerceAtLeast(1), Tokens.Color.borderSubtle.resolve(context))
                }
            // The GradientDrawable background provides the outline, so the bitmap is clipped to
            // the 14dp rounded corners.
            clipToOutline = true
            // The artwork is skipped by screen readers. The disclosure text added right after it
            // is still read.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private fun note(note: WhatsNew.Note): TextView {
        val title = note.title(context)
        val spacer = if (title.endsWith('\u3002')) "" else " "
        val copy = SpannableStringBuilder(title).append(spacer).append(note.body(context))
        // Both spans cover only the title's range. The title is bold in primary color, while the
        // body keeps the secondary color set on the view. For example, a title "Hi" and body
        // "there" give bold chars 0–2 of "Hi there".
        copy.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        copy.setSpan(ForegroundColorSpan(Tokens.Color.textPrimary.resolve(context)), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return TextView(context).apply {
            setText(copy)
            applyHarpType(Tokens.Font.callout)
            setTextColor(Tokens.Color.textSecondary.resolve(context))
        }
    }

    private fun signOff(): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val size = dp(20f)
            val mark = HarpMarkView(context).apply { setColor(Tokens.Color.textPrimary) }
            addView(mark, LinearLayout.LayoutParams(size, size))
            // The text gets zero width with weight 1, so it fills the row after the 20dp mark and
            // an 8dp gap, and it wraps rather than pushing past the edge.
            addView(
                text(L10n.whatsNewThanks(context), Tokens.Font.footnote, Tokens.Color.textSecondary),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8f) },
            )
        }

    private fun text(value: String, style: Tokens.TypeStyle, color: Tokens.SemanticColor): TextView =
        TextView(context).apply {
            text = value
            applyHarpType(style)
            setTextColor(color.resolve(context))
        }

    private fun fullWidth(topDp: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(topDp)
        }

    /**
     * The +0.5 rounds to the nearest pixel before truncating. At density 2.75, 24dp gives 66.0 +
     * 0.5, which truncates to 66px. At 1.5, 0.5dp gives 0.75 + 0.5, which truncates to 1px.
     */
    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
