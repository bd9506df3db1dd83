/*
 * Supplies the notification settings UI. notificationDialogStrings picks one of three fixed text
 * sets by language. NotificationSettingsDialog shows the description and a switch whose state the
 * caller owns, plus buttons that post a test notification, start an immediate poll, and close the
 * dialog.
 */
package com.qualenia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

/**
 * An exhaustive when over the enum, so a new language will not compile until it gets a branch.
 * Each set lists its nine texts in the same order as the EN row.
 */
internal fun notificationDialogStrings(language: AppUiLanguage): NotificationDialogStrings = when (language) {
    AppUiLanguage.SC -> NotificationDialogStrings(
        "通知设置", "直播活动提醒", "已开启", "已关闭", "关闭", "测试通知", "这是一条测试通知。", "测试", "立即检查"
    )
    AppUiLanguage.TC -> NotificationDialogStrings(
        "通知設定", "直播活動提醒", "已開啟", "已關閉", "關閉", "測試通知", "這是一則測試通知。", "測試", "立即檢查"
    )
    AppUiLanguage.EN -> NotificationDialogStrings(
        "Notifications", "Livestream campaign alerts.", "Enabled", "Disabled", "Close",
        "Test notification", "This is a test notification.", "Test", "Poll now"
    )
}

@Composable
internal fun NotificationSettingsDialog(
    strings: NotificationDialogStrings,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Both an outside tap or back press and the Close button call onDismiss; hiding the dialog is
    // up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.title) },
        text = {
            Column {
                Text(strings.description)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch keeps no state of its own; it moves only when the caller
                    // recomposes with a new enabled value.
                    Switch(checked = enabled, onCheckedChange = onEnabledChange)
                    Text(if (enabled) strings.enabled else strings.disabled)
                }
            }
        },
        dismissButton = {
            Row {
                // Uses request code 0 and no target URL, so repeated taps replace one
                // notification, and tapping it opens MainActivity without a page.
                TextButton(onClick = {
                    AppNotificationManager.showNotification(context, strings.testTitle, strings.testBody, null, 0)
                }) { TestButtonText(strings) }
                // Enqueues a one-off poll even while the switch is off.
                TextButton(onClick = { AppNotificationManager.pollNow(context) }) { PollNowButtonText(strings) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { CloseButtonText(strings) } }
    )
}
