/*
 * Two banner variants; bind maps each one to its own localized label.
 */
package app.harp.chat.cells

enum class ImportBannerKind { SharedLink, Archive }
