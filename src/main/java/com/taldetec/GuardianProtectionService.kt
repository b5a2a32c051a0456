package com.taldetec

import android.content.Context

object GuardianProtectionService {
    private const val PREFS_NAME = "guardian_protection"

    // When the protection service last ticked; 0 when it never has.
    fun getLastTickAt(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("lastTickAt", 0L)
}
