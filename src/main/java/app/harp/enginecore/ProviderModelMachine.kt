/*
 * Runs the editor for one custom model's settings as a pure state machine: each UI event is folded
 * into a new Editing state holding a Draft, and save or remove requests come back as effects
 * instead of being performed here. Toggle and effort events keep the draft's effort set and its
 * default consistent with each other, while the text fields stay raw strings until a save. On
 * SaveRequested, or through configFor, build trims and parses the draft into a CustomModelConfig
 * or names the first failing Field, which the state then carries until the next event replaces it.
 */
package app.harp.enginecore

import app.harp.domain.ThinkingEffort
import app.harp.providerkit.CustomModelConfig
import app.harp.providerkit.ModelAvailability
import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Editing one custom model's advanced configuration — [CustomModelConfig].
 *
 * The draft holds model-specific strings (`extraBody`) that do not survive the trip to
 * [CustomModelConfig] verbatim, so validation — trimming, parsing JSON, the "effort is required
 * when reasoning is enabled" rule — happens here.
 */
object ProviderModelMachine : StateMachine<ProviderModelMachine.State, ProviderModelMachine.Event, ProviderModelMachine.Effect> {

    sealed interface State {
        /**
         * error is the field build rejected on the last save; every other event constructs a fresh
         * Editing without it, so the marker disappears as soon as the user acts again.
         */
        data class Editing(val draft: Draft, val error: Field? = null) : State
    }

    /**
     * build checks these in the declared order, display name first and extra body last, and stops
     * at the first failure, so only one field is ever reported.
     */
    enum class Field { DISPLAY_NAME, MODEL_ID, EFFORTS, CONTEXT_LENGTH, MAX_OUTPUT_TOKENS, EXTRA_BODY }

    sealed interface Event {
        /**
         * Replaces the whole draft, including the text fields that next cannot touch, and performs
         * no validation.
         */
        data class Changed(val draft: Draft) : Event
        data class EnabledChanged(val enabled: Boolean) : Event
        data class ReasoningChanged(val enabled: Boolean) : Event
        data class DefaultEffortChanged(val effort: ThinkingEffort) : Event
        data class AllowedEffortToggled(val effort: ThinkingEffort) : Event
        data class ImageInputChanged(val enabled: Boolean) : Event
        data class AvailabilityChanged(val availability: ModelAvailability) : Event
        object SaveRequested : Event
        /** Only meaningful for a draft that already has a [Draft.id]. */
        object RemoveRequested : Event
    }

    /**
     * Effects are returned alongside the new state for the caller to carry out; nothing in this
     * object persists or deletes a model.
     */
    sealed interface Effect {
        data class Save(val config: CustomModelConfig) : Effect
        data class Remove(val id: String) : Effect
        /** Surfaced when removing the last allowed effort is rejected. */
        object ShowEffortRequired : Effect
    }

    /**
     * UI-facing editor state. Text-heavy fields are strings here and parsed on save,
     * so a half-typed context length is valid *as text*.
     */
    data class Draft(
        val id: String?,
        val displayName: String,
        val model: String,
        val enabled: Boolean = true,
        val supportsReasoning: Boolean = false,
        val defaultEffort: ThinkingEffort = ThinkingEffort.HIGH,
        val allowedEfforts: Set<ThinkingEffort> = setOf(ThinkingEffort.LOW, ThinkingEffort.HIGH),
        val supportsImageInput: Boolean = false,
        val contextLength: String = "",
        val maxOutputTokens: String = "",
        val extraBody: String = "",
        val availability: ModelAvailability = ModelAvailability.Untested,
    ) {
        companion object {
            fun blank() = Draft(id = null, displayName = "", model = "")

            /**
             * Non-enabled efforts are dropped, and null numbers or a null extraBody become empty
             * strings, which build reads back as unset.
             */
            fun from(config: CustomModelConfig) = Draft(
                id = config.id,
                displayName = config.displayName,
                model = config.model,
                enabled = config.enabled,
                supportsReasoning = config.supportsReasoning,
                defaultEffort = config.defaultEffort,
                allowedEfforts = config.allowedEfforts.filter { it.isEnabled }.toSet(),
                supportsImageInput = config.supportsImageInput,
                contextLength = config.contextLength?.toString().orEmpty(),
                maxOutputTokens = config.maxOutputTokens?.toString().orEmpty(),
                extraBody = config.extraBody?.toString().orEmpty(),
                availability = config.availability,
            )

            val EFFORT_CHOICES = listOf(ThinkingEffort.LOW, ThinkingEffort.HIGH, ThinkingEffort.MAX)
        }
    }

    fun initial(draft: Draft): State = State.Editing(draft)

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        // State has a single variant, so this when is exhaustive and a draft is always available.
        val draft = when (state) {
            is State.Editing -> state.draft
        }
        return when (event) {
            is Event.Changed -> Transition.Move(State.Editing(event.draft))

            is Event.EnabledChanged -> Transition.Move(
                State.Editing(draft.next(enabled = event.enabled)),
            )

            // Only re-seed the effort set when reasoning is switched ON, and keep a default
            // that is still legal.
            is Event.ReasoningChanged -> {
                // Example: with allowed {LOW, HIGH}, switching off gives {}, so a later switch on
                // re-seeds {HIGH} and does not restore LOW.
                val efforts = when {
                    !event.enabled -> emptySet()
                    draft.allowedEfforts.isEmpty() -> setOf(ThinkingEffort.HIGH)
                    else -> draft.allowedEfforts
                }
                // When off, the old default is left as it is because build saves OFF anyway; when
                // on, a default outside the set falls back to the last effort in the set's
                // iteration order.
                val default = when {
                    !event.enabled -> draft.defaultEffort
                    draft.defaultEffort in efforts -> draft.defaultEffort
                    else -> efforts.last()
                }
                Transition.Move(
                    State.Editing(draft.next(supportsReasoning = event.enabled, defaultEffort = default, allowedEfforts = efforts)),
                )
            }

            is Event.DefaultEffortChanged -> {
                // After reasoning is switched off the allowed set is empty, so every default
                // change is rejected and the state stays unchanged.
                if (event.effort !in draft.allowedEfforts) {
                    Transition.Invalid("Model: effort is not enabled")
                } else {
                    Transition.Move(State.Editing(draft.next(defaultEffort = event.effort)))
                }
            }

            is Event.AllowedEffortToggled -> {
                if (!event.effort.isEnabled) {
                    Transition.Invalid("Model: OFF is not an allowed effort")
                } else if (event.effort in draft.allowedEfforts) {
                    // The draft is kept exactly as it was and the effect tells the UI why, so at
                    // least one effort always stays allowed.
                    if (draft.allowedEfforts.size == 1) {
                        // Snap rather than silently drop the selection.
                        Transition.Move(State.Editing(draft), listOf(Effect.ShowEffortRequired))
                    } else {
                        val next = draft.allowedEfforts - event.effort
                        // Example: allowed {LOW, HIGH} with default HIGH; toggling HIGH leaves
                        // {LOW} and moves the default to LOW, so the default never points at a
                        // removed effort.
                        val keepDefault = if (draft.defaultEffort == event.effort) next.last() else draft.defaultEffort
                        Transition.Move(
                            State.Editing(draft.next(allowedEfforts = next, defaultEffort = keepDefault)),
                        )
                    }
                } else {
                    // Adding appends to the end of the set, which makes the new effort the one
                    // that later last() fallbacks pick; supportsReasoning is not checked here.
                    Transition.Move(
                        State.Editing(draft.next(allowedEfforts = draft.allowedEfforts + event.effort)),
                    )
                }
            }

            is Event.ImageInputChanged -> Transition.Move(
                State.Editing(draft.next(supportsImageInput = event.enabled)),
            )

            is Event.AvailabilityChanged -> Transition.Move(
                State.Editing(draft.next(availability = event.availability)),
            )

            // A valid build clears any error and emits Save, but the draft is not replaced by the
            // built config, so a generated id is not written back into the draft.
            Event.SaveRequested -> when (val result = build(draft)) {
                is SaveResult.Invalid -> Transition.Move(State.Editing(draft, error = result.field))
                is SaveResult.Valid -> Transition.Move(State.Editing(draft), listOf(Effect.Save(result.config)))
            }

            // Only a draft loaded from an existing config has an id; a blank draft has none and is
            // rejected without an effect.
            Event.RemoveRequested -> draft.id?.let {
                Transition.Move(State.Editing(draft), listOf(Effect.Remove(it)))
            } ?: Transition.Invalid("Model: a new model cannot be removed")
        }
    }

    /** Validates and builds the persisted model, or null when the draft is invalid. */
    fun configFor(draft: Draft): CustomModelConfig? =
        (build(draft) as? SaveResult.Valid)?.config

    // --- internals ---

    private sealed interface SaveResult {
        data class Valid(val config: CustomModelConfig) : SaveResult
        data class Invalid(val field: Field) : SaveResult
    }

    /**
     * Trimmed and parsed values go only into the result; the draft itself is never modified.
     */
    private fun build(draft: Draft): SaveResult {
        val displayName = draft.displayName.trim()
        if (displayName.isEmpty()) return SaveResult.Invalid(Field.DISPLAY_NAME)

        val modelId = draft.model.trim()
        if (modelId.isEmpty()) return SaveResult.Invalid(Field.MODEL_ID)

        // A reasoning model needs at least one selectable effort.
        if (draft.supportsReasoning && draft.allowedEfforts.isEmpty()) {
            return SaveResult.Invalid(Field.EFFORTS)
        }

        // Blank means "unset"; anything else must be a positive int.
        val contextLengthText = draft.contextLength.trim()
        // toIntOrNull gives null for non-digits and for values beyond Int range such as
        // "3000000000", and takeIf drops 0 and negatives; each of these returns Invalid through
        // the elvis.
        val contextLength = if (contextLengthText.isEmpty()) null
            else contextLengthText.toIntOrNull()?.takeIf { it > 0 } ?: return SaveResult.Invalid(Field.CONTEXT_LENGTH)
        val maxOutputTokensText = draft.maxOutputTokens.trim()
        val maxOutputTokens = if (maxOutputTokensText.isEmpty()) null
            else maxOutputTokensText.toIntOrNull()?.takeIf { it > 0 } ?: return SaveResult.Invalid(Field.MAX_OUTPUT_TOKENS)

        // Only a JSON object is accepted: an array such as [1] or malformed text makes parseObject
        // return null and rejects the field.
        val extraBody = draft.extraBody.trim().takeIf { it.isNotEmpty() }?.let { raw ->
            parseObject(raw) ?: return SaveResult.Invalid(Field.EXTRA_BODY)
        }

        // Non-enabled efforts are removed and the set becomes a list in its iteration order, which
        // decides the last() fallback below.
        val allowed = draft.allowedEfforts.filter { it.isEnabled }.distinct()
        val defaultEffort = when {
            // A non-reasoning model is always saved with OFF, whatever default the draft still
            // holds.
            !draft.supportsReasoning -> ThinkingEffort.OFF
            draft.defaultEffort in allowed -> draft.defaultEffort
            else -> allowed.last()
        }

        // A new model gets a fresh random UUID on every build, so repeated configFor calls on an
        // unsaved draft return different ids.
        return SaveResult.Valid(
            CustomModelConfig(
                id = draft.id ?: UUID.randomUUID().toString(),
                displayName = displayName,
                model = modelId,
                enabled = draft.enabled,
                supportsReasoning = draft.supportsReasoning,
                allowedEfforts = allowed,
                defaultEffort = defaultEffort,
                supportsImageInput = draft.supportsImageInput,
                contextLength = contextLength,
                maxOutputTokens = maxOutputTokens,
                extraBody = extraBody,
                availability = draft.availability,
            ),
        )
    }

    private fun parseObject(raw: String): JsonObject? =
        try {
            // jsonObject throws IllegalArgumentException when the parsed element is not an object,
            // and parse errors throw SerializationException, which extends it, so this one catch
            // handles both.
            JSON.parseToJsonElement(raw).jsonObject
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * Copies only the toggle-style fields; the id and the text fields pass through untouched, so
     * only Changed can edit them.
     */
    private fun Draft.next(
        enabled: Boolean = this.enabled,
        supportsReasoning: Boolean = this.supportsReasoning,
        defaultEffort: ThinkingEffort = this.defaultEffort,
        allowedEfforts: Set<ThinkingEffort> = this.allowedEfforts,
        supportsImageInput: Boolean = this.supportsImageInput,
        availability: ModelAvailability = this.availability,
    ) = copy(
        enabled = enabled,
        supportsReasoning = supportsReasoning,
        defaultEffort = defaultEffort,
        allowedEfforts = allowedEfforts,
        supportsImageInput = supportsImageInput,
        availability = availability,
    )

    /**
     * Default Json configuration, used here only to parse extraBody.
     */
    private val JSON = Json
}
