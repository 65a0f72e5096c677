/*
 * Coverage summary; cells are (column, row) pairs, and overlap cells are also covered.
 */
package app.camerascanner.planner

data class CoverageResult(
    val percent: Float,
    val blindCells: List<Pair<Int, Int>>,
    val overlapCells: List<Pair<Int, Int>>,
    val coveredCells: Int,
    val totalCells: Int
)
