/*
 * Shows one card per provider preset inside the shared sheet scaffold. Tapping a card creates a
 * provider through the data source and, once that suspending call returns, pushes the detail sheet
 * for the new profile. The data source is looked up on each use: the injected field if it is set,
 * otherwise the application's. A storage IOException shows an alert and leaves this list on
 * screen.
 */
package app.harp.settings.providers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.harp.harpApplication
import app.harp.designsystem.HarpButton
import app.harp.designsystem.Icon
import app.harp.designsystem.L10n
import app.harp.enginecore.ProviderPreset
import app.harp.enginecore.ProviderPresets
import app.harp.settings.grouped.HarpAlertDialog
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Lists the provider presets; picking one creates a provider from it and opens its detail sheet.
 */
class ProviderAddFragment : Fragment() {
    /**
     * When non-null, this replaces the application's data source for every later access. It must
     * therefore be set before create runs.
     */
    internal var injectedDataSource: ProviderSettingsDataSource? = null

    private val dataSource: ProviderSettingsDataSource
        get() = injectedDataSource ?: requireContext().harpApplication.providerSettings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Closing pops the fragment manager's top back stack entry.
        val scaffold = ProviderSheetScaffold(context, L10n.providerAdd(context)) {
            parentFragmentManager.popBackStack()
        }

        scaffold.content.addView(providerSectionHeader(context, L10n.providerPresets(context)))
        val cards = ProviderPresets.all.map { preset ->
            val name = presetName(context, preset)
            val subtitle = presetSubtitle(context, preset)
            // The preset whose id is "custom" gets a plus icon, and every other preset gets a
            // globe icon.
            HarpButton.makeCard(
                context,
                name,
                subtitle,
                if (preset.id == "custom") Icon.Plus else Icon.Globe,
                2,
            ) { create(preset) }
        }
        scaffold.content.addView(providerGrid(context, cards), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        scaffold.content.addView(
            providerFootnote(context, L10n.providerAddFooter(context)).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // The footnote has no bottom margin because the scaffold's content padding
                    // already supplies the space below it.
                    topMargin = dp(context, 16f); marginStart = dp(context, 16f); marginEnd = dp(context, 16f)
                }
            },
        )
        return scaffold.root
    }

    private fun create(preset: ProviderPreset) {
        val context = requireContext()
        val name = presetName(context, preset)
        // The coroutine is tied to the view lifecycle. If the view is destroyed while
        // createProvider is suspended, the coroutine is cancelled and neither the dialog nor the
        // navigation follows.
        viewLifecycleOwner.lifecycleScope.launch {
            val profile = try {
                dataSource.createProvider(preset, name)
            } catch (e: IOException) {
                // Fail-loud: surface the real cause instead of aborting silently.
                HarpAlertDialog(
                    context,
                    null,
                    L10n.providerStorageFailed(context, e.message.orEmpty()),
                    L10n.commonOk(context),
                ).show()
                return@launch
            }
            // Adds the detail sheet on top of the activity content rather than replacing this
            // sheet. The tag and back stack name are built from the id, e.g. provider.detail.p1,
            // so pressing back returns to this list.
            parentFragmentManager.beginTransaction()
                .add(
                    android.R.id.content,
                    ProviderDetailFragment.newInstance(profile.id),
                    "provider.detail.${profile.id}",
                )
                .addToBackStack("provider.detail.${profile.id}")
                .commit()
        }
    }
}
