/*
 * Sorts leg indices ascending by the Engine.priority of the leg each addresses.
 */
package space.dark.vpn

internal class EngineLegIndexComparator : Comparator<Int> {
    override fun compare(x: Int, y: Int): Int = compareValues(Engine.priority(Engine.legs[x]), Engine.priority(Engine.legs[y]))
}
