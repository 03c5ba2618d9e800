/*
 * Holds one provider's models as a group in the model menu.
 */
package app.harp.chat

import app.harp.providerkit.ModelInfo

data class ChatListModelGroup(
    val providerId: String,
    val providerName: String,
    val models: List<ModelInfo>,
)
