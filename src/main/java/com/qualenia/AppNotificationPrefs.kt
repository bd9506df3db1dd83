/*
 * Keeps two values in private SharedPreferences: the notification switch, which defaults to on,
 * and a map from campaign id to last notification time (epoch milliseconds in the tests), stored
 * as one JSON string.
 */
package com.qualenia

import android.content.Context
import kotlinx.serialization.json.Json

internal object AppNotificationPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("app_notification_prefs", Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        prefs(context).edit().putBoolean("enabled", enabled).apply()
    }

    fun getCampaignNotificationTimestamps(context: Context): Map<String, Long> {
        val stored = prefs(context).getString("campaign_timestamps", null) ?: return emptyMap()
        // A stored string that is not valid JSON makes decodeFromString throw; nothing catches it
        // here.
        return Json.decodeFromString(stored)
    }

    fun setCampaignNotificationTimestamps(context: Context, timestamps: Map<String, Long>) {
        // Replaces the whole stored map, so callers must pass the merged result, not only the
        // changed entries.
        prefs(context).edit().putString("campaign_timestamps", Json.encodeToString(timestamps)).apply()
    }
}
