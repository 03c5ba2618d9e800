/*
 * Runs the voice-input flow as a pure function: the caller keeps the current State, passes it with
 * each Event to transition, and gets back a move to a new State with Effects to run, Ignore, or
 * Invalid. A normal run goes Start, RequestPermission, a granted Permission, BeginRecording, Level
 * updates, Stop or the time cap, EndRecording(true), Recorded, Transcribe, then Transcribed, which
 * returns to Idle with Deliver. The object keeps no state of its own, so the caller must pass each
 * returned State back in with the next event.
 */
package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition

/**
 * 语音输入的流程状态机。
 *
 * **只管流程**：要不要权限、录了几秒、什么时候转写、什么时候回填、失败了显示什么。
 * **不碰**：怎么录、怎么转写、UI 怎么画。Shell 把事件丢给这台机器，拿状态画界面，
 * 拿效果去调录音和转写。
 *
 * 过短的录音由 [isTooShort] 判定。
 *
 * **单向事件流**：Shell 把事件喂进来，所有状态变更（含录音时长、电平）都走
 * [transition] 这一道出口。
 */
object VoiceInputMachine : StateMachine<VoiceInputMachine.State, VoiceInputMachine.Event,
        VoiceInputMachine.Effect> {

    sealed interface State {
        data object Idle : State
        data object RequestingPermission : State
        /**
         * Both values are copied from the latest Level event and start at 0 when recording begins.
         */
        data class Recording(val level: Float, val seconds: Double) : State
        data object Transcribing : State
        data object Denied : State
        /**
         * The message is either the text of an Error event or "empty" when Stop arrives before
         * recording starts or the audio is header-only.
         */
        data class Failed(val message: String) : State
    }

    sealed interface Event {
        data object Start : Event
        /** 结束录音 */
        data object Stop : Event
        /** 丢弃这次输入 */
        data object Cancel : Event
        /** true = 用户本次给了麦克风权限，可以直接开录 */
        data class Permission(val granted: Boolean) : Event
        /**
         * Only Recording uses these values. Failed, Transcribing and Idle ignore them, and every
         * other state rejects them as Invalid.
         */
        data class Level(val level: Float, val seconds: Double) : Event

        /** 音频收好了；wavBytes 是 WAV 数据的字节数 */
        data class Recorded(val wavBytes: Int) : Event

        data class Transcribed(val text: String) : Event
        /**
         * Handled only in Recording and Transcribing, ignored in Idle, and Invalid everywhere
         * else.
         */
        data class Error(val message: String) : Event

        /** 回 Idle */
        data object Reset : Event
    }

    sealed interface Effect {
        /** 请求麦克风权限 */
        data object RequestPermission : Effect

        /** 开始采集 */
        data object BeginRecording : Effect

        /** 结束采集；keep 表示是否保留这次录音 */
        data class EndRecording(val keep: Boolean) : Effect

        /** 音频交给转写引擎 */
        data object Transcribe : Effect

        /** 回填转写结果 */
        data class Deliver(val text: String) : Effect
    }

    /** 录音时长上限（秒），到点自动结束录音 */
    const val MAX_SECONDS: Double = 115.0

    /** 短于这个时长的录音视为过短（秒） */
    const val MIN_SECONDS: Double = 0.6

    /** 还没录够 [MIN_SECONDS] 即算过短；仍在请求权限时也算 */
    fun isTooShort(state: State): Boolean {
        // No audio has been captured yet in this state. For example, Recording at 0.5 s counts as
        // too short, but at 0.6 s it does not.
        if (state == State.RequestingPermission) return true
        return state is State.Recording && state.seconds < MIN_SECONDS
    }

    /**
     * Branches are tried from top to bottom and the first match wins. Any state and event pair
     * that no branch names yields Invalid.
     */
    override fun transition(state: State, event: Event): Transition<State, Effect> = when {
        (state is State.Idle || state is State.Failed || state is State.Denied)
                && event is Event.Start ->
            Transition.Move(State.RequestingPermission, listOf(Effect.RequestPermission))

        state == State.RequestingPermission && event is Event.Permission ->
            if (event.granted) {
                Transition.Move(State.Recording(level = 0f, seconds = 0.0),
                    listOf(Effect.BeginRecording))
            } else {
                Transition.Move(State.Denied)
            }

        // For example, Level(0.3, 115.0) ends the recording and moves to Transcribing, while
        // Level(0.3, 4.2) only updates Recording and emits no effect.
        state is State.Recording && event is Event.Level -> when {
            // 到 MAX_SECONDS 自动收尾，跟 Stop 走同一条路
            event.seconds >= MAX_SECONDS -> Transition.Move(
                State.Transcribing,
                listOf(Effect.EndRecording(true)),
            )
            else -> Transition.Move(
                state.copy(level = event.level, seconds = event.seconds),
            )
        }

        state is State.Recording && event is Event.Stop ->
            Transition.Move(State.Transcribing, listOf(Effect.EndRecording(true)))

        // No EndRecording is emitted here because BeginRecording was never issued.
        state == State.RequestingPermission && event is Event.Stop ->
            Transition.Move(State.Failed("empty"))

        state is State.Recording && event is Event.Cancel ->
            Transition.Move(State.Idle, listOf(Effect.EndRecording(false)))

        state == State.RequestingPermission && event is Event.Cancel ->
            Transition.Move(State.Idle, listOf(Effect.EndRecording(false)))

        state == State.Denied && event is Event.Stop -> Transition.Ignore

        // The state stays Transcribing while the Transcribe effect runs. For example, 44 bytes
        // fails as "empty", while 45 bytes proceeds.
        state == State.Transcribing && event is Event.Recorded ->
            // wavBytes > 44 = 不止有 WAV 头
            if (event.wavBytes > 44) Transition.Move(State.Transcribing, listOf(Effect.Transcribe))
            else Transition.Move(State.Failed("empty"))

        state == State.Transcribing && event is Event.Transcribed ->
            Transition.Move(State.Idle, listOf(Effect.Deliver(event.text)))

        // 录音或转写中出错：进 Failed
        (state == State.Transcribing || state is State.Recording) && event is Event.Error ->
            Transition.Move(State.Failed(event.message))

        state == State.Transcribing && event == Event.Cancel ->
            Transition.Move(State.Idle)

        // No earlier branch matches Reset, so Reset returns to Idle from every state.
        event == Event.Reset -> Transition.Move(State.Idle)

        // 迟到的 Permission / Level 直接忽略（Failed 上再 Start 一次是合法的）
        (state == State.Idle || state is State.Failed) && event is Event.Permission ->
            Transition.Ignore

        state is State.Failed && event is Event.Level -> Transition.Ignore

        state == State.Transcribing && event is Event.Level -> Transition.Ignore

        // Idle 下迟到的事件一律忽略
        state == State.Idle && event is Event.Level -> Transition.Ignore

        state == State.Idle && event == Event.Stop -> Transition.Ignore

        state == State.Idle && event is Event.Cancel -> Transition.Ignore

        state == State.Idle && event is Event.Transcribed -> Transition.Ignore

        state == State.Idle && event is Event.Error -> Transition.Ignore

        else -> Transition.Invalid("VoiceInput: unexpected event")
    }
}
