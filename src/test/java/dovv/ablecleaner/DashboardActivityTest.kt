/*
 * Checks that the dashboard turns ActivityManager's memory figures and StatFs block counts into
 * progress bars and text, and that its two buttons start the app manager and the system storage
 * settings. The first test fakes 4 GiB of memory with 1 GiB free and a data volume of 8 GiB with 2
 * GiB available. No external volume is registered, so every external figure is expected to read
 * zero.
 */
package dovv.ablecleaner

import android.app.ActivityManager
import android.os.Environment
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @Test
    fun showsMemoryAndStorageAsBarsAndText() {
        val context = RuntimeEnvironment.getApplication()
        val memory = ActivityManager.MemoryInfo()
        // 4 GiB in all and 1 GiB available, so 3 GiB counts as used.
        memory.totalMem = 4L shl 30
        memory.availMem = 1L shl 30
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // 4096-byte blocks: 8 GiB in all, 2 GiB available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2097152, 524288, 524288)

        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        fun bar(id: Int) = dashboard.findViewById<ProgressBar>(id).let { it.progress to it.max }
        fun text(id: Int) = dashboard.findViewById<TextView>(id).text.toString()
        // The bars count mebibytes, so 3 GiB used of 4 GiB is 3072 of 4096. The text uses
        // 1000-based units: 3,221,225,472 bytes shows as 3.2 GB and 4,294,967,296 bytes as 4.3 GB.
        assertEquals(3072 to 4096, bar(R.id.pb_memory))
        assertEquals("Used: 3.2 GB / 4.3 GB", text(R.id.tv_memory_used))
        assertEquals("Available: 1.1 GB", text(R.id.tv_memory_available))
        // 6 GiB used of 8 GiB is 6144 of 8192 MiB; 6,442,450,944 bytes reads as 6.4 GB and
        // 8,589,934,592 bytes as 8.6 GB.
        assertEquals(6144 to 8192, bar(R.id.pb_internal))
        assertEquals("Used: 6.4 GB / 8.6 GB", text(R.id.tv_internal_used))
        assertEquals("Available: 2.1 GB", text(R.id.tv_internal_available))
        assertEquals(0 to 0, bar(R.id.pb_external))
        assertEquals("Used: 0 B / 0 B", text(R.id.tv_external_used))
        assertEquals("Available: 0 B", text(R.id.tv_external_available))
    }

    @Test
    fun buttonsOpenAppManagerAndStorageSettings() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        dashboard.findViewById<TextView>(R.id.b_app_manager).performClick()
        assertEquals(AppManagerActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component?.className)

        dashboard.findViewById<TextView>(R.id.b_cache).performClick()
        val started = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, started.intent.action)
        // The storage settings screen is expected to be started for result with request code 1.
        assertEquals(1, started.requestCode)
    }
}
