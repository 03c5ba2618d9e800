/*
 * Drives a scroll-to-bottom request through layout checks, revealing the last item and aligning
 * until the view settles at the bottom. Each request emits RequestLayout, and the caller's Layout
 * reply picks the next step via align. Effects are commands for the caller, whose completion
 * events (LastItemPositioned, ScrollFinished) re-enter the machine. User scrolling overrides any
 * pending request.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

public object BottomScrollMachine :
  StateMachine<BottomScrollMachine.State, BottomScrollMachine.Event, BottomScrollMachine.Effect> {
  public sealed interface State {
    public data object Unanchored : State

    public data class WaitingForLayout(
      val animated: Boolean,
    ) : State

    public data class PositioningLastItem(
      val animated: Boolean,
    ) : State

    public data object Scrolling : State

    public data object Anchored : State

    public data object UserScrolling : State
  }

  public sealed interface Event {
    public data class Request(
      val animated: Boolean,
    ) : Event

    public data class Layout(
      val layout: BottomScrollMachine.Layout,
    ) : Event

    public data object LastItemPositioned : Event

    public data object ScrollFinished : Event

    public data object UserBegan : Event

    public data class UserEnded(
      val atBottom: Boolean,
    ) : Event

    public data object Cancel : Event
  }

  public sealed interface Layout {
    public data class Ready(
      val distanceFromBottom: Double,
    ) : Layout

    public data object LastItemMissing : Layout

    public data object Unavailable : Layout
  }

  public sealed interface Effect {
    public data class AlignBottom(
      val animated: Boolean,
    ) : Effect

    public data object RevealLastItem : Effect

    public data object RequestLayout : Effect
  }

  override fun transition(
    state: State,
    event: Event,
  ): Transition<State, Effect> =
    when (event) {
      is Event.Request ->
        when (state) {
          // A repeat request restarts the wait with the newest animated flag, and from Anchored it
          // measures again.
          State.Unanchored, is State.WaitingForLayout, State.Anchored ->
            Transition.Move(
              State.WaitingForLayout(animated = event.animated),
              listOf(Effect.RequestLayout),
            )
          is State.PositioningLastItem ->
            Transition.Move(State.PositioningLastItem(animated = event.animated))
          State.Scrolling, State.UserScrolling -> Transition.Ignore
        }
      is Event.Layout ->
        when (state) {
          is State.WaitingForLayout -> align(event.layout, state.animated)
          State.Anchored ->
            if (event.layout == Layout.Ready(0.0)) {
              Transition.Ignore
            } else {
              align(event.layout, animated = false)
            }
          State.Unanchored,
          is State.PositioningLastItem,
          State.Scrolling,
          State.UserScrolling,
          -> Transition.Ignore
        }
      Event.LastItemPositioned ->
        when (state) {
          is State.PositioningLastItem ->
            Transition.Move(
              State.WaitingForLayout(animated = state.animated),
              listOf(Effect.RequestLayout),
            )
          // Stale completions after Cancel or a user takeover are dropped; in other states they
          // are reported as invalid.
          State.Unanchored, State.UserScrolling ->
            Transition.Ignore
          else ->
            Transition.Invalid("last item positioned without a positioning request")
        }
      Event.ScrollFinished ->
        when (state) {
          // RequestLayout after the scroll lets the next Layout event in Anchored catch any
          // leftover distance.
          State.Scrolling -> Transition.Move(State.Anchored, listOf(Effect.RequestLayout))
          State.Unanchored, State.UserScrolling ->
            Transition.Ignore
          else ->
            Transition.Invalid("scroll finished without a scrolling request")
        }
      // Accepted from every state, so a user drag interrupts any pending reveal or scroll.
      Event.UserBegan -> Transition.Move(State.UserScrolling)
      is Event.UserEnded ->
        if (state == State.UserScrolling) {
          Transition.Move(if (event.atBottom) State.Anchored else State.Unanchored)
        } else {
          Transition.Ignore
        }
      Event.Cancel -> Transition.Move(State.Unanchored)
    }

  private fun align(
    layout: Layout,
    animated: Boolean,
  ): Transition<State, Effect> =
    when (layout) {
      // Leaves the state unchanged, so the caller must send another Layout event later.
      Layout.Unavailable -> Transition.Ignore
      Layout.LastItemMissing ->
        Transition.Move(
          State.PositioningLastItem(animated = animated),
          listOf(Effect.RevealLastItem),
        )
      // Exact equality: a distance of 0.001 still scrolls.
      Layout.Ready(0.0) -> Transition.Move(State.Anchored)
      is Layout.Ready ->
        Transition.Move(State.Scrolling, listOf(Effect.AlignBottom(animated = animated)))
    }

  /**
   * Content 300, viewport 800, top inset 50, bottom inset 20 gives max(-50, -480) = -50; content
   * 2000 gives 1220.
   */
  public fun bottomOffset(
    contentHeight: Double,
    viewportHeight: Double,
    topInset: Double,
    bottomInset: Double,
  ): Double = maxOf(-topInset, contentHeight - viewportHeight + bottomInset)
}
