/*
 * Keeps a VPN-based web filter in step with policy JSON and reports its state as JSON.
 * syncPolicies resolves policies into rules through PolicyResolver and saves them in
 * WebFilterStore. It then starts, reloads or stops GuardianWebFilterVpnService to match. When the
 * app is device owner, it also sets or clears the always-on VPN package and the VPN and private
 * DNS user restrictions. Preference flags written here, such as alwaysOnFailed and the restriction
 * keys, are read back by getStatus and later syncs.
 */
package com.taldetec

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.UserManager
import org.json.JSONArray
import org.json.JSONObject

object DeviceWebFilterController {
    private val webFilterRestrictionKeys = setOf(
        "WEBSITE_BLOCK",
        "WEBSITE_ALLOW",
        "CATEGORY_WEB_FILTER"
    )

    /**
     * Result of syncPolicies. permissionRequired is true only for a configured filter that still
     * lacks VPN consent, and enforceablePolicyIds come from the configured list, not the active
     * one.
     */
    class SyncResult(
        val status: JSONObject,
        val permissionRequired: Boolean,
        val startFailed: Boolean,
        val enforceablePolicyIds: List<String>
    )

    fun getStatus(context: Context): JSONObject {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val deviceOwner = dpm.isDeviceOwnerApp(context.packageName)
        val permissionGranted = isVpnPermissionGranted(context)
        val prefs = WebFilterStore.getPreferences(context)
        val legacyAlwaysOn = prefs.getBoolean("alwaysOnFailed", false)
        // Only a device owner is checked for holding the always-on slot; any exception from the
        // query reports false.
        val alwaysOn = deviceOwner && try {
            dpm.getAlwaysOnVpnPackage(
                ComponentName(context, GuardianDeviceAdminReceiver::class.java)
            ) == context.packageName
        } catch (_: Exception) {
            false
        }
        val configured = WebFilterStore.isConfigured(context)
        val permissionLost = configured && !permissionGranted
        // A device owner without consent still reports "granted" unless a past always-on attempt
        // set alwaysOnFailed.
        val permission = when {
            permissionGranted -> "granted"
            deviceOwner && !legacyAlwaysOn -> "granted"
            else -> "required"
        }
        return JSONObject()
            .put("configured", configured)
            .put("permission", permission)
            .put("active", GuardianWebFilterVpnService.isConnected())
            .put(
                "alwaysOn",
                alwaysOn || GuardianWebFilterVpnService.isConnected() && WebFilterStore.isAlwaysOn(context)
            )
            .put("revoked", permissionLost && WebFilterStore.isRevoked(context))
    }

    fun getDetailedStatus(context: Context): JSONObject {
        // Rules may be null when none are saved, so every rule-derived field falls back to false,
        // an empty list or 0.
        val rules = WebFilterStore.getFilterRules(context)
        return getStatus(context)
            .put("ruleCount", WebFilterStore.getRuleCount(context))
            .put("scheduledActive", rules?.isFiltering == true)
            .put("categories", JSONArray(rules?.categoryNames?.sorted().orEmpty()))
            .put("safeSearch", rules?.safeSearchEnabled == true)
            .put("blockedDomainCount", rules?.blockedDomains?.size ?: 0)
            .put("blockedQueriesToday", WebFilterStore.getBlockedQueriesToday(context))
            .put("lastBlocked", WebFilterStore.getLastBlocked(context))
            .put("privateDnsStrict", rules?.isFiltering == true && hasPrivateDnsServer(context))
            .put(
                "lockdown",
                GuardianWebFilterVpnService.isConnected() && WebFilterStore.isLockdown(context)
            )
            .put("lastError", WebFilterStore.getLastError(context) ?: JSONObject.NULL)
    }

    fun isVpnPermissionGranted(context: Context): Boolean =
        try {
            // prepare returns null once the app already holds VPN consent; an exception counts as
            // no consent.
            VpnService.prepare(context) == null
        } catch (_: Exception) {
            false
        }

    fun hasPrivateDnsServer(context: Context): Boolean {
        // LinkProperties has no private DNS server name before API 28, so older devices report
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                // VPN networks are skipped so only the underlying networks count; a non-null
                // server name means strict mode with a hostname.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@any false
                cm.getLinkProperties(network)?.privateDnsServerName != null
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns whether the app no longer holds always-on. applyAlwaysOnVpn reports whether the app
     * still holds it, so its result is negated, and a failed clear yields false. Rules and state
     * are wiped even when clearing fails.
     */
    fun stopWebFilter(context: Context): Boolean {
        if (GuardianWebFilterVpnService.isRunning() || GuardianWebFilterVpnService.isConnected()) {
            GuardianWebFilterVpnService.stop(context)
        }
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val cleared = if (dpm.isDeviceOwnerApp(context.packageName)) {
            // Passing enableRestrictions=false also removes the VPN and private DNS restrictions
            // this app added.
            !applyAlwaysOnVpn(context, enableAlwaysOn = false, enableRestrictions = false)
        } else {
            true
        }
        WebFilterStore.saveRules(context, null)
        WebFilterStore.clearState(context)
        return cleared
    }

    fun syncPolicies(
        context: Context,
        configured: List<JSONObject>,
        active: List<JSONObject>,
        deviceOwner: Boolean
    ): SyncResult {
        // The configured list decides whether the filter exists at all, which drives restrictions
        // and counts, while the active list decides what filters right now. For example, two
        // enforceable configured policies with a non-filtering active set give isConfigured=true
        // and activeNow=false. In that case always-on is cleared, the saved rules become null and
        // a running service is stopped.
        val resolved = PolicyResolver.buildRules(
            configured.mapIndexed { index, policy -> parsePolicy(policy, index) },
            defaultApiUrls()
        )
        val activeResolved = PolicyResolver.buildRules(
            active.mapIndexed { index, policy -> parsePolicy(policy, index) },
            defaultApiUrls()
        )
        val isConfigured = resolved.enforceablePolicyIds.isNotEmpty()
        val activeNow = isConfigured && activeResolved.rules.isFiltering
        val alwaysOnApplied = if (deviceOwner) {
            applyAlwaysOnVpn(
                context,
                enableAlwaysOn = activeNow,
                enableRestrictions = isConfigured
            )
        } else {
            false
        }
        val permissionGranted = isVpnPermissionGranted(context)
        WebFilterStore.saveSummary(context, isConfigured, resolved.enforceablePolicyIds.size)
        // saveRules reports whether the stored rules changed, which decides below whether a
        // connected service is reloaded.
        val rulesChanged = WebFilterStore.saveRules(context, if (activeNow) activeResolved.rules else null)
        if (permissionGranted) WebFilterStore.clearFailures(context)

        // Read after applyAlwaysOnVpn so it reflects this run's attempt to enable always-on.
        val alwaysOnFailed =
            WebFilterStore.getPreferences(context).getBoolean("alwaysOnFailed", false)
        var started = false
        // A disconnected service is started, and a connected one is reloaded only on a rule
        // change. Without both scheduled filtering and consent, a running service is stopped.
        if (activeNow && permissionGranted) {
            if (!GuardianWebFilterVpnService.isConnected()) {
                started = GuardianWebFilterVpnService.start(context)
            } else if (rulesChanged) {
                GuardianWebFilterVpnService.reload(context)
            }
        } else if (GuardianWebFilterVpnService.isRunning()) {
            GuardianWebFilterVpnService.stop(context)
        }

        // Without consent, a non-owner always needs the user's permission, but an owner only needs
        // it when filtering now or after always-on failed. Example: owner, no consent,
        // activeNow=false, alwaysOnFailed=false gives "granted".
        val permissionNeeded =
            !permissionGranted && (!deviceOwner || activeNow || alwaysOnFailed)
        val permissionRequired = isConfigured && permissionNeeded
        // The store's start-failure flag matters only when the service is still disconnected after
        // this run's start attempt.
        val startFailed = activeNow && permissionGranted &&
            !GuardianWebFilterVpnService.isConnected() &&
            WebFilterStore.isStartFailing(context)
        val responseActive = activeNow && permissionGranted && !startFailed &&
            (GuardianWebFilterVpnService.isConnected() || started)

        val status = JSONObject()
            .put("configured", isConfigured)
            .put("active", responseActive)
            .put("scheduledActive", activeNow)
            .put(
                "permission",
                if (permissionNeeded) "required" else "granted"
            )
            .put(
                "alwaysOn",
                alwaysOnApplied || GuardianWebFilterVpnService.isConnected() && WebFilterStore.isAlwaysOn(context)
            )
            .put("ruleCount", resolved.enforceablePolicyIds.size)
            .put("activeRuleCount", if (activeNow) activeResolved.enforceablePolicyIds.size else 0)
            .put("blockedDomainCount", if (activeNow) activeResolved.rules.blockedDomains.size else 0)
            .put("allowedDomainCount", if (activeNow) activeResolved.rules.allowedDomains.size else 0)
            .put("categories", JSONArray(if (activeNow) activeResolved.rules.categoryNames.sorted() else emptyList<String>()))
            .put("safeSearch", activeNow && activeResolved.rules.safeSearchEnabled)
            .put("revoked", isConfigured && !permissionGranted && WebFilterStore.isRevoked(context))
            .put("blockedQueriesToday", WebFilterStore.getBlockedQueriesToday(context))
            .put("privateDnsStrict", activeNow && hasPrivateDnsServer(context))
            .put("startFailed", startFailed)
            .put("ignoredPolicyIds", JSONArray(resolved.ignoredPolicyIds))
        return SyncResult(status, permissionRequired, startFailed, resolved.enforceablePolicyIds)
    }

    // Returns whether this app is the always-on VPN package after the change.
    private fun applyAlwaysOnVpn(
        context: Context,
        enableAlwaysOn: Boolean,
        enableRestrictions: Boolean
    ): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, GuardianDeviceAdminReceiver::class.java)
        val prefs = WebFilterStore.getPreferences(context)
        // Enabling sets this app as always-on without lockdown and clears alwaysOnFailed.
        // Disabling clears the slot only when this app holds it, so another app's always-on VPN is
        // left alone.
        val effectiveAlwaysOn = try {
            if (enableAlwaysOn) {
                if (dpm.getAlwaysOnVpnPackage(admin) != context.packageName) {
                    dpm.setAlwaysOnVpnPackage(admin, context.packageName, false)
                }
                prefs.edit()
                    .putBoolean("guardianAlwaysOn", true)
                    .putBoolean("alwaysOnFailed", false)
                    .apply()
                true
            } else {
                if (dpm.getAlwaysOnVpnPackage(admin) == context.packageName) {
                    dpm.setAlwaysOnVpnPackage(admin, null, false)
                    prefs.edit().putBoolean("guardianAlwaysOn", false).apply()
                }
                false
            }
        } catch (_: Exception) {
            // Recording the failure makes getStatus and syncPolicies ask for user consent even for
            // a device owner.
            if (enableAlwaysOn) prefs.edit().putBoolean("alwaysOnFailed", true).apply()
            // A failed clear leaves this app as the always-on package.
            !enableAlwaysOn
        }

        // Without always-on or consent the VPN restriction is not added, and one this app added
        // earlier is cleared.
        val vpnActive = effectiveAlwaysOn || isVpnPermissionGranted(context)
        applyUserRestriction(
            dpm, admin, UserManager.DISALLOW_CONFIG_VPN, "guardianVpnRestriction",
            enableRestrictions && vpnActive, context
        )
        // Both the private DNS restriction and the global private DNS mode API need API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            applyUserRestriction(
                dpm, admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS, "guardianPrivateDnsRestriction",
                enableRestrictions, context
            )
            if (enableRestrictions) {
                try {
                    // Forcing opportunistic mode replaces a strict hostname setting; failures are
                    // ignored, and the mode is not restored when restrictions are turned off.
                    if (dpm.getGlobalPrivateDnsMode(admin) != DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC) {
                        dpm.setGlobalPrivateDnsModeOpportunistic(admin)
                    }
                } catch (_: Exception) {
                }
            }
        }
        return effectiveAlwaysOn
    }

    /**
     * Adds a missing restriction and records it under prefKey, and clears it only when that key
     * shows this app added it. A restriction that was already present is never marked, so it
     * survives a later disable; any exception leaves both the restriction and the flag unchanged.
     */
    private fun applyUserRestriction(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        restriction: String,
        prefKey: String,
        enable: Boolean,
        context: Context
    ) {
        val prefs = WebFilterStore.getPreferences(context)
        try {
            val current = dpm.getUserRestrictions(admin).getBoolean(restriction, false)
            if (enable && !current) {
                dpm.addUserRestriction(admin, restriction)
                prefs.edit().putBoolean(prefKey, true).apply()
            } else if (!enable && current && prefs.getBoolean(prefKey, false)) {
                dpm.clearUserRestriction(admin, restriction)
                prefs.edit().putBoolean(prefKey, false).apply()
            }
        } catch (_: Exception) {
        }
    }

    fun parsePolicy(policy: JSONObject, index: Int): PolicyResolver.WebPolicy {
        val config = policy.optJSONObject("configuration") ?: JSONObject()
        // The type is taken from the top level first, then from configuration. The id falls back
        // to "web-policy-<index>" when missing or blank. The target is the first non-blank of
        // target, domain and url. Example: index 3 with only {"configuration":{"domain":"a.com"}}
        // gives id "web-policy-3" and target "a.com".
        val type = policy.optString("type").ifBlank { config.optString("type") }
        return PolicyResolver.WebPolicy(
            id = policy.optString("id", "web-policy-$index").ifBlank { "web-policy-$index" },
            type = type,
            target = optNonBlankString(config, "target")
                ?: optNonBlankString(config, "domain")
                ?: optNonBlankString(config, "url"),
            category = optNonBlankString(config, "category"),
            safeSearch = config.optBoolean("safeSearch", false)
        )
    }

    private fun optNonBlankString(obj: JSONObject, key: String): String? {
        val value = obj.optString(key, "")
        // The literal string "null" is treated as absent too, since optString can render a JSON
        // null that way.
        return value.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * listOfNotNull drops a null normalizeHost result, leaving an empty list.
     */
    private fun defaultApiUrls(): List<String> = listOfNotNull(
        PolicyResolver.normalizeHost("https://api.filter.example/api/v1")
    )
}
