/*
 * Shows a splash screen and logs the device's country to analytics. For one country it tries to
 * show an interstitial ad before moving on to the dashboard, and any other result, including null,
 * goes straight there. A 15-second timer and a progress bar run side by side, and the timeout, an
 * ad failure or an ad click each open the dashboard and finish the splash. The proceed flag is
 * shared by the ad listener and the lifecycle callbacks: once it is set, onAdLoaded no longer
 * shows the ad and onResume moves on to the dashboard.
 */
package dovv.ablecleaner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

@Suppress("DEPRECATION", "OverridingDeprecatedMember")
class SplashActivity : AppCompatActivity() {
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var waitTimer: Timer
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Set after an ad is shown, on pause, or when leaving for the dashboard. It is read by
     * onAdLoaded and onResume.
     */
    private var proceed = false
    private val tag = this.javaClass.simpleName
    private val handler = Handler()

    /**
     * The listener decides when to leave. A failure leaves at once. A load cancels the timeout and
     * shows the ad unless the splash has already moved on. A click also leaves.
     */
    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAd.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(tag, "onAdFailedToLoad $errorCode")
                openDashboard()
            }

            override fun onAdLoaded() {
                Log.d(tag, "onAdLoaded")
                waitTimer.cancel()
                if (!proceed) {
                    interstitialAd.show()
                    proceed = true
                }
            }

            override fun onAdClicked() {
                openDashboard()
            }
        })
    }

    private fun startCountdown() {
        val splashTimeout = 15_000L
        // The Timer fires on its own background thread, so the timeout switches to the UI thread
        // before starting the next activity.
        waitTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread { openDashboard() }
            }
        }, splashTimeout)
        run {
            var progress = 0
            // Fills the bar in 100 steps of splashTimeout / 100 = 150 ms each, about 15 s in total
            // to match the timeout. Each step is posted to the UI thread through handler, since
            // views can only be touched there.
            Thread(object : Runnable {
                override fun run() {
                    while (progress < 100) {
                        progress++
                        handler.post {
                            val progressbar = findViewById<ProgressBar>(R.id.progressBar)
                            progressbar.progress = progress
                        }
                        try {
                            Thread.sleep(splashTimeout / 100)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                }
            }).start()
        }
    }

    private fun openDashboard() {
        proceed = true
        waitTimer.cancel()
        startActivity(Intent(this@SplashActivity, DashboardActivity::class.java))
        finish()
    }

    /**
     * Prefers the SIM country, then the network country unless the phone is CDMA. It returns a
     * lowercase two-letter code, or null when neither is available or the telephony lookup throws.
     */
    fun getCountryCode(): String? {
        try {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = telephonyManager.simCountryIso
            if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US)
            } else if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                val networkCountry = telephonyManager.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US)
                }
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.SplashScreenTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        waitTimer = Timer()
        analytics = FirebaseAnalytics.getInstance(this)
        val countryCodeValue = getCountryCode()

        // Add country code to analytics
        val b = Bundle()
        b.putString("country", countryCodeValue)
        analytics.logEvent("country", b)

        // only ADS for israel
        if (countryCodeValue != null && countryCodeValue.equals("IL", ignoreCase = true)) {
            // getCountryCode returns lowercase, so the check above ignores case. The countdown
            // starts before the ad request, so the timeout also covers a slow load.
            startCountdown()
            loadInterstitialAd()
        } else // proceed as normal
            openDashboard()
    }

    /**
     * Leaving the screen, including when the interstitial covers it, cancels the timeout and marks
     * the splash as done. The next onResume then goes to the dashboard.
     */
    override fun onPause() {
        Log.d(tag, "onPause")
        waitTimer.cancel()
        proceed = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")

        // A loaded ad that was not shown, such as one that finished loading while paused and was
        // skipped by onAdLoaded, is shown here. Setting proceed then routes straight on to
        // openDashboard.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show()
            proceed = true
        }

        if (proceed)
            openDashboard()
    }
}
