/*
 * Keeps the web filter's state in one private preferences file. It holds the rules as JSON, a
 * configured flag with a rule count, the last start error and a revoked flag, the always-on and
 * lockdown flags, a per-day blocked-query count with the last blocked domain, and a heartbeat
 * time. Every accessor opens that file by name, so any Context reaches the same values. Writes use
 * apply(), which updates memory at once and disk later. saveRules and recordBlockedDomain read
 * before they write, so they are synchronized on the object.
 */
package com.taldetec

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web filter's state, shared by DeviceWebFilterController and GuardianWebFilterVpnService.
 * The same preferences also hold the controller's own flags.
 */
object WebFilterStore {
    private const val PREFS_NAME = "guardian_web_filter"
    private const val KEY_RULES = "filterRules"
    private const val KEY_CONFIGURED = "configured"
    private const val KEY_RULE_COUNT = "ruleCount"
    private const val KEY_LAST_ERROR = "lastError"
    private const val KEY_REVOKED = "revoked"
    private const val KEY_ALWAYS_ON = "vpnAlwaysOn"
    private const val KEY_LOCKDOWN = "vpnLockdown"
    private const val KEY_BLOCKED_DAY = "blockedDay"
    private const val KEY_BLOCKED_TODAY = "blockedToday"
    private const val KEY_LAST_BLOCKED = "lastBlocked"
    private const val KEY_HEARTBEAT = "heartbeatAt"

    /**
     * Public so other code can read the whole file, as StartHost does when it prints every entry.
     */
    fun getPreferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isConfigured(context: Context): Boolean = getPreferences(context).getBoolean(KEY_CONFIGURED, false)

    fun getRuleCount(context: Context): Int = getPreferences(context).getInt(KEY_RULE_COUNT, 0)

    /**
     * Both values go in one edit, so a reader never sees one changed without the other.
     */
    fun saveSummary(context: Context, configured: Boolean, ruleCount: Int) {
        getPreferences(context).edit()
            .putBoolean(KEY_CONFIGURED, configured)
            .putInt(KEY_RULE_COUNT, ruleCount)
            .apply()
    }

    // Returns whether the stored rules changed; null removes them.
    @Synchronized
    fun saveRules(context: Context, rules: PolicyResolver.FilterRules?): Boolean {
        if (getFilterRules(context) == rules) return false
        val editor = getPreferences(context).edit()
        if (rules == null) {
            editor.remove(KEY_RULES)
        } else {
            // Each set becomes a JSON array in its iteration order, which getFilterRules reads
            // back in the same order.
            editor.putString(
                KEY_RULES,
                JSONObject()
                    .put("blocked", JSONArray(rules.blockedDomains))
                    .put("allowed", JSONArray(rules.allowedDomains))
                    .put("categories", JSONArray(rules.categoryNames))
                    .put("safeSearch", rules.safeSearchEnabled)
                    .put("infrastructure", JSONArray(rules.infrastructureDomains))
                    .toString()
            )
        }
        editor.apply()
        return true
    }

    fun getFilterRules(context: Context): PolicyResolver.FilterRules? {
        val stored = getPreferences(context).getString(KEY_RULES, null) ?: return null
        // A missing key, a wrong type or bad JSON all give null, the same as no rules, and
        // NativePolicyManager then stops a running VPN service.
        return try {
            val json = JSONObject(stored)
            PolicyResolver.FilterRules(
                readSet(json.getJSONArray("blocked")),
                readSet(json.getJSONArray("allowed")),
                readSet(json.getJSONArray("categories")),
                json.getBoolean("safeSearch"),
                readSet(json.getJSONArray("infrastructure"))
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Duplicates collapse and order stays: [a, b, a] reads as {a, b}.
     */
    private fun readSet(array: JSONArray): Set<String> =
        (0 until array.length()).mapTo(LinkedHashSet()) { array.getString(it) }

    /**
     * Resets the summary, failure and VPN flags but keeps the rules, the blocked-query count, the
     * last blocked domain and the heartbeat.
     */
    fun clearState(context: Context) {
        getPreferences(context).edit()
            .remove(KEY_CONFIGURED)
            .remove(KEY_RULE_COUNT)
            .remove(KEY_LAST_ERROR)
            .remove(KEY_REVOKED)
            .remove(KEY_ALWAYS_ON)
            .remove(KEY_LOCKDOWN)
            .apply()
    }

    fun clearFailures(context: Context) {
        getPreferences(context).edit().remove(KEY_LAST_ERROR).remove(KEY_REVOKED).apply()
    }

    /**
     * Overwrites any earlier code, so only the latest one is kept until clearFailures or
     * clearState removes it.
     */
    fun recordFailure(context: Context, code: String) {
        getPreferences(context).edit().putString(KEY_LAST_ERROR, code).apply()
    }

    fun recordRevoked(context: Context) {
        getPreferences(context).edit().putBoolean(KEY_REVOKED, true).apply()
    }

    /**
     * A start counts as failing for as long as any error code is stored.
     */
    fun isStartFailing(context: Context): Boolean = getLastError(context) != null

    fun getLastError(context: Context): String? = getPreferences(context).getString(KEY_LAST_ERROR, null)

    fun isRevoked(context: Context): Boolean = getPreferences(context).getBoolean(KEY_REVOKED, false)

    fun saveVpnState(context: Context, alwaysOn: Boolean, lockdown: Boolean) {
        getPreferences(context).edit()
            .putBoolean(KEY_ALWAYS_ON, alwaysOn)
            .putBoolean(KEY_LOCKDOWN, lockdown)
            .apply()
    }

    fun isAlwaysOn(context: Context): Boolean = getPreferences(context).getBoolean(KEY_ALWAYS_ON, false)

    fun isLockdown(context: Context): Boolean = getPreferences(context).getBoolean(KEY_LOCKDOWN, false)

    // Called from the tunnel and DNS threads, so the read-and-increment is synchronized.
    @Synchronized
    fun recordBlockedDomain(context: Context, domain: String) {
        // Example: a stored day of yesterday with 12 makes getBlockedQueriesToday give 0, so the
        // count becomes 1 under today's date.
        getPreferences(context).edit()
            .putString(KEY_BLOCKED_DAY, today())
            .putInt(KEY_BLOCKED_TODAY, getBlockedQueriesToday(context) + 1)
            .putString(KEY_LAST_BLOCKED, domain)
            .apply()
    }

    // A count stored on another day is not today's, so a new day starts at 0.
    fun getBlockedQueriesToday(context: Context): Int {
        val prefs = getPreferences(context)
        // Dates compare as yyyy-MM-dd strings, so the day changes at midnight in the device's
        // default time zone.
        return if (prefs.getString(KEY_BLOCKED_DAY, null) == today()) prefs.getInt(KEY_BLOCKED_TODAY, 0) else 0
    }

    fun getLastBlocked(context: Context): String? = getPreferences(context).getString(KEY_LAST_BLOCKED, null)

    fun recordHeartbeat(context: Context) {
        getPreferences(context).edit().putLong(KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    /**
     * A formatter is built on each call because SimpleDateFormat is not thread-safe and this runs
     * on the tunnel and DNS threads. Locale.US keeps the stored day comparable whatever the device
     * locale is.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
