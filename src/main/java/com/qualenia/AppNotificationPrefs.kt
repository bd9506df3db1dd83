package com.qualenia

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Whether notifications are on (the default), and when each campaign was last sent.
 */
internal object AppNotificationPrefs {
    private const val PREFS_NAME = "app_notification_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_CAMPAIGN_TIMESTAMPS = "campaign_timestamps"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getCampaignNotificationTimestamps(context: Context): Map<String, Long> {
        val stored = prefs(context).getString(KEY_CAMPAIGN_TIMESTAMPS, null) ?: return emptyMap()
        return Json.decodeFromString(stored)
    }

    fun setCampaignNotificationTimestamps(context: Context, timestamps: Map<String, Long>) {
        prefs(context).edit().putString(KEY_CAMPAIGN_TIMESTAMPS, Json.encodeToString(timestamps)).apply()
    }
}
