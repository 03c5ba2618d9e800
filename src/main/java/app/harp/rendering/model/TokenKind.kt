/*
 * Categories assigned to highlighted spans of source code.
 */
package app.harp.rendering.model

enum class TokenKind { Comment, String, Number, Keyword, Type, Plain }
