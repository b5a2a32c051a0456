/*
 * Checks CurrentLocationProvider.requestCurrentLocation against Robolectric's shadow location
 * manager. With no permission it gives null at once, and a cached fix a few seconds old comes
 * back. A fresh live fix comes back once, a stale one ends in a single null after the timeout, and
 * cancelling means nothing arrives. The main looper is driven by hand, so timeouts pass in
 * simulated time.
 */
package app.guardian

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CurrentLocationProviderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val received = mutableListOf<Location?>()

    /**
     * Age is counted back from now, so freshness depends only on ageMs.
     */
    private fun fix(ageMs: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.2
        longitude = 21.0
        time = System.currentTimeMillis() - ageMs
    }

    private fun withGps(lastKnown: Location?) {
        // Only coarse permission is granted; tests that skip withGps run with no location
        // permission at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown)
    }

    private fun request() = CurrentLocationProvider.requestCurrentLocation(app) { received += it }

    @Test
    fun noPermissionGivesNullAtOnce() {
        request()
        // This is checked before the looper runs, so the null must arrive synchronously.
        assertEquals(listOf<Location?>(null), received)
    }

    @Test
    fun freshCachedFixComesBack() {
        val cached = fix(ageMs = 5_000)
        withGps(cached)
        request()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(cached.time), received.map { it?.time })
    }

    @Test
    fun freshFixFromProviderComesBackOnce() {
        withGps(null)
        request()
        shadowOf(Looper.getMainLooper()).idle()
        // With no cached fix, nothing arrives before a live fix does.
        assertTrue(received.isEmpty())
        val current = fix(ageMs = 0)
        shadowOf(manager).simulateLocation(current)
        // Eleven seconds also outlast the timeout, so a single entry shows that no null followed
        // the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf(current.time), received.map { it?.time })
    }

    @Test
    fun staleFixWaitsForTheTimeoutWhichGivesNullOnce() {
        withGps(fix(ageMs = 600_000))
        request()
        shadowOf(manager).simulateLocation(fix(ageMs = 120_000))
        // The 10-minute-old cached fix and the 2-minute-old live fix both count as stale: nothing
        // arrives by 9 seconds, null arrives by 11, and nothing more comes over the next 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(received.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf<Location?>(null), received)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(1, received.size)
    }

    @Test
    fun cancelMeansReceiveIsNeverCalled() {
        withGps(fix(ageMs = 600_000))
        val cancel = request()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the request is cancelled while waiting, neither a live fix nor the timeout reaches
        // the callback.
        cancel()
        shadowOf(manager).simulateLocation(fix(ageMs = 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(received.isEmpty())
    }
}
