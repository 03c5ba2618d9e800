package app.harp.enginecore

import app.harp.statekit.StateMachine
import app.harp.statekit.Transition
import java.util.Locale

/**
 * Pure attachment loading, preview, and cancellation state machine.
 */
object AttachmentPreviewMachine :
  StateMachine<AttachmentPreviewMachine.State, AttachmentPreviewMachine.Event, AttachmentPreviewMachine.Effect> {

  /**
   * The attachment metadata the state machine consumes: identity, display name,
   * and the MIME type from which the media kind is derived.
   */
  data class File(
    val id: String,
    val name: String,
    val mime: String,
  ) {
    /**
     * Locale.ROOT keeps case folding independent of the device locale, so "IMAGE/PNG" counts as an
     * image.
     */
    val isImage: Boolean get() = mime.lowercase(Locale.ROOT).startsWith("image/")

    /**
     * Maps every separator form to a plain basename; a name which has no usable
     * basename gets a fixed fallback rather than a path.
     */
    val safeName: String
      get() {
        // Backslashes are turned into slashes first, so "a\\b.txt" yields "b.txt" and "dir/"
        // yields "attachment".
        val normalized = name.replace('\\', '/')
        val base = normalized.substringAfterLast('/')
        return base.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "attachment"
      }
  }

  /** A file already materialized by its shell, with its local [path]. */
  data class Item(
    val file: File,
    val path: String,
  )

  /** A user-open request, including an image gallery when one is given. */
  data class Request(
    val file: File,
    val gallery: List<File> = emptyList(),
  )

  /** A fixed, pathless failure vocabulary. */
  enum class Failure { UNAVAILABLE, UNREADABLE, NO_HANDLER }

  sealed interface Presentation {
    val activeID: String

    /** Present one materialized non-image. */
    data class Document(val item: Item) : Presentation {
      override val activeID: String get() = item.file.id
    }

    /** Present one or more materialized images, with [index] as the active one. */
    data class Lightbox(
      val items: List<Item>,
      val index: Int,
    ) : Presentation {
      /**
       * This throws if index is outside items. Selecting and loading both keep it in range.
       */
      override val activeID: String get() = items[index].file.id
    }
  }

  sealed interface State {
    data object Idle : State
    data class Loading(val request: Request) : State
    data class Presenting(val presentation: Presentation) : State
  }

  sealed interface Event {
    data class Open(
      val file: File,
      val gallery: List<File> = emptyList(),
    ) : Event

    /** Returned once the shell has built a presentation for the pending request. */
    data class Loaded(val presentation: Presentation) : Event

    data class Failed(val id: String, val failure: Failure) : Event
    data class Select(val index: Int) : Event
    data object Close : Event
  }

  sealed interface Effect {
    /** Ask the shell to materialize [request.file]. */
    data class Load(val request: Request) : Effect

    /** Cancel the shell's pending materialization for [id], if any. */
    data class CancelLoad(val id: String) : Effect

    /** Present exactly this presentation. */
    data class Present(val presentation: Presentation) : Effect

    /** Dismiss only the surface rooted at this active attachment ID. */
    data class Dismiss(val id: String) : Effect

    /** Show this fixed, pathless failure. */
    data class ShowError(val failure: Failure) : Effect
  }

  /**
   * Any pair not listed here, such as Open while presenting, yields Invalid rather than Ignore.
   */
  override fun transition(state: State, event: Event): Transition<State, Effect> = when {
    state is State.Idle && event is Event.Open -> {
      val request = Request(event.file, event.gallery)
      Transition.Move(State.Loading(request), listOf(Effect.Load(request)))
    }

    // A second Open while loading is dropped, and the first request stays pending.
    state is State.Loading && event is Event.Open -> Transition.Ignore

    state is State.Loading && event is Event.Loaded ->
      if (event.presentation.matches(state.request)) {
        Transition.Move(
          State.Presenting(event.presentation),
          listOf(Effect.Present(event.presentation)),
        )
      } else {
        Transition.Invalid("AttachmentPreview: loaded presentation does not match request")
      }

    // A Failed for another ID while loading matches no branch and ends as Invalid.
    state is State.Loading && event is Event.Failed && state.request.file.id == event.id ->
      Transition.Move(State.Idle, listOf(Effect.ShowError(event.failure)))

    state is State.Presenting &&
      state.presentation is Presentation.Lightbox &&
      event is Event.Select -> {
      val presentation = state.presentation
      // The range is checked before copying, so the stored index always keeps activeID readable.
      if (event.index !in presentation.items.indices) {
        Transition.Invalid("AttachmentPreview: lightbox index out of bounds")
      } else {
        Transition.Move(State.Presenting(presentation.copy(index = event.index)), emptyList())
      }
    }

    state is State.Presenting &&
      event is Event.Failed &&
      state.presentation.activeID == event.id ->
      Transition.Move(
        State.Idle,
        listOf(Effect.Dismiss(event.id), Effect.ShowError(event.failure)),
      )

    state is State.Loading && event == Event.Close ->
      Transition.Move(State.Idle, listOf(Effect.CancelLoad(state.request.file.id)))

    state is State.Presenting && event == Event.Close ->
      Transition.Move(State.Idle, listOf(Effect.Dismiss(state.presentation.activeID)))

    // In Idle, a late Loaded, Failed, Select or Close is ignored, such as one arriving after a
    // cancel.
    state is State.Idle && (event == Event.Close || event is Event.Loaded || event is Event.Failed || event is Event.Select) ->
      Transition.Ignore

    else -> Transition.Invalid("AttachmentPreview: unexpected event")
  }

  /**
   * A Document answers only a non-image request and a Lightbox only an image request, and either
   * must show the requested file as active. The index is checked here because Lightbox itself
   * accepts any index.
   */
  private fun Presentation.matches(request: Request): Boolean = when (this) {
    is Presentation.Document -> !request.file.isImage && item.file.id == request.file.id
    is Presentation.Lightbox ->
      request.file.isImage && index in items.indices && items[index].file.id == request.file.id
  }
}
