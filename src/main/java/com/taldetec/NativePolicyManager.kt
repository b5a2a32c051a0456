package com.taldetec

import android.content.Context

object NativePolicyManager {
    // Brings the web filter back to what WebFilterStore holds: running while stored rules filter
    // and consent exists, stopped otherwise.
    fun reapplyStoredPolicies(context: Context) {
        val rules = WebFilterStore.getFilterRules(context)
        if (rules != null && rules.isFiltering && DeviceWebFilterController.isVpnPermissionGranted(context)) {
            if (!GuardianWebFilterVpnService.isConnected()) GuardianWebFilterVpnService.start(context)
        } else if (GuardianWebFilterVpnService.isRunning()) {
            GuardianWebFilterVpnService.stop(context)
        }
    }
}
