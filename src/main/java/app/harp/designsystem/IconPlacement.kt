package app.harp.designsystem

/**
 * How a block places a leading [Icon] relative to its text/title content.
 *
 *  - [Start]  - icon on the leading edge.
 *  - [Top]    - icon above the content.
 *  - [Center] - icon above content, both horizontally centered.
 */
enum class IconPlacement { Start, Top, Center }
