package com.norsaria.jo3an.api.base

/**
 * The errors object of a failed reply: a global code, or the field that failed validation.
 */
data class ValidationError(
    val global: String?,
    val phone_number: String?,
    val email: String?
)
