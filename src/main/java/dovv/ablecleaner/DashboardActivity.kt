/*
 * Shows a dashboard of memory, internal storage and secondary external storage use. Each is shown
 * as a progress bar counted in megabytes and two text lines giving used, total and available
 * amounts. Buttons open the app manager and the system's internal storage settings. onCreate sets
 * the layout, starts the banner ad, wires the buttons and then fills the storage and memory views.
 */
package dovv.ablecleaner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class DashboardActivity : AppCompatActivity() {

    fun loadBannerAd() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adViewDashboard).loadAd(adRequest)            // Start loading the ad in the background.
    }

    /**
     * Reads total and available RAM from ActivityManager, and used memory is total minus
     * available. The bar works in whole megabytes: a total of 4294967296 bytes gives a max of
     * 4096, and with 1536 MB available the progress is 2560.
     */
    fun updateMemoryUsage() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(mi)

        findViewById<ProgressBar>(R.id.pb_memory).max = (mi.totalMem / bytesPerMegabyte).toInt()
        findViewById<ProgressBar>(R.id.pb_memory).progress = ((mi.totalMem - mi.availMem) / bytesPerMegabyte).toInt()

        // Formatter.formatShortFileSize turns the byte counts into short readable sizes for the
        // labels.
        findViewById<TextView>(R.id.tv_memory_used).text =
            resources.getText(R.string.used).toString() + ": " + Formatter.formatShortFileSize(this, mi.totalMem - mi.availMem) + " / " + Formatter.formatShortFileSize(this, mi.totalMem)
        findViewById<TextView>(R.id.tv_memory_available).text =
            resources.getText(R.string.available).toString() + ": " + Formatter.formatShortFileSize(this, mi.availMem)

    }

    /**
     * The result from the storage settings screen, request code 1, is passed to the superclass and
     * not otherwise used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        loadBannerAd()

        findViewById<Button>(R.id.b_app_manager).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@DashboardActivity, AppManagerActivity::class.java))
            }
        })

        findViewById<Button>(R.id.b_cache).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the system's internal storage settings under request code 1.
                startActivityForResult(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), 1)
            }
        })

        updateStorageUsage()
        updateMemoryUsage()
    }

    /**
     * Fills the internal and external storage bars in the same way as memory: used is total minus
     * available, the bars count in megabytes and the labels use readable sizes.
     */
    fun updateStorageUsage() {
        val internalFile = Environment.getDataDirectory()
        val internalPath = internalFile.path
        var internalTotalSize = 0L
        var internalAvailableSize = 0L

        // A data directory under /dev/null/ is not queried, so both sizes stay 0 and the bar and
        // labels show zero.
        if (!internalPath.startsWith("/dev/null/")) {
            val stat = StatFs(internalPath)

            internalTotalSize = stat.totalBytes
            internalAvailableSize = stat.availableBytes
        }

        findViewById<ProgressBar>(R.id.pb_internal).max = (internalTotalSize / bytesPerMegabyte).toInt()
        findViewById<ProgressBar>(R.id.pb_internal).progress = ((internalTotalSize - internalAvailableSize) / bytesPerMegabyte).toInt()

        findViewById<TextView>(R.id.tv_internal_used).text =
            resources.getText(R.string.used).toString() + ": " + Formatter.formatShortFileSize(this, internalTotalSize - internalAvailableSize) + " / " + Formatter.formatShortFileSize(this, internalTotalSize)
        findViewById<TextView>(R.id.tv_internal_available).text =
            resources.getText(R.string.available).toString() + ": " + Formatter.formatShortFileSize(this, internalAvailableSize)

        // Index 0 is the primary storage, and index 1, when present and not null, is the first
        // secondary storage. Without a secondary storage the external sizes stay 0.
        val storages = ContextCompat.getExternalFilesDirs(this, null)
        var externalTotalSize = 0L
        var externalAvailableSize = 0L

        // If External Storage supported
        if (storages.size > 1 && storages[1] != null) {
            val externalFile = storages[1]

            val externalPath = externalFile.path

            // The same /dev/null/ guard as for internal storage, applied here to the File.
            if (!externalFile.startsWith("/dev/null/")) {
                val stat = StatFs(externalPath)

                externalTotalSize = stat.totalBytes
                externalAvailableSize = stat.availableBytes
            }
        }

        findViewById<ProgressBar>(R.id.pb_external).max = (externalTotalSize / bytesPerMegabyte).toInt()
        findViewById<ProgressBar>(R.id.pb_external).progress = ((externalTotalSize - externalAvailableSize) / bytesPerMegabyte).toInt()

        findViewById<TextView>(R.id.tv_external_used).text =
            resources.getText(R.string.used).toString() + ": " + Formatter.formatShortFileSize(this, externalTotalSize - externalAvailableSize) + " / " + Formatter.formatShortFileSize(this, externalTotalSize)
        findViewById<TextView>(R.id.tv_external_available).text =
            resources.getText(R.string.available).toString() + ": " + Formatter.formatShortFileSize(this, externalAvailableSize)
    }

    companion object {
        /**
         * 1024 × 1024 bytes, the unit the progress bars count in.
         */
        private const val bytesPerMegabyte = 1048576L
    }
}
