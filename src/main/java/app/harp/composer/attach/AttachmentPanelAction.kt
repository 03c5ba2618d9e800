package app.harp.composer.attach

/** What a tap in the attachment panel asks for. */
sealed interface AttachmentPanelAction {
    /** A photo in the recent strip, by its MediaStore id. */
    data class Recent(val photoId: String) : AttachmentPanelAction

    /** An image source was tapped while the current model takes no images. */
    data object ImagesUnsupported : AttachmentPanelAction

    data object Camera : AttachmentPanelAction
    data object Photos : AttachmentPanelAction
    data object Files : AttachmentPanelAction
}
