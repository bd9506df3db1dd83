/*
 * Holds an IP and an optional country; formatted() leaves out the parentheses when country is null
 * or blank.
 */
package com.qualenia

internal data class PublicIpInfo(
    val ip: String,
    val country: String?
) {
    fun formatted(): String {
        return if (country.isNullOrBlank()) ip else "$ip ($country)"
    }
}
