package dovv.ablecleaner

import android.app.Activity
import android.app.ActivityManager
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.management.OperatingSystemMXBean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Starts the app in its host, Robolectric, and prints the screen it ends on. Not a test: it
 * asserts nothing, and `mvn test` leaves it out; the README gives its command. It does only the
 * phone's part: the SIM country (-Dsim.country, none by default), this machine's memory and disk
 * figures, the launcher's start of the app, and the start of each activity that the app asks for.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("sim.country")?.let {
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(it)
        }
        val os = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        val memory = ActivityManager.MemoryInfo()
        memory.totalMem = os.totalMemorySize
        memory.availMem = os.freeMemorySize
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val disk = File("/")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (disk.totalSpace / 4096).toInt(),
            (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())

        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (intent != null) {
            println("Starting ${intent.component?.className}")
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val controller = Robolectric.buildActivity(type, intent).create()
            // As on Android, an activity that finishes in onCreate is neither started nor resumed.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            shadowOf(Looper.getMainLooper()).idle()
            activity = controller.get()
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screen: ${activity.javaClass.name}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
