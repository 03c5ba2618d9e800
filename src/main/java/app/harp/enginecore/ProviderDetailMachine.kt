/*
 * Holds one provider's edit draft and answers each screen event with the next state and an ordered
 * list of storage effects. Text fields change only the draft buffers. A commit event then compares
 * the normalised buffer with the saved profile and emits SaveProfile only when the two differ. Key
 * and connection changes go through withKeys and withConnection, which stamp updatedAt and may
 * reset model availability. Removal is two-step: Removing waits for Removed or StorageFailed, and
 * Closed ignores every later event.
 */
package app.harp.enginecore

import app.harp.providerkit.AuthHeaderType
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.CustomProviderProfile
import app.harp.providerkit.ModelAvailability
import app.harp.providerkit.ProviderConnection
import app.harp.providerkit.ProviderKey
import app.harp.providerkit.ProviderProtocol
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * The edit screen for one provider. [initial] opens with the provider's saved
 * config; the screen commits one [Event] per user action and the machine answers
 * with the persistence [Effect]s that keep storage in step.
 *
 * Preset-backed providers have a read-only connection (endpoint and protocol);
 * the display name and keys stay editable.
 *
 * Changing the active key or the connection clears the model availability
 * caches in [withKeys] / [withConnection].
 */
object ProviderDetailMachine : StateMachine<ProviderDetailMachine.State, ProviderDetailMachine.Event, ProviderDetailMachine.Effect> {
    /**
     * name and baseUrl are text-field buffers, and profile holds the saved values. The two differ
     * between a Changed event and its matching Committed event. advanced is a view flag that is
     * never written into the profile.
     */
    data class Draft(
        val profile: CustomProviderProfile,
        val keys: List<ProviderKey>,
        val name: String,
        val baseUrl: String,
        val advanced: Boolean = false,
    ) {
        /** Preset-backed providers have a read-only connection. */
        val connectionLocked: Boolean
            get() = profile.presetId != null

        /**
         * True only while there are no keys and the profile has not been saved since it was
         * created. Every save in this machine stamps updatedAt with the event's now, so any saved
         * change clears this, unless now equals createdAt.
         */
        val untouched: Boolean
            get() = keys.isEmpty() && profile.updatedAt == profile.createdAt

        /** The first enabled key. */
        val enabledKey: ProviderKey?
            get() = keys.firstOrNull { it.enabled }

        /**
         * Reads the saved connection's baseUrl, not the baseUrl buffer, so an uncommitted URL edit
         * neither enables nor disables fetching.
         */
        val canFetchModels: Boolean
            get() = profile.connection.baseUrl.isNotBlank() && enabledKey != null

        // Only the profile id and the key count are shown, never the keys themselves.
        override fun toString(): String =
            "Draft(profile=${profile.id}, keys=${keys.size}, name=$name, baseUrl=$baseUrl, advanced=$advanced)"
    }

    /**
     * Removing keeps the draft so that a failed delete can return to Editing with nothing lost.
     * Closed is terminal.
     */
    sealed interface State {
        data class Editing(val draft: Draft) : State
        data class Removing(val draft: Draft) : State
        data object Closed : State
    }

    /**
     * Only the Changed events and AdvancedToggled omit now. Every other event that writes the
     * profile carries now, which becomes updatedAt.
     */
    sealed interface Event {
        data class NameChanged(val name: String) : Event
        data class NameCommitted(val now: Long) : Event
        data class BaseUrlChanged(val baseUrl: String) : Event
        data class BaseUrlCommitted(val now: Long) : Event
        data class EnabledChanged(val enabled: Boolean, val now: Long) : Event
        data class ProtocolSelected(val protocol: ProviderProtocol, val now: Long) : Event
        data class AuthSelected(val authHeader: AuthHeaderType, val now: Long) : Event
        data object AdvancedToggled : Event

        /** Replaces the draft with a fresh profile and key list. */
        data class Reloaded(
            val profile: CustomProviderProfile,
            val keys: List<ProviderKey>,
        ) : Event

        /** A key was added or edited. */
        data class KeySaved(val key: ProviderKey, val now: Long) : Event
        /**
         * id must match a key in the draft; an unknown id yields Invalid.
         */
        data class KeyToggled(val id: String, val enabled: Boolean, val now: Long) : Event
        data class KeyDeleted(val id: String, val now: Long) : Event
        data class ModelsChanged(
            val models: List<CustomModelConfig>,
            val defaultModelId: String?,
            val now: Long,
        ) : Event

        data object RemoveRequested : Event
        data object Removed : Event

        /** Leaving the screen. */
        data object Dismissed : Event
        /**
         * Accepted in both Editing and Removing. Either way it leads back to Editing with the same
         * draft and a ShowError; nothing is retried.
         */
        data class StorageFailed(val message: String) : Event
    }

    /**
     * Every list that contains SaveProfile also has NotifyChanged after it. The key events put
     * SaveKeys between the two.
     */
    sealed interface Effect {
        data class SaveProfile(val profile: CustomProviderProfile) : Effect
        data class SaveKeys(val providerId: String, val keys: List<ProviderKey>) : Effect
        data class DeleteProvider(val providerId: String) : Effect
        data object NotifyChanged : Effect
        data class ShowError(val message: String) : Effect

        /** First key and empty profile: open fetch-models right away. */
        data object OpenModelFetch : Effect

        /** Enabling a key while another is already on. */
        data object ShowSingleKeyWarning : Effect
        /**
         * Emitted on a plain dismissal, or after Removed together with NotifyChanged.
         */
        data object Close : Effect
    }

    /**
     * The buffers start from the saved name and baseUrl, and advanced starts false.
     */
    fun initial(profile: CustomProviderProfile, keys: List<ProviderKey>): State =
        State.Editing(Draft(profile = profile, keys = keys, name = profile.name, baseUrl = profile.connection.baseUrl))

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        return when (state) {
            // Closed is terminal, so late storage results or removal answers are dropped here.
            State.Closed -> Transition.Ignore
            is State.Removing -> when (event) {
                Event.Removed -> Transition.Move(
                    state = State.Closed,
                    effects = listOf(Effect.NotifyChanged, Effect.Close),
                )

                is Event.StorageFailed -> Transition.Move(
                    state = State.Editing(state.draft),
                    effects = listOf(Effect.ShowError(event.message)),
                )

                // Dismissal while removing waits for the removal result.
                Event.Dismissed -> Transition.Ignore
                else -> Transition.Invalid("ProviderDetail: only removal results are accepted while removing")
            }

            is State.Editing -> editing(state.draft, event)
        }
    }

    private fun editing(draft: Draft, event: Event): Transition<State, Effect> {
        return when (event) {
            is Event.NameChanged -> Transition.Move(State.Editing(draft.copy(name = event.name)))

            is Event.NameCommitted -> {
                // Example: a buffer of "  Foo " with a saved name of "Foo" takes the equal branch.
                // The buffer becomes "Foo" and nothing is saved.
                val name = draft.name.trim()
                when {
                    // A blank name is never saved; the buffer just reverts to the saved name.
                    name.isEmpty() -> Transition.Move(State.Editing(draft.copy(name = draft.profile.name)))

                    name == draft.profile.name -> Transition.Move(State.Editing(draft.copy(name = name)))

                    else -> {
                        val profile = draft.profile.copy(name = name, updatedAt = event.now)
                        Transition.Move(
                            state = State.Editing(draft.copy(profile = profile, name = name)),
                            effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                        )
                    }
                }
            }

            // The connection is read-only for presets.
            is Event.BaseUrlChanged -> when {
                // Presets reject even buffer edits, so the buffer can never differ from the saved
                // URL.
                draft.connectionLocked -> Transition.Invalid("ProviderDetail: preset connections are read-only")
                else -> Transition.Move(State.Editing(draft.copy(baseUrl = event.baseUrl)))
            }

            is Event.BaseUrlCommitted -> when {
                draft.connectionLocked -> Transition.Invalid("ProviderDetail: preset connections are read-only")

                else -> {
                    val baseUrl = draft.baseUrl.trim().trimEnd('/')
                    if (baseUrl == draft.profile.connection.baseUrl) {
                        Transition.Move(State.Editing(draft.copy(baseUrl = baseUrl)))
                    } else {
                        // Only a real URL change reaches withConnection, so availability is reset
                        // only then.
                        val profile = draft.profile
                            .withConnection(draft.profile.connection.copy(baseUrl = baseUrl), event.now)
                        Transition.Move(
                            state = State.Editing(draft.copy(profile = profile, baseUrl = baseUrl)),
                            effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                        )
                    }
                }
            }

            is Event.EnabledChanged -> {
                // No equality check here: setting the same value still stamps updatedAt and saves.
                val profile = draft.profile.copy(enabled = event.enabled, updatedAt = event.now)
                Transition.Move(
                    state = State.Editing(draft.copy(profile = profile)),
                    effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                )
            }

            is Event.ProtocolSelected -> when {
                draft.connectionLocked -> Transition.Invalid("ProviderDetail: preset protocols are read-only")

                else -> when (event.protocol) {
                    // Picking the current protocol leaves the draft as is and skips
                    // withConnection, so cached availability survives.
                    draft.profile.connection.protocol -> Transition.Move(State.Editing(draft))

                    else -> {
                        val profile = draft.profile
                            .withConnection(draft.profile.connection.copy(protocol = event.protocol), event.now)
                        Transition.Move(
                            state = State.Editing(draft.copy(profile = profile)),
                            effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                        )
                    }
                }
            }

            is Event.AuthSelected -> when (event.authHeader) {
                // Unlike protocol and base URL, the auth header has no connectionLocked check.
                // Picking the current header is a no-op.
                draft.profile.connection.authHeader -> Transition.Move(State.Editing(draft))

                else -> {
                    val profile = draft.profile
                        .withConnection(draft.profile.connection.copy(authHeader = event.authHeader), event.now)
                    Transition.Move(
                        state = State.Editing(draft.copy(profile = profile)),
                        effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                    )
                }
            }

            // Flips only the draft flag; nothing is saved.
            Event.AdvancedToggled -> Transition.Move(State.Editing(draft.copy(advanced = !draft.advanced)))

            is Event.Reloaded -> Transition.Move(
                State.Editing(
                    draft.copy(
                        profile = event.profile,
                        keys = event.keys,
                        name = event.profile.name,
                        baseUrl = event.profile.connection.baseUrl,
                    ),
                ),
            )

            is Event.KeySaved -> {
                // Example: with keys A (on) and B (off), saving a new key C finds A enabled, so C
                // is stored off. Re-saving A ignores A itself, so A keeps the enabled flag it was
                // saved with. A new key with no other key on is forced on.
                val existing = draft.keys.find { it.id == event.key.id }
                val first = draft.keys.isEmpty()
                val otherEnabled = draft.keys.any { it.enabled && it.id != event.key.id }
                // At most one key is on; a new key is enabled when no other is.
                val key = event.key.copy(
                    enabled = when {
                        otherEnabled -> false
                        existing != null -> event.key.enabled
                        else -> true
                    },
                )
                // An existing id is replaced in place, keeping the list order; a new id is
                // appended at the end.
                val keys = when (existing) {
                    null -> draft.keys + key
                    else -> draft.keys.map { if (it.id == key.id) key else it }
                }
                // previous is the enabled key from before this edit, so withKeys can tell whether
                // the active key changed.
                val profile = draft.profile.withKeys(keys, event.now, previous = draft.enabledKey)
                val effects = buildList {
                    add(Effect.SaveProfile(profile))
                    add(Effect.SaveKeys(profile.id, keys))
                    add(Effect.NotifyChanged)
                    // first refers to the key list before this save, so the prompt appears only
                    // for the very first key, and only if no models are configured.
                    if (first && profile.models.isEmpty()) add(Effect.OpenModelFetch)
                }
                Transition.Move(State.Editing(draft.copy(profile = profile, keys = keys)), effects)
            }

            is Event.KeyToggled -> {
                val key = draft.keys.find { it.id == event.id }
                    ?: return Transition.Invalid("ProviderDetail: unknown key ${event.id}")

                when {
                    // Turning a key on while another is on changes nothing and only warns. Turning
                    // a key off, or turning one on when none is on, always passes and saves, even
                    // if the flag is unchanged.
                    event.enabled && draft.keys.any { it !== key && it.enabled } -> {
                        Transition.Move(State.Editing(draft), listOf(Effect.ShowSingleKeyWarning))
                    }

                    else -> {
                        val keys = draft.keys.map { if (it.id == key.id) it.copy(enabled = event.enabled) else it }
                        val profile = draft.profile.withKeys(keys, event.now, previous = draft.enabledKey)
                        Transition.Move(
                            state = State.Editing(draft.copy(profile = profile, keys = keys)),
                            effects = listOf(
                                Effect.SaveProfile(profile),
                                Effect.SaveKeys(profile.id, keys),
                                Effect.NotifyChanged,
                            ),
                        )
                    }
                }
            }

            is Event.KeyDeleted -> run keys@{
                // An unknown id is rejected before anything is saved. Deleting the enabled key
                // leaves no enabled key, so withKeys resets availability.
                if (draft.keys.none { it.id == event.id }) {
                    return@keys Transition.Invalid("ProviderDetail: unknown key ${event.id}")
                }
                val keys = draft.keys.filter { it.id != event.id }
                val profile = draft.profile.withKeys(keys, event.now, previous = draft.enabledKey)
                Transition.Move(
                    state = State.Editing(draft.copy(profile = profile, keys = keys)),
                    effects = listOf(
                        Effect.SaveProfile(profile),
                        Effect.SaveKeys(profile.id, keys),
                        Effect.NotifyChanged,
                    ),
                )
            }

            is Event.ModelsChanged -> {
                // The model list and default id replace the saved ones wholesale. No availability
                // reset happens here.
                val profile = draft.profile.copy(
                    models = event.models,
                    defaultModelId = event.defaultModelId,
                    updatedAt = event.now,
                )
                Transition.Move(
                    state = State.Editing(draft.copy(profile = profile)),
                    effects = listOf(Effect.SaveProfile(profile), Effect.NotifyChanged),
                )
            }

            // The draft moves into Removing as is, ready to be restored if StorageFailed arrives.
            Event.RemoveRequested -> Transition.Move(
                state = State.Removing(draft),
                effects = listOf(Effect.DeleteProvider(draft.profile.id)),
            )

            // Only Removing accepts a removal result.
            Event.Removed -> Transition.Invalid("ProviderDetail: removal was not requested")

            // An untouched provider is deleted on dismissal; anything saved or
            // keyed stays.
            Event.Dismissed -> when {
                // An untouched draft has no keys and no saves, so dismissal deletes it through the
                // same Removing path as RemoveRequested. Removed then closes the screen.
                draft.untouched -> Transition.Move(
                    state = State.Removing(draft),
                    effects = listOf(Effect.DeleteProvider(draft.profile.id)),
                )

                else -> Transition.Move(
                    state = State.Closed,
                    effects = listOf(Effect.Close),
                )
            }

            is Event.StorageFailed -> Transition.Move(
                state = State.Editing(draft),
                effects = listOf(Effect.ShowError(event.message)),
            )
        }
    }

    /**
     * current is the first enabled key after the edit. Availability resets when the id or the
     * credential changes between previous and current. Examples: A to none, A to B, and A with a
     * new credential all reset; toggling an unrelated disabled key does not. updatedAt is stamped
     * in every case.
     */
    private fun CustomProviderProfile.withKeys(
        keys: List<ProviderKey>,
        now: Long,
        previous: ProviderKey?,
    ): CustomProviderProfile {
        val current = keys.firstOrNull { it.enabled }
        // Changing the active key invalidates every cached availability result.
        val models = when {
            previous?.id != current?.id || previous?.credential != current?.credential ->
                models.map { it.copy(availability = ModelAvailability.Untested) }

            else -> models
        }
        return copy(models = models, updatedAt = now)
    }

    /**
     * Resets availability unconditionally; its callers call it only when the connection field
     * really changes.
     */
    private fun CustomProviderProfile.withConnection(
        connection: ProviderConnection,
        now: Long,
    ): CustomProviderProfile {
        // Every cached result belongs to the wire behaviour about to change.
        val models = models.map { it.copy(availability = ModelAvailability.Untested) }
        return copy(connection = connection, models = models, updatedAt = now)
    }
}
