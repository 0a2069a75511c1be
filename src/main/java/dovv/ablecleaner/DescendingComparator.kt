/*
 * Orders app entries by total size, largest first, for the app list.
 */
package dovv.ablecleaner

import java.util.Comparator

class DescendingComparator : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int = b.totalSize.compareTo(a.totalSize)
}
