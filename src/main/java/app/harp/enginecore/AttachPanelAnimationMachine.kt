/*
 * Tracks the attach panel's open and close animation as a pure transition function. Each Update
 * carries the wanted open flag and the recents target, and the machine returns the next state plus
 * Expand or Collapse effects for the caller to run. The caller must send AnimationEnded when a
 * running Opening or Closing animation finishes, which moves the panel to Open or Closed and keeps
 * the current hasRecents. An Update that matches what is already in progress is ignored, so no
 * duplicate effect is emitted.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

import kotlin.collections.listOf

/**
 * attach 面板开合动画的小状态机：跟踪面板正在开、已开、正在收、已收，
 * 以及当前目标是否带 recents。
 *
 * 动画进行中（Opening/Closing）才会等 AnimationEnded；静止状态收到
 * AnimationEnded 视为非法。
 */
object AttachPanelAnimationMachine : StateMachine<AttachPanelAnimationMachine.State, AttachPanelAnimationMachine.Event, AttachPanelAnimationMachine.Effect> {

    /**
     * Every state carries hasRecents so the next Update can be compared against the target now
     * shown; Closed defaults it to false.
     */
    sealed interface State {
        val hasRecents: Boolean

        /** 面板完全关着 */
        data class Closed(override val hasRecents: Boolean = false) : State

        /** 开面板的动画正在跑 */
        data class Opening(override val hasRecents: Boolean) : State

        /** 收面板的动画正在跑 */
        data class Closing(override val hasRecents: Boolean) : State

        /** 面板稳定停住了 */
        data class Open(override val hasRecents: Boolean) : State
    }

    sealed interface Event {
        /**
         * `open` 为开面板意图：true 时要开，false 时要收；
         * `hasRecents` 为目标是否带 recents。
         */
        data class Update(val open: Boolean, val hasRecents: Boolean) : Event

        /** 动画跑到头了 */
        data object AnimationEnded : Event
    }

    sealed interface Effect {
        /**
         * 展开面板到对应 `hasRecents` 的目标；`settle` 为 false 表示面板已经
         * 开着停住，只是 recents 变了。
         */
        data class Expand(val hasRecents: Boolean, val settle: Boolean) : Effect
        data object Collapse : Effect
    }

    /**
     * Example: from Closed, Update(true, true) gives Opening(true) with Expand(true, settle =
     * true); a second Update(true, true) is ignored, while Update(true, false) restarts
     * Opening(false) with a new Expand.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Closed -> when (event) {
            // 意图开：开始展开
            is Event.Update -> if (event.open) {
                Transition.Move(
                    State.Opening(event.hasRecents),
                    listOf(Effect.Expand(event.hasRecents, settle = true)),
                )
            } else {
                // A close request while already closed needs no effect.
                Transition.Ignore
            }
            is Event.AnimationEnded -> Transition.Invalid("closed \u72b6\u6001\u6ca1\u6709\u6b63\u5728\u8dd1\u7684\u52a8\u753b")
        }
        is State.Opening -> when (event) {
            is Event.Update -> when {
                // recents 变了：重新展开到新目标
                event.open && event.hasRecents != state.hasRecents ->
                    Transition.Move(
                        State.Opening(event.hasRecents),
                        listOf(Effect.Expand(event.hasRecents, settle = true)),
                    )
                // Same recents target while opening: the running animation already heads there.
                event.open -> Transition.Ignore
                // 中途改主意收面板
                else -> Transition.Move(
                    State.Closing(state.hasRecents),
                    listOf(Effect.Collapse),
                )
            }
            is Event.AnimationEnded -> Transition.Move(State.Open(state.hasRecents))
        }
        is State.Closing -> when (event) {
            // 收起途中又要开
            is Event.Update -> if (event.open) {
                // Reversing mid-collapse takes the event's hasRecents, not the one Closing held.
                Transition.Move(
                    State.Opening(event.hasRecents),
                    listOf(Effect.Expand(event.hasRecents, settle = true)),
                )
            } else {
                // Closing keeps the hasRecents it had when the collapse began.
                Transition.Ignore
            }
            is Event.AnimationEnded -> Transition.Move(State.Closed(state.hasRecents))
        }
        is State.Open -> when (event) {
            is Event.Update -> when {
                // recents 变了：面板已开着，直接换目标
                event.open && event.hasRecents != state.hasRecents ->
                    Transition.Move(
                        State.Open(event.hasRecents),
                        listOf(Effect.Expand(event.hasRecents, settle = false)),
                    )
                // Only a recents change while open emits an effect, with settle = false, because
                // the state stays Open and no opening animation starts.
                event.open -> Transition.Ignore
                else -> Transition.Move(
                    State.Closing(state.hasRecents),
                    listOf(Effect.Collapse),
                )
            }
            is Event.AnimationEnded -> Transition.Invalid("open \u72b6\u6001\u6ca1\u6709\u6b63\u5728\u8dd1\u7684\u52a8\u753b")
        }
    }
}
