/*
 * Models the attach overlay as closed, or open together with a recents availability, and returns
 * the next state plus effects for the caller. Toggle from Closed emits DismissKeyboard, then
 * RequestLibraryAccess, and starts recents at LOADING. The caller then sends LibraryAccess with
 * the permission result, which turns LOADING into AVAILABLE or UNAVAILABLE.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

import kotlin.collections.listOf

/**
 * attach 浮层「开 / 关 + recents 可用性」合一张小状态机。
 *
 * 开面板时 recents 先是 `LOADING`，等媒体库访问结果回来再变成
 * `AVAILABLE` 或 `UNAVAILABLE`。
 */
object AttachPanelMachine : StateMachine<AttachPanelMachine.State, AttachPanelMachine.Event, AttachPanelMachine.Effect> {

    /**
     * Only Toggle from Closed sets LOADING; any LibraryAccess while open replaces it.
     */
    enum class Recents { LOADING, AVAILABLE, UNAVAILABLE }

    sealed interface State {
        /** 浮层关着 */
        data object Closed : State

        /** 浮层开着 + recents 可用性 */
        data class Open(val recents: Recents) : State
    }

    sealed interface Event {
        data object Toggle : Event

        data object Dismiss : Event

        /** 媒体库访问结果：`granted` 为是否拿到权限 */
        data class LibraryAccess(val granted: Boolean) : Event
    }

    sealed interface Effect {
        /** 隐藏软键盘 */
        data object DismissKeyboard : Effect

        /** 请求媒体库访问权限 */
        data object RequestLibraryAccess : Effect
    }

    /**
     * Example: Closed plus Toggle gives Open(LOADING); LibraryAccess(false) then gives
     * Open(UNAVAILABLE); Toggle or Dismiss returns to Closed with no effects. A LibraryAccess
     * arriving after the overlay has closed is ignored.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when (state) {
        is State.Closed -> when (event) {
            // 开浮层：先收键盘，再请求媒体库权限；recents 先是 LOADING
            is Event.Toggle -> Transition.Move(
                State.Open(Recents.LOADING),
                listOf(Effect.DismissKeyboard, Effect.RequestLibraryAccess),
            )
            // 已经关着
            is Event.Dismiss -> Transition.Ignore
            // 关着时不关心 recents 可用性
            is Event.LibraryAccess -> Transition.Ignore
        }
        is State.Open -> when (event) {
            // 再切换或收起都关
            is Event.Toggle, is Event.Dismiss -> Transition.Move(State.Closed)
            // 权限结果回来：更新 recents 可用性
            is Event.LibraryAccess -> Transition.Move(
                State.Open(
                    if (event.granted) Recents.AVAILABLE else Recents.UNAVAILABLE,
                ),
            )
        }
    }
}
