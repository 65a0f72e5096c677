/*
 * Sorts map entries by Int value from largest to smallest by swapping the operands passed to
 * compareTo.
 */
package app.camerascanner.scan

class ValueDescendingComparator<T> : Comparator<MutableMap.MutableEntry<T, Int>> {
    override fun compare(
        o1: MutableMap.MutableEntry<T, Int>,
        o2: MutableMap.MutableEntry<T, Int>,
    ): Int = o2.value.compareTo(o1.value)
}
