/*
 * The six button variants a HarpButtonSpec can take.
 */
package app.harp.designsystem

enum class HarpButtonKind { Standard, Prominent, Destructive, Plain, Card, Send }
