/*
 * Exercises the web filter end to end under Robolectric: policy sync through
 * DeviceWebFilterController, the VPN service's start and revoke paths, and the persistence rules
 * of WebFilterStore. Sync tests build JSON policies, call syncPolicies and check the returned
 * status object. Service tests start GuardianWebFilterVpnService through a ServiceController and
 * wait for it to stop itself. Store tests call WebFilterStore directly, so each piece of state can
 * be checked alone. Robolectric gives every test a fresh application, so preferences written by
 * one test are not seen by the next.
 */
package com.taldetec

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebFilterTest {
    /**
     * Shared by the controller, the store and the service, so all of them read and write the same
     * preferences.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds one policy in the shape syncPolicies reads: id, type, and a configuration object.
     */
    private fun policy(id: String, type: String, config: JSONObject) =
        JSONObject().put("id", id).put("type", type).put("configuration", config)

    /**
     * The list mixes cases on purpose. A mixed-case URL with a path, a plain allow domain, two
     * categories, and an IP address that the tests expect to be reported as ignored.
     */
    private val policies = listOf(
        policy("block", "WEBSITE_BLOCK", JSONObject().put("target", "https://Example.com/path")),
        policy("allow", "WEBSITE_ALLOW", JSONObject().put("domain", "good.example.com")),
        policy("video", "CATEGORY_WEB_FILTER", JSONObject().put("category", "streaming")),
        policy("adult", "CATEGORY_WEB_FILTER", JSONObject().put("category", "Porn")),
        policy("bad", "WEBSITE_BLOCK", JSONObject().put("target", "192.168.0.1"))
    )

    /**
     * The same list is passed as both policy arguments, and device-owner mode is off unless a test
     * asks for it.
     */
    private fun sync(deviceOwner: Boolean = false) =
        DeviceWebFilterController.syncPolicies(app, policies, policies, deviceOwner)

    // Runs the service's start command and waits for its control thread to stop the service.
    private fun startService(intent: Intent): ServiceController<GuardianWebFilterVpnService> {
        // Flags 0 and start id 7; the id is what the polling loop waits for.
        val controller = Robolectric.buildService(GuardianWebFilterVpnService::class.java, intent)
            .create().startCommand(0, 7)
        val shadow = shadowOf(controller.get())
        // Polls every 10 ms for up to 5 seconds, because the service stops itself from another
        // thread and not during startCommand.
        val deadline = System.currentTimeMillis() + 5_000
        while (shadow.stopSelfResultId != 7 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Fails here if the deadline passed before stopSelfResult(7) was seen.
        assertEquals(7, shadow.stopSelfResultId)
        return controller
    }

    @Test
    fun syncWithoutConsentStoresRulesAndAsksForPermission() {
        // No prepare result is set, so the test expects VPN consent to be reported as missing.
        val result = sync()
        val status = result.status
        assertTrue(result.permissionRequired)
        assertFalse(result.startFailed)
        // Only block and category policies count as enforceable. The allow policy is counted
        // separately, and the IP target is dropped.
        assertEquals(listOf("block", "video", "adult"), result.enforceablePolicyIds)
        assertTrue(status.getBoolean("configured"))
        assertTrue(status.getBoolean("scheduledActive"))
        assertFalse(status.getBoolean("active"))
        assertEquals("required", status.getString("permission"))
        assertEquals(3, status.getInt("ruleCount"))
        assertEquals(3, status.getInt("activeRuleCount"))
        assertEquals(1, status.getInt("blockedDomainCount"))
        assertEquals(1, status.getInt("allowedDomainCount"))
        // The categories are expected to be sorted, as the normalized names adult and video.
        assertEquals("[\"adult\",\"video\"]", status.getJSONArray("categories").toString())
        assertTrue(status.getBoolean("safeSearch"))
        assertEquals("[\"bad\"]", status.getJSONArray("ignoredPolicyIds").toString())
        // Without consent, sync must not start the service.
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun syncWithConsentStartsTheServiceAndStopClearsTheFilter() {
        // A null prepare result is how VpnService.prepare signals that consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        val result = sync()
        assertFalse(result.permissionRequired)
        assertTrue(result.status.getBoolean("active"))
        assertEquals("granted", result.status.getString("permission"))
        assertEquals("com.taldetec.webfilter.START", shadowOf(app).nextStartedService.action)

        // The detailed status must match what the sync reported, which is read back from the
        // store.
        val detailed = DeviceWebFilterController.getDetailedStatus(app)
        assertTrue(detailed.getBoolean("configured"))
        assertEquals(3, detailed.getInt("ruleCount"))
        assertTrue(detailed.getBoolean("scheduledActive"))
        assertEquals("[\"adult\",\"video\"]", detailed.getJSONArray("categories").toString())
        assertTrue(detailed.getBoolean("safeSearch"))
        assertEquals(1, detailed.getInt("blockedDomainCount"))

        // A successful stop must also clear the stored rules and the configured flag.
        assertTrue(DeviceWebFilterController.stopWebFilter(app))
        assertFalse(DeviceWebFilterController.getStatus(app).getBoolean("configured"))
        assertNull(WebFilterStore.getFilterRules(app))
    }

    @Test
    fun deviceOwnerSyncReportsAlwaysOnAndStopReportsAFailedClear() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Device-owner status is needed before sync can turn on always-on VPN.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, GuardianDeviceAdminReceiver::class.java))
        assertTrue(sync(deviceOwner = true).status.getBoolean("alwaysOn"))

        // The policy service refuses every call, so always-on cannot be cleared.
        val service = Class.forName("android.app.admin.IDevicePolicyManager")
        // Swaps the manager's binder field for a proxy that throws on every method, so any
        // device-policy call fails.
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, _, _ ->
            throw SecurityException("refused")
        })
        // Stop reports false when always-on cannot be turned off.
        assertFalse(DeviceWebFilterController.stopWebFilter(app))
    }

    @Test
    fun serviceWithoutConsentRecordsTheFailureAndRevokeIsReported() {
        sync()
        // The VPN service-interface action starts the service the way the platform does, not
        // through the controller's START action.
        val service = startService(Intent(app, GuardianWebFilterVpnService::class.java).setAction(VpnService.SERVICE_INTERFACE))
        assertEquals("WEB_FILTER_PERMISSION_REQUIRED", WebFilterStore.getLastError(app))
        assertTrue(WebFilterStore.isStartFailing(app))
        assertFalse(GuardianWebFilterVpnService.isConnected())

        // Called directly, as the system would call it on revoke.
        service.get().onRevoke()
        val status = DeviceWebFilterController.getStatus(app)
        assertTrue(status.getBoolean("revoked"))
        assertEquals("required", status.getString("permission"))
        service.destroy()
    }

    @Test
    fun serviceWithoutStoredRulesStopsWithoutRecordingAFailure() {
        // No sync ran first, so no rules are stored, and the service is expected to stop with no
        // error recorded.
        startService(Intent(app, GuardianWebFilterVpnService::class.java)).destroy()
        assertNull(WebFilterStore.getLastError(app))
    }

    @Test
    fun storeKeepsRulesAndReportsChanges() {
        // A linked set in reverse order, plus a fifth set argument. The store must round-trip both
        // into an equal FilterRules.
        val rules = PolicyResolver.FilterRules(
            linkedSetOf("b.example.com", "a.example.com"), setOf("ok.example.com"), setOf("games"), true,
            setOf("infra.service.example", "api.example.org")
        )
        assertTrue(WebFilterStore.saveRules(app, rules))
        val stored = WebFilterStore.getFilterRules(app)!!
        assertEquals(rules, stored)
        // A subdomain of a blocked domain is blocked too.
        assertTrue(stored.decide("x.a.example.com").verdict == PolicyResolver.Verdict.BLOCK)
        // Saving identical rules returns false, meaning nothing changed. A different rule set
        // returns true.
        assertFalse(WebFilterStore.saveRules(app, rules))
        assertTrue(WebFilterStore.saveRules(app, PolicyResolver.FilterRules(setOf("a.example.com"), emptySet(), emptySet(), false)))
        // Null clears the rules. It reports a change only the first time; the second null returns
        // false.
        assertTrue(WebFilterStore.saveRules(app, null))
        assertNull(WebFilterStore.getFilterRules(app))
        assertFalse(WebFilterStore.saveRules(app, null))
    }

    @Test
    fun storeFailuresAndStateClear() {
        WebFilterStore.saveSummary(app, true, 4)
        WebFilterStore.recordFailure(app, "WEB_FILTER_ESTABLISH_FAILED")
        WebFilterStore.recordRevoked(app)
        WebFilterStore.saveVpnState(app, alwaysOn = true, lockdown = false)
        assertTrue(WebFilterStore.isConfigured(app))
        assertEquals(4, WebFilterStore.getRuleCount(app))
        assertTrue(WebFilterStore.isStartFailing(app))
        assertTrue(WebFilterStore.isRevoked(app))
        assertTrue(WebFilterStore.isAlwaysOn(app))
        assertFalse(WebFilterStore.isLockdown(app))

        // Clears only the failure state. The configured summary survives.
        WebFilterStore.clearFailures(app)
        assertNull(WebFilterStore.getLastError(app))
        assertFalse(WebFilterStore.isStartFailing(app))
        assertFalse(WebFilterStore.isRevoked(app))
        assertTrue(WebFilterStore.isConfigured(app))

        WebFilterStore.recordRevoked(app)
        // Resets configuration, revoke and VPN-mode flags together.
        WebFilterStore.clearState(app)
        assertFalse(WebFilterStore.isConfigured(app))
        assertFalse(WebFilterStore.isRevoked(app))
        assertFalse(WebFilterStore.isAlwaysOn(app))
    }

    @Test
    fun storeCountsTodaysBlockedQueries() {
        // Each call adds one to today's count and replaces the last blocked domain.
        WebFilterStore.recordBlockedDomain(app, "a.example.com")
        WebFilterStore.recordBlockedDomain(app, "b.example.com")
        assertEquals(2, WebFilterStore.getBlockedQueriesToday(app))
        assertEquals("b.example.com", WebFilterStore.getLastBlocked(app))

        // The count was kept on an earlier day: today starts again from 0.
        WebFilterStore.getPreferences(app).edit().putString("blockedDay", "2000-01-01").commit()
        assertEquals(0, WebFilterStore.getBlockedQueriesToday(app))
        // After the day reset, counting restarts at 1.
        WebFilterStore.recordBlockedDomain(app, "c.example.com")
        assertEquals(1, WebFilterStore.getBlockedQueriesToday(app))
    }
}
