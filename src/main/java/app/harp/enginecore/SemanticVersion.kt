package app.harp.enginecore

/**
 * A release label of the form MAJOR.MINOR.PATCH with an optional "-prerelease" tail. Ordering
 * follows semantic versioning: a prerelease sorts below its release, and its dot parts compare
 * numerically when both are numbers, otherwise as text. [toString] gives the label back.
 */
data class SemanticVersion(
    val major: Long,
    val minor: Long,
    val patch: Long,
    val prerelease: List<String> = emptyList(),
) : Comparable<SemanticVersion> {

    override fun compareTo(other: SemanticVersion): Int {
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).let { if (it != 0) return it }
        if (prerelease.isEmpty() || other.prerelease.isEmpty()) return other.prerelease.size.coerceAtMost(1) - prerelease.size.coerceAtMost(1)
        for ((mine, theirs) in prerelease.zip(other.prerelease)) {
            val a = mine.toLongOrNull()
            val b = theirs.toLongOrNull()
            val order = when {
                a != null && b != null -> a.compareTo(b)
                a != null -> -1
                b != null -> 1
                else -> mine.compareTo(theirs)
            }
            if (order != 0) return order
        }
        return prerelease.size.compareTo(other.prerelease.size)
    }

    override fun toString(): String =
        "$major.$minor.$patch" + if (prerelease.isEmpty()) "" else prerelease.joinToString(".", prefix = "-")

    companion object {
        private val NUMBER = Regex("0|[1-9][0-9]{0,17}")
        private val PART = Regex("[0-9A-Za-z-]+")

        /** Null when [label] is not a readable version, e.g. "1.2", "v1.2.3" or "1.02.3". */
        fun parse(label: String): SemanticVersion? {
            val core = label.substringBefore('-')
            val tail = if ('-' in label) label.substringAfter('-').split('.') else emptyList()
            val numbers = core.split('.')
            if (numbers.size != 3 || numbers.any { !NUMBER.matches(it) }) return null
            if (tail.any { !PART.matches(it) || (it.all(Char::isDigit) && !NUMBER.matches(it)) }) return null
            return SemanticVersion(numbers[0].toLong(), numbers[1].toLong(), numbers[2].toLong(), tail)
        }
    }
}
