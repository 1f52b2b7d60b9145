package com.talveto.pos.core

/** The outcome of an operation that can fail with a message for the user. */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()
    data class Failure(val error: AppError) : AppResult<Nothing>()
}
