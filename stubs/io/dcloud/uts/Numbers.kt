// Stand-in for the script runtime (io.dcloud.uts): script number arithmetic on Kotlin numbers.
// Whole numbers stay whole; anything else is computed as a double, as script numbers are.
package io.dcloud.uts

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.dec(): Number = this - 1

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean =
    a != null && b != null && a.compareTo(b) == 0

/** The script's toString(radix): whole numbers in the radix, any other value as its text. */
fun Any.toString(radix: Number): String {
    if (this !is Number) return toString()
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}
