/*
 * A formula block shows either its fallback or its rendered form.
 */
package app.harp.rendering.state

sealed interface MathBlockState {
    data object Fallback : MathBlockState
    data object Rendered : MathBlockState
}
