/*
 * Checks two device settings that can hold back background work and joins a warning for each into
 * one string. It reads settings only and keeps no state.
 */
package com.ralterio.mail.sync

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager

object AndroidPowerPolicy {
    /**
     * Names what on this device can hold back background sync; empty when nothing does.
     */
    fun syncWarning(context: Context): String {
        val warnings = mutableListOf<String>()
        val power = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager adds no warning, so an absent service counts as no restriction.
        if (power != null && !power.isIgnoringBatteryOptimizations(context.packageName)) {
            warnings += "battery optimisation may delay background sync"
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        if (connectivity?.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            warnings += "background data is restricted for this app"
        }
        // Two warnings are joined with a semicolon and space; when there are none the result is an
        // empty string.
        return warnings.joinToString("; ")
    }
}
