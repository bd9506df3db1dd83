/*
 * Serializable shapes of the campaign feed. The envelope has an active flag and a campaign list
 * that is empty when the key is absent, while every campaign field is required.
 */
package com.qualenia

import kotlinx.serialization.Serializable

@Serializable
internal data class AppNotificationEnvelope(
    val active: Boolean,
    val notifications: List<AppNotificationPayload> = emptyList()
)

@Serializable
internal data class AppNotificationPayload(
    val campaignId: String,
    val title: String,
    val body: String,
    val targetUrl: String,
    val repeatEveryHours: Int
)
