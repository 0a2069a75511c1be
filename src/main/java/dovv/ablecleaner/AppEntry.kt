package dovv.ablecleaner

import android.graphics.drawable.Drawable

/**
 * One installed app in the app manager. Both sizes start at 0 and are set once its size arrives.
 */
class AppEntry(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    var cacheSize: Long,
    var totalSize: Long,
    val lastUsedTime: Long
)
