/*
 * Pairs a list of domain strings with a list of failure strings.
 */
package com.qualenia

private data class DomainListResult(
    val domains: List<String>,
    val failures: List<String>
)
