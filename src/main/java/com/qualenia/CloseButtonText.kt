/*
 * Row-scoped composable that shows the close label from NotificationDialogStrings as plain Text.
 */
package com.qualenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloseButtonText(strings: NotificationDialogStrings) {
    Text(strings.close)
}
