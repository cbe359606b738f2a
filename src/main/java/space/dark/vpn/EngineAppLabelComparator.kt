/*
 * Orders app entries alphabetically by label, ignoring letter case.
 */
package space.dark.vpn

internal class EngineAppLabelComparator : Comparator<Engine.AppInfo> {
    override fun compare(a: Engine.AppInfo, b: Engine.AppInfo): Int = compareValues(a.label.lowercase(), b.label.lowercase())
}
