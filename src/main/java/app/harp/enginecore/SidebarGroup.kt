package app.harp.enginecore

/**
 * Section groups of the sidebar list, in display order: `PROJECTS`, `PINNED`,
 * then the time buckets `TODAY`, `YESTERDAY`, `WEEK`, `MONTH`, `OLDER`.
 */
enum class SidebarGroup { PROJECTS, PINNED, TODAY, YESTERDAY, WEEK, MONTH, OLDER }
