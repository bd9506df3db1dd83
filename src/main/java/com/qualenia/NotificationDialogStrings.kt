/*
 * Groups a notification dialog's label texts into one value that the button text composables read
 * from.
 */
package com.qualenia

internal data class NotificationDialogStrings(
    val title: String,
    val description: String,
    val enabled: String,
    val disabled: String,
    val close: String,
    val testTitle: String,
    val testBody: String,
    val testButton: String,
    val pollNowButton: String
)
