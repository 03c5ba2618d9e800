/*
 * Models conversation history as user or assistant turns, each with text and optional artifact
 * bytes; user turns also reference uploaded files.
 */
package app.harp.providerkit

sealed interface ContextTurn {
    data class User(
        val text: String,
        val fileIDs: List<ProviderFileRef> = emptyList(),
        val artifacts: ByteArray? = null,
    ) : ContextTurn {
        // Artifacts are compared by content, not by reference.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is User) return false
            // contentEquals on nullable arrays treats two nulls as equal and null versus non-null
            // as unequal.
            return text == other.text && fileIDs == other.fileIDs && artifacts.contentEquals(other.artifacts)
        }

        /**
         * Matches equals by hashing array contents, with null artifacts adding 0, so equal turns
         * hash alike.
         */
        override fun hashCode(): Int =
            (text.hashCode() * 31 + fileIDs.hashCode()) * 31 + (artifacts?.contentHashCode() ?: 0)
    }

    data class Assistant(
        val text: String,
        val artifacts: ByteArray? = null,
    ) : ContextTurn {
        // Artifacts are compared by content, not by reference.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Assistant) return false
            return text == other.text && artifacts.contentEquals(other.artifacts)
        }

        override fun hashCode(): Int =
            text.hashCode() * 31 + (artifacts?.contentHashCode() ?: 0)
    }
}
