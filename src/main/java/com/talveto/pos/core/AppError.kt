package com.talveto.pos.core

/** Why an operation failed; [message] is shown to the user as it is. */
sealed class AppError {
    abstract val message: String

    data class Validation(override val message: String) : AppError()
    data class NotFound(override val message: String) : AppError()
    data class InvalidStateTransition(override val message: String) : AppError()
    data class Printer(override val message: String, val cause: Throwable? = null) : AppError()
    data class Unexpected(override val message: String, val cause: Throwable? = null) : AppError()
}
