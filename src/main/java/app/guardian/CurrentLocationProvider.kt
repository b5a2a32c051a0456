/*
 * Delivers one location fix to a caller. It first uses recent last-known fixes from the enabled
 * non-passive providers, then starts a current-location request on each of those providers and
 * takes the first fresh result. If no fresh result arrives before the timeout, it delivers null
 * instead. All steps run through one main-looper Handler, and a shared AtomicBoolean makes finish
 * proceed only once, removing the timeout and cancelling every started request. The returned
 * function ends the search without calling back.
 */
package app.guardian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal

import java.util.concurrent.atomic.AtomicBoolean

object CurrentLocationProvider {
    /**
     * A fix older than this (60 s) is stale, so a fix aged 61 s is ignored.
     */
    private const val CURRENT_LOCATION_MAX_AGE_MS = 60_000L
    private const val CURRENT_LOCATION_TIMEOUT_MS = 10_000L

    /**
     * Best-effort one-shot location using currently available location providers.
     *
     * NOTE: runs on the main thread handler.
     */
    fun requestCurrentLocation(
        context: Context,
        receive: (Location?) -> Unit
    ): () -> Unit {
        val hasPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Without either permission, the callback gets null at once and the returned canceller
        // does nothing.
        if (!hasPermission) {
            receive(null)
            return { }
        }

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val handler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        val cancellationSignals = mutableListOf<CancellationSignal>()

        // This is lateinit because finish refers to timeout while timeout's Runnable calls finish.
        lateinit var timeout: Runnable

        fun finish(
            location: Location?,
            invoke: Boolean
        ) {
            // Only the first call gets past here, so results arriving later from other providers,
            // the timeout or the canceller are dropped.
            if (!done.compareAndSet(false, true)) return
            handler.removeCallbacks(timeout)
            cancellationSignals.forEach { it.cancel() }
            if (invoke) {
                receive(location)
            }
        }

        fun finishIfFresh(location: Location?) {
            if (location == null) return
            // A negative age, where the fix is timestamped ahead of the clock, is not fresh. For
            // example, now=100_000 and time=30_000 gives an age of 70_000, which is rejected, so
            // the search keeps waiting.
            val ageMs = System.currentTimeMillis() - location.time
            val fresh = 0L <= ageMs && ageMs <= CURRENT_LOCATION_MAX_AGE_MS
            if (fresh) finish(location, invoke = true)
        }

        timeout = Runnable { finish(null, invoke = true) }

        val find =
            Runnable {
                if (done.get()) return@Runnable

                val providers =
                    try {
                        // If listing providers fails, the list is empty and the search ends with
                        // null below.
                        lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
                    } catch (_: Exception) {
                        emptyList()
                    }

                val lastKnownCandidates =
                    providers.mapNotNull { provider ->
                        try {
                            lm.getLastKnownLocation(provider)
                        } catch (_: Exception) {
                            null
                        }
                    }

                // Picks the newest fix within the age limit; of fixes aged 10 s and 40 s, the 10 s
                // one wins.
                val fresh =
                    lastKnownCandidates
                        .filter { loc ->
                            val ageMs = System.currentTimeMillis() - loc.time
                            0L <= ageMs && ageMs <= CURRENT_LOCATION_MAX_AGE_MS
                        }.maxByOrNull { it.time }

                if (fresh != null) {
                    finish(fresh, invoke = true)
                    return@Runnable
                }

                if (providers.isEmpty()) {
                    finish(null, invoke = true)
                    return@Runnable
                }

                // The timeout is armed before the requests start, so a provider that never answers
                // still ends the search with null.
                handler.postDelayed(timeout, CURRENT_LOCATION_TIMEOUT_MS)

                var started = 0
                for (provider in providers) {
                    if (done.get()) break

                    val cancel = CancellationSignal()
                    cancellationSignals += cancel

                    try {
                        // Results arrive on the main executor, and a null or stale result leaves
                        // the search running.
                        LocationManagerCompat.getCurrentLocation(lm, provider, cancel, ContextCompat.getMainExecutor(context)) { location ->
                            finishIfFresh(location)
                        }
                        started++
                    } catch (_: Exception) {
                        cancel.cancel()
                    }
                }

                // If every request threw, only the timeout could end the search, so null is
                // delivered now.
                if (started == 0) {
                    finish(null, invoke = true)
                }
            }

        handler.post(find)

        return {
            // Posting runs finish on the main thread, and invoke=false keeps receive from being
            // called.
            handler.post { finish(null, invoke = false) }
        }
    }
}
