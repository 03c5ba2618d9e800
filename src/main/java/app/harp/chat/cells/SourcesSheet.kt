package app.harp.chat.cells

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.harp.android.R
import app.harp.designsystem.GlassSurfaceView
import app.harp.designsystem.HarpButtonKind
import app.harp.designsystem.HarpButtonSpec
import app.harp.designsystem.L10n
import app.harp.designsystem.Tokens
import app.harp.designsystem.applyHarpType
import app.harp.domain.SearchResult

/**
 * The sources sheet: a "Sources" glass panel listing a message's web sources, scrolled to the
 * tapped row; each row opens its URL via [onOpenURL] when set, externally otherwise. Rendered in
 * the shared sheet chrome ([HarpSheetFragment]).
 */
class SourcesSheet : HarpSheetFragment() {
    companion object {
        /** Build a sheet showing [results] with the source at [highlightURL] scrolled into view. */
        fun newInstance(
            results: List<SearchResult>,
            highlightURL: String?,
        ): SourcesSheet =
            SourcesSheet().apply {
                // Only the registry id goes into the arguments. The results live in SheetPayloads
                // under that id, and a recreated fragment finds them again through it.
                arguments =
                    Bundle().apply { putString(ARG_ID, SheetPayloads.putSources(results, highlightURL)) }
            }

        private const val ARG_ID = "payload"
    }

    /**
     * When set, row taps route through this callback; when null, rows open externally.
     */
    internal var onOpenURL: ((String) -> Unit)? = null

    private var results: List<SearchResult> = emptyList()
    private var highlightURL: String? = null
    private lateinit var recycler: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private var scrolledToHighlight = false

    override fun getSheetBackgroundColor(): Tokens.SemanticColor = Tokens.Color.bgSecondary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the registry has no entry for this id, the sheet dismisses itself and results stay
        // empty, so an empty list is rendered until it closes.
        val payload =
            SheetPayloads.sources(payloadId) ?: run {
                dismissAllowingStateLoss()
                return
            }
        results = payload.results
        highlightURL = payload.highlightURL
    }

    override fun createContentView(context: Context): View {
        val root =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    titleBar(context),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dpCell(44f)),
                )
            }

        // The glass panel fills the remaining height, inset from the sheet edges.
        val panel = GlassSurfaceView(context, radiusDp = 20f)
        recycler =
            RecyclerView(context).apply {
                id = R.id.chat_cells_sources_list
                // The layout manager is kept so onStart can scroll without casting
                // recycler.layoutManager.
                layoutManager = LinearLayoutManager(context).also { this@SourcesSheet.layoutManager = it }
                adapter =
                    SourcesAdapter(
                        context,
                        results,
                        highlightURL,
                    ) { url -> onOpenURL?.invoke(url) ?: openExternally(context, url) }
                addItemDecoration(SourcesAdapter.Separator(context))
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        panel.contentView.addView(recycler, ViewGroup.LayoutParams(-1, -1))
        root.addView(
            panel,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                marginStart = context.dpCell(16f)
                marginEnd = context.dpCell(16f)
                topMargin = context.dpCell(8f)
                bottomMargin = context.dpCell(16f)
            },
        )
        return root
    }

    override fun onStart() {
        super.onStart()
        // Place the tapped row near the vertical center, once the list has been laid out.
        val target = results.indexOfFirst { it.url == highlightURL }
        // No row matches when highlightURL is null or absent from the results, and then nothing
        // scrolls. The scroll happens on the first start only, so later starts keep the user's position.
        if (target < 0 || scrolledToHighlight) return
        scrolledToHighlight = true
        val scrollToCenter = {
            layoutManager.scrollToPositionWithOffset(target, recycler.height / 3)
            // Refine to true center once the row is measured.
            recycler.post {
                val row = recycler.findViewHolderForAdapterPosition(target)?.itemView
                if (row != null) {
                    // For example, a 600px list and a 90px row give an offset of 255, centering
                    // the row.
                    layoutManager.scrollToPositionWithOffset(target, (recycler.height - row.height) / 2)
                }
            }
        }
        // onStart can run before the first layout, while the recycler height is still zero. In
        // that case scrolling waits for one layout pass, and the listener removes itself so it
        // fires only once.
        if (!recycler.isLaidOut || recycler.isLayoutRequested) {
            recycler.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        scrollToCenter()
                    }
                },
            )
        } else {
            scrollToCenter()
        }
    }

    private fun titleBar(context: Context): View =
        FrameLayout(context).apply {
            // Centered title with the Done button pinned trailing.
            addView(
                AppCompatTextView(context).apply {
                    id = R.id.chat_cells_sources_title
                    text = L10n.messageSources(context)
                    applyHarpType(Tokens.Font.headline)
                    setTextColor(context.colorOf(Tokens.Color.textPrimary))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    ViewCompat.setAccessibilityHeading(this, true)
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ).apply {
                    // Equal 56dp margins on both sides keep the title clear of the trailing Done
                    // button and still truly centered.
                    marginStart = context.dpCell(56f)
                    marginEnd = context.dpCell(56f)
                },
            )
            addView(
                tunedHarpButton(
                    context,
                    HarpButtonSpec(
                        kind = HarpButtonKind.Plain,
                        title = L10n.commonDone(context),
                        cornerRadiusDp = 16f,
                    ),
                ) { button ->
                    button.setPadding(
                        context.dpCell(8f),
                        context.dpCell(8f),
                        context.dpCell(8f),
                        context.dpCell(8f),
                    )
                    button.gravity = Gravity.CENTER
                    button.tintTitle(context.colorOf(Tokens.Color.tint))
                    button.titleView().applyHarpType(Tokens.Font.body)
                }.also { done ->
                    done.id = R.id.chat_cells_sources_done
                    done.setOnClickListener { dismiss() }
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    context.dpCell(44f),
                    Gravity.CENTER_VERTICAL or Gravity.END,
                ).apply { marginEnd = context.dpCell(4f) },
            )
        }

    override fun onDestroy() {
        // Drop the registry payload once the sheet is gone for good, not on mere rotation.
        if (isRemoving()) SheetPayloads.remove(payloadId)
        super.onDestroy()
    }

    /**
     * Throws if the arguments lack the id. newInstance always sets it.
     */
    private val payloadId: String get() = requireArguments().getString(ARG_ID)!!
}
