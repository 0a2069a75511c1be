/*
 * Drives the app manager screen through Robolectric with faked packages, storage stats, usage
 * stats and app-ops modes, then reads the rows back from the RecyclerView. Each test installs
 * packages with install and opens the activity with open. Opening drains the main looper so that
 * results queued there reach the list before rows compares the label, size and last-used texts.
 * Other tests cover card reuse in AppListAdapter, the usage-access prompt, the result of an
 * uninstall and the privacy-policy menu.
 */
package dovv.ablecleaner

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppManagerActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Installs an app whose app, cache and data bytes add up to [megabytes] MB. */
    private fun install(name: String, megabytes: Long, flags: Int = 0, label: CharSequence = name) {
        val app = ApplicationInfo()
        app.packageName = name
        app.nonLocalizedLabel = label
        app.flags = flags
        // The same volume UUID keys the storage stats registered for this package below.
        app.storageUuid = StorageManager.UUID_DEFAULT
        val info = PackageInfo()
        info.packageName = name
        info.applicationInfo = app
        shadowOf(context.packageManager).installPackage(info)
        val stats = StorageStats()
        // Code bytes are the remainder, so the three parts add up to the requested size: for 10
        // MB, 7,000,000 + 1,000,000 + 2,000,000 = 10,000,000 bytes, shown as "10 MB".
        stats.codeBytes = megabytes * 1_000_000 - 3_000_000
        stats.cacheBytes = 1_000_000
        stats.dataBytes = 2_000_000
        shadowOf(context.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(StorageManager.UUID_DEFAULT, name, Process.myUserHandle(), stats)
    }

    /**
     * Three user apps and one flagged FLAG_SYSTEM; the tests expect the system app, the largest at
     * 90 MB, to be left out of the list.
     */
    private fun installFour() {
        install("ten", 10)
        install("sixty", 60)
        install("twenty.five", 25)
        install("system", 90, ApplicationInfo.FLAG_SYSTEM)
    }

    private fun open(): AppManagerActivity {
        // setup runs create, start, postCreate, resume and visible, and the idle then runs work
        // posted to the main looper before the caller reads the list.
        val activity = Robolectric.buildActivity(AppManagerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Each row's label, size and last-used texts, top to bottom. */
    private fun rows(activity: Activity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Reads only the child views the RecyclerView has laid out, in screen order, not the
        // adapter's full data.
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            listOf(R.id.app_label, R.id.app_size, R.id.last_time_used)
                .map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun listsUserAppsLargestFirstWithSizesAndLastUse() {
        installFour()
        // 73 hours is 3 days and 1 hour, so a count of whole days gives the "3 days ago" that the
        // last-used assertion expects.
        val threeDaysAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73)
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName("ten").setFirstTimeStamp(threeDaysAgo - 1000)
                .setLastTimeStamp(threeDaysAgo).setLastTimeUsed(threeDaysAgo).build()
        )

        val activity = open()

        val rows = rows(activity)
        // Sorted by total size, largest first, with the system app absent.
        assertEquals(listOf("sixty", "twenty.five", "ten"), rows.map { it[0] })
        assertEquals(listOf("60 MB", "25 MB", "10 MB"), rows.map { it[1] })
        // sixty has no usage stats, so its last-used text is expected to be empty.
        assertEquals("", rows[0][2])
        assertTrue(rows[2][2], rows[2][2].startsWith("Last used: 3 days ago ("))
        // With usage access left at its default mode, the permission button and its explanation
        // are expected to be hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.b_give_permission).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_explanation_access).visibility)
    }

    @Test
    fun listIsBuiltWhenAVanishedPackageReportsLast() {
        installFour()
        install("gone", 5)
        // A deleted package is still listed, after the installed ones, so it reports last.
        shadowOf(context.packageManager).deletePackage("gone")

        // Four entries are expected once the looper has run every size report, including the one
        // for the package that no longer resolves.
        val list = open().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(4, list.adapter?.itemCount)
    }

    @Test
    fun styledLabelIsListedAsText() {
        val label = SpannableString("Styled")
        label.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, 0)
        // The label carries a bold span over its whole length, and the row must show only its
        // plain characters.
        install("styled", 10, label = label)

        assertEquals(listOf("Styled"), rows(open()).map { it[0] })
    }

    @Test
    fun recycledCardClearsThePreviousSize() {
        // Builds the adapter directly with two entries: a at 5,000,000 bytes in total and b at 0,
        // the value of an entry whose size has not arrived.
        val adapter = AppListAdapter(
            context, listOf(AppEntry("a", "a", null, 0, 5_000_000, 0), AppEntry("b", "b", null, 0, 0, 0))
        )
        val card = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(card, 0)
        // Binding b into the card that just showed a must clear the size text instead of leaving
        // a's value.
        adapter.onBindViewHolder(card, 1)

        assertEquals("", card.sizeView.text.toString())
    }

    @Test
    fun withoutUsageAccessListsAppsWithoutSizesAndAsksForAccess() {
        installFour()
        // MODE_IGNORED for OPSTR_GET_USAGE_STATS on this app's uid and package makes usage access
        // denied.
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED
        )

        val activity = open()

        val rows = rows(activity)
        // Compared as a set, because without sizes no order is expected.
        assertEquals(setOf("ten", "sixty", "twenty.five"), rows.map { it[0] }.toSet())
        assertTrue(rows.all { it[1].isEmpty() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_explanation_access).visibility)
        activity.findViewById<View>(R.id.b_give_permission).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.action)
        // The usage-access settings screen is expected to be started for result with request code
        // 2, apart from the code 1 used by uninstall.
        assertEquals(2, started.requestCode)
    }

    @Test
    fun uninstallRemovesTheRowOnlyWhenThePackageIsGone() {
        installFour()
        val activity = open()

        // Clicks a row's uninstall button and checks for an ACTION_DELETE request with code 1. It
        // then removes the package when deleted is true, returns RESULT_OK and drains the looper.
        fun uninstall(row: Int, deleted: Boolean) {
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
            list.getChildAt(row).findViewById<View>(R.id.ib_uninstall).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_DELETE, started.intent.action)
            assertEquals(1, started.requestCode)
            // The scheme-specific part of the package: URI is the package name.
            if (deleted) shadowOf(context.packageManager).deletePackage(started.intent.data!!.schemeSpecificPart)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
        }

        uninstall(0, deleted = true)
        // Row 0 was sixty; once it is deleted, the two remaining apps stay in size order.
        assertEquals(listOf("twenty.five", "ten"), rows(activity).map { it[0] })
        uninstall(1, deleted = false)
        // Row 1 is ten, still installed, so a RESULT_OK alone must not drop its row.
        assertEquals(listOf("twenty.five", "ten"), rows(activity).map { it[0] })
    }

    @Test
    fun menuOpensThePrivacyPolicy() {
        val activity = open()

        shadowOf(activity).clickMenuItem(R.id.privacy_policy)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, started.component?.className)
        // The intent that was started is fed to a new PrivacyPolicyActivity to check that it shows
        // the privacy_policy_text string.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, started).setup().get()
        assertEquals(
            context.getString(R.string.privacy_policy_text),
            policy.findViewById<TextView>(R.id.tv_privacy_policy).text.toString()
        )
    }
}
