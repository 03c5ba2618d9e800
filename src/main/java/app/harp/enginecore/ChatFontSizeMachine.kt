/*
 * Holds the chat body text size, either following the OS font scale or fixed to a chosen Size, and
 * round-trips it through a "mode:index" preference string. transition restores a stored value
 * without persisting, toggles tracking while keeping the remembered manual size, and accepts size
 * picks only in manual mode, emitting Persist only when the state changes.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/** User-facing chat body text size, including automatic OS tracking. */
object ChatFontSizeMachine : StateMachine<ChatFontSizeMachine.State, ChatFontSizeMachine.Event, ChatFontSizeMachine.Effect> {
    /**
     * Scales are relative to 17, so LARGE is 19/17, about 1.118.
     */
    enum class Size(val bodyScale: Float) {
        EXTRA_SMALL(14f / 17f),
        SMALL(15f / 17f),
        MEDIUM(16f / 17f),
        STANDARD(1f),
        LARGE(19f / 17f),
        EXTRA_LARGE(21f / 17f),
        EXTRA_EXTRA_LARGE(23f / 17f),
    }

    sealed interface State {
        val manualSize: Size
        val followsSystem: Boolean get() = this is System
        /**
         * Stores the ordinal, so reordering Size changes what saved strings mean; Manual(LARGE)
         * gives "manual:4".
         */
        val preferenceValue: String get() = "${if (followsSystem) "system" else "manual"}:${manualSize.ordinal}"

        fun fontScale(systemFontScale: Float): Float = when (this) {
            is System -> systemFontScale
            is Manual -> manualSize.bodyScale
        }
        data class System(override val manualSize: Size) : State
        data class Manual(override val manualSize: Size) : State
    }

    sealed interface Event {
        data class PreferenceChanged(val value: State) : Event
        data class FollowSystemChanged(val enabled: Boolean) : Event
        data class SizeSelected(val size: Size) : Event
    }

    sealed interface Effect {
        data class Persist(val state: State) : Effect
    }

    val initialState: State = State.System(Size.STANDARD)

    /**
     * Returns null on null input, anything but exactly two parts, a bad index or an unknown mode;
     * "manual:9" fails since indices run 0 to 6.
     */
    fun fromPreferenceValue(raw: String?): State? {
        val parts = raw?.split(':') ?: return null
        if (parts.size != 2) return null
        val size = parts[1].toIntOrNull()?.let(Size.entries::getOrNull) ?: return null
        return when (parts[0]) {
            "system" -> State.System(size)
            "manual" -> State.Manual(size)
            else -> null
        }
    }

    override fun transition(state: State, event: Event): Transition<State, Effect> {
        val next = when (event) {
            is Event.PreferenceChanged -> return Transition.Move(event.value)
            is Event.FollowSystemChanged -> if (event.enabled) {
                State.System(state.manualSize)
            } else {
                State.Manual(state.manualSize)
            }
            is Event.SizeSelected -> {
                if (state !is State.Manual) {
                    return Transition.Invalid("manual size selected while following system")
                }
                State.Manual(event.size)
            }
        }
        // Data-class equality drops Persist for no-op changes, such as enabling tracking while
        // already System.
        val effects = if (next == state) emptyList() else listOf(Effect.Persist(next))
        return Transition.Move(next, effects)
    }
}
