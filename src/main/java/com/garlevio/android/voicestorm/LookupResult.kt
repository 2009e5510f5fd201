package com.garlevio.android.voicestorm

import com.garlevio.dsapi.v1.DsApiError

/** The outcome of looking something up: the value found, or the error. */
sealed class LookupResult<out S, out F> {
    class Success<S>(val value: S) : LookupResult<S, Nothing>()

    /**
     * A failure always carries a DsApiError, so the error type is fixed.
     */
    class Failure(val value: DsApiError) : LookupResult<Nothing, DsApiError>()

    companion object {
        /**
         * Only Success has a factory here; a Failure is built directly.
         */
        fun <S> success(value: S) = Success(value)
    }
}
