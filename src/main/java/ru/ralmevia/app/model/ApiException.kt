package ru.ralmevia.app.model

/**
 * Server error in the common `{error:{code,message}}` shape: HTTP status, error code and the
 * message shown to the user. retryAfterSeconds is the Retry-After header, 0 when absent.
 */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val retryAfterSeconds: Long = 0L,
) : Exception(message)
