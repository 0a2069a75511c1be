/*
 * Checks where the splash screen sends the user and how it finds the country. With an Israeli SIM,
 * the splash waits for the interstitial ad, whose load fails later on the main looper, and then
 * opens the dashboard exactly once. With any other country, it logs the country through
 * FirebaseAnalytics and opens the dashboard straight from onCreate.
 */
package dovv.ablecleaner

import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * The shadow telephony service; each test sets its SIM and network values before the splash
     * reads them.
     */
    private val telephony = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
    )

    @Test
    fun inIsraelOpensDashboardOnceWhenTheInterstitialFailsToLoad() {
        telephony.setSimCountryIso("IL")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Runs the posted load failure, which is what makes the splash move on.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // A second start of the dashboard would show up here, and none is expected.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun elsewhereLogsTheCountryAndOpensDashboardFromOnCreate() {
        telephony.setSimCountryIso("us")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()

        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // FirebaseAnalytics.logEvent writes the event name followed by each key=value pair, so
        // this line means a "country" event with country=us.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event country: country=us" })
    }

    @Test
    fun countryComesFromTheSimElseFromANonCdmaNetwork() {
        // Built but not created, so getCountryCode runs with nothing from onCreate having
        // happened.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        telephony.setSimCountryIso("usa")
        telephony.setNetworkCountryIso("DE")
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        // The three-letter SIM value is passed over, and the network's code is used, lowercased.
        assertEquals("de", splash.getCountryCode())

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        // On a CDMA phone the network's code is not used, so with no usable SIM value the result
        // is null.
        assertNull(splash.getCountryCode())
    }
}
