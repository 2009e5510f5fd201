/*
 * Builds an Android Bundle through chained calls. Each put method writes into one private Bundle
 * and returns the builder, and build hands back that same Bundle.
 */
package com.garlevio.android.voicestorm

import android.os.Bundle

class BundleBuilder private constructor() {
    private val bundle = Bundle()

    fun putString(key: String, value: String?) = apply { bundle.putString(key, value) }

    /** The value goes in as given, null included. */
    fun putBoolean(key: String, value: Boolean?) = apply { bundle.putSerializable(key, value) }

    fun putCharSequence(key: String, value: CharSequence?) = apply { bundle.putCharSequence(key, value) }

    /**
     * build returns the live Bundle, not a snapshot, so any put made after build still changes
     * what the caller holds.
     */
    fun build() = bundle

    companion object {
        @JvmStatic
        fun create() = BundleBuilder()

        @JvmStatic
        fun create(key: String, value: String?) = BundleBuilder().putString(key, value)
    }
}
