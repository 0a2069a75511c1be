/*
 * Builds a list of installed non-system apps other than this one and shows it sorted by total
 * size. Each entry holds the app's label, icon, last-used time and storage sizes. onCreate calls
 * loadInstalledApps, which fills AppRegistry.apps() with one entry per package and then asks
 * loadPackageSize for each package's sizes. Each size result, and each package that has vanished,
 * calls onPackageStatsLoaded, which counts it against totalCount; on the last one it sorts the
 * registry and builds the RecyclerView. On Android O and later the sizes need usage access, and
 * without it the list is shown unsized straight away; returning from the usage-access settings
 * recreates the activity so the load runs again.
 */
package dovv.ablecleaner

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.Calendar

class AppManagerActivity : AppCompatActivity() {
    private val TAG = "AppManagerActivity"
    /**
     * Number of size results received so far; loadInstalledApps resets it to 0, and
     * onPackageStatsLoaded compares it with totalCount.
     */
    private var loadedCount: Int = 0
    /**
     * This is the number of size results expected. A package that disappears before its size can be
     * queried counts as a result.
     */
    private var totalCount: Int = 0

    /**
     * Assigned only in setupRecyclerView, together with viewAdapter and viewManager.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Fetches one package's code, data and cache sizes and writes them into that package's entry
     * in AppRegistry.apps(), so loadInstalledApps must add the entry first. On O and later the
     * query runs at once through StorageStatsManager. Below O it calls the hidden
     * getPackageSizeInfo method through reflection, and the sizes arrive later in an observer
     * callback.
     */
    private fun loadPackageSize(context: Context, packageName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageStatsManager =
                context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            // Sizes are queried for the current user only.
            val user = Process.myUserHandle()
            val info: ApplicationInfo
            Log.d(TAG, "getApplicationInfo1 - packageName: $packageName")

            try {
                info = context.packageManager.getApplicationInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                // The package vanished after being listed. It is counted as a result, so the list is
                // still built when it is the last to report.
                onPackageStatsLoaded()
                return
            }

            // Without usage access nothing is queried or reported here; loadInstalledApps shows
            // the list itself in that case.
            if (hasUsageAccess(context)) {
                val storageStats =
                    storageStatsManager.queryStatsForPackage(info.storageUuid, packageName, user)
                val app = AppRegistry.apps().firstOrNull { it.packageName == packageName }
                app?.cacheSize = storageStats.cacheBytes
                // Total is app, cache and data bytes together: 10 MB of app, 2 MB of cache and 3
                // MB of data give a total of 15 MB with a cache size of 2 MB. If no entry matches,
                // firstOrNull gives null and nothing is written.
                app?.totalSize = storageStats.appBytes + storageStats.cacheBytes + storageStats.dataBytes
                onPackageStatsLoaded()
            }
        } else {
            try {
                // Gets the calling user's id through reflection on UserHandle.myUserId, because
                // getPackageSizeInfo takes it as its second argument.
                val userHandleClass = UserHandle::class.java
                val myUserId = userHandleClass.getMethod("myUserId")
                val userId = myUserId.invoke(context.packageManager) as Int

                // The lookup is made on the package manager's runtime class with the signature
                // (String, int, IPackageStatsObserver), so the primitive int type must be used for
                // the method to be found.
                val getPackageSizeInfo = context.packageManager.javaClass.getMethod(
                    "getPackageSizeInfo",
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    IPackageStatsObserver::class.java
                )
                getPackageSizeInfo.invoke(
                    context.packageManager,
                    packageName,
                    userId,
                    object : IPackageStatsObserver.Stub() {
                        // Runs once the system has the stats and finds the entry by the package
                        // name in pStats. Cache size here includes the external cache, so 4 MB of
                        // internal and 1 MB of external cache give 5 MB.
                        override fun onGetStatsCompleted(pStats: PackageStats, succeeded: Boolean) {
                            val app = AppRegistry.apps().firstOrNull { it.packageName == pStats.packageName }
                            app?.cacheSize = pStats.cacheSize + pStats.externalCacheSize
                            app?.totalSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize + pStats.externalCacheSize

                            onPackageStatsLoaded()
                        }
                    })

            } catch (e: Exception) {
                Log.e(TAG, "NoSuchMethodException")
                e.printStackTrace()
            }
        }
    }

    /**
     * Checks the usage-stats app-op for this app's uid; only MODE_ALLOWED counts as granted. Below
     * O it always returns true, so the pre-O path never waits on this permission.
     */
    private fun hasUsageAccess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Rebuilds AppRegistry.apps() from scratch. Usage stats are loaded first because each entry's
     * lastTimeUsed is read from them as it is added. System packages, updated system packages and
     * this app are left out. totalCount is set to the number left before any size query starts, so
     * onPackageStatsLoaded can tell when the last result is in.
     */
    private fun loadInstalledApps() {
        val packageInfoList = mutableListOf<PackageInfo>()

        // Clearing keeps entries from an earlier run out of the new list.
        AppRegistry.apps().clear()
        if (hasUsageAccess(this)) loadUsageStats(this)

        packageInfoList.addAll(
            packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES)
                .filterNot { isSystemApp(it.packageName) }
        )
        packageInfoList.removeAll { isOwnPackage(it.packageName) }

        totalCount = packageInfoList.size
        loadedCount = 0

        // Each entry starts with a cache size and total size of zero, which the size query that
        // follows fills in. The entry is added before loadPackageSize runs because that method
        // looks it up by package name.
        packageInfoList.forEach {
            // A package with no usage record in the last six months, and any package below
            // Lollipop, gets 0 as its last-used time.
            val lastTimeUsed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AppRegistry.usageStats()[it.packageName]?.lastTimeUsed ?: 0L else
                0L
            AppRegistry.apps().add(
                AppEntry(
                    it.packageName,
                    getAppLabel(it.packageName),
                    getAppIcon(it.packageName),
                    0L,
                    0L,
                    lastTimeUsed
                )
            )

            loadPackageSize(this, it.packageName)
        }

        // Without usage access no size callback reaches onPackageStatsLoaded, so the list is shown here
        if (!hasUsageAccess(this)) setupRecyclerView()
    }

    private fun loadBannerAd() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)             // Start loading the ad in the background.
    }

    /**
     * With usage access, the button and its explanation are hidden. Otherwise the button opens the
     * usage-access settings with request code 2, and onActivityResult answers that code by
     * recreating the activity.
     */
    private fun setupPermissionButton() {
        if (hasUsageAccess(this)) {
            findViewById<Button>(R.id.b_give_permission).visibility = View.GONE
            findViewById<TextView>(R.id.tv_explanation_access).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.b_give_permission).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 2)

                }
            })
        }
    }

    private fun setupRecyclerView() {
        // Setup RecyclerView
        viewManager = LinearLayoutManager(this)

        // The adapter is given the registry list itself, so any later removal from
        // AppRegistry.apps() has to be followed by a notify call on the adapter, as
        // onActivityResult does.
        viewAdapter = AppListAdapter(this, AppRegistry.apps())

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }
    }

    /**
     * Falls back to the help icon when the package cannot be found; below Lollipop that drawable
     * is loaded through ContextCompat.
     */
    fun getAppIcon(packageName: String): Drawable? =
        try {
            packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getDrawable(R.drawable.ic_help_black_24dp)
            else
                ContextCompat.getDrawable(this, R.drawable.ic_help_black_24dp)
        }

    /**
     * Aggregates usage stats over the six months up to now into a map keyed by package name and
     * stores it in AppRegistry; below Lollipop it does nothing.
     */
    fun loadUsageStats(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val cal: Calendar = Calendar.getInstance()
            cal.add(Calendar.MONTH, -6)
            val usageStats =
                usageStatsManager.queryAndAggregateUsageStats(cal.timeInMillis, System.currentTimeMillis())
            AppRegistry.setUsageStats(usageStats)
        }
    }

    /**
     * Returns the package name itself when the package cannot be found.
     */
    fun getAppLabel(packageName: String): String {
        return try {
            Log.d(TAG, "getApplicationInfo3 - packageName: $packageName")
            val info = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(info).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            packageName
        }
    }

    fun isOwnPackage(packageName: String) = this.packageName == packageName

    /**
     * Counts preinstalled apps and their updates as system apps. A package that cannot be found
     * counts as non-system and so stays in the list.
     */
    fun isSystemApp(packageName: String): Boolean {
        Log.d(TAG, "getApplicationInfo2 - packageName: $packageName")
        try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            return (info.flags and ApplicationInfo.FLAG_SYSTEM != 0 || info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Called once per size result, and it can be called from the stats observer callback off the
     * UI thread. That is why it is synchronized and hands the list setup to runOnUiThread. With
     * totalCount 3, the first two calls only count; the third finds loadedCount at 3, sorts the
     * registry by descending total size and shows the list.
     */
    @Synchronized
    fun onPackageStatsLoaded() {
        loadedCount++

        if (loadedCount >= totalCount) {
            if (AppRegistry.apps().size > 1) {
                AppRegistry.apps().sortWith(DescendingComparator())
            }
            runOnUiThread(object : Runnable {
                override fun run() {
                    setupRecyclerView()
                }

            })
        }
    }

    /**
     * Request 1 expects setPendingPackageName to have been called: if pendingPackageName can no
     * longer be found, its entry is removed from the registry and the adapter is told of the
     * removal at that index. Request 2 comes back from the usage-access settings, and recreate
     * runs onCreate again so the permission state and the list are rebuilt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                try {
                    Log.d(TAG, "getApplicationInfo4 - packageName: $pendingPackageName")

                    packageManager.getApplicationInfo(pendingPackageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    val i = AppRegistry.apps().indexOfFirst { it.packageName == pendingPackageName }
                    if (i >= 0) {
                        AppRegistry.apps().removeAt(i)
                        recyclerView.adapter?.notifyItemRemoved(i)
                    }
                }
            }
            2 -> {
                recreate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the calls below, since they look up the ad, list and
        // button views in it.
        setContentView(R.layout.activity_app_manager)

        loadBannerAd()

        loadInstalledApps()
        setupPermissionButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.privacy_policy -> {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    companion object {
        /**
         * Read when request 1 returns in onActivityResult; kept in the companion so it can be set
         * without an activity instance.
         */
        private var pendingPackageName: String = ""
        fun setPendingPackageName(s: String) {
            pendingPackageName = s
        }
    }
}
