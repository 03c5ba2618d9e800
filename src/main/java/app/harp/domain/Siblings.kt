package app.harp.domain

/** Position [index] within the sibling [ids]. */
data class Siblings(val index: Int, val ids: List<String>)
