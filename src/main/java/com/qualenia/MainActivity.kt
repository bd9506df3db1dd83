/*
 * Hosts the Compose UI in a portrait, edge-to-edge, immersive window that keeps the screen on. A
 * notification target URL arriving in the launching intent or any later intent is held in Compose
 * state, so AppLauncher recomposes with the new value instead of the activity being recreated.
 */
package com.qualenia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualenia.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_NOTIFICATION_TARGET_URL = "notification_target_url"
    }

    private var notificationTargetUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when the activity is opened without the extra, such as from the launcher.
        notificationTargetUrl = intent?.getStringExtra(EXTRA_NOTIFICATION_TARGET_URL)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        enableEdgeToEdge()
        enterImmersiveMode(this)

        setContent {
            AppTheme {
                AppLauncher(targetUrl = notificationTargetUrl)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        notificationTargetUrl = intent.getStringExtra(EXTRA_NOTIFICATION_TARGET_URL)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied each time the window regains focus, not when it loses focus.
        if (hasFocus) {
            enterImmersiveMode(this)
        }
    }

}
