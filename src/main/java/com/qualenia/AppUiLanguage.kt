/*
 * Enumerates the three UI language values SC, TC and EN.
 */
package com.qualenia

enum class AppUiLanguage {
    SC,
    TC,
    EN
}
