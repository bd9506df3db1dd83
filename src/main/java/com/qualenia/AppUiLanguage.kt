package com.qualenia

/**
 * Interface languages the app can show.
 */
private enum class AppUiLanguage {
    SC,
    TC,
    EN
}
