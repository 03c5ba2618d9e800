/*
 * Maps each syntax `TokenKind` to a color int resolved through the given `RenderStyle`, so
 * highlighted code follows that style's palette.
 */
package app.harp.rendering

import app.harp.designsystem.Tokens
import app.harp.rendering.model.TokenKind

// Syntax-token → color. Each kind resolves a markdownSyntax* token through `RenderStyle`;
// plain text uses textPrimary.
object CodePalette {
    /**
     * The `when` is exhaustive, so a new `TokenKind` will not compile until it gets a color here.
     */
    fun color(kind: TokenKind, style: RenderStyle): Int =
        when (kind) {
            TokenKind.Comment -> style.color(Tokens.Color.markdownSyntaxComment)
            TokenKind.String -> style.color(Tokens.Color.markdownSyntaxString)
            TokenKind.Number -> style.color(Tokens.Color.markdownSyntaxNumber)
            TokenKind.Keyword -> style.color(Tokens.Color.markdownSyntaxKeyword)
            TokenKind.Type -> style.color(Tokens.Color.markdownSyntaxType)
            TokenKind.Plain -> style.color(Tokens.Color.textPrimary)
        }
}
