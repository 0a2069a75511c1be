package dovv.ablecleaner

import android.app.usage.UsageStats

/**
 * The one list of app entries that the app manager fills and its adapter shows, and the usage
 * stats that the entries read their last use from.
 */
object AppRegistry {
    private val apps = mutableListOf<AppEntry>()
    private var usageStats: Map<String, UsageStats> = emptyMap()

    fun apps(): MutableList<AppEntry> = apps

    fun usageStats(): Map<String, UsageStats> = usageStats

    fun setUsageStats(stats: Map<String, UsageStats>) {
        usageStats = stats
    }
}
