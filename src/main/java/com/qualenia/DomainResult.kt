/*
 * Holds a nullable URL together with a region-blocked flag.
 */
package com.qualenia

private data class DomainResult(
    val url: String?,
    val regionBlocked: Boolean
)
